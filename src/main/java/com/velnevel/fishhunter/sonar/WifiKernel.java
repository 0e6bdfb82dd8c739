package com.velnevel.fishhunter.sonar;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.velnevel.fishhunter.FindFishV2Activity;
import com.velnevel.fishhunter.sonarV2.SonarKernelV3;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * This class does all the work for setting up, initiating setup, stopping and shutting down the 
 * wifi network kernel.
 * It uses two worker threads:
 * (1) CreateSocketThread (creates the connection socket to the sonar)
 * (2) SonarConnectedThread (reads data from and writes commands to the sonar)
 * 
 */
public class WifiKernel {
	public static final String TAG = "WifiKernel";
	//wifi communication
	public static final int WIFIMODE_UNKNOW = 0;
	public static final int WIFIMODE_CONNECTING = 1;
	public static final int WIFIMODE_CONNECTED = 2;
	public static final int WIFIMODE_DISCONNECTING = 3;
	public static final int WIFIMODE_DISCONNECTED = 4;
	public static final int WIFIMODE_FAILED = 5;
	public static final int WIFIMODE_READ = 6; //wifi is reading data from external source
	public static final int WIFIMODE_WRITE = 7; //wifi is writing data
	
	/**
	 * connectionState is public and static, so it is shared by all WifiKernel instances. Both
	 * worker threads write it.
	 */
	public static int connectionState; //trying to connect, connected, disconnected
	private Handler mHandler;
	private CreateSocketThread createSocketThread;
	private SonarConnectedThread sonarConnectedThread;
	private FindFishV2Activity findFishActivity;
	private Activity activity;
	public boolean isConnectedToSonar;

	private boolean mRun;
	
	public WifiKernel(Activity activity, Handler handler){
		this.activity = activity;
		// equals() matches only that exact class, so for any other activity, including a subclass,
		// findFishActivity stays null. Every debug-log call below uses it.
		if (activity.getClass().equals(FindFishV2Activity.class)){
			findFishActivity = (FindFishV2Activity) activity;
		}
		connectionState = WIFIMODE_UNKNOW;
		mHandler = handler;
	}//end wifi constructor
	
	/**
	 * connect will attempt to create createSocketThread based on the
	 * parameters it's passed. If passed parameters are successful to create a
	 * connection, then it will proceed to open the socket and streams. but first
	 * it will cancel any current createSocketThread while connecting. 
	 * 
	 * @param ip IP address string
	 * @param port port number
	 */
	public void connect(String ip, int port){
		
			//if createSocketThread is still running, then I need to kill it
			if (connectionState == WIFIMODE_CONNECTING){
				if(createSocketThread != null){
					createSocketThread.cancel();
					createSocketThread = null;
				}
			}
			
			// The state is set to CONNECTING before start(), so a fast connect is not overwritten.
			// A previous thread is cancelled only if the state was still CONNECTING.
			createSocketThread = new CreateSocketThread(ip, port);
			connectionState = WIFIMODE_CONNECTING;
			createSocketThread.start();
		
	}//end of connect
	
	public int getConnectionState(){
		return connectionState;
	}
	
	/**
	 * Launches sonarConnectedThread that manages communication with sonar
	 * @param socket connected socket to the sonar
	 */
	private synchronized void connectedToSonar(Socket socket){
		// cancel anything currently running to manage the socket 
		if (sonarConnectedThread != null) {
			sonarConnectedThread.cancel();
			sonarConnectedThread = null;
		}
		//start new sonarConnectedThread
		sonarConnectedThread = new SonarConnectedThread(socket);
		sonarConnectedThread.start();
		
	}//end of connectedToSonar
	
	/**
	 * This writes to the sonarConnected object to write command bytes through sonarConnected
	 * @param bytesToSend byte array that gets passed to sonarConnected object
	 */
	public void writeToSonar(byte[] bytesToSend){
		// The state check and the copy of the connected thread are synchronized with
		// connectedToSonar, so a write on WIFIMODE_CONNECTED goes to the new thread. The write
		// itself runs on the calling thread and may block there. Calls made while not connected
		// are silently dropped.
		SonarConnectedThread r;
		synchronized (this) {
			if (connectionState != WIFIMODE_CONNECTED || sonarConnectedThread == null){
				return;
			}
			r = sonarConnectedThread;
		}
		r.write(bytesToSend);
		
	}//end of writeToSonar
	
