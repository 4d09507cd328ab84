/*
 * Walks the user through building a home-screen shortcut that sends a fixed command to a chosen
 * Bluetooth device, and runs that shortcut. A normal launch shows a device list filled from bonded
 * devices or from a discovery scan through one of three broadcast receivers. Picking a device
 * either starts bonding or shows a form for label, icon and output number. The form can test the
 * command or pin a shortcut whose intent carries the command hex and device address. A launch with
 * those extras skips the UI, turns Bluetooth on if needed, connects through BluetoothService, and
 * mHandler drives the send, the reply wait and the final alert or finish.
 */
package hu.brivavex.mybtremote;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {
    /**
     * Values of Message.what that mHandler switches on; its switch has cases for UNABLE,
     * DEVICE_NAME, WRITE, DEVICE_LOST and READ.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_UNABLE = 5;
    private static final int MESSAGE_REFRESH = 6;
    public static final int MESSAGE_DEVICE_LOST = 7;

    private HorizontalScrollView hSV;
    private Spinner spOut;
    private TextView tvTitle, tvOut, tvIcon, tvIconname;
    private Button btnPair, btnNew, btnExit1, btnExit2, btnSubmit, btnTest;
    private ListView lv;
    private EditText etIconname;

    /**
     * Created only in connectToDevice, and dismissed by the handler and timer paths, so those
     * paths assume a connection attempt has already been started.
     */
    private ProgressDialog pd = null;
    /**
     * BTAdapter holds the devices and BTNameAdapter holds their display text, added in the same
     * order, so a list position in lv indexes the matching device in BTAdapter.
     */
    private ArrayAdapter<BluetoothDevice> BTAdapter;
    private ArrayAdapter<String> BTNameAdapter;
    private GridView gridview;
    private BluetoothService mBTService = null;
    private BluetoothAdapter myBluetoothAdapter;
    private BluetoothDevice myDevice = null;
    /**
     * Defaults to true so that, with no adapter present, onDestroy never tries to turn Bluetooth
     * off.
     */
    private Boolean BTisONatStart = true;
    private String progress;
    private CountDownTimer cdt;

    /**
     * BTFind_run tracks whether the BTFind receiver is registered, so it is unregistered at most
     * once. BTFind_discovery is true only after a discovery-started broadcast reached that
     * receiver.
     */
    private boolean BTFind_run, BTFind_discovery;
    private ProgressBar pbDiscovery;
    /**
     * True when the activity was opened from a shortcut. After a successful reply it then
     * finishes, while the form stays open after a test send.
     */
    private boolean sc_run;
    /**
     * Grid index of the chosen icon, or -1 after the form is built and before any pick.
     */
    private int icon_position;
    private ImageAdapter adapter;
    /**
     * Bytes written to the device once the connection reports a device name. It is set either from
     * the shortcut extra or by the test button.
     */
    private byte[] command_byte;
    /**
     * Set only on a shortcut launch. On a form test it stays null, so connectToDevice matches no
     * bonded address and keeps the myDevice already chosen from the list.
     */
    private String BTAddress;
    /**
     * Each flag is set just before its receiver is registered and cleared just before it is
     * unregistered, which lets onDestroy unregister only receivers still registered.
     */
    private boolean BluetoothSwitch_run;
    private boolean BluetoothSwitchOn_run;

@Override
protected void onDestroy() {
    super.onDestroy();
    //close alle bluettoth service
    if(BTFind_run) unregisterReceiver(BTFind);
    if(BluetoothSwitch_run) unregisterReceiver(BluetoothSwitch);
    if(BluetoothSwitchOn_run) unregisterReceiver(BluetoothSwitchOn);
    if(cdt!=null) cdt.cancel();
    if(mBTService!=null) mBTService.stop();
    // Bluetooth is switched off again only if it was off when the activity started, leaving the
    // user's own setting unchanged.
    if ((myBluetoothAdapter != null)&!(BTisONatStart)) {
        myBluetoothAdapter.disable();
    }
}

    /**
     * Chooses between two modes from the "command" extra. With no usable command it builds the
     * device-picking UI and wires its listeners. Otherwise it converts the hex command to bytes,
     * reads the target address, and connects, enabling Bluetooth first if it was off.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //control permisson
        permissonControl();

        // control bluetooth
        myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // BTisONatStart records the adapter state at launch, and onDestroy uses it later.
        if(myBluetoothAdapter!=null) {
            BTisONatStart = myBluetoothAdapter.isEnabled();
        }

        //shortcut run?
        final Intent intent = getIntent();
        String command = intent.getStringExtra("command");
        // A missing extra, an empty one, or the literal text "null" all count as a normal launch.
        if ((command==null) || (command.isEmpty()) || command.equals("null")) {
            sc_run=false;
            setContentView(R.layout.activity_main);

            tvTitle = findViewById(R.id.tvTitle);
            lv = findViewById(R.id.lvDevices);

            btnNew = findViewById(R.id.btnNew);
            btnPair = findViewById(R.id.btnPair);
            btnExit1 = findViewById(R.id.btnExit1);

            tvIconname = findViewById(R.id.l_icon_name);
            etIconname = findViewById(R.id.icon_name);
            tvIcon = findViewById(R.id.l_icon);
            hSV = findViewById(R.id.hSV);

            gridview = findViewById(R.id.gridview);
            adapter = new ImageAdapter(this);

            tvOut = findViewById(R.id.l_out);
            spOut = findViewById(R.id.out);
            btnSubmit = findViewById(R.id.btnSubmit);
            btnTest = findViewById(R.id.btnTest);
            btnExit2 = findViewById(R.id.btnExit2);

            pbDiscovery = findViewById(R.id.pbDiscovery);

            // Both adapters are created empty. Only the name adapter is bound to the list view,
            // and the device adapter is kept in step by hand.
            BTAdapter = new ArrayAdapter<BluetoothDevice>(this, android.R.layout.simple_list_item_1);
            BTNameAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
            lv.setAdapter(BTNameAdapter);

            //Bluetooth paired devices
            btnPair.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tvTitle.setVisibility(View.VISIBLE);
                    tvTitle.setText(R.string.l_BTPairDevices);
                    lv.setVisibility(View.VISIBLE);

                    // A running scan is stopped and its receiver removed first, so scan results
                    // cannot mix into the paired list.
                    if (BTFind_run) {
                        BTFind_run = false;
                        pbDiscovery.setVisibility(View.GONE);
                        myBluetoothAdapter.cancelDiscovery();
                        unregisterReceiver(BTFind);
                    }

                    BTAdapter.clear();
                    BTAdapter.notifyDataSetChanged();
                    BTNameAdapter.clear();
                    BTNameAdapter.notifyDataSetChanged();

                    // If Bluetooth is off, the list is filled only after BluetoothSwitch sees the
                    // adapter reach STATE_ON, because bonded devices are read from the enabled
                    // adapter.
                    if(!myBluetoothAdapter.isEnabled()) {
                        IntentFilter i = new IntentFilter();
                        i.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                        BluetoothSwitch_run=true;
                        registerReceiver(BluetoothSwitch, i);
                        myBluetoothAdapter.enable();
                    }else BluetoothPaired();
                }
            });

            //New Bluetooth scan
            btnNew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tvTitle.setVisibility(View.VISIBLE);
                    tvTitle.setText(R.string.l_BTNewDevices);
                    lv.setVisibility(View.VISIBLE);

                    // Any running discovery is cancelled and both lists are cleared, so each press
                    // starts a fresh result set.
                    myBluetoothAdapter.cancelDiscovery();
                    BTAdapter.clear();
                    BTAdapter.notifyDataSetChanged();
                    BTNameAdapter.clear();
                    BTNameAdapter.notifyDataSetChanged();

                    // The receiver is registered only once per scan session. A second press while
                    // it is still registered just restarts discovery.
                    if (!BTFind_run) {
                        BTFind_run = true;
                        BTFind_discovery =false;
                        IntentFilter i = new IntentFilter();
                        i.addAction(BluetoothDevice.ACTION_FOUND);
                        i.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                        i.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                        i.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                        // When Bluetooth is off, the state-change action is added too, so BTFind
                        // starts discovery itself once the adapter turns on.
                        if(!myBluetoothAdapter.isEnabled()) {
                            i.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                            registerReceiver(BTFind, i);
                            myBluetoothAdapter.enable();
                        }else{
                            registerReceiver(BTFind, i);
                            myBluetoothAdapter.startDiscovery();
                        }
                    } else {
                        myBluetoothAdapter.startDiscovery();
                    }
                }
            });

            //select BT device
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    myBluetoothAdapter.cancelDiscovery();
                    pbDiscovery.setVisibility(View.GONE);

                    // The position indexes BTAdapter because both adapters were filled in the same
                    // order.
                    myDevice = BTAdapter.getItem(position);
                    // An unbonded device gets a bond request through reflection. The form then
                    // opens from BTFind when the bond state changes from bonding to bonded. A
                    // device that is already bonded opens the form at once.
                    if ((myDevice != null) && (myDevice.getBondState() ==BluetoothDevice.BOND_NONE)) {
                        try {
                            Method pairing = myDevice.getClass().getMethod("createBond");
                            pairing.invoke(myDevice);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Selection ends scanning, so the scan receiver is removed before the list
                        // is hidden.
                        if (BTFind_run) {
                            BTFind_run = false;
                            unregisterReceiver(BTFind);
                        }
                        Init_Shortcut_Form();
                    }
                }
            });

            //set icon on shortcut
            gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The previous pick is reset to white before the new cell is highlighted. At
                    // -1 nothing has been picked yet.
                    if (icon_position != -1) {
                        gridview.getChildAt(icon_position).setBackgroundColor(Color.WHITE);
                    }
                    icon_position = position;
                    view.setBackgroundColor(Color.YELLOW);
                }
            });

            //testing command
            btnTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The spinner's item id is used as the command index. Its four items, "1" to
                    // "4", map to positions 0 to 3 in CommandItem.
                    String command = CommandItem((int)spOut.getSelectedItemId());
                    // The hex text becomes a big-endian two's-complement byte array. A leading
                    // "00" byte pair would be dropped, and a first digit of 8 to F would gain an
                    // extra leading zero byte.
                    command_byte = new BigInteger(command, 16).toByteArray();
                    connectToDevice();
                }
            });

            //submit shortcut
            btnSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String shortcutname = etIconname.getText().toString();
                    String command;

                    // An empty name falls back to a default label, and an unpicked icon falls back
                    // to grid index 16.
                    if (shortcutname.equals("")) {
                        shortcutname = "BT Remote";
                    }
                    if (icon_position == -1) {
                        icon_position = 16;
                    }

                    command = CommandItem((int)spOut.getSelectedItemId());

                    // This intent is used for the pinned shortcut on API 26 and later. Its extras
                    // are the same ones onCreate reads to choose shortcut mode.
                    Intent shortcutIntent = new Intent(getApplicationContext(), MainActivity.class);
                    shortcutIntent.setAction(Intent.ACTION_VIEW);
                    shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    // Used only by the pre-Oreo launcher broadcast below, with the same command
                    // and address extras.
                    Intent redirectIntent = new Intent(getApplicationContext(), MainActivity.class);
                    redirectIntent.putExtra("command", command);
                    redirectIntent.putExtra("BTDevice", myDevice.getAddress());

                    shortcutIntent.putExtra("command", command);
                    shortcutIntent.putExtra("BTDevice", myDevice.getAddress());

                    Context context = MainActivity.this;
                    ShortcutManager shortcutManager = null;

                    // ShortcutManager exists from API 25. The pin request is used only from API
                    // 26, where requestPinShortcut is available.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
                        shortcutManager = context.getSystemService(ShortcutManager.class);
                    }

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        if (shortcutManager != null) {
                            if (shortcutManager.isRequestPinShortcutSupported()) {
                                // A new id each time, so a reused name pins a separate shortcut.
                                ShortcutInfo shortcut = new ShortcutInfo.Builder(MainActivity.this, UUID.randomUUID().toString())
                                        .setShortLabel(shortcutname)
                                        .setLongLabel(getString(R.string.app_name))
                                        .setIcon(Icon.createWithResource(context, adapter.getItem(icon_position)))
                                        .setIntent(shortcutIntent)
                                        .build();
                                // The system shows its own confirmation. No callback intent is
                                // passed, so nothing here learns whether the user accepted.
                                shortcutManager.requestPinShortcut(shortcut, null);
                            } else {
                                // Shown when the launcher cannot pin shortcuts. No shortcut is
                                // created in that case.
                                Toast.makeText(context, R.string.m_pinned, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // On older releases the shortcut is requested by the launcher install
                        // broadcast, carrying the redirect intent, label and icon resource.
                        Intent widgetIntent = new Intent();

                        widgetIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, redirectIntent);
                        widgetIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutname);
                        Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(
                                context,
                                adapter.getItem(icon_position)
                        );

                        widgetIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
                        widgetIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                        context.sendBroadcast(widgetIntent);
                    }
                }
            });

            //close
            btnExit1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            btnExit2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }else {
            sc_run = true;
            // The hex string from the shortcut is parsed in the same way the test button does it,
            // so both paths send identical bytes.
            command_byte = new BigInteger(command, 16).toByteArray();
            BTAddress = intent.getStringExtra("BTDevice");

            // With no adapter at all, nothing is started and the activity stays open with no
            // layout set.
            if(myBluetoothAdapter!=null) {
                // When Bluetooth was off, connecting waits until BluetoothSwitchOn sees STATE_ON.
                if(!BTisONatStart) {
                    IntentFilter i = new IntentFilter();
                    i.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                    BluetoothSwitchOn_run=true;
                    registerReceiver(BluetoothSwitchOn, i);
                    myBluetoothAdapter.enable();
                } else connectToDevice();
            }
        }
    }

    //Form setup
    private void Init_Shortcut_Form(){
        // Hides the device list and shows the shortcut form. It sets up a grid of 18 columns
        // inside the horizontal scroll view and a spinner with outputs 1 to 4.
        btnNew.setVisibility(View.GONE);
        btnPair.setVisibility(View.GONE);
        btnExit1.setVisibility(View.GONE);
        tvTitle.setVisibility(View.GONE);
        lv.setVisibility(View.GONE);
        tvIconname.setVisibility(View.VISIBLE);
        etIconname.setVisibility(View.VISIBLE);
        tvIconname.setVisibility(View.VISIBLE);
        tvIcon.setVisibility(View.VISIBLE);
        hSV.setVisibility(View.VISIBLE);
        gridview.setAdapter(adapter);
        gridview.setNumColumns(18);
        // The reset marks that no icon is picked yet. Submit then uses index 16, and the grid
        // click handler skips the un-highlight step.
        icon_position = -1;
        tvOut.setVisibility(View.VISIBLE);

        List<String> spinner_items = new ArrayList<String>();

        // The loop adds "1" through "4", four entries that match the four cases in CommandItem.
        for (int i = 1; i < 5; i++) {
            spinner_items.add(String.valueOf(i));
        }

        ArrayAdapter<String> sp_adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, spinner_items);
        sp_adapter.setDropDownViewResource(R.layout.spinner_item);

        spOut.setAdapter(sp_adapter);
        spOut.setVisibility(View.VISIBLE);
        btnSubmit.setVisibility(View.VISIBLE);
        btnTest.setVisibility(View.VISIBLE);
        btnExit2.setVisibility(View.VISIBLE);
    }

    private static final int REQUEST_CODE_PERMISSION = 1;
    /**
     * Coarse location is requested from API 23. Without it, discovery results are not delivered on
     * those releases, and a denial finishes the activity in onRequestPermissionsResult.
     */
    private void permissonControl(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] mPermission = {
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };

            if (!hasPermissions(this, mPermission)) {
                ActivityCompat.requestPermissions(this, mPermission, REQUEST_CODE_PERMISSION);
            }
        }
    }

    /**
     * Below API 23, or with a null context or array, the check reports true, because permissions
     * are granted at install there. Otherwise it returns false at the first permission that is not
     * granted.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                // Only one permission is requested, so only the first result is checked. A denial
                // closes the activity.
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    finish();
                }
                break;
        }
    }

    //Bluetooth bounded device
    private void connectToDevice() {
        // Looks up BTAddress among the bonded devices, starts BluetoothService with mHandler, and
        // shows a modal progress dialog. Further progress arrives as handler messages.
        Set<BluetoothDevice> pairedDevices = myBluetoothAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                // If no address matches, myDevice keeps any earlier value. On a shortcut launch it
                // is still null and leads to the no-device alert.
                if (device.getAddress().equals(BTAddress)) {
                    myDevice = device;
                    break;
                }
            }

            if (myDevice != null) {
                // A new service is created for each attempt and receives mHandler, the only place
                // where the message codes above are consumed.
                mBTService = new BluetoothService(this, mHandler);
                mBTService.connect(myDevice);
                pd = new ProgressDialog(this);
                progress = getString(R.string.lbl_connecting) + "... \n" + myDevice.getName();
                pd.setMessage(progress);
                // The dialog cannot be cancelled, so it closes only through the handler cases or
                // the countdown.
                pd.setCancelable(false);
                pd.show();
            } else {
                AlertFinish(getString(R.string.m_nobluetooth));
            }
        } else {
            AlertFinish(getString(R.string.m_nobluetooth));
        }
    }

    //Bluetooth Paired devices available
    private void BluetoothPaired(){
        // Lists only bonded devices whose name is one of the two accepted names. An empty bonded
        // set leaves both lists empty, and notify still refreshes the view.
        Set<BluetoothDevice> pairedDevices = myBluetoothAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                // Only bonded devices with one of the two accepted names are listed. getName may
                // still be null for a bonded device.
                if ("GSM Programmer".equals(device.getName()) || "Combo_programer".equals(device.getName())) {
                    BTAdapter.add(device);
                    BTNameAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            }
        }

        BTAdapter.notifyDataSetChanged();
        BTNameAdapter.notifyDataSetChanged();
    }

    //Handler - msg
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        // Runs on the main thread and moves the send through its steps: the device name arrives,
        // the command is written, a reply window starts after the write, and then success, loss,
        // failure or timeout ends the exchange.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Connection failed. Any countdown is stopped, and the user gets a short vibration
                // followed by a finishing alert, which itself vibrates for 500 ms.
                case MESSAGE_UNABLE:
                    if(cdt!=null) cdt.cancel();
                    pd.dismiss();
                    AlertFinish(getString(R.string.e_no_bluetooth_now));
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    if (vibrator != null) vibrator.vibrate(100);
                    break;
                // The device name marks a live connection, so the dialog text changes to sending
                // and the stored command bytes are written after a 100 ms pause.
                case MESSAGE_DEVICE_NAME:
                    progress = getString(R.string.lbl_datasend) + "... \n" + myDevice.getName();
                    pd.setMessage(progress);

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    mBTService.write(command_byte);
                    Toast.makeText(MainActivity.this, getString(R.string.send_command),Toast.LENGTH_SHORT).show();
                    break;

                // After a write, the device has 10 seconds to answer. The timer's onFinish stops
                // the service and reports failure.
                case MESSAGE_WRITE:
                    cdt = new CountDownTimer(10000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Shows whole seconds left by integer division. For example, 9998 ms
                            // remaining shows 9.
                            pd.setMessage(getString(R.string.m_wait)+String.valueOf(millisUntilFinished / 1000));
                        }

                        @Override
                        public void onFinish() {
                            pd.dismiss();
                            mBTService.stop();
                            AlertFinish(getString(R.string.m_commandnosuccess));
                        }
                    };
                    cdt.start();
                    break;

                case MESSAGE_DEVICE_LOST:
                    // cdt is set only by a WRITE message, so it is null if the link drops first.
                    if(cdt!=null) cdt.cancel();
                    pd.dismiss();
                    mBTService.stop();
                    AlertFinish(getString(R.string.m_commandnosuccess));
                    break;
                // A reply within the window counts as success. The timer is cancelled, the
                // connection stopped, and msg.arg1 logged.
                case MESSAGE_READ:
                    cdt.cancel();
                    pd.dismiss();
                    mBTService.stop();
                    Log.e("Handler", String.valueOf(msg.arg1));
                    Toast.makeText(MainActivity.this, R.string.m_commandsuccess, Toast.LENGTH_SHORT).show();
                    // Only a shortcut launch closes here. After a form test the user stays on the
                    // form.
                    if (sc_run) {
                    finish();
                    }
                    break;
            }
        }
    };

    //Bluetooth - Switch turned ON after start
    private final BroadcastReceiver BluetoothSwitchOn = new BroadcastReceiver() {
        // Waits for the adapter it enabled on a shortcut launch. It unregisters itself on STATE_ON
        // and connects, and it ignores the intermediate states.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action){
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_ON) {
                        BluetoothSwitchOn_run=false;
                        unregisterReceiver(BluetoothSwitchOn);
                        connectToDevice();
                    }
                    break;
            }
        }
    };

    //Bluetooth - Switch turned ON when display paired devices
    private final BroadcastReceiver BluetoothSwitch = new BroadcastReceiver() {
        // Same pattern for the paired-devices button. It fills the list once the adapter reports
        // STATE_ON, then unregisters itself.
        @Override
        public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        switch (action) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {
                    BluetoothSwitch_run = false;
                    unregisterReceiver(BluetoothSwitch);
                    BluetoothPaired();
                }
                break;
        }
        }
    };

    //Bluetooth -New Devices turned ON after start
    private final BroadcastReceiver BTFind = new BroadcastReceiver() {
        // Handles the whole scan session: it adds matching found devices, starts discovery after
        // enabling Bluetooth, shows the progress bar, reports an empty scan, and opens the form
        // after bonding. It unregisters itself on an empty scan or a completed bond.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            switch (action) {
                case BluetoothDevice.ACTION_FOUND:
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    try{
                        // A device with a null name throws NullPointerException here. The catch
                        // below skips it without adding it.
                        if ((device.getName().equals("GSM Programmer")) | (device.getName().equals("Combo_programer"))) {
                            String deviceName = device.getName();
                            try {
                                // Tries to read a display alias through reflection. On any failure
                                // the plain device name is kept.
                                Method m = device.getClass().getMethod("getAliasName");
                                if (m != null) {
                                    deviceName = (String) m.invoke(device);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // The device is added before its label, keeping both adapters aligned
                            // by index. The label prefix differs for unbonded and bonded devices.
                            BTAdapter.add(device);
                            if(device.getBondState() == BluetoothDevice.BOND_NONE){
                                BTNameAdapter.add("Új\n" + deviceName + "\n" + device.getAddress());
                            }else{
                                BTNameAdapter.add("Párosított\n" + deviceName + "\n" + device.getAddress());
                            }
                            BTNameAdapter.notifyDataSetChanged();
                        }
                    }catch(NullPointerException e){
                        e.printStackTrace();
                    }
                    break;

                // This case only arrives when the state action was added because Bluetooth was
                // off. Discovery starts once the adapter is on.
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    final int bt_state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (bt_state == BluetoothAdapter.STATE_ON) {
                        myBluetoothAdapter.startDiscovery();
                        BTFind_discovery=false;
                    }
                    break;

                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    pbDiscovery.setVisibility(View.VISIBLE);
                    BTFind_discovery=true;
                    break;

                // The no-device alert appears only if this receiver saw discovery start and
                // nothing was added. The receiver then unregisters, so the next scan press
                // registers it again.
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    pbDiscovery.setVisibility(View.GONE);
                    boolean notDevice = false;

                    if (BTAdapter.getCount() == 0) {
                        notDevice = true;
                    }

                    if(BTFind_discovery&notDevice){
                        BTFind_discovery=false;
                        AlertOK(getString(R.string.m_nonewbluetooth));
                        BTFind_run = false;
                        unregisterReceiver(BTFind);
                    }
                    break;

                // Only the bonding-to-bonded step counts as a finished pairing, and it opens the
                // shortcut form for the device picked in the list.
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    final int stateNew = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    final int stateOld = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                    if (stateNew == BluetoothDevice.BOND_BONDED && stateOld == BluetoothDevice.BOND_BONDING) {
                        BTFind_run = false;
                        unregisterReceiver(BTFind);
                        Init_Shortcut_Form();
                    }
                    break;
            }
        }
    };

    //Ask finish - on action click
    private void AlertFinish(String message) {
        // Vibrates for 500 ms and shows a message whose OK button closes the activity. The dialog
        // stays cancellable, and dismissing it without OK leaves the activity open.
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null) vibrator.vibrate(500);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.create().show();
    }

    //Ask OK - on action click
    private void AlertOK(String message) {
        // Same vibration and dialog as AlertFinish, but OK only closes the dialog, so the user can
        // scan again.
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null) vibrator.vibrate(500);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    //list with command - BT bluetooth serial transmitter
    private String CommandItem(int position) {
        // Maps a spinner position from 0 to 3 to a fixed hex command string. Any other position
        // returns the empty string.
        String command = "";

        switch (position) {
            case 0:
                command = "01F300000CF3";
                break;
            case 1:
                command = "02F300000BF4";
                break;
            case 2:
                command = "03F300000AF5";
                break;
            case 3:
                command = "04F3000009F6";
                break;
        }
        return command;
    }
}
