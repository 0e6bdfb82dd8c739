package com.velnevel.fishhunter.sonar;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.UUID;

import timber.log.Timber;

/**
 * This class creates an instance for connecting and disconnecting from a Bluetooth device.
 */
public class BluetoothKernel {

    public static final String TAG = "BluetoothKernel";

    // Bluetooth connection states
    public static final int BTMODE_NONE = 0;
    public static final int BTMODE_LISTEN = 1;
    public static final int BTMODE_CONNECTING = 2;
    public static final int BTMODE_CONNECTED = 3;
    public static final int BTMODE_CONNECT_FAILED = 4;
    public static final int BTMODE_COMM_CHANNEL_READY = 5;
    public static final int BTMODE_DISCONNECTED = 6;


    @Retention(RetentionPolicy.SOURCE)
    private @interface BtState {
    }

    // BT message types for Handler
    public static final int BTMSG_MODE = 0;
    public static final int BTMSG_READ = 1;
    public static final int BTMSG_WRITE = 2;
    public boolean isConnectedToSonar;

    /**
     * The Bluetooth universally unique identifiers (UUID).
     */
    private static final UUID BT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @BtState
    private int connectionState = BTMODE_NONE;

    /**
     * The what codes sent are BTMSG_READ, BTMODE_CONNECTED, BTMODE_CONNECT_FAILED and
     * BTMODE_DISCONNECTED, whose values 1, 3, 4 and 6 are all distinct.
     */
    private Handler mHandler;

    private BluetoothAdapter bluetoothAdapter;
    private SonarConnectThread sonarConnectThread;
    private SonarConnectedThread sonarConnectedThread;

    /**
     * Constructor for bluetooth connection.
     *
     * @param handler UI activity Handler to receive messages from the thread status.
     */
    public BluetoothKernel(Handler handler) {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
    }

    /**
     * Set up the connection to the sonar device: in order to do this, we need to set up a sonar connection thread, which is run each time a CONNECT request is received.
     *
     * @param device the Bluetooth device object
     */
    public void connect(BluetoothDevice device) {
        // Only an attempt still in CONNECTING is cancelled. A new connect thread is started in
        // every case.
        if (connectionState == BTMODE_CONNECTING && sonarConnectThread != null) {
            sonarConnectThread.cancel();
            sonarConnectThread = null;
        }

        try {
            sonarConnectThread = new SonarConnectThread(device);
            connectionState = BTMODE_CONNECTING;
            sonarConnectThread.start();
        } catch (Exception e) {
            Timber.e(e, "Failed to start the sonar connection thread");
            if (sonarConnectThread != null) {
                sonarConnectThread.interrupt();
            }
            sonarConnectThread = null;
            mHandler.obtainMessage(BTMODE_CONNECT_FAILED).sendToTarget();
        }
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Write out the message that is passed to this function to the connected socket.
     *
     * @param out the bytes to write out to the connected socket.
     */
    public void writeToSonar(byte[] out) {

        SonarConnectedThread r; // temp object

        // The write runs under the lock, so concurrent callers send whole buffers one after
        // another.
        synchronized (this) {
            if (connectionState != BTMODE_CONNECTED || sonarConnectedThread == null) {
                Timber.e("Bluetooth is not connected");
                return;
            }
            r = sonarConnectedThread;
            r.write(out);
        }
    }

    private void connectedToSonar(BluetoothSocket socket) {
        // Only one connected thread is kept; an older one has its socket closed first.
        if (sonarConnectedThread != null) {
            sonarConnectedThread.cancel();
            sonarConnectedThread = null;
        }

        try {
            sonarConnectedThread = new SonarConnectedThread(socket);
            sonarConnectedThread.start();
        } catch (IOException ignored) {
            Timber.e("SonarConnectedThread sockets not created");
            if (sonarConnectedThread != null) {
                sonarConnectedThread.interrupt();
            }
            sonarConnectedThread = null;
            connectionState = BTMODE_NONE;
            mHandler.obtainMessage(BTMODE_CONNECT_FAILED).sendToTarget();
        }
    }

    /**
     * Closes the live connection first, then any pending attempt. connectionState is not changed
     * here.
     */
    public void stopKernel() {
        isConnectedToSonar = false;
        if (sonarConnectedThread != null) {
            sonarConnectedThread.cancel();
            sonarConnectedThread = null;
            Timber.d("sonarConnectedThread CANCELLED");
        }
        if (sonarConnectThread != null) {
            sonarConnectThread.cancel();
            sonarConnectThread = null;
            Timber.d("sonarConnectThread CANCELLED");
        }
    }

    /**
     * This is a thread that runs in order to set up a connection to the
     * Bluetooth device, associated with a particular device.
     */
    private class SonarConnectThread extends Thread {
        private final BluetoothSocket sonarSocket;

        SonarConnectThread(BluetoothDevice btDevice) throws IOException {
            sonarSocket = btDevice.createRfcommSocketToServiceRecord(BT_UUID);
        }

        @Override
        public void run() {
            Timber.d("SonarConnectThread launched");
            setName("SonarConnectThread");
            // Discovery slows an RFCOMM connection, so it is stopped first.
            bluetoothAdapter.cancelDiscovery(); // Always cancel discovery
            // since we are about to connect
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                sonarSocket.connect();
                isConnectedToSonar = true;
                // Runs on this connect thread; the new connected thread then owns reading from the
                // socket.
                connectedToSonar(sonarSocket);

            } catch (Exception ex) {
                Timber.e(ex, "Create SonarConnectThread Failed");
                cancel();
                if (sonarConnectThread == this) {
                    connectionState = BTMODE_NONE;
                }
                mHandler.obtainMessage(BTMODE_CONNECT_FAILED).sendToTarget();
            }
        }

        /**
         * Closing the socket makes a blocking connect() throw, which ends run().
         */
        public void cancel() {
            try {
                sonarSocket.close();
                interrupt();
                Timber.d("SonarConnectThread CLOSED");
            } catch (IOException e) {
                e.printStackTrace();
                Timber.e(e, "SonarConnectThread sonarSocket.close failed");
            } catch (SecurityException e) {
                Timber.e(e, "current thread cannot modify this thread");
            } catch (NullPointerException e) {
                Timber.e(e, "Socket is NULL");
            }
        }
    }

