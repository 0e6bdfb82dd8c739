package com.velnevel.fishhunter.sonarV2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import com.velnevel.fishhunter.FindFishV2Activity;
import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import java.lang.ref.WeakReference;
import java.util.Date;

import timber.log.Timber;

public class SonarKernelV3 {
    private static final int PACKET_SIZE = 1024; //constant, no need to change
    private static final String TAG = "SonarKernelV3";
    private static  boolean logDebugData = true;

    public byte[] inputBuffer;
    public boolean sonarIsOn;
    public int inputOffset = 0;
    private int numberOfTransducers = 5;
    public int runningNumOfTransducers = 5; //initiated with 5
    private int currentPacketIndex = -1;
    private int expectedPacketIndex = -1;
    private Context mContext;
    private int receivedByteCount;

    public byte[] inputBuffer2;
    public int inputOffset2 = 0;
    private int receivedByteCount2;
    private int currentBufferIndex = 0;
    private int countOfMissingPing = 0;
    private boolean isCounterOn = false;
    private Date timeoutStartDate;

    private FindFishV2Activity findFishActivity;
    private boolean showToast = true;

    private byte[][]tempGoodPacketDataFor3dBottom;

    private int packetChannelIndexCounter = 0; //increment this by adding the last bits number to continuously add index
    private int packetChannelIndexCounter2 = 0; //increment this by adding the last bits number to continuously add index


    private static class SonarUdpMessageHandler extends Handler
    {
        private final WeakReference<SonarKernelV3> mSonarKernel;

        SonarUdpMessageHandler(SonarKernelV3 sonarKernel){
            mSonarKernel = new WeakReference<>(sonarKernel);
        }

