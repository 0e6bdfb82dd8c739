package com.velnevel.fishhunter.core.service

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.pm.PackageManager
import timber.log.Timber
import java.io.IOException
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/**
 * One instance holds the adapter obtained once at construction.
 */
@Singleton
class BluetoothHandler @Inject constructor(application: Application) : IBluetoothHandler {
    private val bluetoothManager: BluetoothManager = application.getSystemService(BluetoothManager::class.java)
    private val bluetoothAdapter: BluetoothAdapter = bluetoothManager.adapter //TODO: what to do if bt is not supported, e.g. on an emulator?
    override val hasBluetoothFeature : Boolean =  application.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)

    /**
     * Lint is silenced, not satisfied: callers must hold the Bluetooth scan permission before
     * calling.
     */
    @SuppressLint("MissingPermission")
    override fun discoverDevices(): Boolean = bluetoothAdapter.startDiscovery()

    @SuppressLint("MissingPermission")
    override fun cancelDiscovery(): Boolean = bluetoothAdapter.cancelDiscovery()

    /**
     * Returns a fresh list of every bonded device with no filtering; isFishHunter tells sonars
     * apart.
     */
    override val pairedSonars: List<BluetoothDevice>
        @SuppressLint("MissingPermission")
        get() {
            return bluetoothAdapter.bondedDevices.toList()
        }

    private inner class ConnectThread(device: BluetoothDevice) : Thread() {
        private val mmSocket: BluetoothSocket? by lazy(LazyThreadSafetyMode.NONE) {
            device.createRfcommSocketToServiceRecord(BT_UUID)
        }

        @SuppressLint("MissingPermission")
        override fun run() {
            // Discovery is stopped first because an ongoing scan slows the connection.
            bluetoothAdapter?.cancelDiscovery()

            mmSocket?.let { socket ->
                // Connect to the remote device through the socket. This call blocks
                // until it succeeds or throws an exception.
                socket.connect()
            }
        }

        // Closes the client socket and causes the thread to finish.
        fun cancel() {
            // A close failure is only logged, so cancel never throws.
            try {
                mmSocket?.close()
            } catch (e: IOException) {
                Timber.e(e, "Could not close the client socket")
            }
        }
    }

    companion object {
        // Serial Port Profile UUID
        private val BT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
