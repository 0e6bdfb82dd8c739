/*
 * Pairs a BluetoothDevice with a name string; both start null.
 */
package com.velnevel.fishhunter.data;

import android.bluetooth.BluetoothDevice;

public class AvailableSonarData {  
	
	public BluetoothDevice bluetoothDevice;
	public String sonarName;
	
}