        @Override
        public void handleMessage(Message message)
        {
            SonarKernelV3 sonarKernel = mSonarKernel.get();
            if(sonarKernel == null){
                return;
            }

            switch (message.what)
            {
                case 97: {//UDP
                    String errorMode = (String) message.obj;
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(errorMode)) {
                        if (errorMode.equals("FREQ FAILED")) {
                            NewCommonFunctions.showCenterToast(sonarKernel.mContext, sonarKernel.mContext.getResources().getString(R.string.sonar_not_responding), 0);
                        } else if (errorMode.equals("MODE FAILED")) {
                            NewCommonFunctions.showCenterToast(sonarKernel.mContext, sonarKernel.mContext.getResources().getString(R.string.communication_with_sonar_is_unstable), 0);

                        } else {
                            NewCommonFunctions.showCenterToast(sonarKernel.mContext, sonarKernel.mContext.getResources().getString(R.string.communication_with_sonar_is_unstable), 0);
                            sonarKernel.findFishActivity.resetChannelDueToChannelFail();
                            break;
                        }
                    }

                    if(AppInstanceData.isBathymetricMapOn){
                        sonarKernel.findFishActivity.nextStepForBathymetricMap(false);
                    }

                    if(sonarKernel.sonarIsOn) {
                        sonarKernel.findFishActivity.onBackPressed();
                    }}
                    break;

                case 99: { // UDP_DATAGRAMSOCKET_SILENT
                    if (logDebugData) {
                        Log.d(TAG, "case UdpKernel.UDP_DATAGRAMSOCKET_SILENT");
                    }
                    NewCommonFunctions.showCenterToast(sonarKernel.mContext, "SONAR SILENT, PLEASE REBOOT THE SONAR!", 0);
                    if(sonarKernel.sonarIsOn) {
                        sonarKernel.findFishActivity.didPressOnOffSwitch();
                    }
                    sonarKernel.findFishActivity.onBackPressed();
                }
                break;

                case 3: { // UDP_DATAGRAMSOCKET_FAILED
                    if (logDebugData) {
                        Log.d(TAG, "case UdpKernel.UDP_DATAGRAMSOCKET_FAILED");
                    }
                    NewCommonFunctions.showCenterToast(sonarKernel.mContext, "CONNECTION INITIATION FAILURE", 0);
                    if(sonarKernel.sonarIsOn) {
                        sonarKernel.findFishActivity.didPressOnOffSwitch();
                    }
                    sonarKernel.findFishActivity.onBackPressed();
                }

                break;

                case 98: { // UDP_DATAGRAMSOCKET_STUCK
                    if (logDebugData) {
                        Log.d(TAG, "case UdpKernel.UDP_DATAGRAMSOCKET_STUCK");
                    }

                    sonarKernel.expectedPacketIndex = -1;
                    sonarKernel.currentPacketIndex = -1;

                }
                break;

                case 5101: { // SONAR_REBOOT_TIMESTAMP
                    String lastTimestamp = (String) message.obj;
                    if (logDebugData) {
                        Log.d(TAG, "SONAR_REBOOT_TIMESTAMP " + lastTimestamp);
                    }

                    if(lastTimestamp.equals("20")){
                        if(sonarKernel.showToast) {
                            sonarKernel.showToast = false;
                            NewCommonFunctions.showCenterToast(sonarKernel.mContext, sonarKernel.mContext.getResources().getString(R.string.communication_with_sonar_is_unstable), 0);
                        }
                    }
                    else{
                        sonarKernel.isCounterOn = true;
                        sonarKernel.findFishActivity.launchCounterFragment();
                    }

                }
                break;

                case 1:{ // UDP_DATAGRAMSOCKET_OPEN
                    if (logDebugData) {
                        Log.d(TAG, "case UdpKernel.UDP_DATAGRAMSOCKET_OPEN");
                    }
                    sonarKernel.sonarWifiJustConnected();
                    Log.d(TAG, "UDP SOCKET OPENED");
                }
                break;


                case 5100: {
                    NewCommonFunctions.showCenterToast(sonarKernel.mContext, sonarKernel.mContext.getResources().getString(R.string.optimizing_range_settings), 0);
                    sonarKernel.findFishActivity.loadingProgressBar.setVisibility(View.VISIBLE);
                }
                break;

                case 14: { // data read
                    sonarKernel.findFishActivity.loadingProgressBar.setVisibility(View.GONE);
                    if(AppInstanceData.isBathymetricMapOn){
                        sonarKernel.findFishActivity.nextStepForBathymetricMap(true);
                    }

                    if(sonarKernel.isCounterOn){
                        sonarKernel.isCounterOn = false;
                        sonarKernel.findFishActivity.removeCounterFragment();
                    }

                    int numberOfBytes = message.arg1;
                    byte[] buffer = (byte[]) message.obj;

                    if (numberOfBytes < PACKET_SIZE + 2) {
                        byte[] sonarRouterWifiName = buffer;

                        String receivedSonarWifiName = new String(sonarRouterWifiName);
                        Log.e(TAG, receivedSonarWifiName);
                    } else {
                        sonarKernel.currentPacketIndex = buffer[18] & 0xFF;

                        if (AppInstanceData.isDirectionalOn) {
                            int n = buffer[3] & 0xFF;

                            if (n * (PACKET_SIZE + 2) > sonarKernel.inputBuffer.length
                                    || n * (PACKET_SIZE + 2) > sonarKernel.inputBuffer2.length) {
                                Log.e(TAG, "Unsupported transducer count: " + n);
                                return;
                            }

                            {
                                if (sonarKernel.runningNumOfTransducers != n) {
                                    sonarKernel.clearInputBufferCounterAndIndex(true);
                                }
                            }
                                sonarKernel.runningNumOfTransducers = n;
                                AppInstanceData.numOfTransducerRunning = n;
                                sonarKernel.findFishActivity.isT1onDirectionView = sonarKernel.runningNumOfTransducers == 1;
                        }

                        if(sonarKernel.runningNumOfTransducers == 1)
                            sonarKernel.expectedPacketIndex = sonarKernel.currentPacketIndex;

                            if (sonarKernel.expectedPacketIndex == -1 || Math.abs(sonarKernel.currentPacketIndex - sonarKernel.expectedPacketIndex) > 1)  //SKIP MORE THAN 1 CHANNEL
                            {
                                if (AppInstanceData.isBottomContourOn) {
                                    if (sonarKernel.currentBufferIndex == 0){
                                        if(sonarKernel.packetChannelIndexCounter > 4){
                                            int reverseProgress = 9 - sonarKernel.packetChannelIndexCounter - 2;

                                            if(reverseProgress >= 0 && reverseProgress < 3) {
                                                for(int g = 0; g < PACKET_SIZE+2; g++)
                                                    sonarKernel.inputBuffer[sonarKernel.inputOffset + g] = sonarKernel.tempGoodPacketDataFor3dBottom[reverseProgress][g];
                                            }

                                            sonarKernel.checkForEndOfUdpData(sonarKernel.inputBuffer, sonarKernel.inputBuffer.length, sonarKernel.inputBuffer.length);
                                        }

                                    }else{
                                        if(sonarKernel.packetChannelIndexCounter2 > 4) {
                                            int reverseProgress = 9 - sonarKernel.packetChannelIndexCounter2 - 2;
                                            if(reverseProgress >= 0 && reverseProgress < 3) {
                                                for(int g = 0; g < PACKET_SIZE+2; g++)
                                                    sonarKernel.inputBuffer2[sonarKernel.inputOffset2 + g] = sonarKernel.tempGoodPacketDataFor3dBottom[reverseProgress][g];
                                            }

                                            sonarKernel.checkForEndOfUdpData(sonarKernel.inputBuffer2, sonarKernel.inputBuffer2.length, sonarKernel.inputBuffer2.length);
                                        }


                                    }
                                }



                                sonarKernel.clearInputBufferCounterAndIndex(true);
                            }


                        if (sonarKernel.currentPacketIndex == sonarKernel.expectedPacketIndex)
                        {
                            if (sonarKernel.currentBufferIndex == 0)
                            {
                                for (int i = 0; i < numberOfBytes; i++)   //if currentBufferIndex ==0 then only fiil inputBuffer 1
                                {
                                    if (sonarKernel.inputOffset + i < (sonarKernel.runningNumOfTransducers * (PACKET_SIZE + 2))) {
                                        sonarKernel.inputBuffer[sonarKernel.inputOffset + i] = buffer[i];
                                    }
                                }

                                if (sonarKernel.inputOffset + numberOfBytes < (sonarKernel.runningNumOfTransducers * (PACKET_SIZE + 2)))
                                    sonarKernel.inputOffset += numberOfBytes;
                                else
                                    sonarKernel.inputOffset = (sonarKernel.runningNumOfTransducers * (PACKET_SIZE + 2));

                                sonarKernel.receivedByteCount += numberOfBytes;

                                if(numberOfBytes > 24) {
                                    int packetChannelIndexCounterPositionIndex = buffer[24] + 1;
                                    sonarKernel.packetChannelIndexCounter += packetChannelIndexCounterPositionIndex;
                                }
                            }
                            else
                            {
                                for (int i = 0; i < numberOfBytes; i++)    //if currentBufferIndex ==1 then only fiil inputBuffer 2
                                {
                                    if (sonarKernel.inputOffset2 + i < (sonarKernel.runningNumOfTransducers * (PACKET_SIZE + 2))) {
                                        sonarKernel.inputBuffer2[sonarKernel.inputOffset2 + i] = buffer[i];
                                    }
                                }

                                if (sonarKernel.inputOffset2 + numberOfBytes < (sonarKernel.runningNumOfTransducers * (PACKET_SIZE + 2)))
                                    sonarKernel.inputOffset2 += numberOfBytes;
                                else
                                    sonarKernel.inputOffset2 = (sonarKernel.runningNumOfTransducers * (PACKET_SIZE + 2));

                                sonarKernel.receivedByteCount2 += numberOfBytes;

                                if(numberOfBytes > 24) {
                                    int packetChannelIndexCounter2Position = buffer[24] + 1;
                                    sonarKernel.packetChannelIndexCounter2 += packetChannelIndexCounter2Position;
                                }
                            }
                        }
                        else//SKIP 1 CHANNEL:
                            {
                            if((sonarKernel.expectedPacketIndex != 10 || sonarKernel.currentPacketIndex != 0) && sonarKernel.currentPacketIndex <= sonarKernel.expectedPacketIndex) {
                                Log.e(TAG, "PING SKIPPED: expected Index: " + sonarKernel.expectedPacketIndex + "  currentIndex: " + sonarKernel.currentPacketIndex);

                                return;
                            }

                            //switching buffer: fill the buffer that is not the current one
                            if (sonarKernel.currentBufferIndex == 0) {
                                for (int i = 0; i < numberOfBytes; i++)
                                {
                                    if (sonarKernel.inputOffset2 + i < (sonarKernel.runningNumOfTransducers * (PACKET_SIZE + 2))) {
                                        sonarKernel.inputBuffer2[sonarKernel.inputOffset2 + i] = buffer[i];
                                    }
                                }

                                if (sonarKernel.inputOffset2 + numberOfBytes < (sonarKernel.runningNumOfTransducers * (PACKET_SIZE + 2)))
                                    sonarKernel.inputOffset2 += numberOfBytes;
                                else
                                    sonarKernel.inputOffset2 = (sonarKernel.runningNumOfTransducers * (PACKET_SIZE + 2));

                                sonarKernel.receivedByteCount2 += numberOfBytes;

                                if(numberOfBytes > 24) {
                                    int packetChannelIndexCounter2Position2 = buffer[24] + 1;
                                    sonarKernel.packetChannelIndexCounter2 += packetChannelIndexCounter2Position2;
                                }

                            } else {
                                for (int i = 0; i < numberOfBytes; i++)
                                {
                                    if (sonarKernel.inputOffset + i < (sonarKernel.runningNumOfTransducers * (PACKET_SIZE + 2))) {
                                        sonarKernel.inputBuffer[sonarKernel.inputOffset + i] = buffer[i];
                                    }
                                }

                                if (sonarKernel.inputOffset + numberOfBytes < (sonarKernel.runningNumOfTransducers * (PACKET_SIZE + 2)))
                                    sonarKernel.inputOffset += numberOfBytes;
                                else
                                    sonarKernel.inputOffset = (sonarKernel.runningNumOfTransducers * (PACKET_SIZE + 2));

                                sonarKernel.receivedByteCount += numberOfBytes;

                                if(numberOfBytes > 24) {
                                    int packetChannelIndexCounterPositionIndex2 = buffer[24] + 1;
                                    sonarKernel.packetChannelIndexCounter += packetChannelIndexCounterPositionIndex2;
                                }
                            }

                            if(sonarKernel.countOfMissingPing < 1){
                                sonarKernel.countOfMissingPing += 1;
                            }else {
                                if (AppInstanceData.isBottomContourOn) {
                                    if (sonarKernel.currentBufferIndex == 0) {

                                        if(sonarKernel.packetChannelIndexCounter > 4){
                                            int reverseProgress = 9 - sonarKernel.packetChannelIndexCounter - 2;
                                            if(reverseProgress >= 0 && reverseProgress < 3){
                                                for(int g = 0; g < PACKET_SIZE+2; g++) {
                                                    sonarKernel.inputBuffer[sonarKernel.inputOffset + g] = sonarKernel.tempGoodPacketDataFor3dBottom[reverseProgress][g];
                                                }
                                            }
                                            sonarKernel.checkForEndOfUdpData(sonarKernel.inputBuffer, sonarKernel.inputBuffer.length, sonarKernel.inputBuffer.length);

                                        }


                                    } else {

                                        if(sonarKernel.packetChannelIndexCounter2 > 4) {
                                            int reverseProgress = 9 - sonarKernel.packetChannelIndexCounter2 - 2;
                                            if(reverseProgress >= 0 && reverseProgress < 3) {
                                                for (int g = 0; g < PACKET_SIZE + 2; g++)
                                                    sonarKernel.inputBuffer2[sonarKernel.inputOffset2 + g] = sonarKernel.tempGoodPacketDataFor3dBottom[reverseProgress][g];
                                            }

                                            sonarKernel.checkForEndOfUdpData(sonarKernel.inputBuffer2, sonarKernel.inputBuffer2.length, sonarKernel.inputBuffer2.length);
                                        }
                                    }
                                }

                                sonarKernel.clearInputBufferCounterAndIndex(false);
                            }
                        }

                        Log.d(TAG, "case receivedByteCount " + sonarKernel.receivedByteCount);
                        Log.d(TAG, "case receivedByteCount2 " + sonarKernel.receivedByteCount2);
                        {
                            if (sonarKernel.currentBufferIndex == 0)
                            {
                                sonarKernel.checkForEndOfUdpData(sonarKernel.inputBuffer, sonarKernel.receivedByteCount, sonarKernel.inputOffset);
                            }
                            else
                                sonarKernel.checkForEndOfUdpData(sonarKernel.inputBuffer2, sonarKernel.receivedByteCount2, sonarKernel.inputOffset2);
                        }
                    }
                }
                break;
            }
        }
    }

    private static class SonarWifiMessageHandler extends Handler
    {
        private final WeakReference<SonarKernelV3> mSonarKernel;

        public SonarWifiMessageHandler(SonarKernelV3 bluetoothKernel){
            mSonarKernel = new WeakReference<>(bluetoothKernel);
        }

        /*
         * handle inbound messages
         */
        @Override
        public void handleMessage(Message message)
        {
            SonarKernelV3 sonarKernel = mSonarKernel.get();
            if(sonarKernel == null){
                return;
            }
            int i;
            byte[] readBuffer;

            switch (message.what)
            {
                case 6: {//WIFI read
                    int numberOfBytes = message.arg1;
                    readBuffer = (byte[]) message.obj;

                    // 7-byte messages are not written to the input buffer
                    if(numberOfBytes == 7)
                        break;

                    for (i = 0; i < numberOfBytes; i++)
                    {
                        if (sonarKernel.inputOffset + i < (sonarKernel.numberOfTransducers * (PACKET_SIZE + 2))) {
                            sonarKernel.inputBuffer[sonarKernel.inputOffset + i] = readBuffer[i];
                        }
                    }

                    if (sonarKernel.inputOffset + numberOfBytes < (sonarKernel.numberOfTransducers * (PACKET_SIZE + 2)))
                        sonarKernel.inputOffset += numberOfBytes;
                    else
                        sonarKernel.inputOffset = (sonarKernel.numberOfTransducers * (PACKET_SIZE + 2));

                    sonarKernel.receivedByteCount += numberOfBytes;

                    String data = "received bytes: " + sonarKernel.receivedByteCount;
                    Log.d(TAG, data);
                    sonarKernel.findFishActivity.updateDebuggingLogWindow(data);


                    sonarKernel.checkForEndOfWifiData();
                }
                break;

                case 5: {//WIFIMODE_CONNECT_FAILED
                    if (logDebugData) {
                        Log.d(TAG, "case WifiKernel.WIFIMODE_CONNECT_FAILED");
                    }

                    Date currentDate = new Date();
                    if (sonarKernel.timeoutStartDate != null) {
                        int timeDiff = NewCommonFunctions.getDifferenceInSecondsFromTwoDates(sonarKernel.timeoutStartDate, currentDate);
                        if (timeDiff < 50)
                            sonarKernel.attemptToReconnectWifi();
                        else
                            sonarKernel.warnForLostConnection();
                    } else {
                        sonarKernel.timeoutStartDate = new Date();
                        int timeDiff = NewCommonFunctions.getDifferenceInSecondsFromTwoDates(sonarKernel.timeoutStartDate, currentDate);
                        if (timeDiff < 50)
                            sonarKernel.attemptToReconnectWifi();
                        else
                            sonarKernel.warnForLostConnection();
                    }
                }
                break;

                case 1: {//WIFIMODE_CONNECTING
                    if (logDebugData) {
                        Log.d(TAG, "case WifiKernel.WIFIMODE_CONNECTING");
                    }
                }
                break;

                case 2: {//WIFIMODE_CONNECTED
                    if (logDebugData) {
                        Log.d(TAG, "case WifiKernel.WIFIMODE_CONNECTED");
                    }
                    sonarKernel.sonarWifiJustConnected();
                }
                break;

                case 4: {//WIFIMODE_DISCONNECTED
                    if (logDebugData) {
                        Log.d(TAG, "case WifiKernel.WIFIMODE_DISCONNECTED");
                    }
                    sonarKernel.findFishActivity.isDisconnectedBefore = true;

                    if (!sonarKernel.findFishActivity.pressedBackButton) {
                        if (AppInstanceData.isBottomMappingOn) {
                            sonarKernel.findFishActivity.disableBottomMappingCounter(false);
                        } else {
                            sonarKernel.toggleSonar();
                        }
                    }

                }
                break;
            }

        }
    }

    private static class SonarMessageHandler extends Handler {

        private final WeakReference<SonarKernelV3> mSonarKernel;

        SonarMessageHandler(SonarKernelV3 sonarKernel){
            mSonarKernel = new WeakReference<>(sonarKernel);
        }

        /*
         * handle inbound messages
         */
        @Override
        public void handleMessage(Message message) {
            SonarKernelV3 sonarKernel = mSonarKernel.get();
            if(sonarKernel == null){
                return;
            }

            byte[] readBuffer;
            int numberOfBytes;
            int i;

            switch (message.what)
            {
                case 1: {//BTMSG_READ
                    sonarKernel.stopRecyclingData();
                    numberOfBytes = message.arg1;
                    readBuffer = (byte[]) message.obj;
                    Timber.d("handleMessage numberOfBytes %s",numberOfBytes);
                    for (i = 0; i < numberOfBytes; i++)
                    {
                        if (sonarKernel.inputOffset + i < 2048) {
                            sonarKernel.inputBuffer[sonarKernel.inputOffset + i] = readBuffer[i];
                        }
                    }

                    if (sonarKernel.inputOffset + numberOfBytes < 2048)
                        sonarKernel.inputOffset += numberOfBytes;
                    else
                        sonarKernel.inputOffset = 2048;

                    sonarKernel.receivedByteCount += numberOfBytes;
                    Timber.d("case BluetoothKernel.BTMSG_READ %s",sonarKernel.receivedByteCount);
                    sonarKernel.checkForEndOfData();
                }
                break;

                case 3: {//BTMODE_CONNECTED
                    if (logDebugData) {
                        Timber.d("case BluetoothKernel.BTMODE_CONNECTED");
                    }
                    sonarKernel.sonarJustConnected();
                }
                break;

                case 6://BTMODE_DISCONNECTED
                    if (logDebugData)
                        Timber.d("case BluetoothKernel.BTMODE_DISCONNECTED");
                    sonarKernel.attemptToReconnect();
                    break;

                case 4://BTMODE_CONNECT_FAILED
                    if (logDebugData)
                        Timber.d("case BluetoothKernel.BTMODE_CONNECT_FAILED");
                    Date currentDate = new Date();
                    int timeDiff = NewCommonFunctions.getDifferenceInSecondsFromTwoDates(sonarKernel.timeoutStartDate, currentDate);
                    if (timeDiff < 50)
                        sonarKernel.attemptSonarConnection();
                    else
                        sonarKernel.warnForLostConnection();
                    break;
            }

        }
    }

}
