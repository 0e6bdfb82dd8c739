/*
 * Uploads a list of blocks to a sonar over TCP and reports progress and errors to an Android
 * Handler and, when the activity is an UpdateSonarActivity, to its status and percentage text.
 * connect starts CreateSocketThread, which resolves the IP, connects, and hands the socket to
 * SonarConnectedThread. That thread posts WIFIMODE_CONNECTED, then loops posting each chunk it
 * reads as a WIFIMODE_READ message. Commands are ASCII strings that start with '$' and end with a
 * carriage return; they go through writeToSonar, which drops them unless connectionState is
 * WIFIMODE_CONNECTED. startDataStream sends the first step of the first block, and each later step
 * is sent only when a caller invokes incrementStep; after the last block, $DONE is sent.
 */
package com.velnevel.fishhunter.sonar;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.velnevel.fishhunter.UpdateSonarActivity;
import com.velnevel.fishhunter.data.SonarUpdateBlockItem;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class TcpKernelForSonarUpdate {

    // Constants that indicate the current connection state
    public static final int WIFIMODE_UNKNOWN = 7500;
    /**
     * WIFIMODE_CONNECTED, WIFIMODE_FAILED and WIFIMODE_READ are also used as the what codes of
     * messages posted to mHandler.
     */
    public static final int WIFIMODE_CONNECTING = 7501;
    public static final int WIFIMODE_CONNECTED = 7502;

    public static final int WIFIMODE_DISCONNECTED = 7503;
    public static final int WIFIMODE_FAILED = 7504;
    public static final int WIFIMODE_READ = 7505;

    public static final int WIFIMODE_SENDING_BLOCK_BYTES = 7608;
    /**
     * Posted as the what code with arg1 0 and a String obj describing the error, from write
     * failures, malformed commands and bad block indexes.
     */
    public static final int WIFIMODE_UPDATE_FAILURE = 7609;

    private String sonarIp = "";
    /**
     * Static, so it is shared by every instance, and each new instance resets it to
     * WIFIMODE_UNKNOWN; it is written by both worker threads, by connect and by stopKernel.
     */
    public static int connectionState;

    public static final String TAG = "TcpKernelForSonarUpdate";
    /**
     * Keeps the read loop in SonarConnectedThread running; it is set true when the loop starts and
     * false on the first read error.
     */
    private boolean mRun = false;
    private CreateSocketThread createSocketThread;
    private SonarConnectedThread sonarConnectedThread;
    private Handler mHandler;

    /**
     * Set only after a socket connects; nothing in this class sets it back to false.
     */
    public boolean isConnectedToSonar = false;

    private Activity mActivity;
    /**
     * Current position in the upload: the index into blockItemArray and the step 0 to 3 within
     * that block.
     */
    private int currentBlockIndex;
    private int currentBlockStep;

    /**
     * Once set, incrementStep does nothing, so the upload halts at its current step;
     * startDataStream does not clear it.
     */
    private boolean stopRequested;
    /**
     * Once set, every later checksum command carries the checksum plus one (see
     * sendChecksumByteCommand); nothing in this class clears it.
     */
    private boolean badChecksumRequested;

    ArrayList<SonarUpdateBlockItem> blockItemArray;


    /**
     * One-shot connector: it opens the socket on its own thread so the caller never blocks, then
     * starts the connected thread from that same thread.
     */
    public class CreateSocketThread extends Thread {

        private Socket sonarSocket;
        private int sonarPort;

        public CreateSocketThread(int port) {
            sonarPort = port;
        }

        public void run() {

            try
            {
                // An IP string that cannot be resolved throws here and takes the failure path
                // below.
                InetAddress sonarHostAddress = InetAddress.getByName(sonarIp);

                Log.d(TAG, "Creating Connection Socket......");
                sonarSocket = new Socket();
                // Connects with no timeout, so this blocks until the connection succeeds or fails,
                // or until cancel closes the socket from another thread.
                sonarSocket.connect(new InetSocketAddress(sonarHostAddress, sonarPort));
                Log.d(TAG, "Created Socket......");

            }
            catch (Exception e) {

                // Any exception ends here: the socket is closed, the Handler gets WIFIMODE_FAILED,
                // and no connected thread is started.
                e.printStackTrace();
                Log.e(TAG, "Create SonarConnectThread Failed", e);

                try {
                    if (sonarSocket != null) {
                        sonarSocket.close();
                    }
                } catch (IOException e2) {
                    Log.e(TAG, "Unable To Close Socket During SonarConnectThread Failure", e2);
                }

                // Send a failure message back .
                mHandler.obtainMessage(WIFIMODE_FAILED).sendToTarget();
                // Update connection state
                connectionState = WIFIMODE_FAILED;

                return;
            }

            // Reached only after a successful connect; this thread then starts the reader and
            // ends.
            isConnectedToSonar = true;
            connectedToSonar(sonarSocket);
        }

        /**
         * Closing the socket aborts a pending connect. If the connect already succeeded, this
         * closes the same socket the connected thread is using.
         */
        public void cancel() {

            try {
                if (sonarSocket != null) {
                    sonarSocket.close();
                }

                Log.d(TAG, "CreateSocketThread CLOSED");
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "CreateSocketThread sonarSocket.close failed");
            }
        }

    }

    /**
     * Owns the socket's streams once connected: run reads incoming data, while write is called on
     * the caller's thread.
     */
    private class SonarConnectedThread extends Thread {

        private final Socket sonarSocket;
        private final BufferedInputStream sonarBufferedInputStream;
        private final OutputStream sonarOutputStream;

        private byte[] bufferToSend;
        private boolean erroredCreatingStreams;

        /**
         * Runs on the CreateSocketThread. If the streams can't be obtained, no WIFIMODE_CONNECTED
         * is posted, connectionState stays as it was (normally CONNECTING), and run exits at once.
         */
        public SonarConnectedThread(Socket socket) {

            sonarSocket = socket;
            BufferedInputStream tempBufferedIn = null;
            OutputStream tempOut = null;
            erroredCreatingStreams = false;

            // Get the Socket input and output streams
            try {
                tempBufferedIn = new BufferedInputStream(sonarSocket.getInputStream());
                tempOut = sonarSocket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "SonarConnectedThread streams not created");
                e.printStackTrace();
                erroredCreatingStreams = true;
            }

            if (!erroredCreatingStreams) {
                // Update connection state
                connectionState = WIFIMODE_CONNECTED;
                // Send a connected message back if all is good
                mHandler.obtainMessage(WIFIMODE_CONNECTED).sendToTarget();

            }

            // The final fields are assigned after the try block, so they stay null when stream
            // creation failed.
            sonarBufferedInputStream = tempBufferedIn;
            sonarOutputStream = tempOut;
        }

        public void run() {

            Log.d(TAG, "SonarConnectedThread launched");
            mRun = true;

            while (mRun) {

                try {

                    if (!erroredCreatingStreams)
                    {

                        // A fresh array is allocated for every read because it is handed to the
                        // Handler as the message obj; reusing one array would let the next read
                        // overwrite bytes the receiver has not handled yet.
                        bufferToSend = new byte[1026];
                        // Blocks until at least one byte arrives and returns -1 at end of stream,
                        // so the loop waits here rather than spinning.
                        int bytesRead = sonarBufferedInputStream.read(bufferToSend);

                        // The message carries the whole 1026-byte array with arg1 set to
                        // bytesRead; the receiver must use arg1, not the array length, to know how
                        // many bytes are valid.
                        if (bytesRead > 0)
                        {
                            Log.d(TAG, "number of bytes: " + bytesRead + " " + new String(bufferToSend).substring(0, 8));

                            // Send the obtained bytes to the UI Activity
                            mHandler.obtainMessage(WIFIMODE_READ, bytesRead, -1,
                                    bufferToSend).sendToTarget();

                        }
                        else if (bytesRead < 0)
                        {
                            // End of stream is turned into an IOException so that it gets the same
                            // disconnect handling as a read error.
                            throw new IOException("End of stream");
                        }

                    }
                    else
                    {
                        Log.e(TAG, "SonarConnectedThread stopped erroredCreatingStreams");
                        break;
                    }


                } catch (IOException e) {

                    // On any read error the state becomes DISCONNECTED and the streams are closed,
                    // which also closes the socket. No message is posted to the Handler, so the
                    // change is visible only through getConnectionState.
                    e.printStackTrace();
                    Log.e(TAG, "SonarConnectedThread Disconnected");
                    // Update connection state
                    connectionState = WIFIMODE_DISCONNECTED;
                    // Run state change to Disconnected
                    mRun = false;
                    bufferToSend = null;

                    try {
                        sonarBufferedInputStream.close();
                        sonarOutputStream.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                        Log.e(TAG, "InputStream/Output Closing Failed");
                    }

                    break;
                }
            }

        }

        /**
         * Write to the connected OutStream.
         * @param buffer  The bytes to write
         */
        public void write(byte[] buffer) {

            // Runs on the calling thread; a failure is reported as WIFIMODE_UPDATE_FAILURE but
            // does not change connectionState.
            try {

                sonarOutputStream.write(buffer);

            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "SonarConnectedThread write failed");
                mHandler.obtainMessage(WIFIMODE_UPDATE_FAILURE, 0, -1, "ERROR - write failed").sendToTarget();
            }
        }

        /**
         * Closing the socket unblocks the read in run, which then ends through its IOException
         * path.
         */
        public void cancel() {

            try {
                sonarBufferedInputStream.close();
                sonarOutputStream.close();
                sonarSocket.close();

                Log.d(TAG, "SonarConnectedThread CLOSED");
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "SonarConnectedThread sonarSocket.close failed");
            }
        }
    }

    public void requestDataBytesStop() {
        stopRequested = true;
    }

    public void requestBadChecksum() {
        badChecksumRequested = true;
    }

    /**
     * Resets the shared static connectionState to WIFIMODE_UNKNOWN.
     */
    public TcpKernelForSonarUpdate(Handler handler, String ip, Activity activity) {
        connectionState = WIFIMODE_UNKNOWN;
        sonarIp = ip;
        mHandler = handler;
        mActivity = activity;
    }

    /**
     * Only a connect still in progress is cancelled here; an existing connected thread is replaced
     * later, in connectedToSonar, once the new socket connects.
     */
    public void connect(int port)
    {
        if (connectionState == WIFIMODE_CONNECTING) {
            if (createSocketThread != null) {
                createSocketThread.cancel();
                createSocketThread = null;
            }
        }

        // Start the thread to connect with the given device
        createSocketThread = new CreateSocketThread(port);
        connectionState = WIFIMODE_CONNECTING;
        createSocketThread.start();
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Runs on the CreateSocketThread. Any previous connected thread is cancelled first so that
     * only one reader and writer owns the link.
     */
    private void connectedToSonar(Socket socket) {
        // Cancel the thread that completed the connection
        if (sonarConnectedThread != null) {sonarConnectedThread.cancel(); sonarConnectedThread = null;}

        // Start the thread to manage the connection and perform transmissions
        sonarConnectedThread = new SonarConnectedThread(socket);
        sonarConnectedThread.start();

    }

    /**
     * Each fixed command is five ASCII characters plus carriage return (13), so it is 6 bytes.
     */
    public void sendFirmCommand() {
        String firmCommand = "$FIRM" + (char) 13;
        byte[] firmCommandBytes = firmCommand.getBytes();

        writeToSonar(firmCommandBytes);
    }

    public void sendChecksumRequestCommand() {
        String checkSumRequestCommand = "$SKHC" + (char) 13;
        byte[] checkSumRequestCommandBytes = checkSumRequestCommand.getBytes();

        writeToSonar(checkSumRequestCommandBytes);
    }

    /**
     * Sends "$CHKS", then the checksum as one raw byte, then CR. For example, 10 becomes hex "a",
     * is padded to "0a", and is converted to one byte.
     */
    public void sendChecksumByteCommand(int checksum) {

        // Values of 256 and above are only logged, with nothing sent and no Handler message. A
        // negative value gets past this check, but its hex form, such as "ffffffff" for -1, fails
        // the 7-byte check below.
        if (checksum < 256) {
            String hexValueToSend = "";

            // 0x24 ('$') is never sent as a value, 0x25 is sent instead
            if (checksum == 36) {
                checksum = 37;
            }

            Log.d(TAG, "orig checksum " + checksum);

            if (badChecksumRequested == true) {
                // The 36-to-37 substitution runs first, so with a bad checksum requested, 36 is
                // sent as 38. Values 254 and 255 are never bumped and are sent unchanged.
                if (checksum < 254) {
                    checksum++;
                }
            }

            Log.d(TAG, "new checksum " + checksum);

            StringBuilder sb = new StringBuilder();
            sb.append(Integer.toHexString(checksum));

            while (sb.length() < 2) {
                sb.insert(0, '0'); // pad with leading zero if needed
            }

            hexValueToSend = sb.toString();

            byte[] checkSumValueInBytes = NewCommonFunctions.hexStringToByteArray(hexValueToSend);

            // "$CHKS" is sent as the bytes 24 43 48 4B 53
        	byte[] dollarChkBytes = "$CHKS".getBytes();
            byte[] carReturnHexBytes = "\r".getBytes();


            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                outputStream.write(dollarChkBytes);
                outputStream.write(checkSumValueInBytes);
                outputStream.write(carReturnHexBytes);
                final byte[] checkSumCommandBytes = outputStream.toByteArray();
                int byteArrayLength = checkSumCommandBytes.length;

                // 7 bytes = "$CHKS" (5) + exactly one checksum byte + CR; any other length means
                // the hex conversion did not yield one byte.
                if (byteArrayLength == 7) {

                    setStatusText("SENT $CHKS " + hexValueToSend);
                    writeToSonar(checkSumCommandBytes);
                } else {
                    Log.e(TAG, "ERROR - incorrect checkSumCommandBytes");
                    mHandler.obtainMessage(WIFIMODE_UPDATE_FAILURE, 0, -1, "ERROR - incorrect checkSumCommandBytes").sendToTarget();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }


        } else {
            Log.e(TAG, "ERROR - incorrect checksum Int value");
        }

    }

    public void sendDoneCommand() {
        String doneCommand = "$DONE" + (char) 13;
        byte[] doneCommandBytes = doneCommand.getBytes();

        writeToSonar(doneCommandBytes);

    }

    /**
     * Also updates the activity's status text, unlike $FIRM, $SKHC and $DONE.
     */
    public void sendBootCommand() {
        String bootCommand = "$BOOT" + (char) 13;
        byte[] bootCommandBytes = bootCommand.getBytes();

        setStatusText("SENT $BOOT");
        writeToSonar(bootCommandBytes);
    }

    /**
     * Resets the position and sends step 0 of block 0 straight away. An empty list fails that
     * step's bounds check and posts WIFIMODE_UPDATE_FAILURE; stopRequested is not reset here.
     */
    public void startDataStream(ArrayList<SonarUpdateBlockItem> blockItemArrayList) {
        currentBlockIndex = 0;
        currentBlockStep = 0;

        blockItemArray = blockItemArrayList;

        // Each block is sent in steps:
        // 0 - lower address, 1 - upper address, 2 - checksum,
        // 3 - data block bytes followed by the checksum request
        // after all blocks are sent, $DONE is sent

        performNextStepOnBlock(currentBlockIndex,currentBlockStep);

    }

    /**
     * Uses an exact class match, so a subclass of UpdateSonarActivity would not receive the text.
     */
    public void setStatusText(String line1)
    {
        if (mActivity != null) {
            if ((mActivity.getClass() == UpdateSonarActivity.class)) {
                ((UpdateSonarActivity) mActivity).setStatusText(line1);
            }
        }

    }

    public void setPercentageText(String line1)
    {
        if (mActivity != null) {
            if ((mActivity.getClass() == UpdateSonarActivity.class)) {
                ((UpdateSonarActivity) mActivity).setPercentageText(line1);
            }
        }

    }

    /**
     * Advances one step and sends it. Trace with 3 blocks: after step 3 of block 0, the index
     * becomes 1 (50%); after block 1 it becomes 2 (100%); after block 2, 2 >= 2, so $DONE is sent.
     * With a single block, $DONE follows directly and the percentage division is never reached.
     */
    public void incrementStep() {
        // proceed to next currentBlockStep, else proceed to next block

        if (!stopRequested) {
            // Once $DONE has been sent, the step stays at 3 and the index stays at the last block,
            // so any further call sends $DONE again.
            if (currentBlockStep < 3) {
                // move to next currentBlockStep of block
                currentBlockStep++;
                performNextStepOnBlock(currentBlockIndex, currentBlockStep);
            } else {
                // move to next block if there is one

                if (currentBlockIndex >= (blockItemArray.size() - 1)) {
                    // if currentBlockIndex is greater than or equal to blockItemArray.size()- 1
                    sendDoneCommand();
                } else {
                    // else proceed to next block
                    // start with lower address, currentBlockStep 0
                    currentBlockIndex++;
                    currentBlockStep = 0;

                    performNextStepOnBlock(currentBlockIndex, currentBlockStep);

                    // Computed after the next block's first command is sent, and it reaches 100%
                    // when the last block starts, not when it ends.
                    float blockPercentComplete = (float) currentBlockIndex / (blockItemArray.size() - 1);

                    // Rounds to a whole number in the default locale, so 1/3 shows as "33% Done".
                    String percentText = String.format("%.0f", blockPercentComplete * 100.f) + "% Done";
                    setPercentageText(percentText);
                }
            }

        }
    }


     /**
      * Builds and sends the single command for one step of one block. An index past the end or a
      * null list is reported to the Handler instead.
      */
     private void performNextStepOnBlock(int blockIdx, int blockStep)
    {
        if ((blockItemArray != null) && (blockItemArray.size() > blockIdx)) {

            SonarUpdateBlockItem blockItem = blockItemArray.get(blockIdx);

            switch (blockStep) {
                case 0:
                case 1: {
                    // Steps 0 and 1 share this path and differ only in the command letter and
                    // which address byte is used.
                    byte[] addressByteToSend = blockItem.lowerAddressByte;
                    String addressString  = "$ADRL";
                    if (blockStep == 1) {
                        addressString  = "$ADRH";
                        addressByteToSend = blockItem.upperAddressByte;
                    }

                    String dollarADRLetter = addressString;
                    byte[] dollarADRLetterBytes = dollarADRLetter.getBytes();

                    // Compare the address against 0x24

                    String upperAddressHexStringValue = Integer.toHexString(36);

                    // Builds "24" from 36 and compares it with the hex text of the address bytes,
                    // so only an address rendered exactly as "24" is substituted.
                    StringBuilder sbUpperAddressValue = new StringBuilder(upperAddressHexStringValue);
                    while (sbUpperAddressValue.length() < 2)
                    {
                        sbUpperAddressValue.insert(0, '0'); // pad with leading zero if needed
                    }

                    String upperAddressBytesCompareValue = sbUpperAddressValue.toString();

                    // hexAddress is also shown in the status text, so the status reports the value
                    // actually sent, such as "25" after substitution.
                    String hexAddress = NewCommonFunctions.byteArrayToHexString(addressByteToSend);

                    if (upperAddressBytesCompareValue.equals(hexAddress))
                    {
                        // address $24 is replaced with $25
                        upperAddressHexStringValue = Integer.toHexString(37);

                        StringBuilder sb37 = new StringBuilder(upperAddressHexStringValue);

                        while (sb37.length() < 2)
                        {
                            sb37.insert(0, '0'); // pad with leading zero if needed
                        }
                        hexAddress = sb37.toString();
                        addressByteToSend = NewCommonFunctions.hexStringToByteArray(hexAddress);
                    }
                            byte[] carReturnHexBytes = "\r".getBytes();


                    ByteArrayOutputStream addressOutputStream = new ByteArrayOutputStream();
                    try {
                        addressOutputStream.write(dollarADRLetterBytes);
                        addressOutputStream.write(addressByteToSend);
                        addressOutputStream.write(carReturnHexBytes);
                        final byte[] addressCommandBytes = addressOutputStream.toByteArray();
                        int byteArrayLength = addressCommandBytes.length;

                        // 7 bytes = "$ADRL" or "$ADRH" (5) + one address byte + CR. A block whose
                        // address array is not exactly one byte is reported as a failure and
                        // nothing is sent.
                        if (byteArrayLength == 7) {
                            setStatusText("SENT " + addressString + " " + hexAddress);
                            writeToSonar(addressCommandBytes);
                        } else {
                            if (blockStep == 1) {
                                Log.e(TAG, "ERROR - incorrect upperAddressCommandBytes");
                                mHandler.obtainMessage(WIFIMODE_UPDATE_FAILURE, 0, -1, "ERROR - incorrect upperAddressCommandBytes").sendToTarget();

                            } else {
                                Log.e(TAG, "ERROR - incorrect lowerAddressCommandBytes");
                                mHandler.obtainMessage(WIFIMODE_UPDATE_FAILURE, 0, -1, "ERROR - incorrect lowerAddressCommandBytes").sendToTarget();
                            }
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    break;
                }

                case 2:
                    sendChecksumByteCommand(blockItem.checksum);
                    break;
                case 3:

                    Log.d(TAG, "send dataBytes");
                    // The data block and the $SKHC request are written back to back in the same
                    // step; the sonar's reply, if any, arrives through the reader thread as a
                    // WIFIMODE_READ message.
                    writeToSonar(blockItem.blockBytes);
                    sendChecksumRequestCommand();
                    Log.d(TAG, "sendChecksumRequestCommand");
                    break;

                default:
                    break;
            }

        } else {
            // Also reached when startDataStream is given an empty list.
            Log.e(TAG, "ERROR - blockItemArray is null or index is too large");
            mHandler.obtainMessage(WIFIMODE_UPDATE_FAILURE, 0, -1, "ERROR - blockItemArray is null or index is too large").sendToTarget();
        }
    }

    /**
     * Snapshots the connected thread under the lock and then writes outside it, so a slow socket
     * write does not hold the lock. When not connected, the bytes are dropped with no Handler
     * message.
     */
    private void writeToSonar(byte[] out) {
        // Create temporary object
        SonarConnectedThread updateSonarConnectedThread;
        // Synchronize a copy of the SonarConnectedThread
        synchronized (this) {
            if (connectionState != WIFIMODE_CONNECTED) {
                return;
            }
            updateSonarConnectedThread = sonarConnectedThread;
        }
        // Perform the write unsynchronized

        updateSonarConnectedThread.write(out);
    }

    /**
     * Cancels the connected thread first, because closing its socket unblocks the pending read,
     * then any connect in progress. The state becomes DISCONNECTED even if nothing was running.
     */
    public void stopKernel() {

        if (sonarConnectedThread != null) {
            sonarConnectedThread.cancel();
            sonarConnectedThread = null;
            Log.d(TAG, "sonarConnectedThread CANCELLED");
        }

        if (createSocketThread != null) {
            createSocketThread.cancel();
            createSocketThread = null;
            Log.d(TAG, "createSocketThread CANCELLED");
        }

        // Update connection state
        connectionState = WIFIMODE_DISCONNECTED;
    }

    /**
     * Returns the SSID only when Wi-Fi is enabled and a validity check passes. The quote-stripped
     * form is tried first (for example "\"abc\"" becomes "abc"), then the raw form; otherwise it
     * returns null.
     */
    private String getCurrentSsid(Context context) {
        String ssid = null;
        WifiManager wm = (WifiManager) context.getSystemService((Context.WIFI_SERVICE));

        boolean wifiEnabled = wm.isWifiEnabled();

        if (wifiEnabled)
        {
            WifiInfo theWifiInfo = wm.getConnectionInfo();

            if (CommonFunctions.checkForNonEmptyAndNonNullString(theWifiInfo.getSSID())) {
                // Strip quotes off the SSID
                ssid = theWifiInfo.getSSID().substring(1,theWifiInfo.getSSID().length()-1);
                String unFiltered = theWifiInfo.getSSID();
                if (NewCommonFunctions.checkForValidFishHunterWiFi(ssid)) {
                    return ssid;
                } else if (NewCommonFunctions.checkForValidFishHunterWiFi(unFiltered)) {
                    return unFiltered;
                } else {
                    ssid = null;
                }
            }
        }

        // return null ssid
        return ssid;
    }

    /**
     * WifiManager stores SSIDs wrapped in double quotes, so the desired name is quoted before
     * comparing. The first match is returned, or null if none matches.
     */
    private WifiConfiguration getSonarWifiConfig(Context context, String desiredWifiSsid)
    {
        WifiConfiguration desiredWifiConfig = null;
        List<WifiConfiguration> list = null;

        WifiManager wm = (WifiManager) context.getSystemService((Context.WIFI_SERVICE));

        list = wm.getConfiguredNetworks();

        for (WifiConfiguration wifiConfig : list) {
            // Compare each configured SSID with the quoted desired SSID
            if(wifiConfig.SSID.equals("" + "\"" + desiredWifiSsid + "\"" + "")){
                desiredWifiConfig = wifiConfig;
                break;
            }
        }

        return desiredWifiConfig;
    }
}
