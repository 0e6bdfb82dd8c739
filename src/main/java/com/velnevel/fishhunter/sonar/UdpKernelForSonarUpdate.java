package com.velnevel.fishhunter.sonar;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velnevel.fishhunter.utils.CommonFunctions;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * This class does all the work for setting up, initiating setup, stopping and shutting down the 
 * udp network kernel.
 * It has three users:
 * (1) UI thread (handles user interactions)
 * (2) UDP thread (handles creating the datagram socket and reading from it)
 * (3) NetworkMonitor thread (handles any timing driven thread tasks)
 */
public class UdpKernelForSonarUpdate {
	/**
	 * connectionState is static, so every instance shares one state, and getConnectionState reads
	 * it without an instance. It holds one of the UDP_DATAGRAMSOCKET_* values.
	 */
	public static final String TAG = "UdpKernelForSonarUpdate";
	//UDP datagramsocket communication
	public static final int UDP_DATAGRAMSOCKET_UNKNOWN = 0;
	public static final int UDP_DATAGRAMSOCKET_OPEN = 1;
	public static final int UDP_DATAGRAMSOCKET_CLOSED = 2;
	public static final int UDP_DATAGRAMSOCKET_FAILED = 3;
	public static final int UDP_RECEIVED_VERSION = 4;
	public static final int UDP_RECEIVED_TCP = 5;
	public static final int UDP_DATAGRAMSOCKET_READ = 14; //UDP DatagramSocket is reading data from external source, and passing to UI thread
	public static final int UDP_DATAGRAMSOCKET_WRITE = 15; //UDP DatagramSocket is writing data
	
	private static int connectionState; //trying to connect, connected, disconnected
	private Object udpLock, monitorLock;
	private Handler mHandler;
	private UdpThread udpThread;
	private MonitorThread monitorThread;
	private boolean mPaused;
	private String sonarIp = "";
	private double someTimestamp1, someTimestamp2;
    private String version ;
	
	//monitorThread modes (aka timer tick modes)
	private static final int STREAM_IDLE = 5000;
	private static final int SENDING_TCP = 5001;
	private static final int SENDING_VER = 5002;
	private static final int STREAM_ENDING = 5003;

	//constructor
	public UdpKernelForSonarUpdate(Handler handler, String currentSonarIp){
		mHandler = handler;
	
		connectionState = UDP_DATAGRAMSOCKET_UNKNOWN;
		
		udpLock = new Object();
		monitorLock = new Object();
		this.sonarIp = currentSonarIp;
		this.version ="";
	}//end udp constructor
	
	public boolean checkIfConnected(){
		// Both conditions are needed: the state is static and may be left OPEN by another
		// instance, and udpThread is null after disconnect.
		if ( (udpThread != null) && (connectionState == UDP_DATAGRAMSOCKET_OPEN) ){
			return true;
		}else{
			return false;
		}
	}//end checkIfConnected
	
	public boolean checkIfPaused(){
		return mPaused;
	}
	
	public static int getConnectionState(){
		return connectionState;
	}
	public String getVersion(){
		return this.version;
	}

    /**
     * connect will attempt to create udpThread on the port it's passed. If the udp socket
     * can be created, the thread starts listening on it. But first it will cancel any
     * current udpThread and monitorThread.
     *
     * @param portNumber udp port number
     */
    public void connect(int portNumber) {
        // The UdpThread constructor sets the state to OPEN or FAILED on this caller thread before
        // start(). A failed bind still starts the thread, but run() returns at once.
        if (connectionState == UDP_DATAGRAMSOCKET_OPEN) {
            disconnect();
        }
        //if udpThread is still running, then I need to kill it
        if (udpThread != null) {
            udpThread.cancel();
            udpThread = null;
        }
        udpThread = new UdpThread(portNumber);
        udpThread.start();
        //start the monitorThread so we can track certain timers
        if (monitorThread != null) {
            monitorThread.cancel();
            monitorThread = null;
        }
        // The monitor thread is started even when the UDP socket failed to bind.
        monitorThread = new MonitorThread();
        monitorThread.start();
        Log.d(TAG, "connect");
    }//end of connect

	
	//Purpose: call this if any problems in the socket are encountered
		//disconnect will disconnect the socket connection on demand (handles things like user request to disconnect)
	public void disconnect(){
		if (udpThread != null){
			udpThread.cancel();
			udpThread = null;
		}
		if (monitorThread != null){
			monitorThread.cancel();
			monitorThread = null;
		}
		connectionState = UDP_DATAGRAMSOCKET_CLOSED;
		Log.d(this.TAG,"disconnect" );
	}//end disconnect
	
	/** udp thread pause & resume methods **/
	public void pause(){
		mPaused = true;
		
		if (udpThread != null){
			udpThread.onPause();
		}
		
		if (monitorThread != null){
			monitorThread.onPause();
		}
		
	}//end pause

	public void resume(){
		mPaused = false;
		
		if (udpThread != null){
			udpThread.onResume();
		}
		
		if (monitorThread != null){
			monitorThread.onResume();
		}
		
	}//end of resume

