/*
 * Each connect() call starts its own thread, which creates and connects the socket and reports
 * success or failure. It then reads into one 1024-byte buffer and reports each read's byte count
 * until the stream ends or fails, and finishes with MESSAGE_DEVICE_LOST. write() and stop() run on
 * the caller's thread and use the socket field that this thread sets, so write() needs a connect
 * to have succeeded first. stop() first raises the flag that silences every later report, then
 * closes the socket, which makes a blocked read fail.
 */
package hu.brivavex.mybtremote;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

// Serial link to the remote device: an RFCOMM socket to the Serial Port Profile, connected and read
// off the main thread. It reports to the activity's handler with the MainActivity.MESSAGE_* codes.
public class BluetoothService {
    /**
     * The standard Serial Port Profile service UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Handler mHandler;
    private BluetoothSocket mSocket;
    /**
     * Volatile because stop() sets it on the caller's thread while report() reads it on the reader
     * thread.
     */
    private volatile boolean mStopped;

    public BluetoothService(Context context, Handler handler) {
        mHandler = handler;
    }

    public void connect(final BluetoothDevice device) {
        new Thread() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                try {
                    mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    mSocket.connect();
                } catch (IOException e) {
                    report(MainActivity.MESSAGE_UNABLE, 0);
                    return;
                }
                report(MainActivity.MESSAGE_DEVICE_NAME, 0);
                try {
                    InputStream in = mSocket.getInputStream();
                    int bytes;
                    // read() returns -1 at end of stream, which ends the loop without an
                    // exception. Only the count goes to the handler, not the bytes.
                    while ((bytes = in.read(buffer)) > 0) {
                        report(MainActivity.MESSAGE_READ, bytes);
                    }
                } catch (IOException e) {
                    // the connection dropped: reported below
                }
                // Also reached after stop() closes the socket, but report() then sends nothing.
                report(MainActivity.MESSAGE_DEVICE_LOST, 0);
            }
        }.start();
    }

    public void write(byte[] buffer) {
        try {
            mSocket.getOutputStream().write(buffer);
            report(MainActivity.MESSAGE_WRITE, buffer.length);
        } catch (IOException e) {
            report(MainActivity.MESSAGE_DEVICE_LOST, 0);
        }
    }

    public void stop() {
        mStopped = true;
        try {
            if (mSocket != null) mSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // What stop() causes is not reported.
    private void report(int what, int arg1) {
        if (!mStopped) mHandler.obtainMessage(what, arg1, -1).sendToTarget();
    }
}
