/*
 * Runs a firmware update of the sonar over WiFi in three stages: a UDP version request, a UDP
 * request that switches the sonar to TCP, and a TCP session that streams 64-byte firmware blocks.
 * Button taps start each stage. UpdateSonarMessageHandler receives the replies that the UDP and
 * TCP kernels post and moves currentStep from VER_STEP to TCP_STEP to FIRM_STEP. Separately,
 * onResume parses an Intel HEX file into blockItemArray on a background thread. It uses fh50.hex
 * from external storage when that file exists and the bundled asset otherwise. blockItemArray must
 * be filled before the sonar's "#FIRM" reply arrives, because runDataStream only streams a
 * non-empty array.
 */
package com.velnevel.fishhunter;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.SonarUpdateBlockItem;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.sonar.TcpKernelForSonarUpdate;
import com.velnevel.fishhunter.sonar.UdpKernelForSonarUpdate;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UpdateSonarActivity extends FragmentActivity {
    public static final String TAG = "UpdateSonarActivity";
    /**
     * These three values are the only ones ever assigned to currentStep; the set-TCP button acts
     * in VER_STEP and TCP_STEP, while FIRM_STEP is set once the TCP kernel reports a connection.
     */
    private static final int VER_STEP = 9000;
    private static final int TCP_STEP = 9001;
    private static final int FIRM_STEP = 9002;
    /**
     * One port number serves both the UDP kernel and the TCP kernel connections.
     */
    private final int sonarPort = com.velnevel.fishhunter.utils.Constants.SONAR_WIFI_PORT;
    private TextView percentageTextView;
    private TextView statusTextView;
    private UpdateSonarMessageHandler mHandler;
    private UdpKernelForSonarUpdate udpKernelForSonarUpdate;
    private TcpKernelForSonarUpdate tcpKernelForSonarUpdate;

    private AlertFloatingFragment alertFloatingFragment;
    private TextView titleTextView;
    private ImageView setTcpImageView;
    private ImageView updateImageView;
    private ImageView stopImageView;
    private ImageView badChecksumImageView;
    private int currentStep;
    /**
     * Written by the parsing thread in prepareHexFile and read on the main thread by runDataStream
     * and onResume; null or empty means no firmware is ready, so onResume parses again and no
     * stream is started.
     */
    ArrayList<SonarUpdateBlockItem> blockItemArray;
    private ProgressDialog progressDialog;
    /**
     * A new receiver is created and registered on every onResume, and the current one is
     * unregistered in onPause.
     */
    private BroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_sonar);

        createControlReferences();

        // The handler is built on the main thread before the kernels because both kernels receive
        // it and report their events through it, so those events are handled on the main thread.
        mHandler = new UpdateSonarMessageHandler(this);
        udpKernelForSonarUpdate= new UdpKernelForSonarUpdate(mHandler, com.velnevel.fishhunter.utils.Constants.SONAR_IP);
        tcpKernelForSonarUpdate = new TcpKernelForSonarUpdate(mHandler, com.velnevel.fishhunter.utils.Constants.SONAR_IP, this);

        // Only the UDP socket is opened at start; the TCP connection waits for the Update button,
        // after the sonar has been switched to TCP mode.
        attemptSonarUdpConnection();
        // after version request, if newer version will make a TCP step.
        currentStep = VER_STEP;
    }

    private void createControlReferences() {
        titleTextView = (TextView) findViewById(R.id.titleTextView);  titleTextView.setText(R.string.update_sonar);
        setTcpImageView = (ImageView) findViewById(R.id.setTcpImageView); setTcpImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                // In VER_STEP a tap only sends the version request; a new enough version reply
                // then sets TCP_STEP and sends the TCP request itself, so a later tap in TCP_STEP
                // re-sends just that request, and a tap in FIRM_STEP only logs.
                if (currentStep == VER_STEP) {
                    // the version reply triggers the TCP step
                    performVerStep();
                    return true;
                }
                else
                    if (currentStep == TCP_STEP)
                        performTcpStep();
                    else
                        Log.d(TAG, "ERROR Trying to perform TCP_STEP : currentStep != TCP_STEP");
                return false;
            }
        });
        updateImageView = (ImageView) findViewById(R.id.updateImageView); updateImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                // Opens the TCP connection; the sonar's "*HELLO" greeting on that socket is what
                // starts the firmware command.
                continueButton();
                return false;
            }
        });
        stopImageView = (ImageView) findViewById(R.id.stopImageView); stopImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                // Both kernel fields are nulled in onDestroy, hence the null checks before
                // forwarding the stop and bad-checksum requests.
                if (tcpKernelForSonarUpdate != null)
                    tcpKernelForSonarUpdate.requestDataBytesStop();
                return false;
            }
        });
        badChecksumImageView = (ImageView) findViewById(R.id.badChecksumImageView); badChecksumImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                if (tcpKernelForSonarUpdate != null)
                    tcpKernelForSonarUpdate.requestBadChecksum();
                return false;
            }
        });
        statusTextView = (TextView) findViewById(R.id.statusTextView);
        percentageTextView = (TextView) findViewById(R.id.percentageTextView);
    }

    public void setStatusText(String string) {
        if (statusTextView != null)
        statusTextView.setText(string);
    }

    public void setPercentageText(String string) {
        if (percentageTextView != null)
            percentageTextView.setText(string);
    }

    public void setPositionText(String string) {
        if (statusTextView != null)
            statusTextView.setText(string);
    }

    /**
     * Runs when Update is tapped: it connects over TCP only while the phone is on the sonar's
     * WiFi, and otherwise shows the same "must be connected" alert as the other steps.
     */
    private void continueButton() {

        if (checkWifiIsConnectedToSonarSSID(this)) {
            if (tcpKernelForSonarUpdate != null) {
                attemptSonarTcpConnection();
            }
        }
        else {
            // Each alert is preceded by a dismiss, so at most one alert fragment is tracked in
            // alertFloatingFragment at a time.
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(
                    R.id.updateSonarActivityMainRelativeLayout,50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.you_must_be_connected_to_fishhunterwifi_to_perform_the_update),
                    this, "UpdateSonarActivity");
        }
    }

    /**
     * The boolean only says whether the request could be sent; the version itself arrives later as
     * a UDP_RECEIVED_VERSION message to the handler.
     */
    private void performVerStep() {

        if (checkWifiIsConnectedToSonarSSID(this)) {
            if (udpKernelForSonarUpdate != null) {
                   boolean result = udpKernelForSonarUpdate.requestVersionCommand();
                   if (! result)
                       Log.d(TAG,"ERROR - COULD NOT REQUEST VERSION");
            }
        }
        else {
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(
                    R.id.updateSonarActivityMainRelativeLayout,50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.you_must_be_connected_to_fishhunterwifi_to_perform_the_update),
                    this, "UpdateSonarActivity");
        }
    }

    /**
     * Sent automatically after a version of 567 or higher, or by a tap in TCP_STEP; the sonar's
     * answer arrives as UDP_RECEIVED_TCP.
     */
    private void performTcpStep() {

        if (checkWifiIsConnectedToSonarSSID(this)) {
            if (udpKernelForSonarUpdate != null) {
                boolean result = udpKernelForSonarUpdate.requestTcpCommand();
                if (! result)
                    Log.d(TAG,"ERROR - COULD NOT REQUEST TCP");
            }
        }
        else {
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(
                    R.id.updateSonarActivityMainRelativeLayout,50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.you_must_be_connected_to_fishhunterwifi_to_perform_the_update),
                    this, "UpdateSonarActivity");
        }
    }

    /**
     * Called when the sonar greets with "*HELLO"; the firmware command is sent only while the TCP
     * kernel reports it is connected, and the sonar's "#FIRM" reply then triggers runDataStream.
     */
    private void performFirmStep() {
        if (checkWifiIsConnectedToSonarSSID(this)) {
            if (tcpKernelForSonarUpdate.isConnectedToSonar) {
                tcpKernelForSonarUpdate.sendFirmCommand();
            }
        }
        else {
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(
                    R.id.updateSonarActivityMainRelativeLayout,50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.you_must_be_connected_to_fishhunterwifi_to_perform_the_update),
                    this, "UpdateSonarActivity");
        }
    }

    private void runDataStream() {
        // Run if you get #FIRM
        if (tcpKernelForSonarUpdate != null && tcpKernelForSonarUpdate.isConnectedToSonar) {
            // Needs the background parse in prepareHexFile to have finished; if the sonar answers
            // "#FIRM" before blockItemArray is filled, only an error is logged and nothing is
            // streamed.
            if (blockItemArray != null && blockItemArray.size() > 0)
                tcpKernelForSonarUpdate.startDataStream(blockItemArray);
            else
                Log.e(TAG, "ERROR - blockItemArray null or empty");
        }
        else Log.e(TAG, "ERROR - not connected to sonar");
    }

    private void registerReceiver() {
        // Only intents with this action reach the receiver, and the receiver then dispatches on
        // their "broadcastAction" string extra.
        IntentFilter intentFilter = new IntentFilter("com.velnevel.fishhunter.broadcast");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String s = intent.getStringExtra("broadcastAction");
                if (s != null) performBroadcastAction(context, intent, s);
            }
        };
        // RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from reaching this receiver.
        ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterReceiver() {
        // Calls the framework overload that takes a receiver, passing the one registered by the
        // latest onResume; the paired onResume and onPause calls keep exactly one registration
        // live while the activity is in the foreground.
        unregisterReceiver(mReceiver);
    }

    public void performBroadcastAction(Context context, Intent intent, String s) {
        // A new notification is shown as an alert whose text comes from the intent's "message"
        // extra.
        if (s.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(
                    R.id.updateSonarActivityMainRelativeLayout,50,
                    getResources().getString(R.string.new_notification), intent.getExtras().getString("message"),
                    this, "UpdateSonarActivity");
        }
        else if (s.equals("ALERT_FRAGMENT_RESULT")) {
            // "UpdateSonarActivity" is the tag this activity passes to every alert it opens, so
            // only results of its own alerts are acted on; both OK and dismiss results close the
            // current alert.
            if (intent.getStringExtra("CALLING_ENTITY").equals("UpdateSonarActivity")) {
                String result = intent.getStringExtra("RESULT");
                if (result.equals("OK")) {
                    dismissAlertFloatingFragment();
                } else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAlertFloatingFragment();
                }
            }
        }
    }

    /**
     * Nulling the field after removal makes a second call a no-op.
     */
    private void dismissAlertFloatingFragment() {
        if (alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        NewCommonFunctions.sendGoogleAnalyticsData(this, "Update Sonar Screen");
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver();
        // The foreground flag is cleared and the shared app data saved on every pause, and the
        // flag is set again on resume.
        AppInstanceData.isAppInForeground = false;
        NewCommonFunctions.saveAppInstanceData(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver();
        AppInstanceData.isAppInForeground = true;
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
        // Parsing runs only while no blocks are held, so returning to the screen after a
        // successful parse keeps the prepared blocks instead of reading the file again.
        if (blockItemArray == null || blockItemArray.size() == 0) {
            File firmwareFileInStorage = checkForFirmwareInStorage();
            // A null file is passed on as well; prepareHexFile then reads the bundled asset
            // instead.
            prepareHexFile(firmwareFileInStorage);
            // The title changes only when the stored fh50.hex was found; with the asset it keeps
            // the text set in createControlReferences.
            if (firmwareFileInStorage != null) titleTextView.setText("Update fh50");
        }
        else Log.d(TAG, "onResume blockItemArray.size "+blockItemArray.size());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnecting and nulling both kernels makes later button taps skip their kernel calls
        // through the null checks.
        if (udpKernelForSonarUpdate != null) {
            udpKernelForSonarUpdate.disconnect();
            udpKernelForSonarUpdate = null;
        }
        if (tcpKernelForSonarUpdate != null) {
            tcpKernelForSonarUpdate.stopKernel();
            tcpKernelForSonarUpdate = null;
        }
    }

    /**
     * A frame is valid when its first byte is 0xFF and the byte at bytesRead-1 is 0xFE; for a
     * 10-byte read that is bytes 0 and 9, and buffer bytes past the read count are ignored.
     */
    private static boolean checkForValidStartAndEnd(byte[] incomingTcpDataBytes, int bytesRead) {
        boolean result = false;
        if ((incomingTcpDataBytes[0] & 0xff) == 0xff &&  (incomingTcpDataBytes[bytesRead-1] & 0xff) == 0xfe)
            result = true;
        return result;
    }

    private void attemptSonarUdpConnection() {
        if (udpKernelForSonarUpdate != null) {
            // A zero delay still posts the connect call to the calling thread's looper, so it runs
            // after the current method returns rather than inline.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Creating UDP Kernel");
                    udpKernelForSonarUpdate.connect(sonarPort);
                }
            }, 0);
        }
    }

    private void attemptSonarTcpConnection() {
        if (tcpKernelForSonarUpdate != null) {
            // The same zero-delay post is used as for UDP, so the TCP connect runs on a later pass
            // of the looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Creating TCP Kernel");
                    tcpKernelForSonarUpdate.connect(sonarPort);
                }
            }, 0);
        }
    }

    /**
     * Returns true only when WiFi is enabled and the reported SSID, either as given or with its
     * first and last characters removed, passes checkForValidFishHunterWiFi.
     */
    private static boolean checkWifiIsConnectedToSonarSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean result = false;
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (CommonFunctions.checkForNonEmptyAndNonNullString(wifiInfo.getSSID())) {
                // The SSID may be reported wrapped in quotes - check both forms
                String unquotedSsid = wifiInfo.getSSID().substring(1, wifiInfo.getSSID().length() - 1);
                String ssid = wifiInfo.getSSID();
                if (NewCommonFunctions.checkForValidFishHunterWiFi(unquotedSsid)
                        || NewCommonFunctions.checkForValidFishHunterWiFi(ssid))
                    result = true;
            }
        }
        return result;
    }

    public static class UpdateSonarMessageHandler extends Handler
    {
        /**
         * The weak reference lets the activity be collected while messages are still queued;
         * messages arriving after that are dropped by the null check in handleMessage.
         */
        private final WeakReference<UpdateSonarActivity> mActivity;

        public UpdateSonarMessageHandler(UpdateSonarActivity activity)
        {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {

            UpdateSonarActivity theActivity = mActivity.get();
            if (theActivity == null) return;

            switch (msg.what) {
                case UdpKernelForSonarUpdate.UDP_RECEIVED_VERSION: {
                    Log.d(TAG, "UDP_RECEIVED_VERSION");
                    if (theActivity.udpKernelForSonarUpdate == null) break;
                    // The version text is parsed as a decimal integer: "571" is at least 567 and
                    // moves to TCP_STEP, while "560" shows the can't-update alert and leaves
                    // currentStep at VER_STEP.
                    int currentVersion = Integer.parseInt(theActivity.udpKernelForSonarUpdate.getVersion());
                    if (currentVersion >= 567) {
                        // Continue to TCP protocol
                        theActivity.currentStep = TCP_STEP;
                        theActivity.performTcpStep();
                    }
                    else {
                        theActivity.dismissAlertFloatingFragment();
                        theActivity.alertFloatingFragment = DialogUtils.okFloatingFragment(
                                R.id.updateSonarActivityMainRelativeLayout,50,
                                theActivity.getResources().getString(R.string.sorry),
                                theActivity.getResources().getString(R.string.this_sonar_can_not_be_updated),
                                theActivity, "UpdateSonarActivity");
                    }
                    break;
                }
                // The sonar has confirmed TCP mode; the user must reconnect to its WiFi and tap
                // Update, which runs continueButton.
                case UdpKernelForSonarUpdate.UDP_RECEIVED_TCP:
                    Log.d(TAG, "UDP_RECEIVED_TCP");
                    theActivity.dismissAlertFloatingFragment();
                    theActivity.alertFloatingFragment = DialogUtils.okFloatingFragment(
                            R.id.updateSonarActivityMainRelativeLayout,50,
                            "TCP MODE SET",
                            "Please reconnect to FishHunterWiFi and then click Update",
                            theActivity, "UpdateSonarActivity");
                    break;
                case TcpKernelForSonarUpdate.WIFIMODE_FAILED: {
                    theActivity.dismissAlertFloatingFragment();
                    theActivity.alertFloatingFragment = DialogUtils.okFloatingFragment(
                            R.id.updateSonarActivityMainRelativeLayout,50,
                            theActivity.getResources().getString(R.string.sorry),
                            "Your device failed to connect to the sonar", theActivity, "UpdateSonarActivity");
                    break;
                }

                case TcpKernelForSonarUpdate.WIFIMODE_DISCONNECTED: {
                    theActivity.dismissAlertFloatingFragment();
                    theActivity.alertFloatingFragment = DialogUtils.okFloatingFragment(
                            R.id.updateSonarActivityMainRelativeLayout,50,
                            theActivity.getResources().getString(R.string.sorry),
                            "Your device disconnected from the sonar", theActivity, "UpdateSonarActivity");
                    break;
                }
                // Only the step value changes here; the firmware command itself waits for the
                // sonar's "*HELLO" read.
                case TcpKernelForSonarUpdate.WIFIMODE_CONNECTED: {
                    theActivity.currentStep = FIRM_STEP;
                    break;
                }
                case TcpKernelForSonarUpdate.WIFIMODE_READ: {
                    // arg1 holds the number of bytes read and obj holds the buffer they were read
                    // into.
                    int bytesRead = msg.arg1;
                    byte[] incomingTcpDataBytes = (byte[]) msg.obj;
                    // Reads of five bytes or fewer are ignored because the checks below take the
                    // first six characters of the buffer.
                    if (bytesRead <= 5) {
                        return;
                    }
                    // The whole buffer is decoded with the platform default charset, so only the
                    // ASCII command characters are compared below.
                    String s = new String(incomingTcpDataBytes);
                    String firstBytesString = s.substring(0, 6);
                    // A greeting frame starts with "*HELLO" and needs no 0xFF/0xFE framing; any
                    // other read must pass checkForValidStartAndEnd first.
                    if (firstBytesString.equals("*HELLO")) {
                        Log.d(TAG, "TCP SOCKET IS READY - START UPDATE");
                        theActivity.performFirmStep();
                    }
                    else {
                        boolean validStartAndEnd = checkForValidStartAndEnd(incomingTcpDataBytes, bytesRead);
                        if (validStartAndEnd) {
                            // Byte 0 is the 0xFF start marker, characters 1 to 5 are the command,
                            // and byte 6 carries a single value byte that the address and checksum
                            // replies display in hex.
                            String command = s.substring(1, 6);
                            if (command.equals("#FIRM")) {
                                Log.d(TAG, "#FIRM - You may start the block stream");
                                theActivity.runDataStream();
                            }
                            else if (command.equals("#ADRL")) {
                                String byteString = NewCommonFunctions.byteArrayToHexString(new byte[]{incomingTcpDataBytes[6]});
                                theActivity.setStatusText("#ADRL - " + byteString);
                                // Each acknowledgement advances the TCP kernel by one step, so the
                                // address-low, address-high, checksum and "#CONT" replies all
                                // drive the same block sequence forward.
                                theActivity.tcpKernelForSonarUpdate.incrementStep();
                            }
                            else if (command.equals("#ADRH")) {
                                String byteString = NewCommonFunctions.byteArrayToHexString(new byte[]{incomingTcpDataBytes[6]});
                                theActivity.setStatusText("#ADRH - " + byteString);
                                theActivity.tcpKernelForSonarUpdate.incrementStep();
                            }
                            else if (command.equals("#CHKS")) {
                                String byteString = NewCommonFunctions.byteArrayToHexString(new byte[]{incomingTcpDataBytes[6]});
                                theActivity.setStatusText("#CHKS - " + byteString);
                                theActivity.tcpKernelForSonarUpdate.incrementStep();
                            }
                            else if (command.equals("#FAIL")) {
                                // A failure shows the reported byte in the status line and opens a
                                // checksum-failure alert; no incrementStep call is made here, so
                                // the kernel's sequence does not advance on this reply.
                                byte[] byteArray = new byte[]{incomingTcpDataBytes[6]};
                                String byteString = NewCommonFunctions.byteArrayToHexString(byteArray);
                                theActivity.setStatusText("#FAIL - " + byteString);
                                theActivity.dismissAlertFloatingFragment();
                                theActivity.alertFloatingFragment = DialogUtils.okFloatingFragment(
                                        R.id.updateSonarActivityMainRelativeLayout, 50,
                                        theActivity.getResources().getString(R.string.sorry),
                                        "Checksum Failure during Update",
                                        theActivity, "UpdateSonarActivity");
                            }

                            else if (command.equals("#CONT")) {
                                Log.d(TAG, "#CONT");
                                theActivity.tcpKernelForSonarUpdate.incrementStep();
                            }

                            else if (command.equals("#DONE")) {
                                Log.d(TAG, "#DONE");
                                // After "#DONE" the kernel is asked to send the boot command,
                                // which ends the exchange on this side.
                                theActivity.tcpKernelForSonarUpdate.sendBootCommand();
                            }
                        }
                        else Log.e(TAG, "INVALID - start or end");
                    }
                    break;
                }

                // The failure is only logged; no alert is shown and currentStep is unchanged.
                case TcpKernelForSonarUpdate.WIFIMODE_UPDATE_FAILURE:
                    Log.d(TAG, "WIFIMODE_UPDATE_FAILURE");
                    break;
            }
        }
    }

    /**
     * Shows a progress dialog that cannot be cancelled, parses on a new thread, and dismisses the
     * dialog on the UI thread in the finally block, whether parsing succeeded or threw.
     */
    private void prepareHexFile(final File firmwareFileInStorage) {
        // Show progress dialog
        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.preparing_for_sonar_update), getString(R.string.pleaseWait), true, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] hexBytes;
                    if (firmwareFileInStorage != null) {

                        File file = firmwareFileInStorage;
                        // safeLongToInt throws IllegalArgumentException for a file longer than
                        // Integer.MAX_VALUE bytes rather than silently truncating the size.
                        int size = safeLongToInt(file.length());
                        hexBytes = new byte[size];
                        BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                        buf.read(hexBytes, 0, hexBytes.length);
                        buf.close();
                    } else {
                        // Without a stored file, the bundled firmware asset is read whole through
                        // readFully and closed in the finally block.
                        InputStream inputStream = getAssets().open("firmware/fh571_ota.hex");
                        try {
                            hexBytes = UpdateSonarActivity.readFully(inputStream);
                        } finally {
                            inputStream.close();
                        }
                    }
                    Log.d(TAG, "hexBytes " + hexBytes.length);
                    // Files of 10000 bytes or fewer are rejected before any line parsing, leaving
                    // blockItemArray untouched.
                    if (hexBytes.length > 10000) {
                        ArrayList<char[]> unfilledArray = getCharArrayForHexBytes(hexBytes);
                        Log.d(TAG, "unfilledArray.size " + unfilledArray.size());
                        ArrayList<char[]> filledArray;
                        // Records are first split into lines and then placed at every expected
                        // address, so the block builder can take fixed groups of four lines.
                        filledArray = fillInEmptyLines(unfilledArray);
                        Log.d(TAG, "filledArray.size " + filledArray.size()); // Should be 3968 - if 992 blocks
                        // 3968 lines is 992 blocks of four 16-byte lines; only with that count is
                        // blockItemArray assigned.
                        if (filledArray.size() == 3968)
                            blockItemArray = createBlocks(filledArray);
                        else
                            Log.e(TAG, "ERROR - Incorrect number of lines in filledArray");
                        if (blockItemArray != null)
                            Log.d(TAG, "blockItemArray.size " + blockItemArray.size());
                    } else Log.e(TAG, "ERROR - Hex file too small");
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            dismissProgressDialog();
                        }
                    });
                }
            }
        }).start();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Splits the file's characters into lines at every '\n' or '\r'. For "AB\r\nCD\n" this yields
     * "AB" and then "CD": the empty gap between '\r' and '\n' has length 0 and is not added, and
     * characters after the last newline are never added.
     */
    private ArrayList<char[]> getCharArrayForHexBytes(byte[] hexByteArray) {
        ArrayList<char[]> charArray = new ArrayList<>();

        if (hexByteArray.length > 0) {
            char[] charByteArray = new char[hexByteArray.length];
            for (int i = 0; i < hexByteArray.length; i++) {
                charByteArray[i] = (char) hexByteArray[i];
            }

            // 43 characters is one Intel HEX record with 16 data bytes: ':' plus 2 count, 4
            // address, 2 type, 32 data and 2 checksum characters.
            char[] lineCharArray = new char[43];

            int lastNL = -1;

            for (int i = 0; i < charByteArray.length; i++) {
                if (isNL(charByteArray, i)) { // If NL - build char array to previous NL
                    if (lastNL == -1) {
                        // The first line is written at its own indices into the buffer, and a full
                        // 43-character copy is stored, including any unwritten tail characters.
                        charArray.add(Arrays.copyOf(lineCharArray, 43));
                    } else {
                        // For later lines the length is the distance from the previous newline:
                        // with newlines at 42 and 86, the line spans 43 to 85 and has length 43.
                        int length = i - lastNL - 1;
                        char[] charLine = new char[length];
                        for (int j = 0; j < length; j++) {
                            charLine[j] = lineCharArray[j];
                        }
                        if (length > 0) charArray.add(charLine);
                    }
                    lastNL = i;
                } else {
                    // Determine what position: if there is no NL yet, still use i
                    if (lastNL == -1) {
                        lineCharArray[i] = charByteArray[i];
                    } else {
                        int length = i - lastNL - 1;
                        // Characters past position 42 of a line are not stored in the 43-character
                        // buffer.
                        if (length < 43) lineCharArray[length] = charByteArray[i];
                    }
                }
            }
        }
        return charArray;
    }

    /**
     * Returns true only for an in-range index whose character is '\n' or '\r'; null, empty or
     * out-of-range input gives false.
     */
    private boolean isNL(char[] charArray, int i) {
        boolean result = false;
        if (charArray != null) {
            if (charArray.length != 0) {
                if (i >= 0) {
                    if (i < charArray.length) {
                        if (charArray[i] == '\n' || charArray[i] == '\r') {
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    private ArrayList<char[]> fillInEmptyLines(ArrayList<char[]> charArray) {
        // The shallow clone lets lines be removed while searching without changing the caller's
        // list; the char arrays themselves are shared.
        ArrayList<char[]> unfilledArray =(ArrayList<char[]>) charArray.clone();
        ArrayList<char[]> filledArray = new ArrayList<>();
        // Need to insert lines at 0x800, 0x810, 0x820 - if not present
        // 992 blocks - 4 * 992 = 3968
        for (int i = 0; i < (3968); i++) {
            // Addresses step by 0x10, one 16-byte record each: i=0 gives 0x0800, i=1 gives 0x0810,
            // and i=3967 gives 0xFFF0, the last address covered.
            int nextAddress = 0x0800 + (0x10 * i);
            char[] line = searchForLineByMemoryAddress(nextAddress, unfilledArray);
            // searchForLineByMemoryAddress returns either a found line or a filler line, never
            // null, so each address adds one line.
            if (line != null) filledArray.add(line);
        }
        return filledArray;
    }

    /**
     * Finds the record for an address by scanning from the front of the list, removing each match,
     * so later searches in ascending address order skip the lines already used.
     */
    private char[] searchForLineByMemoryAddress(int memoryAddress, ArrayList<char[]> unfilledArray) {
        char[] returnLine = null;
        // regardless of what memoryAddress is - turn it into a four character string
        String memoryAddressString = Integer.toHexString(memoryAddress);
        // Addresses from 0x0800 render with three or four hex digits; 0x800 becomes "800" and is
        // padded to "0800", matching the four address characters of a record.
        if (memoryAddressString.length() == 3) memoryAddressString = "0" + memoryAddressString;
        memoryAddressString = memoryAddressString.toUpperCase(); // Uppercase letters

        if (unfilledArray.size() > 0) {
            boolean stillSearching = true;
            int currentLine = 0;
            while (stillSearching) {
                char[] newLine = unfilledArray.get(currentLine);
                // Characters 3 to 6 of a record are its address; the ':' and the two byte-count
                // characters come before them.
                char[] memAddressArray = Arrays.copyOfRange(newLine, 3, 7); // the endIndex is exclusive
                String newAddressString = String.valueOf(memAddressArray);
                if (newAddressString.equals(memoryAddressString)) {
                    returnLine = Arrays.copyOf(newLine, newLine.length);
                    stillSearching = false;
                    unfilledArray.remove(currentLine);
                }
                // There can be lines that do not have the address.
                // Once found a new address - move the current line out
                else {
                    // Lines are taken to be in ascending address order: a line with a higher
                    // address ends the search so it stays for a later address, while a lower one
                    // is skipped.
                    int currentLineInt = safeLongToInt(Long.parseLong(newAddressString, 16));
                    if (currentLineInt > memoryAddress) {
                        stillSearching = false; // Do not progress
                    }
                    else currentLine++;
                    if (currentLine >= unfilledArray.size()) {
                        stillSearching = false;
                    }
                }
            }

        }
        // Fill in with 0xFF
        if (returnLine == null) {
            // A filler record at the missing address, with record type 00 and a data field of F
            // characters, stands for 16 bytes of 0xFF.
            String nullLineString = ":10" + memoryAddressString + "00FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
            returnLine = nullLineString.toCharArray();
        }
        return returnLine;
    }

    /**
     * Groups the 3968 lines into 992 blocks of four lines, each 64 data bytes; block k starts at
     * address 0x0800 + 0x40*k, for example block 1 at 0x0840.
     */
    private ArrayList<SonarUpdateBlockItem> createBlocks(ArrayList<char[]> sequentialArray) {
        ArrayList<SonarUpdateBlockItem> blockItemArray = new ArrayList<>();

        int currentLine = 0;
        for (int i = 0; i < 992; i++) {
            List<char[]> newSubList = sequentialArray.subList(currentLine, currentLine+4);
            currentLine += 4;
            SonarUpdateBlockItem newBlock = createSingleBlock(newSubList);
            String newBlockString = NewCommonFunctions.byteArrayToHexString((newBlock.blockBytes)).toUpperCase();
            // A block whose 64 bytes are all 0xFF, such as one built entirely from filler records,
            // is left out, so only blocks that carry data are streamed.
            if (! newBlockString.equals("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF")) {
                blockItemArray.add(newBlock);
            }
        }
        return blockItemArray;
    }

    private char[] createEmptyCharsForDataBytes() {
        // 128 characters hold the hex text of 64 bytes; any line not copied below leaves NUL
        // characters in its 32-character slot.
        char[] filledChars = new char[128];
        for (int i = 0; i < 128; i++) filledChars[i] = (char) 0x00;
        return filledChars;
    }

    private SonarUpdateBlockItem createSingleBlock(List<char[]> chars4LinesList) {
        SonarUpdateBlockItem sonarUpdateBlockItem = new SonarUpdateBlockItem();
        char[] tempDataChars = createEmptyCharsForDataBytes();
        if (chars4LinesList.size() == 4) { // Should always be 4 lines
            char[] charLine1 = chars4LinesList.get(0); // This is a char array from the original ByteArray from the Hex file
            if (charLine1.length == 43) {
                String firstCharacter = String.valueOf(charLine1[0]);
                if (firstCharacter.equals(":")) {
                    char[] memAddressUpperArray = new char[2];
                    char[] memAddressLowerArray = new char[2];
                    // Characters 3-4 and 5-6 of the first line are the high and low bytes of its
                    // address; for address "0840" they are "08" and "40".
                    memAddressUpperArray[0] = charLine1[3];
                    memAddressUpperArray[1] = charLine1[4];
                    memAddressLowerArray[0] = charLine1[5];
                    memAddressLowerArray[1] = charLine1[6];

                    char[] filledDataCharArrayLine1 = new char[32];
                    // Characters 9 to 40 are the 32 hex digits of the record's 16 data bytes,
                    // after the ':', count, address and type fields.
                    for (int i = 9; i < 9 + 32; i++) { // From 9 (starting index) to 41 (end index - exclusive)
                        filledDataCharArrayLine1[i - 9] = charLine1[i]; // index 0 - 31
                        tempDataChars[i - 9] = charLine1[i];
                    }

                    sonarUpdateBlockItem.upperAddressByte = NewCommonFunctions.hexStringToByteArray(String.valueOf(memAddressUpperArray));
                    sonarUpdateBlockItem.lowerAddressByte = NewCommonFunctions.hexStringToByteArray(String.valueOf(memAddressLowerArray));
                }
                char[] charLine2 = chars4LinesList.get(1);
                if (charLine2.length == 43) {
                    firstCharacter = String.valueOf(charLine2[0]);
                    if (firstCharacter.equals(":")) {
                        char[] filledDataCharArrayLine2 = new char[32];
                        for (int i = 9; i < 9 + 32; i++) {
                            filledDataCharArrayLine2[i - 9] = charLine2[i];
                            tempDataChars[(i - 9) + 32] = charLine2[i];
                        }
                    }
                    char[] charLine3 = chars4LinesList.get(2);
                    if (charLine3.length == 43) {
                        firstCharacter = String.valueOf(charLine3[0]);
                        if (firstCharacter.equals(":")) {
                            char[] filledDataCharArrayLine3 = new char[32];
                            for (int i = 9; i < 9 + 32; i++) {
                                filledDataCharArrayLine3[i - 9] = charLine3[i];
                                tempDataChars[(i - 9) + 64] = charLine3[i];
                            }
                        }
                        char[] charLine4 = chars4LinesList.get(3);
                        if (charLine4.length == 43) {
                            firstCharacter = String.valueOf(charLine4[0]);
                            if (firstCharacter.equals(":")) {
                                char[] filledDataCharArrayLine4 = new char[32];
                                for (int i = 9; i < 9 + 32; i++) {
                                    filledDataCharArrayLine4[i - 9] = charLine4[i];
                                    tempDataChars[(i - 9) + 96] = charLine4[i];
                                }
                                // Convert the hex characters into the block's byte array
                                sonarUpdateBlockItem.blockBytes = NewCommonFunctions.hexStringToByteArray(String.valueOf(tempDataChars));
                                // calculate the checksum
                                sonarUpdateBlockItem.checksum = calculateChecksum(sonarUpdateBlockItem.blockBytes);
                            }
                        }
                    }
                }
            }
        }
        return sonarUpdateBlockItem;
    }

    /**
     * Sums the 64 bytes as unsigned values and keeps the low eight bits: 64 bytes of 0x01 give 64,
     * and 64 bytes of 0xFF give 16320 % 256 = 192. Any length other than 64 returns 0.
     */
    private int calculateChecksum(byte[] dataBytes) {
        int result = 0;
        if (dataBytes.length == 64) {
            int sumResult = 0;
            for (int i = 0; i < 64; i++) {
                int dataByte = NewCommonFunctions.unsignedByteToInt(dataBytes[i]);
                sumResult += dataByte;
            }
            result = sumResult % 256; // Remove the carry
        }
        return result;
    }

    /**
     * Casts to int and throws when the round trip changes the value: 1000 passes unchanged, while
     * 3000000000 becomes a negative int and throws IllegalArgumentException.
     */
    public static int safeLongToInt(long l) {
        int i = (int)l;
        if ((long)i != l) {
            throw new IllegalArgumentException(l + " cannot be cast to int without changing its value.");
        }
        return i;
    }

    /**
     * Reads into a 200000-byte buffer until read returns -1 and appends each chunk, so input of
     * any length is returned whole; the stream is left open for the caller to close.
     */
    public static byte[] readFully(InputStream input) throws IOException {
        byte[] buffer = new byte[200000];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Returns a File for "fh50.hex" only when the firmware directory exists and lists that exact
     * name; otherwise it returns null, which makes prepareHexFile use the bundled asset.
     */
    private File checkForFirmwareInStorage() {
        File currentFile =null;
        File firmwareDirectory = getFirmwareDir();
        if (firmwareDirectory != null && firmwareDirectory.isDirectory()) {
            String[] fileNameArray = firmwareDirectory.list();
            if (fileNameArray != null && fileNameArray.length > 0) {
                for (String currentFileName : fileNameArray) {
                    if (currentFileName.equals("fh50.hex")) {
                        currentFile = new File(firmwareDirectory, "fh50.hex");
                        Log.d(TAG, "currentFile "+currentFileName);
                    }
                }
            }
            if (currentFile == null) Log.d(TAG, "fh50.hex doesn't exist");
        }
        else Log.e(TAG, "firmwareDirectory null or not directory");
        return currentFile;
    }

    private File getFirmwareDir() {
        File result = null;
        // Only when external storage is mounted is a path returned; it is the
        // "data/FishHunterFirmware" folder under the storage root, and it may not exist, which
        // checkForFirmwareInStorage tests with isDirectory.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdCard = Environment.getExternalStorageDirectory();
            result = new File(sdCard, "data/FishHunterFirmware");
        }
        return result;
    }
}