    /**
     * This is a thread that maintains a connection to the Bluetooth device
     * once initiated.
     */
    private class SonarConnectedThread extends Thread {

        private final InputStream sonarInputStream;
        private final OutputStream sonarOutputStream;
        private final BluetoothSocket sonarSocket;

        /**
         * Both streams are obtained before the state becomes CONNECTED and the UI is told. An
         * IOException here leaves the state unchanged.
         */
        SonarConnectedThread(BluetoothSocket socket) throws IOException {
            sonarSocket = socket;
            sonarInputStream = sonarSocket.getInputStream();
            sonarOutputStream = sonarSocket.getOutputStream();
            // set connection state to connected and let the UI know that we are connected
            // by calling the handler with a message
            connectionState = BTMODE_CONNECTED;
            mHandler.obtainMessage(BTMODE_CONNECTED).sendToTarget();
        }

        @Override
        public void run() {
            Timber.d("SonarConnectedThread launched");
            while (true) {
                try {
                    // A fresh buffer on each pass, because the array itself is handed to the
                    // handler and must not be overwritten while the message is queued. arg1
                    // carries the count of valid bytes.
                    byte[] buffer = new byte[1024];
                    int bytes = sonarInputStream.read(buffer);
                    if (bytes > 0) {
                        mHandler.obtainMessage(BTMSG_READ, bytes, -1, buffer)
                                .sendToTarget();
                    }
                } catch (IOException e) {
                    Timber.e(e, "SonarConnectedThread Disconnected");
                    cancel();
                    if (sonarConnectedThread == this) {
                        isConnectedToSonar = false;
                        // Reset mode when connection is lost, no "auto-connect".
                        connectionState = BTMODE_DISCONNECTED;
                        mHandler.obtainMessage(BTMODE_DISCONNECTED).sendToTarget();
                    }
                    // Exits after a single disconnect report, so the thread ends.
                    break;
                }
            }
        }

        /**
         * Write errors are only logged. The caller gets no signal and the connection state is
         * unchanged.
         */
        public void write(byte[] buffer) {
            try {
                sonarOutputStream.write(buffer);
            } catch (IOException e) {
                e.printStackTrace();
                Timber.e("SonarConnectedThread write failed");
            }
        }

        /**
         * Closing the socket makes the blocking read throw, which ends the run loop.
         */
        public void cancel() {
            try {
                sonarSocket.close();
                interrupt();
                Timber.d("SonarConnectedThread CLOSED");
            } catch (IOException e) {
                e.printStackTrace();
                Timber.e("SonarConnectedThread sonarSocket.close failed");
            } catch (SecurityException e) {
                Timber.e(e, "current thread cannot modify this thread");
            } catch (NullPointerException e) {
                Timber.e(e, "Socket is NULL");
            }
        }
    }
}