	private void sendCommand(final String command){

        // Each command gets its own short-lived socket on a background thread, because Android
        // does not allow network I/O on the main thread. Replies arrive on the port that UdpThread
        // listens on, not on this socket.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramSocket sock = null;
                try {
                    sock = new DatagramSocket();
                    InetAddress addr = InetAddress.getByName(sonarIp);
                    String message = command + "\r";
                    // message.length() counts characters, which equals the byte count only for
                    // single-byte characters. The commands sent here are ASCII. The destination
                    // port is always 2000.
                    DatagramPacket dpkt = new DatagramPacket(message.getBytes(), message.length(), addr, 2000);
                    sock.send(dpkt);
                    sock.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    MonitorThread mt = monitorThread;
                    if (mt != null) {
                        mt.setMode(STREAM_IDLE);
                    }
                } finally {
                    if (sock != null) {
                        sock.close();
                    }
                }
            }
        });
        thread.start();

    }
    /* Request the version from the sonar */
        public boolean requestVersionCommand() {
            if (checkIfConnected()){
               if (monitorThread != null){
                   // The mode is set before sending so the UDP thread already expects the reply
                   // when it arrives. A second request is refused until that reply, a failed
                   // send, or the monitor's 2-second timeout resets the mode to STREAM_IDLE.
                   if(monitorThread.getCurrentMonitorMode() == STREAM_IDLE) {
                       monitorThread.setMode(SENDING_VER);
                       sendCommand("$VER");
                       return true;
                   }
               }
            }
            return false;
            }
            public boolean requestTcpCommand() {
                if (checkIfConnected()){
                    if (monitorThread != null){
                        if(monitorThread.getCurrentMonitorMode() == STREAM_IDLE) {
                            monitorThread.setMode(SENDING_TCP);
                            sendCommand("$.TCP");
                            return true;
                        }
                    }
                }
         return false;
        }

	 /**
	  * Replies are framed by 0xFF as the first byte and 0xFE as the last. A 6-byte TCP reply is
	  * 0xFF, '#','T','C','P', 0xFE. Needs numBytesRead >= 1.
	  */
	 private boolean checkForValidStartAndEnd(byte[] response, int numBytesRead){
	    	boolean result = false;
	    	//check for start
	    	int first = (response[0] & 0xFF); //0xFF because not using sign bit
	    	if (first == 255){
	    		//check for end
	    		int last_zeroIndexed = (response[numBytesRead-1] & 0xFF); //0xFF because not using sign bit
	    		if (last_zeroIndexed == 254){
	    			
	    			result = true;
	    			
	    		}else{
	    			
	    			result = false;
	    		}
	    		
	    	}else{
	    		result = false;
	    	}
	    	return result;
	    }//end checkForValidStartAndEnd
/**
 * Timer thread that ticks every 100 milliseconds while the kernel is connected.
 */
	public class MonitorThread extends Thread {
		
		//general definitions
		private boolean monitorThreadRun;
		private boolean monitorThreadPaused;
		private double someMonitorTimestamp;

		private int currentMonitorMode;

		public MonitorThread(){
			currentMonitorMode = STREAM_IDLE;
			monitorThreadRun = true;
			monitorThreadPaused = false;
		}

		public void run(){
			Looper.prepare();
			
			// cancel() only clears monitorThreadRun, so the loop ends at its next check, up to 100
			// ms later.
			while(monitorThreadRun){
				
				synchronized (monitorLock) {
	                // This is a loop rather than an if, so that a wakeup with the flag still set
	                // waits again.
	                while (monitorThreadPaused) {
	                    try {Log.d(TAG, "MonitorThread PAUSED");
	                        monitorLock.wait();
	                    } catch (InterruptedException e) {}
	                }
				}
				
				// A request whose reply is lost goes back to STREAM_IDLE after 2 seconds, so the
				// user can send it again.
				switch (currentMonitorMode) {
				case SENDING_TCP:
					if (CommonFunctions.getUnixTimestamp() - someMonitorTimestamp > 2000) currentMonitorMode = STREAM_IDLE;
					break;

				case SENDING_VER:
					if (CommonFunctions.getUnixTimestamp() - someMonitorTimestamp > 2000) currentMonitorMode = STREAM_IDLE;
					break;

				default:
					break;
				}

				//sleep for 100 milliseconds
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}
		
			}//end of while loop
			
		}//end of run
		
		public int getCurrentMonitorMode() {
			return currentMonitorMode;
		}
		public void setMode(int currentMode) {
			someMonitorTimestamp = CommonFunctions.getUnixTimestamp();
			currentMonitorMode = currentMode;
		}
		public void stopStream() {
			if (currentMonitorMode == STREAM_IDLE) {
			return;
			}
			
			Log.d(TAG,"STREAM_ENDING");
		}
		
		public void onPause(){
			synchronized(monitorLock){
				monitorThreadPaused = true;
			}
		}
		
		public void onResume(){
			synchronized(monitorLock){
				monitorThreadPaused = false;
				monitorLock.notifyAll();
				Log.d(TAG, "MonitorThread RESUMED");
			}
		}
		
		public void cancel(){
			monitorThreadRun = false;
		}
	}//end of monitorThread

	/**
	 * This thread runs during a udp connection with a sonar. It receives the sonar's
	 * responses over UDP on WiFi.
	 */
