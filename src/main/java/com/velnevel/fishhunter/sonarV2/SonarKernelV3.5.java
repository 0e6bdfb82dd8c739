package com.velnevel.fishhunter.sonarV2;

import android.content.Context;
import android.util.Log;

import com.velnevel.fishhunter.BottomMappingHistoryActivity;
import com.velnevel.fishhunter.FindFishV2Activity;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.sonar.UdpKernel;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class SonarKernelV3 {

    private static final String TAG = "SonarKernelV3";

    private static boolean logDebugData = true;

    private Context mContext;
    /**
     * Pending command strings, sent one at a time by processNextCommand.
     */
    private CopyOnWriteArrayList<String> commandList = new CopyOnWriteArrayList<>();
    public byte [] inputBuffer;
    public int inputOffset = 0;
    /**
     * Bytes received for the current reply. It selects the setup case (5) or a scan case
     * (multiples of 1026).
     */
    private int receivedByteCount;
    public boolean sonarIsOn;
    public boolean turnOnAutoranging = false;
    private boolean isInitialRangeSearch;
    private boolean skipAsFirstScan;
    public float[] rangeSearchDepthArray;
    private FindFishV2Activity findFishActivity;
    private SonarDepthFinderV2 sonarDepthFinder [];
    private int totalReceivedBytesCount = 0;
    /**
     * Full Wi-Fi scans are 1026 bytes times this count.
     */
    private int numberOfTransducers = 5;
    /**
     * Full UDP scans are 1026 bytes times this count, and 3 enables the 3D bottom backup.
     */
    public int runningNumOfTransducers = 5;
    /**
     * Zero means the current range has finished its pings and the search may move on.
     */
    private int initPingCount = 1;
    private int connectionMode = 0;
    public UdpKernel udpKernel;

    private byte [][] tempGoodPacketDataFor3dBottom;

    /**
     * The file is written on its own thread, so the caller must not change tmpTxBuffer until the
     * write finishes. The name is a millisecond timestamp plus ".rsd", so two saves in the same
     * millisecond share one file and the later write replaces the earlier one.
     */
    private void saveSingleBottomMappingScan(byte [] tmpTxBuffer, String newSessionName, int currentSensor) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String currentTimeStamp = NewCommonFunctions.getUnixTimestampInMillescondsString();
                String saveFileName = currentTimeStamp + ".rsd";

                try {
                    File f = new File(BottomMappingHistoryActivity.getBottomMappingSessionDirectionDirectory(newSessionName, currentSensor, mContext), saveFileName);
                    try {
                        // The result of createNewFile is ignored. If the file exists,
                        // FileOutputStream truncates it and writes over it.
                        f.createNewFile();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    FileOutputStream fo = new FileOutputStream(f);
                    try {
                        fo.write(tmpTxBuffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            fo.flush();
                            fo.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }


                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // A packet starts with the byte 255 and ends with the byte 254.
    private void checkForEndOfData () {
        // inputOffset is used as the index just past the last byte, so it must be at least 1 here.
        int numberOfBytes = inputOffset;
        int switchNumber = receivedByteCount;

        switch (switchNumber) {
            // A 5-byte reply framed by 255 ... 254 is the setup response. After it, scanning
            // resumes with TX if sonar is on, or else the next queued command is sent.
            case 5: {
                if ((inputBuffer[0] & 0xff) == 255) {
                    if ((inputBuffer[numberOfBytes - 1] & 0xff) == 254) {
                        totalReceivedBytesCount = 0;
                        processSetupResponse();
                        if (sonarIsOn) {
                            checkAndAddTxCommand();
                        } else {
                            processNextCommand();
                        }
                    }
                }
                break;
            }
            default:
                // A partial packet that already ends in 254 is dropped and a new TX is queued.
                // Without the 254 it keeps waiting for more bytes.
                if (switchNumber < 1026) {
                    if ((inputBuffer[numberOfBytes - 1] & 0xff) == 254) {
                        if (logDebugData) Log.d(TAG, "has end, discard data and proceed with next command");
                        if (sonarIsOn) {
                            checkAndAddTxCommand();
                        }
                    } else {
                        if (logDebugData) Log.d(TAG, "receivedByteCount < 1026, does not have end, waiting");
                    }
                } else if (switchNumber >= 1026) {
                    // The counters are reset before processing because processing can queue and
                    // send the next command. numberOfBytes and switchNumber were copied at the
                    // top, so the checks below still use the received length.
                    receivedByteCount = 0;
                    inputOffset = 0;

                    if ((inputBuffer[0] & 0xff) == 255) {
                        if ((inputBuffer[numberOfBytes - 1] & 0xff) == 254) {
                            if (logDebugData)
                                Log.d(TAG, "has start and end, process data and proceed with next command");

                            if (isInitialRangeSearch) {
                                if (skipAsFirstScan) {
                                    skipAsFirstScan = false;
                                    if (sonarIsOn) {
                                        checkAndAddTxCommand();
                                    }
                                } else {
                                    // The range search covers ranges 0 to 3 in turn. On the first
                                    // ping the depth is stored, and on the next it is averaged
                                    // with the stored value. For example, 4.0 m and then 5.0 m
                                    // gives 4.5 m.
                                    int currentRangeProcessed = getNumberOfDepthsForInitialRanges();
                                    // Only the first depth finder is used during the range search,
                                    // and it is fed the whole buffer.
                                    sonarDepthFinder[0].runDepthFinder(inputBuffer, connectionMode);

                                    int bottom = sonarDepthFinder[0].getBottom();
                                    // Byte 1 of the packet carries the depth position used to turn
                                    // the bottom index into metres.
                                    int depthPosition = inputBuffer[1] & 0xff;
                                    if (initPingCount > 0) {
                                        rangeSearchDepthArray[currentRangeProcessed] = SonarFilterFunctions.getDepthInMeterForPosition(bottom, depthPosition);
                                    } else {
                                        rangeSearchDepthArray[currentRangeProcessed] = (rangeSearchDepthArray[currentRangeProcessed] + SonarFilterFunctions.getDepthInMeterForPosition(bottom, depthPosition)) / 2f;
                                    }

                                    // Once a range has averaged its pings (initPingCount == 0),
                                    // the next range is requested. After range 3 the results are
                                    // checked and the search ends. Otherwise another TX is sent at
                                    // the same range.
                                    if (currentRangeProcessed == 0) {
                                        if (initPingCount == 0) {
                                            setInitialRangeSetting(1);
                                            requestPulseSetting(NewCommonFunctions.getPulseWidthSetting(1, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode));
                                        } else if (sonarIsOn) {
                                            checkAndAddTxCommand();
                                        }
                                    } else if (currentRangeProcessed == 1) {
                                        if (initPingCount == 0) {
                                            setInitialRangeSetting(2);
                                            requestPulseSetting(NewCommonFunctions.getPulseWidthSetting(2, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode));
                                        } else if (sonarIsOn) {
                                            checkAndAddTxCommand();
                                        }
                                    } else if (currentRangeProcessed == 2) {
                                        if (initPingCount == 0) {
                                            setInitialRangeSetting(3);
                                            requestPulseSetting(NewCommonFunctions.getPulseWidthSetting(3, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode));
                                        } else if (sonarIsOn) {
                                            checkAndAddTxCommand();
                                        }
                                    } else if (currentRangeProcessed == 3) {
                                        if (initPingCount == 0) {
                                            checkInitialRangesV2();
                                            isInitialRangeSearch = false;
                                        } else {
                                            if (sonarIsOn) {
                                                checkAndAddTxCommand();
                                            }
                                        }
                                    }

                                }
                            } else {
                                if (skipAsFirstScan) {
                                    skipAsFirstScan = false;
                                    if (sonarIsOn) {
                                        checkAndAddTxCommand();
                                    }
                                } else {
                                    if (turnOnAutoranging) {

                                        turnOnAutoranging = false;

                                        initializeAutoRanging();
                                    } else {
                                        processTxData(false);
                                    }
                                }
                            }

                        } else {
                            if (logDebugData)
                                Log.d(TAG, "has start, but no end, waiting");
                        }
                    } else {
                        if (logDebugData)
                            Log.d(TAG, "no start value, waiting");
                    }
                    if (logDebugData)
                        Log.d(TAG, "numberOfBytes " + numberOfBytes);

                }

                break;
        }
    }

    private void checkForEndOfWifiData () {
        int numberOfBytes = inputOffset;
        int switchNumber = receivedByteCount;

        switch (switchNumber) {
            case 5: {
                if ((inputBuffer[0] & 0xff) == 255) {
                    if ((inputBuffer[numberOfBytes - 1] & 0xff) == 254) {
                        totalReceivedBytesCount = 0;
                        processSetupResponse();
                        if (sonarIsOn) {
                            checkAndAddTxCommand();
                        } else {
                            processNextCommand();
                        }
                    }
                }
                break;
            }
            default:
                // A full scan is 1026 bytes per transducer, so five transducers give 5130 bytes. A
                // count above the full size matches neither branch and is left as it is.
                if (switchNumber < 1026 * numberOfTransducers) {
                    // currentByte is the number of complete 1026-byte frames so far. For example,
                    // 2100 bytes gives 2, so the 255 start at index 1026 and the 254 end at index
                    // 2051 are checked. Only the newest complete frame is checked, and below 1026
                    // bytes nothing is checked.
                    int currentByte = switchNumber / 1026;
                    if ( currentByte > 0 ) {
                        if ((inputBuffer[(currentByte - 1) * 1026] & 0xff) == 255) {
                            if ((inputBuffer[currentByte * 1026 - 1] & 0xff) == 254) {
                                if (logDebugData)
                                    Log.d(TAG, "receivedByteCount > 1026, does not have end, waiting");
                                Log.d(TAG, "data correct, waiting for the rest of data");
                                // A good frame restarts the receiving timer so the timeout counts
                                // from the latest frame, not from the first byte.
                                disableReceivingTimer();
                                enableReceivingTimer();
                            } else {
                                if (logDebugData)
                                    Log.d(TAG, "has end, discard data and proceed with next command");
                                // Incomplete section received, disregard.
                                Log.d(TAG, "end byte not correct, send new TX command");
                                disableReceivingTimer();
                                receivedByteCount = 0;
                                if (sonarIsOn) {
                                    checkAndAddTxCommand();
                                }
                            }
                        } else {
                            if (logDebugData)
                                Log.d(TAG, "has end, discard data and proceed with next command");
                            // Incomplete section received, disregard.
                            Log.d(TAG, "start byte not correct, send new TX command");
                            disableReceivingTimer();
                            receivedByteCount = 0;
                            if (sonarIsOn) {
                                checkAndAddTxCommand();
                            }
                        }
                    }
                } else if (switchNumber == 1026 * numberOfTransducers) {
                    // The counters are cleared and the timer stopped before processing. Commands
                    // issued during processing then start from an empty buffer. numberOfBytes was
                    // captured earlier, so the checks below still see the old length.
                    receivedByteCount = 0;
                    inputOffset = 0;

                    disableReceivingTimer();

                    // numberOfBytes - 1026 is the first byte of the last transducer frame. Only
                    // that frame's start and the final end byte are checked here.
                    if ((inputBuffer[numberOfBytes - 1026] & 0xff) == 255) {
                        if ((inputBuffer[numberOfBytes - 1] & 0xff) == 254) {
                            if (logDebugData)
                                Log.d(TAG, "has start and end, process data and proceed with next command");
                            if (isInitialRangeSearch) {
                                if (skipAsFirstScan) {
                                    skipAsFirstScan = false;
                                    if (sonarIsOn) {
                                        checkAndAddTxCommand();
                                    }
                                } else {
                                    int currentRangeProcessed = getNumberOfDepthsForInitialRanges();
                                    sonarDepthFinder[0].runDepthFinder(inputBuffer, connectionMode);

                                    int bottom = sonarDepthFinder[0].getBottom();
                                    int depthPosition = inputBuffer[1] & 0xff;
                                    if (initPingCount > 0) {
                                        rangeSearchDepthArray[currentRangeProcessed] = SonarFilterFunctions.getDepthInMeterForPosition(bottom, depthPosition);
                                    } else {
                                        rangeSearchDepthArray[currentRangeProcessed] = (rangeSearchDepthArray[currentRangeProcessed] + SonarFilterFunctions.getDepthInMeterForPosition(bottom, depthPosition)) / 2f;
                                    }


                                    if (currentRangeProcessed == 0) {
                                        if (initPingCount == 0) {
                                            setInitialRangeSetting(1);
                                            requestPulseSetting(NewCommonFunctions.getPulseWidthSetting(1, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode));
                                        } else if (sonarIsOn) {
                                            checkAndAddTxCommand();
                                        }
                                    } else if (currentRangeProcessed == 1) {
                                        if (initPingCount == 0) {
                                            setInitialRangeSetting(2);
                                            requestPulseSetting(NewCommonFunctions.getPulseWidthSetting(2, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode));
                                        } else if (sonarIsOn) {
                                            checkAndAddTxCommand();
                                        }
                                    } else if (currentRangeProcessed == 2) {
                                        if (initPingCount == 0) {
                                            setInitialRangeSetting(3);
                                            requestPulseSetting(NewCommonFunctions.getPulseWidthSetting(3, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode));
                                        } else if (sonarIsOn) {
                                            checkAndAddTxCommand();
                                        }
                                    } else if (currentRangeProcessed == 3) {
                                        if (initPingCount == 0) {
                                            checkInitialRangesV2();
                                            isInitialRangeSearch = false;
                                        } else {
                                            if (sonarIsOn) {
                                                checkAndAddTxCommand();
                                            }
                                        }
                                    }

                                }
                            } else {
                                if (skipAsFirstScan) {
                                    skipAsFirstScan = false;
                                    if (sonarIsOn) {
                                        checkAndAddTxCommand();
                                    }
                                } else {
                                    updateSynchronizedCounter(0, numberOfTransducers);
                                    // Transducer i's frame starts at i * 1026: 0, 1026, 2052 and
                                    // so on.
                                    int processPosition = 0;
                                    for (int i = 0; i < numberOfTransducers; i++) {
                                        processTxWifiData(processPosition, false);
                                        processPosition += 1026;
                                    }
                                }
                            }
                        } else {
                            if (logDebugData)
                                Log.d(TAG, "has start, but no end, waiting");
                            if (sonarIsOn) {
                                checkAndAddTxCommand();
                            }
                        }
                    } else {
                        if (logDebugData)
                            Log.d(TAG, "no start value, waiting");
                        if (sonarIsOn) {
                            checkAndAddTxCommand();
                        }
                    }

                    if (logDebugData)
                        Log.d(TAG, "numberOfBytes " + numberOfBytes);
                }
                break;
        }

    }

    private void checkForEndOfUdpData (byte [] finalInputBuffer, int switchNumber, int finalByteCount) {
        int numberOfBytes = finalByteCount;
        switch ( switchNumber ) {
            default:
                // The UDP path sizes the scan by runningNumOfTransducers, not numberOfTransducers,
                // and has no 5-byte setup response case.
                if (switchNumber < 1026 * runningNumOfTransducers) {
                    int currentByte = switchNumber / 1026;
                    if ( currentByte > 0 ) {
                        if ((finalInputBuffer[(currentByte - 1) * 1026] & 0xff) == 255) {
                            if ((finalInputBuffer[currentByte * 1026 - 1] & 0xff) == 254) {
                                if (logDebugData)
                                    Log.d(TAG, "finalByteCount > 1026, does not have end, waiting");
                                Log.d(TAG, "data correct, waiting for the rest of data");
                            } else {
                                if (logDebugData)
                                    Log.d(TAG, "has end, discard data and proceed with next command");
                                // Incomplete section received, disregard.
                                Log.d(TAG, "end byte not correct, send new TX command");
                                clearInputBufferCounterAndIndex(false);
                            }
                        } else {
                            if (logDebugData)
                                Log.d(TAG, "has end, discard data and proceed with next command");
                            // Incomplete section received, disregard.
                            Log.d(TAG, "start byte not correct, send new TX command");
                            clearInputBufferCounterAndIndex(false);
                        }
                    }
                } else if (switchNumber == 1026 * runningNumOfTransducers) {

                    // The counters are cleared up front. The checks use finalInputBuffer and
                    // finalByteCount passed in by the caller, so the reset does not affect them.
                    clearInputBufferCounterAndIndex(false);

                    if ((finalInputBuffer[numberOfBytes - 1026] & 0xff) == 255) {
                        if ((finalInputBuffer[numberOfBytes - 1] & 0xff) == 254) {
                            if (logDebugData)
                                Log.d(TAG, "has start and end, process data and proceed with next command");
                            if (isInitialRangeSearch) {
                                if (skipAsFirstScan) {
                                    skipAsFirstScan = false;
                                    if (sonarIsOn) {
                                        checkAndAddTxCommand();
                                    }
                                } else {
                                    int currentRangeProcessed = getNumberOfDepthsForInitialRanges();
                                    sonarDepthFinder[0].runDepthFinder(finalInputBuffer, connectionMode);

                                    int bottom = sonarDepthFinder[0].getBottom();
                                    int depthPosition = finalInputBuffer[1] & 0xff;
                                    if (initPingCount > 0) {
                                        rangeSearchDepthArray[currentRangeProcessed] = SonarFilterFunctions.getDepthInMeterForPosition(bottom, depthPosition);
                                    } else {
                                        rangeSearchDepthArray[currentRangeProcessed] = (rangeSearchDepthArray[currentRangeProcessed] + SonarFilterFunctions.getDepthInMeterForPosition(bottom, depthPosition)) / 2f;
                                    }


                                    if (currentRangeProcessed == 0) {
                                        if (initPingCount == 0) {
                                            setInitialRangeSetting(1);
                                            requestPulseSetting(NewCommonFunctions.getPulseWidthSetting(1, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode));
                                        } else if (sonarIsOn) {
                                            checkAndAddTxCommand();
                                        }
                                    } else if (currentRangeProcessed == 1) {
                                        if (initPingCount == 0) {
                                            setInitialRangeSetting(2);
                                            requestPulseSetting(NewCommonFunctions.getPulseWidthSetting(2, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode));
                                        } else if (sonarIsOn) {
                                            checkAndAddTxCommand();
                                        }
                                    } else if (currentRangeProcessed == 2) {
                                        if (initPingCount == 0) {
                                            setInitialRangeSetting(3);
                                            requestPulseSetting(NewCommonFunctions.getPulseWidthSetting(3, AppInstanceData.sonarGainIndex, findFishActivity.isIceFishingMode));
                                        } else if (sonarIsOn) {
                                            checkAndAddTxCommand();
                                        }
                                    } else if (currentRangeProcessed == 3) {
                                        if (initPingCount == 0) {
                                            checkInitialRangesV2();
                                            isInitialRangeSearch = false;
                                        } else {
                                            if (sonarIsOn) {
                                                checkAndAddTxCommand();
                                            }
                                        }
                                    }

                                }
                            } else {
                                if (skipAsFirstScan) {
                                    skipAsFirstScan = false;
                                    if (sonarIsOn) {
                                        checkAndAddTxCommand();
                                    }
                                } else {
                                    updateSynchronizedCounter(0, runningNumOfTransducers);

                                    // The 3D bottom backup runs only with bottom contour on and
                                    // exactly three transducers, because it copies three frames.
                                    if(AppInstanceData.isBottomContourOn && runningNumOfTransducers == 3) {
                                        // keep the latest good packets for the 3D bottom contour
                                        backupLast3dBottomGoodPacket(finalInputBuffer);
                                    }

                                    int processPosition = 0;
                                    for (int i = 0; i < runningNumOfTransducers; i++) {
                                        processTxUdpData(finalInputBuffer, processPosition, false);
                                        processPosition += 1026;
                                    }
                                }
                            }
                        } else {
                            // Unlike the Wi-Fi path, a bad start or end here sends no new TX
                            // command.
                            if (logDebugData)
                                Log.d(TAG, "has start, but no end, waiting");
                            Log.d(TAG, "has start, but no end, waiting");
                        }
                    } else {
                        if (logDebugData) Log.d(TAG, "no start value, waiting");
                        Log.d(TAG, "no start value, waiting");
                    }

                    if (logDebugData) Log.d(TAG, "numberOfBytes " + numberOfBytes);
                }
                break;
        }


    }

    private void backupLast3dBottomGoodPacket(byte[] finalInputBuffer) {

        int processPosition = 0;
        for (int channel = 0; channel < 3; channel ++) {
            // keep latest packet for 3D bottom mapping
            // based on flag byte [24]
            int fishDetectFlag = Math.max(0, Math.min(finalInputBuffer[processPosition + 24] - 1, 2));
            // Each channel overwrites its slot. If two channels carry the same flag, the later
            // channel's 1026 bytes win. tempGoodPacketDataFor3dBottom needs three rows of at least
            // 1026 bytes.
            System.arraycopy(finalInputBuffer, processPosition, tempGoodPacketDataFor3dBottom[fishDetectFlag], 0, 1026);
            processPosition += 1026;
        }
    }


    /**
     * Commands are queued as text. For example, range 2 gives "$R2" and three transducers give
     * "$T3". The queue is a CopyOnWriteArrayList so it can be added to from other threads.
     */
    private void sendTxCommand () {
        commandList.add("$TX");
    }

    private void sendRangeCommand (int range) {
        String rangeCommand = "$R" + range;
        commandList.add(rangeCommand);
    }

    private void sendPulseCommand (String pulseCharacter) {
        String pulseCommand = "$P" + pulseCharacter;
        commandList.add(pulseCommand);
    }

    private void sendGainCommand (String gainCharacter) {
        String gainCommand = "$G" + gainCharacter;
        commandList.add(gainCommand);
    }

    private void sendFrequencyCommand (int frequency) {
        String freqCommand = "$F" + frequency;
        commandList.add(freqCommand);
    }

    private void sendTransducerCommand (int transducerCount) {
        String transducerCommand = "$T" + transducerCount;
        commandList.add(transducerCommand);
    }

    private void sendEndCommand () {
        commandList.add("$END");
    }

    /**
     * While sonar is on, the command is only queued here and nothing in this method sends it. When
     * sonar is off, the queue is pushed at once.
     */
    public void requestRangeSetting (int range) {
        if (checkIfSonarIsConnected()) {
            sendRangeCommand(range);
            if (!sonarIsOn) {
                processNextCommand();
            }
        }
    }

    /**
     * Unlike requestRangeSetting, this always calls processNextCommand, even while sonar is on, so
     * the range change goes out at once during the range search.
     */
    private void setInitialRangeSetting (int range) {
        if (checkIfSonarIsConnected()) {
            sendRangeCommand(range);
            processNextCommand();
        } else {
            Log.d(TAG, "NOT CONNECTED..........");
        }
    }

    /**
     * This only queues the pulse command. During the range search it sits behind the range command
     * that setInitialRangeSetting has just sent.
     */
    public void requestPulseSetting (int pulseSetting) {
        if (checkIfSonarIsConnected()) {
            sendPulseCommand(NewCommonFunctions.getSonarPulseWidthCharacterForIndex(pulseSetting));
        }
    }

    /**
     * Same as requestPulseSetting, but pushes the queue when sonar is off.
     */
    public void requestPulseSettingV2 (int pulseSetting) {
        if (checkIfSonarIsConnected()) {
            sendPulseCommand(NewCommonFunctions.getSonarPulseWidthCharacterForIndex(pulseSetting));
            if (!sonarIsOn) {
                processNextCommand();
            }
        }
    }

    /***
     * The following methods send settings over UDP only.
     */
    public void requestUdpFrequencySetting (int frequencyId) {
        // These UDP setters go straight to udpKernel and never use commandList.
        if (checkIfSonarIsConnected()) {
            udpKernel.requestNewFrequency(frequencyId);
        }
    }

    public void requestUdpRangeSetting (int rangeId) {
        if (checkIfSonarIsConnected()) {
            udpKernel.requestNewRange(rangeId);
        }
    }

    public void requestUdpPulseSetting (int pulseWidth) {
        if (checkIfSonarIsConnected()) {
            udpKernel.requestNewPulseWidth(pulseWidth);
        }
    }

    public void requestUdpGainSetting (int gainId) {
        if (checkIfSonarIsConnected()) {
            udpKernel.requestNewGain(gainId);
        }
    }

}
