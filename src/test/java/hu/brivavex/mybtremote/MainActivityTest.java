/*
 * Drives MainActivity under Robolectric the way a user and the system would. Each test starts the
 * activity with an intent, clicks views and sends Bluetooth state, discovery and bond broadcasts.
 * It then checks visibility, list texts, dialogs, toasts, pinned shortcuts and the bytes a
 * RemoteDevice receives. The helpers that act (start, click, pick, output, broadcast) idle the
 * main looper afterwards, so work the activity posted has run before the next assertion. Socket
 * traffic runs on BluetoothService's own thread, so tests that send poll with waitFor, which keeps
 * idling the looper to deliver that thread's handler messages.
 */
package hu.brivavex.mybtremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.math.BigInteger;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Robolectric's default adapter. Tests that need it on, bonded devices or device names set
     * them through its shadow before start().
     */
    private final BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
    /**
     * Both fields are replaced by each start(), so a test that starts twice acts only on the
     * newest activity. The controller is kept so tests can drive destroy().
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    // --- setup launch ---

    @Test
    public void setupLaunchShowsDeviceButtonsAndHidesForm() {
        // A null, empty or literal "null" command is each expected to give the setup screen rather
        // than a shortcut send. The loop starts a fresh activity for each.
        for (String command : new String[] {null, "", "null"}) {
            start(new Intent().putExtra("command", command));
            for (int id : new int[] {R.id.btnPair, R.id.btnNew, R.id.btnExit1}) assertTrue(shown(id));
            for (int id : new int[] {R.id.icon_name, R.id.hSV, R.id.out, R.id.btnSubmit, R.id.btnTest}) assertFalse(shown(id));
            // The activity is expected to ask for coarse location on each of these launches; the
            // shadow records the last request.
            assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        }
    }

    @Test
    public void locationDenialClosesTheApp() {
        start(new Intent());
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
        // Request code 1 is what the test feeds back. A grant leaves the activity running and a
        // denial finishes it.
        activity.onRequestPermissionsResult(1, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(activity.isFinishing());
        activity.onRequestPermissionsResult(1, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    // --- paired devices ---

    @Test
    public void pairedListShowsOnlyProgrammers() throws Exception {
        // With the adapter already on, the paired click lists at once, without waiting for a state
        // broadcast.
        shadowOf(bt).setEnabled(true);
        // Three bonded devices in all. The list is expected to leave out the Headset and keep both
        // programmer names.
        new RemoteDevice("00:00:00:00:00:01", true);
        bond(device("00:00:00:00:00:02", "Combo_programer"), device("00:00:00:00:00:03", "Headset"));
        start(new Intent());
        click(R.id.btnPair);
        assertEquals(activity.getString(R.string.l_BTPairDevices), text(R.id.tvTitle));
        // Items read "name\naddress". They are compared as sets because the bonded devices come
        // from a HashSet, which has no fixed order.
        assertEquals(new HashSet<>(Arrays.asList("GSM Programmer\n00:00:00:00:00:01", "Combo_programer\n00:00:00:00:00:02")),
                new HashSet<>(listItems()));
    }

    @Test
    public void pairedSwitchesBluetoothOnThenLists() throws Exception {
        // The adapter is left off here. The click turns it on, but the list stays empty until the
        // STATE_ON broadcast that the test sends itself.
        new RemoteDevice(RemoteDevice.ADDRESS, true);
        start(new Intent());
        click(R.id.btnPair);
        assertTrue(bt.isEnabled());
        assertEquals(0, listItems().size());
        stateOn();
        assertEquals(Arrays.asList("GSM Programmer\n" + RemoteDevice.ADDRESS), listItems());
    }

    @Test
    public void pairedStopsARunningScan() {
        shadowOf(bt).setEnabled(true);
        start(new Intent());
        click(R.id.btnNew);
        // Discovery counts as running once its STARTED broadcast arrives. The paired click must
        // then cancel it and hide the progress bar.
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        click(R.id.btnPair);
        assertFalse(bt.isDiscovering());
        assertFalse(shown(R.id.pbDiscovery));
        // A late ACTION_FOUND after switching to the paired view must add nothing to the list.
        found(device("00:00:00:00:00:01", "GSM Programmer"));
        assertEquals(0, listItems().size());
    }

    // --- new devices ---

    @Test
    public void scanListsProgrammersAsNewOrPaired() throws Exception {
        shadowOf(bt).setEnabled(true);
        start(new Intent());
        click(R.id.btnNew);
        assertEquals(activity.getString(R.string.l_BTNewDevices), text(R.id.tvTitle));
        assertTrue(bt.isDiscovering());
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        assertTrue(shown(R.id.pbDiscovery));
        BluetoothDevice paired = device("00:00:00:00:00:02", "Combo_programer");
        // Bonded only on the device's shadow, not in the adapter's bonded set, so the "Párosított"
        // line comes from the found device's own bond state.
        shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
        // Two of the four found devices are listed, in arrival order: the unbonded programmer with
        // the "Új" line and the bonded one with "Párosított". The Headset and the nameless device
        // are dropped.
        found(device("00:00:00:00:00:01", "GSM Programmer"), paired,
                device("00:00:00:00:00:03", "Headset"), device("00:00:00:00:00:04", null));
        assertEquals(Arrays.asList("Új\nGSM Programmer\n00:00:00:00:00:01", "Párosított\nCombo_programer\n00:00:00:00:00:02"),
                listItems());
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertFalse(shown(R.id.pbDiscovery));
        // No dialog at all here. The alert in the next test appears only when a scan finds
        // nothing.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void scanFindingNothingAlerts() {
        shadowOf(bt).setEnabled(true);
        start(new Intent());
        click(R.id.btnNew);
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(activity.getString(R.string.m_nonewbluetooth), dialogMessage());
    }

    @Test
    public void scanSwitchesBluetoothOnThenDiscovers() {
        start(new Intent());
        // With the adapter off, the click enables it, but discovery starts only after STATE_ON.
        click(R.id.btnNew);
        assertTrue(bt.isEnabled());
        assertFalse(bt.isDiscovering());
        stateOn();
        assertTrue(bt.isDiscovering());
    }

    // --- pick a device ---

    @Test
    public void pickingABondedDeviceOpensTheForm() throws Exception {
        new RemoteDevice(RemoteDevice.ADDRESS, true);
        // openForm picks item 0 of the paired list, which is the only bonded device here.
        openForm();
        for (int id : new int[] {R.id.icon_name, R.id.hSV, R.id.out, R.id.btnSubmit, R.id.btnTest, R.id.btnExit2}) assertTrue(shown(id));
        assertFalse(shown(R.id.lvDevices));
        Spinner out = activity.findViewById(R.id.out);
        // The output spinner has four entries, and the last one reads "4".
        assertEquals(4, out.getCount());
        assertEquals("4", out.getItemAtPosition(3));
    }

    @Test
    public void pickingANewDevicePairsThenOpensTheForm() {
        shadowOf(bt).setEnabled(true);
        start(new Intent());
        click(R.id.btnNew);
        BluetoothDevice device = device("00:00:00:00:00:01", "GSM Programmer");
        found(device);
        // Picking an unbonded device is expected to start pairing, not open the form. The form
        // appears only on the BONDED broadcast for that device.
        pick(0);
        assertFalse(shown(R.id.btnSubmit));
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        assertTrue(shown(R.id.btnSubmit));
    }

    // --- pick an icon ---

    @Test
    public void pickedIconTurnsYellowAndThePreviousWhite() throws Exception {
        new RemoteDevice(RemoteDevice.ADDRESS, true);
        openForm();
        GridView grid = activity.findViewById(R.id.gridview);
        // All 18 ImageAdapter icons are laid out as children, so a child index equals its
        // position.
        assertEquals(18, grid.getChildCount());
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        // background() needs a plain ColorDrawable, so the pick must be painted with a solid
        // colour. The previous pick is reset to white.
        assertEquals(Color.YELLOW, background(grid.getChildAt(2)));
        grid.performItemClick(grid.getChildAt(5), 5, 5);
        assertEquals(Color.WHITE, background(grid.getChildAt(2)));
        assertEquals(Color.YELLOW, background(grid.getChildAt(5)));
    }

    // --- test send ---

    @Test
    public void testSendsThePickedOutputAndToastsTheReply() throws Exception {
        RemoteDevice remote = new RemoteDevice(RemoteDevice.ADDRESS, true);
        openForm();
        // Output position 1 (the second entry) must reach the device as exactly the six bytes
        // checked below.
        output(1);
        click(R.id.btnTest);
        // The echo is read on the service's thread, so the toast comes only after a handler
        // message. A test send leaves the activity open, unlike a shortcut launch.
        waitFor(() -> activity.getString(R.string.m_commandsuccess).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("02F300000BF4", hex(remote.received.toByteArray()));
        assertFalse(activity.isFinishing());
        assertTrue(shown(R.id.btnTest));
    }

    @Test
    public void testWithoutReplyAlertsAfterTenSecondsThenCloses() throws Exception {
        RemoteDevice remote = new RemoteDevice(RemoteDevice.ADDRESS, false);
        openForm();
        click(R.id.btnTest);
        // Six bytes is one whole command; this remote never answers.
        waitFor(() -> remote.received.size() == 6);
        // Runs the main-looper work queued while polling, so the simulated clock below counts from
        // a handled send.
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(null, dialogMessage());
        // Nine simulated seconds give no alert and the tenth does, so the no-reply timeout is more
        // than 9 and at most 10 seconds on the main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.m_commandnosuccess), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Confirming the alert is expected to finish the activity.
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void testWithoutConnectionAlerts() throws Exception {
        RemoteDevice remote = new RemoteDevice(RemoteDevice.ADDRESS, true);
        // The test expects this exception to make the app's connect fail, which BluetoothService
        // reports as MESSAGE_UNABLE.
        shadowOf(remote.socket).setConnectException(new IOException("out of range"));
        remote.socket.close();
        openForm();
        click(R.id.btnTest);
        waitFor(() -> dialogMessage() != null);
        assertEquals(activity.getString(R.string.e_no_bluetooth_now), dialogMessage());
    }

    @Test
    public void testWhenTheLinkDropsAlerts() throws Exception {
        RemoteDevice remote = new RemoteDevice(RemoteDevice.ADDRESS, false);
        // Closing the feeder ends the stream the app reads, so the reader thread reports
        // MESSAGE_DEVICE_LOST. That is expected to show the same alert as a timeout.
        shadowOf(remote.socket).getInputStreamFeeder().close();
        openForm();
        click(R.id.btnTest);
        waitFor(() -> dialogMessage() != null);
        assertEquals(activity.getString(R.string.m_commandnosuccess), dialogMessage());
    }

    @Test
    public void closingDuringATestStopsTheLinkAndTheTimer() throws Exception {
        RemoteDevice remote = new RemoteDevice(RemoteDevice.ADDRESS, false);
        openForm();
        click(R.id.btnTest);
        waitFor(() -> remote.received.size() == 6);
        idle();
        // Destroying must close the socket and cancel the pending timeout, so ten simulated
        // seconds later no alert shows.
        controller.destroy();
        assertFalse(remote.socket.isConnected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(null, dialogMessage());
    }

    // --- submit ---

    @Test
    public void submitPinsAShortcutThatCarriesCommandAndDevice() throws Exception {
        new RemoteDevice(RemoteDevice.ADDRESS, true);
        openForm();
        ((TextView) activity.findViewById(R.id.icon_name)).setText("Kapu");
        // The first shortcut is named "Kapu", uses output 2 and has no icon picked. The second
        // keeps output 2, picks icon 3 and leaves the name empty.
        output(2);
        click(R.id.btnSubmit);
        GridView grid = activity.findViewById(R.id.gridview);
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        ((TextView) activity.findViewById(R.id.icon_name)).setText("");
        click(R.id.btnSubmit);
        List<ShortcutInfo> pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(2, pinned.size());
        // The order of the pinned shortcuts is not relied on; the label tells them apart.
        for (ShortcutInfo shortcut : pinned) {
            boolean named = shortcut.getShortLabel().toString().equals("Kapu");
            // An empty name falls back to the label "BT Remote". With no pick the icon is icon_16.
            assertTrue(named || shortcut.getShortLabel().toString().equals("BT Remote"));
            assertEquals(named ? R.drawable.icon_16 : R.drawable.icon_3, shortcut.getIcon().getResId());
            // The spinner choice still holds for the second submit, so both shortcuts carry the
            // same command.
            assertEquals("03F300000AF5", shortcut.getIntent().getStringExtra("command"));
            assertEquals(RemoteDevice.ADDRESS, shortcut.getIntent().getStringExtra("BTDevice"));
        }
    }

    @Test
    public void submitWithoutPinningSupportToasts() throws Exception {
        new RemoteDevice(RemoteDevice.ADDRESS, true);
        openForm();
        shadowOf(activity.getSystemService(ShortcutManager.class)).setIsRequestPinShortcutSupported(false);
        click(R.id.btnSubmit);
        assertEquals(activity.getString(R.string.m_pinned), ShadowToast.getTextOfLatestToast());
    }

    // --- shortcut launch ---

    @Test
    public void shortcutLaunchSendsAndClosesOnReply() throws Exception {
        shadowOf(bt).setEnabled(true);
        RemoteDevice remote = new RemoteDevice(RemoteDevice.ADDRESS, true);
        start(shortcut(RemoteDevice.ADDRESS));
        // A shortcut launch shows no setup layout: the pair button is absent from the view tree.
        assertEquals(null, activity.findViewById(R.id.btnPair));
        // The activity finishes by itself once the echo arrives, and the intent's command string
        // is sent unchanged as six bytes.
        waitFor(() -> activity.isFinishing());
        assertEquals("01F300000CF3", hex(remote.received.toByteArray()));
        assertEquals(activity.getString(R.string.m_commandsuccess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortcutLaunchWithoutTheBondedDeviceAlerts() throws Exception {
        shadowOf(bt).setEnabled(true);
        // No bonded device at that address gives m_nobluetooth. The second launch bonds another
        // address under the same "GSM Programmer" name and still gets the alert, so devices are
        // matched by address.
        start(shortcut(RemoteDevice.ADDRESS));
        assertEquals(activity.getString(R.string.m_nobluetooth), dialogMessage());
        new RemoteDevice("00:00:00:00:00:01", true);
        start(shortcut(RemoteDevice.ADDRESS));
        assertEquals(activity.getString(R.string.m_nobluetooth), dialogMessage());
    }

    @Test
    public void shortcutLaunchSwitchesBluetoothOnThenSends() throws Exception {
        RemoteDevice remote = new RemoteDevice(RemoteDevice.ADDRESS, true);
        start(shortcut(RemoteDevice.ADDRESS));
        // With the adapter off, the launch enables it and waits without alerting; the send happens
        // after STATE_ON.
        assertTrue(bt.isEnabled());
        assertEquals(null, ShadowDialog.getLatestDialog());
        stateOn();
        waitFor(() -> activity.isFinishing());
        assertEquals("01F300000CF3", hex(remote.received.toByteArray()));
    }

    // --- exit ---

    @Test
    public void exitClosesAndRestoresBluetoothOnlyIfItWasOff() throws Exception {
        start(new Intent());
        // In the first half the adapter starts off and the activity turns it on, so destroying the
        // activity turns Bluetooth off again.
        click(R.id.btnPair);
        stateOn();
        click(R.id.btnExit1);
        assertTrue(activity.isFinishing());
        controller.destroy();
        assertFalse(bt.isEnabled());

        // In the second half openForm enables the adapter before start, so the activity leaves it
        // on when destroyed.
        new RemoteDevice(RemoteDevice.ADDRESS, true);
        openForm();
        click(R.id.btnExit2);
        assertTrue(activity.isFinishing());
        controller.destroy();
        assertTrue(bt.isEnabled());
    }

    // --- helpers ---

    private void start(Intent intent) {
        // setClass points an intent that may carry only extras at MainActivity. setup() runs
        // create, start and resume and makes the window visible.
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    private void openForm() {
        shadowOf(bt).setEnabled(true);
        start(new Intent());
        click(R.id.btnPair);
        pick(0);
    }

    private static Intent shortcut(String address) {
        return new Intent().putExtra("command", "01F300000CF3").putExtra("BTDevice", address);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs at most 500 rounds of a 10 ms real sleep plus a looper idle, about five seconds. On
     * timeout it returns quietly, and the next assertion fails instead.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void pick(int position) {
        ListView list = activity.findViewById(R.id.lvDevices);
        // Passes a null item view, so the list listener is expected to use only the position.
        list.performItemClick(null, position, position);
        idle();
    }

    private void output(int position) {
        ((Spinner) activity.findViewById(R.id.out)).setSelection(position);
        idle();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private List<String> listItems() {
        ListView list = activity.findViewById(R.id.lvDevices);
        String[] items = new String[list.getCount()];
        for (int i = 0; i < items.length; i++) items[i] = (String) list.getItemAtPosition(i);
        return Arrays.asList(items);
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null both when the latest dialog is not an AlertDialog and when it has been
        // dismissed. Tests can therefore check that no alert is showing even after earlier
        // dialogs.
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) return null;
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static String hex(byte[] bytes) {
        // BigInteger(1, …) reads the bytes as unsigned, and a width of two digits per byte
        // restores leading zeros. For example, {0x01, 0xF3} is 499, which is "1F3" and is padded
        // by %04X to "01F3".
        return String.format("%0" + bytes.length * 2 + "X", new BigInteger(1, bytes));
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = bt.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void bond(BluetoothDevice... devices) {
        // Starts from the current bonded set, so devices bonded earlier, such as a RemoteDevice's,
        // stay bonded.
        HashSet<BluetoothDevice> bonded = new HashSet<>(bt.getBondedDevices());
        for (BluetoothDevice device : devices) {
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            bonded.add(device);
        }
        shadowOf(bt).setBondedDevices(bonded);
    }

    private void found(BluetoothDevice... devices) {
        for (BluetoothDevice device : devices) {
            // Sends one ACTION_FOUND per device in argument order, which is the order the list is
            // checked in.
            broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
    }

    private void stateOn() {
        // The activity waits for this broadcast after turning the adapter on itself; tests send it
        // by hand to end that wait.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
    }

    private static void broadcast(Intent intent) {
        // Sent through the application so the activity's registered receivers get it; the idle
        // delivers it before returning.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }
}