public class UdpThread extends Thread {
		//create socket variables
		private DatagramSocket datagramSocket;
		private DatagramPacket datagramPacket;
		private byte[] datagramBuffer = new byte[1026]; //size of datagram data buffer
		
		//udpthread run and pause booleans
		private boolean udpThreadRun;
		private boolean udpThreadPaused;
		
		public UdpThread(int port){
			try {
				datagramPacket = new DatagramPacket(datagramBuffer, datagramBuffer.length);

				Log.d(TAG, "port "+port);
				// Binds the local listening port that receives the sonar's replies. On failure
				// udpThreadRun stays false, so run() exits without reading.
				datagramSocket = new DatagramSocket(port);
				connectionState = UDP_DATAGRAMSOCKET_OPEN;

					udpThreadRun = true;
					Log.d(TAG, "Creating UDP DatagramSocket......");

			} catch (IOException e) {
				Log.e(TAG, "Creating UDP DatagramSocket FAILED......");
				connectionState = UDP_DATAGRAMSOCKET_FAILED;
				udpThreadRun = false;
				e.printStackTrace();
			}
		}
		
		public void run(){
			Looper.prepare();
			while(udpThreadRun){
				synchronized (udpLock) {
	                while (udpThreadPaused) {
	                    try {
	                        Log.d(TAG, "UdpThread PAUSED");
		                    udpLock.wait();
	                    } catch (InterruptedException e) {}
	                }
				}
				try{
					// A fresh 1026-byte buffer is used per datagram. Longer datagrams are cut to
					// 1026 bytes, and getLength() gives the real size.
					datagramBuffer = new byte[1026];
					datagramPacket = new DatagramPacket(datagramBuffer, datagramBuffer.length);

					datagramPacket.setLength( datagramBuffer.length );

					// Blocks until a datagram arrives. cancel() closes the socket, which makes
					// this throw, and then the loop sees udpThreadRun false.
					datagramSocket.receive(datagramPacket);
                    MonitorThread monitorThread = UdpKernelForSonarUpdate.this.monitorThread;
                    //TCP responce
                    if ((monitorThread != null)&&(monitorThread.getCurrentMonitorMode() == SENDING_TCP) &&(datagramPacket.getLength() ==6)) {
                        if (checkForValidStartAndEnd(datagramBuffer, datagramPacket.getLength())) {
                            String res = new String(datagramBuffer);
                            // Skips the 0xFF start byte and keeps the four payload characters,
                            // e.g. "#TCP".
                            res=res.substring(1,5);
                            if(res.equals("#TCP")){
                                Log.d(TAG,"#TCP");
                                monitorThread.setMode(STREAM_IDLE);
                                mHandler.obtainMessage(UDP_RECEIVED_TCP).sendToTarget();
                            }
                        }
                        }
                        //Version responces
                        if ((monitorThread != null)&&(monitorThread.getCurrentMonitorMode() == SENDING_VER) &&(datagramPacket.getLength() ==5)) {
                            if (checkForValidStartAndEnd(datagramBuffer, datagramPacket.getLength())) {
                                String res = new String(datagramBuffer);
                                // A 5-byte version reply is 0xFF, three version characters, 0xFE.
                                // The three characters become the version string.
                                version =res.substring(1,4);
                                Log.d(TAG,version);
                                monitorThread.setMode(STREAM_IDLE);
                                mHandler.obtainMessage(UDP_RECEIVED_VERSION).sendToTarget();
                            }

                        }

						try {
							// A short pause after each datagram before the next receive.
							Thread.sleep(20);
						} catch (InterruptedException e2) {}

				}catch (InterruptedIOException e){
					Log.d(TAG, "InterruptedIOException");
					e.printStackTrace();
				}catch (IOException ex) {
					Log.d(TAG, "IOException");
					ex.printStackTrace();
				}
				
				
			}
			
		}//end of udp thread run
		
		public void onPause(){
			synchronized(udpLock){
				udpThreadPaused = true;
			}
		}
		
		public void onResume(){
			synchronized(udpLock){
				udpThreadPaused = false;
				udpLock.notifyAll();
				Log.d(TAG, "UdpThread RESUMED");
			}
		}
		
		public void cancel(){
			try{
				udpThreadRun = false;
				// The catch of Exception also covers a null datagramSocket when the constructor
				// failed to bind.
				datagramSocket.close();
				Log.d(TAG,"UdpThread CLOSED" );
			}catch(Exception e){
				e.printStackTrace();
				Log.e(TAG, "UdpThread datagramSocket.close failed");
			}
		}
	}//end of UdpThread
}