	/**
	 * This method is used to clean up any active threads.
	 */
	public void stopKernel(){
		if (sonarConnectedThread != null) {
			sonarConnectedThread.cancel();
			sonarConnectedThread = null;
			Log.d(TAG,"sonarConnectedThread CANCELLED" );
			findFishActivity.updateDebuggingLogWindow("sonarConnectedThread CANCELLED");
		}

		if (createSocketThread != null){
			createSocketThread.cancel();
			createSocketThread = null;
			Log.d(TAG,"createSocketThread CANCELLED");
			findFishActivity.updateDebuggingLogWindow("createSocketThread CANCELLED");
		}


		this.connectionState = WIFIMODE_DISCONNECTED;
		
	}//end of stopKernel
	
	/**
	 * This thread runs while attempting to make a connection with the sonar
	 */
	public class CreateSocketThread extends Thread {
		private String sonarIp;
		private int sonarPort;
		private Socket sonarSocket;
		
		public CreateSocketThread(String ip, int port){
			sonarIp = ip;
			sonarPort = port;
		}
		
		/**
		 * The connect has no timeout, so it blocks until it succeeds or fails. cancel() closes the
		 * socket, which makes connect throw, so this also posts WIFIMODE_FAILED.
		 */
		public void run(){
			try {
				InetAddress address = InetAddress.getByName(sonarIp);
				Log.d(TAG,"Creating Connection Socket......");
				findFishActivity.updateDebuggingLogWindow("Creating Connection Socket......");
				sonarSocket = new Socket();
				sonarSocket.connect(new InetSocketAddress(address, sonarPort));
				Log.d(TAG,"Created Socket......");
				findFishActivity.updateDebuggingLogWindow("Created Socket......");
			} catch (Exception e) {
				e.printStackTrace();
				Log.e( TAG, "Create SonarConnectThread Failed", e);
				findFishActivity.updateDebuggingLogWindow("Create SonarConnectThread Failed" + e.getMessage());
				try {
					// the socket is not created yet when the address lookup fails
					if (sonarSocket != null) {
						sonarSocket.close();
					}
				} catch (IOException e2) {
					Log.e( TAG, "Unable To Close Socket During SonarConnectThread Failure", e2);
					findFishActivity.updateDebuggingLogWindow("Unable To Close Socket During SonarConnectThread Failure" + e2.getMessage());
				}

				mHandler.obtainMessage(WIFIMODE_FAILED).sendToTarget();
				connectionState = WIFIMODE_FAILED;
				
				return;
			}

			// Set only on success. Nothing here clears it on disconnect.
			isConnectedToSonar = true;
			
			// now that we have a connection socket, we can proceed to creating the data streams
			connectedToSonar(sonarSocket);

		}
		
		public void cancel(){
			try {
				if (sonarSocket != null) {
					sonarSocket.close();
				}
				Log.d(TAG,"CreateSocketThread CLOSED" );
				findFishActivity.updateDebuggingLogWindow("CreateSocketThread CLOSED");
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, "CreateSocketThread sonarSocket.close failed");
				findFishActivity.updateDebuggingLogWindow("CreateSocketThread sonarSocket.close failed");
			}
		}
	}//end of createSocketThread
