package com.velnevel.fishhunter.sonarV2;

import android.util.Log;
import com.velnevel.fishhunter.FindFishV2Activity;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.SinglePingData;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

/**
 * Sonar kernel. Starts background threads that process received transmit pings,
 * updates the shared processing counter, and maps a raw transducer value to an index.
 */
public class SonarKernelV3 {

	private static final String TAG = "SonarKernelV3";

	/**
	 * Static, so every instance shares this count of pings still being processed. Read and changed
	 * under the SonarKernelV3.class lock.
	 */
	private static int numOfTransducerToProcess = 0;
	
	
	private SonarDepthFinderV2[] sonarDepthFinder;
	private FindFishV2Activity findFishActivity;
	private boolean isBatteryDead = false;

	
	private static boolean logDebugData = true;
	
	public int runningNumOfTransducers = 5;

	public boolean sonarIsOn;

	private int numOfPings = 0;
	private int activeTransducer = 0;
	public byte[] inputBuffer;
	public float currentLiveDepth = 0;
	
	
	private void processTxWifiData(int finalIndexOfStartSendShift,boolean isInjection){
		/// process transmit wifi data
		final byte [] firstTxBuffer = new byte[1026];
		// The 1026-byte ping is copied before the thread starts, so later writes to inputBuffer do
		// not reach this ping. Fewer than 1026 bytes past the offset makes arraycopy throw on the
		// calling thread.
		if( isInjection ){
			System.arraycopy(inputBuffer, finalIndexOfStartSendShift, firstTxBuffer, 0, firstTxBuffer.length);
		} else {
			System.arraycopy(inputBuffer, finalIndexOfStartSendShift, firstTxBuffer, 0, firstTxBuffer.length);
		}
		
		new Thread( new Runnable() {
			
			@Override
			public void run() {
				
				int transducerIndex = -1;
				SinglePingData resultData = null;
				try {
					
					
					if( isInjection && verifyTxPing(firstTxBuffer) ){
						Log.d(TAG, "verifyTxPing(firstTxBuffer)");
						
					}
					if( verifyTxPing(firstTxBuffer) ){
						if( logDebugData ){
							if( isInjection ){
								Log.d(TAG, "INJECTION FIRST PING IS GOOD");
							} else {
								Log.d(TAG, "FIRST PING IS GOOD");
							}
						}
						// Masking with 0xFF reads the byte as 0..255 rather than a signed value. A
						// bad index throws here and is caught below, leaving resultData null, so
						// no screen update follows, though the finally block still runs.
						transducerIndex = (firstTxBuffer[24]&0xFF);
						transducerIndex = getTransducerIndex(transducerIndex,runningNumOfTransducers);
						Log.d(TAG, "Process Transducer# "+transducerIndex);
						String unixTimestampInMillescondsString = (NewCommonFunctions.getUnixTimestampInMillescondsString());

						 resultData = decodeSinglePing(firstTxBuffer,transducerIndex, unixTimestampInMillescondsString);
						 
						 if( AppInstanceData.isRecordingOn ){

								if( AppInstanceData.isBottomMappingOn ){
									saveSingleBottomMappingScan(firstTxBuffer, findFishActivity.newSessionName, transducerIndex);
									
								} else {

									saveSingleScan(unixTimestampInMillescondsString,firstTxBuffer);
								}
							}


						
						
					}
					
					// Auto-ranging runs only when the ping decoded, and it uses that ping's depth
					// and range.
					if( AppInstanceData.isAutoRanging && resultData != null ){
						checkDepthForRangeAdjustment(resultData.depthInMeters, resultData.rangeInt);
					}
					
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					
					// The decrement and the zero test share one class lock, so among threads
					// ending together only the one that brings the count to zero sends the next
					// transmit command. Injected pings never send one.
					synchronized (SonarKernelV3.class) {
						
						updateSynchronizedCounter(1, 0);
						Log.d(TAG, "Process@ "+numOfTransducerToProcess+" for"+transducerIndex);
						findFishActivity.updateDebuggingLogWindow("Process@ "+numOfTransducerToProcess+" for sensor# "+transducerIndex);

						if(sonarIsOn && !isInjection ){
							if( numOfTransducerToProcess == 0 ){
								
								Log.d(TAG, "SEND NEW TX COMMAND @"+transducerIndex);
								findFishActivity.updateDebuggingLogWindow("SEND NEW TX COMMAND");
								checkAndAddTxCommand();
								numOfPings++;
							}

						}
					}
					
					if( resultData != null ){
						
						if( AppInstanceData.isBottomContourOn && numOfTransducerToProcess == 0 ){
								
							if( !findFishActivity.isBottomContourStopDrawing() )
							{	
								findFishActivity.updateHeaderInfoOnMainThread(resultData,transducerIndex);
								findFishActivity.updateIfIceFishing();
								findFishActivity.updateScanPanel();	
								
							}
						} else {
							if( !AppInstanceData.isBottomMappingOn ){
								if( activeTransducer == transducerIndex  ){
									findFishActivity.updateHeaderInfoOnMainThread(resultData,transducerIndex);
									findFishActivity.updateIfIceFishing();
									findFishActivity.updateScanPanel();
								}
							}
						}
						
						
					}
					
					
					
				}

				
			}
		}).start();
	}
	
	
	private void processTxUdpData(final byte[] finalInputBuffer, final int startOffset, final boolean isInjection){
			
		new Thread( new Runnable() {
			
			@Override
			public void run() {
				// Here the copy runs on the worker thread, so the caller's array is read only when
				// the thread runs.
				byte [] pingBuffer = new byte[1026];
				if( isInjection ){
					System.arraycopy(finalInputBuffer, startOffset, pingBuffer, 0, pingBuffer.length);
				} else {
					System.arraycopy(finalInputBuffer, startOffset, pingBuffer, 0, pingBuffer.length);
				}
				int transducerIndex = -1;
				SinglePingData resultData = null;
				try {
					
					if( isInjection && verifyTxPing(pingBuffer) ){
						Log.d(TAG, "verifyTxPing(firstTxBuffer)");
						
					}
				
					// check if the incoming ping is actually a tx command
					if( verifyTxPing(pingBuffer) ){
						if( logDebugData ){
							if( isInjection ){
								Log.d(TAG, "INJECTION FIRST PING IS GOOD");
							} else {
								Log.d(TAG, "FIRST PING IS GOOD");
							}
						}
						transducerIndex = (pingBuffer[24]&0xFF);
						transducerIndex = getTransducerIndex(transducerIndex,runningNumOfTransducers);
						Log.d(TAG, "Process Transducer# "+transducerIndex);
						// With one transducer in directional or debug Wi-Fi mode, a ping from
						// another transducer makes it active and clears its depth finder's stored
						// data.
						if( ( AppInstanceData.isDirectionalOn || findFishActivity.isDebugWifiMode ) && runningNumOfTransducers == 1){
							if (activeTransducer != transducerIndex ){
								activeTransducer = transducerIndex;
								sonarDepthFinder[activeTransducer].resetData();
							}
						}
						
						String unixTimestampInMillescondsString = ( NewCommonFunctions.getUnixTimestampInMillescondsString());

						 resultData = decodeSinglePing(pingBuffer,transducerIndex, unixTimestampInMillescondsString);
						 
						 if( AppInstanceData.isRecordingOn ){
								if( AppInstanceData.isBottomMappingOn ){
									saveSingleBottomMappingScan(pingBuffer, findFishActivity.newSessionName, transducerIndex);
								} else {
									if( !AppInstanceData.isDirectionalOn ){
										
										if( findFishActivity.isDebugWifiMode ){
											saveSingleScan(unixTimestampInMillescondsString,pingBuffer);
										} else {
											if( !AppInstanceData.isIceFishingOn && AppInstanceData.isBathymetricMapOn ){
												if( findFishActivity.startSaveDataForBathymetricMap && CommonFunctions.checkForNonEmptyAndNonNullString(findFishActivity.newSessionName) ){
													
													
													// save to bathymetric directory
													saveSingleScanToBathymetricDirectory(findFishActivity.newSessionName,unixTimestampInMillescondsString,pingBuffer);
													// currentLiveDepth is updated only on this
													// bathymetric save path.
													currentLiveDepth = resultData.depthInMeters;
													
													findFishActivity.updateCurrentBathymetricRawDataList(unixTimestampInMillescondsString);
												}
												
												
											}
											
										}
										
										
									}
								}
							}
						
					}
				
					if( isBatteryDead ){
						findFishActivity.killActivityDueToBatteryDead();
						
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// With a single transducer the shared count is never decremented for UDP
					// pings.
					if( runningNumOfTransducers != 1 ){
						updateSynchronizedCounter(1, 0);
						Log.d(TAG, "Process@ "+updateSynchronizedCounter(2, 0)+" for"+transducerIndex);
						findFishActivity.updateDebuggingLogWindow("Process@ "+numOfTransducerToProcess+" for sensor# "+transducerIndex);	
					}
					
					if( resultData != null ){
						
						if( AppInstanceData.isBottomContourOn ){
							if( !findFishActivity.isBottomContourStopDrawing() ){
								if( transducerIndex == 0 ){
									findFishActivity.updateHeaderInfoOnMainThread(resultData,transducerIndex);
									findFishActivity.updateIfIceFishing();

								}
								
								findFishActivity.update3dBottomDepthValue(resultData,transducerIndex);
								
								// The scan panel redraws only once the shared count reaches zero,
								// at most once per batch of pings.
								if( updateSynchronizedCounter(2, 0) == 0 ){
									findFishActivity.updateScanPanel();
								}
								
							}
						} else {
							if( AppInstanceData.isBottomMappingOn ){
								if( transducerIndex == 0  ){
									findFishActivity.updateHeaderInfoOnMainThread(resultData, transducerIndex);
								}
							} else {
								if( AppInstanceData.isDirectionalOn ){
									if( runningNumOfTransducers != 1 ){
										if( transducerIndex == 0  ){
											findFishActivity.updateHeaderInfoOnMainThread(resultData,transducerIndex);
											findFishActivity.updateIfIceFishing();
											
										}
										if( updateSynchronizedCounter(2, 0) == 0 ){
											findFishActivity.updateScanPanel();	
										}
									} else {
										findFishActivity.updateHeaderInfoOnMainThread(resultData,transducerIndex);
										findFishActivity.updateIfIceFishing();
										findFishActivity.updateScanPanel();
									}
									
									
								} else {
									if( activeTransducer == transducerIndex  ){
										findFishActivity.updateHeaderInfoOnMainThread(resultData,transducerIndex);
										findFishActivity.updateIfIceFishing();
										findFishActivity.updateScanPanel();
									}
								}
								
							}
						}
						
						
					}
				}
			}
		}).start();
	}
	

	/**
	 * Both bounds at zero count as unset, so the first depth seeds min and max. After that, each
	 * value moves at most one bound. From 5, a 3 makes min 3 and then an 8 makes max 8.
	 */
	private void updateBottomMappingMinMaxValue(float sonarMinDepth) {

		synchronized (SonarKernelV3.class) {
			if( AppInstanceData.sonarMinDepth == 0 && AppInstanceData.sonarMaxDepth == 0 ){
				AppInstanceData.sonarMinDepth = sonarMinDepth;
				AppInstanceData.sonarMaxDepth = sonarMinDepth;
			} else {
				if( sonarMinDepth < AppInstanceData.sonarMinDepth ){
					AppInstanceData.sonarMinDepth = sonarMinDepth;
				} else if( sonarMinDepth > AppInstanceData.sonarMaxDepth ){
					AppInstanceData.sonarMaxDepth = sonarMinDepth;
				}				
			}
		}
		
	}
	/**
	 * Commands: 1 decrements the shared count, 2 returns it, any other value sets it to value.
	 * Every command but 2 returns 0, so only a check result means anything. The class lock keeps
	 * this in step with the finally blocks that also lock on SonarKernelV3.class.
	 */
	private int updateSynchronizedCounter(int command, int value){
		
		synchronized (SonarKernelV3.class) {
			if( command == 1 ){ // action
				--numOfTransducerToProcess;
			} else if( command == 2 ){ // check
				return numOfTransducerToProcess;
			} else { // reset
				numOfTransducerToProcess = value;
			} 

			return 0;
			
		}
	}
	

	/**
	 * Raw transducer numbers are 1-based: raw 1 gives index 0, and raw 3 gives 2. Raw 0 gives -1
	 * and throws. With five depth finders, raw 6 gives 5 and throws. The upper bound is checked
	 * only when sonarDepthFinder is set.
	 */
	private int getTransducerIndex(int i, int numOfTransducers){
		int index = i -1;
		if( index < 0 || ( sonarDepthFinder != null && index >= sonarDepthFinder.length ) ){
			throw new IllegalArgumentException("Transducer index out of range: " + index);
		}
		if( runningNumOfTransducers == 1){
			return index;
		}
		
		return index;
	}
	
	
}
