package hu.brivavex.mybtremote;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the remote "GSM Programmer" serial device, not a rebuild of it: a bonded device on
 * Robolectric's adapter that reads the command the app writes on the serial socket and, when it
 * answers, echoes it back.
 */
public class RemoteDevice {
    public static final String ADDRESS = "00:11:22:33:44:55";

    public final BluetoothDevice device;
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    public final BluetoothSocket socket;

    public RemoteDevice(String address, final boolean answers) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("GSM Programmer");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);

        // Robolectric hands every device the same socket: this is the far end of the app's.
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        final InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        final OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    byte[] buffer = new byte[64];
                    int bytes = fromApp.read(buffer);
                    received.write(buffer, 0, bytes);
                    if (answers) toApp.write(buffer, 0, bytes);
                    // The app's read fails once this writer has ended: live until it closes.
                    while (socket.isConnected()) Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }
}