/**
 * This thread manages the connected sonar socket: it reads incoming data and passes it to the
 * handler, and writes command bytes to the sonar.
 */
	private class SonarConnectedThread extends Thread{
		private final Socket sonarSocket;
		private final BufferedInputStream sonarBufferedInputStream;
		private final OutputStream sonarOutputStream;
		private boolean erroredCreatingStreams;
        private PrintWriter mBufferOut = null;
        private BufferedReader mBufferIn = null;
		private byte[] bufferToSend;


		/**
		 * Runs on the CreateSocketThread before start(). The state becomes CONNECTED and the
		 * handler is told before any read happens.
		 */
		public SonarConnectedThread(Socket socket){
			// The temporaries let each final field be assigned exactly once below. If a stream
			// fails, both are still assigned (possibly null), and run() stops on
			// erroredCreatingStreams.
			BufferedInputStream tmpIn = null;
			OutputStream tmpOut = null;
			erroredCreatingStreams = false;
			sonarSocket = socket;

			//get input and output streams
			try {
				tmpIn = new BufferedInputStream(socket.getInputStream());
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG,"SonarConnectedThread streams not created");
				findFishActivity.updateDebuggingLogWindow("SonarConnectedThread streams not created");
				e.printStackTrace();
				erroredCreatingStreams = true;
			}

			if (!erroredCreatingStreams){
				connectionState = WIFIMODE_CONNECTED; //this needs to be lower than the switch connecting state
	        	mHandler.obtainMessage(WIFIMODE_CONNECTED).sendToTarget();
			}

			sonarBufferedInputStream = tmpIn;
			sonarOutputStream = tmpOut;
		}
		
		@SuppressWarnings("static-access")
		public void run(){
				
			int numberBytes;
			Log.d(TAG,"SonarConnectedThread launched");
			findFishActivity.updateDebuggingLogWindow("SonarConnectedThread launched");

			
			// mRun belongs to the kernel, not this thread, so it is shared with any other
			// SonarConnectedThread. Only the kernel's current thread clears it.
			mRun = true;
			while(mRun){
				try {
					if (erroredCreatingStreams){
						Log.e(TAG,"SonarConnectedThread stopped erroredCreatingStreams");
						findFishActivity.updateDebuggingLogWindow("SonarConnectedThread stopped erroredCreatingStreams");
						break;
					}else{
						// A new array per read, because the previous one has been handed to the
						// handler and must not be overwritten while the UI reads it. Bytes past
						// numberBytes stay zero.
						bufferToSend = new byte[1026];
						// Read from the InputStream
						numberBytes = sonarBufferedInputStream.read(bufferToSend); //this will block and wait for data from sonar
						if (numberBytes > 0) {

							Log.d(TAG, "number of bytes: " + numberBytes);
							// The whole array is decoded, and a chunk that contains "#END" is not
							// forwarded.
							if(!new String(bufferToSend).contains("#END")) {
								// arg1 carries the number of valid bytes in the array. arg2 is -1.
								mHandler.obtainMessage(WIFIMODE_READ, numberBytes, -1,
										bufferToSend).sendToTarget();
							}else{
								SonarKernelV3.receivedEndResponse = true;
								// reading stops once the end response arrives
								break;
							}

						} else if (numberBytes < 0) {
							throw new IOException("End of stream");
						}
					}
				} catch (IOException e) {
					// cancel() closing the streams also lands here. A thread that stopKernel or a
					// new connection has already replaced leaves the shared state and run flag to
					// the current one, and only ends.
					e.printStackTrace();
					Log.e(TAG, "SonarConnectedThread Disconnected");
					findFishActivity.updateDebuggingLogWindow("SonarConnectedThread Disconnected");
					if (sonarConnectedThread == this) {
						connectionState = WIFIMODE_DISCONNECTED; //this needs to be lower than the switch connecting state
						mHandler.obtainMessage(WIFIMODE_DISCONNECTED).sendToTarget();
						mRun = false;
					}
					bufferToSend = null;
					try {
						sonarBufferedInputStream.close();
						sonarOutputStream.close();
					} catch (IOException e1) {
						e1.printStackTrace();
						Log.e(TAG, "InputStream/Output Closing Failed");
						findFishActivity.updateDebuggingLogWindow("InputStream/Output Closing Failed");
					}
					break;
				}
			}
		}

		/**
		 * Called by writeToSonar to pass command bytes to sonar.
		 * @param bytesToSend
		 */
		public void write(byte[] bytesToSend){

			// Write failures are only logged. The caller gets no error and the state does not
			// change.
			try {
				sonarOutputStream.write(bytesToSend);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, "SonarConnectedThread write failed");
				findFishActivity.updateDebuggingLogWindow("SonarConnectedThread write failed");
			}
		}
		
		public void cancel(){
			try {
				// The closes run in this order. If one throws, the ones after it are skipped.
				sonarBufferedInputStream.close();
				sonarOutputStream.close();
				sonarSocket.close();
				Log.d(TAG,"SonarConnectedThread CLOSED" );
				findFishActivity.updateDebuggingLogWindow("SonarConnectedThread CLOSED");
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, "SonarConnectedThread sonarSocket.close failed");
				findFishActivity.updateDebuggingLogWindow("SonarConnectedThread sonarSocket.close failed");
			}
		}
	}//end of sonarConnectedThread
	
}
