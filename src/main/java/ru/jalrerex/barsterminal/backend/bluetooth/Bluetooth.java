/*
 * Keeps a single Bluetooth serial link for the terminal in static state and reports every result
 * to the UI as local broadcasts. enable() must run first, since it stores the context and adapter
 * that everything else uses. queuryDevices() and startDiscovery() fill the paired and discovered
 * lists. connectPaired, connectDiscovered or connect then start a ConnectThread, which on success
 * records the socket and calls connected(). connected() starts a ConnectedThread that serves byte
 * reads and writes and reports a lost link. reconnect() retries the last device in a
 * ReconnectThread, and disconnect() or close() tear everything down.
 */
package ru.jalrerex.barsterminal.backend.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import ru.jalrerex.barsterminal.MainActivity;
import ru.jalrerex.barsterminal.backend.EscCommand;

public class Bluetooth {
	/**
	 * Scan and connect results go out under intentAction, with an int under intentType and an
	 * optional payload under intentData; connection events use their own action strings with no
	 * extras.
	 */
	public static final String intentAction = "ru.jalrerex.barsterminal.backend.bluetooth.BT_RESPONSE";
	public static final String intentData = "data";
	public static final String intentDataCount = "count";
	public static final String intentType = "type";
	public static final String intentActionConnected = "ru.jalrerex.barsterminal.backend.bluetooth.BT_CONNECTED";
	public static final String intentActionUpdate = "ru.jalrerex.barsterminal.backend.bluetooth.BT_UPDATE";
	public static final String intentActionConnectionLost = "ru.jalrerex.barsterminal.backend.bluetooth.BT_CONNECTION_LOST";
	public static final String intentActionCanNotReconnect = "ru.jalrerex.barsterminal.backend.bluetooth.BT_CAN_NOT_RECONNECT";

	/**
	 * Values sent under intentType; typeFoundDevice carries one device name and typePairedDevices
	 * a CharSequence array of names under intentData, while the others carry nothing more.
	 */
	public static final int typeRequestBTEnable = 0;
	public static final int typeBTNotSupported = 1;
	public static final int typePairedDevices = 2;
	public static final int typeFoundDevice = 3;
	public static final int typeDiscoveryStarted = 4;
	public static final int typeDiscoveryFinished = 5;
	public static final int typeConnectionOpenned = 6;
	public static final int typeCannotConnect = 7;
	public static final int typeDiscoveryCancelled = 8;

	/**
	 * Gates the enable request in enable(): it is cleared after one request so the prompt is not
	 * sent again until tryEnable() sets it back.
	 */
	public static boolean tryEnableBT = true;

	/**
	 * Shared by every task and the receiver; mContext and mBluetoothAdapter are only set by
	 * enable(), so any call that uses them needs enable() to have run first.
	 */
	private static Context mContext = null;
	/**
	 * Kept when connect() and reconnect() drop the socket, so reconnect() can retry it;
	 * mConnectedSocket is non-null only after a connect task succeeded and before something clears
	 * it.
	 */
	private static BluetoothDevice mLastConnectedDevice = null;
	private static BluetoothSocket mConnectedSocket = null;
	private static BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * The paired list is refilled by QueuryDevices and the discovered list by the receiver;
	 * connectPaired and connectDiscovered look names up in them.
	 */
	private static ArrayList<BluetoothDevice> mPairedDevices = new ArrayList<BluetoothDevice>();
	private static ArrayList<BluetoothDevice> mDiscoveredDevices = new ArrayList<BluetoothDevice>();
	private static QueuryDevices mQueuryDevices = null;
	private static ConnectThread mConnectThread = null;
	private static ReconnectThread mReconnectThread = null;
	private static ConnectedThread mConnectedThread = null;

	/**
	 * Locks guarding mConnectThread and mReconnectThread; connect() and reconnect() take them in
	 * the same order, and each task's onPostExecute clears its own field under its own lock.
	 */
	private static Object mConnectThreadSync = new Object();
	private static Object mReconnectThreadSync = new Object();

	// Create a BroadcastReceiver for ACTION_FOUND
	private static final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent foundIntent) {
			String action = foundIntent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = foundIntent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Every ACTION_FOUND appends, so a device reported twice is listed twice;
				// startDiscovery() clears the list before each scan.
				mDiscoveredDevices.add(device);
				Intent intent = new Intent(intentAction);
				intent.putExtra(intentType, typeFoundDevice);
				intent.putExtra(intentData, device.getName());
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(
						intent);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				Intent intent = new Intent(intentAction);
				intent.putExtra(intentType, typeDiscoveryFinished);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(
						intent);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED
					.equals(action)) {
			}
		}
	};

	/**
	 * One-shot connect to a chosen device on a background thread: on success it records the link
	 * and hands the socket to connected(), on failure it broadcasts typeCannotConnect and closes
	 * the socket.
	 */
	private static class ConnectThread extends AsyncTask<Void, Void, Void> {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		public ConnectThread(BluetoothDevice device) {
			mmDevice = device;
			Log.e(MainActivity.TAG, "ConnectThread.ConnectThread for "
					+ device.getAddress());

			BluetoothSocket tmp = null;

			try {

				// The socket comes from calling createRfcommSocket through reflection with channel
				// 1; any reflection failure is only logged and leaves mmSocket null.
				Method m = device.getClass().getMethod("createRfcommSocket",
						new Class[] { int.class });
				tmp = (BluetoothSocket) m.invoke(device, 1);

			} catch (SecurityException e1) {
				Log.e(MainActivity.TAG,
						"ConnectThread.ConnectThread create() failed", e1);
			} catch (NoSuchMethodException e1) {
				Log.e(MainActivity.TAG,
						"ConnectThread.ConnectThread create() failed", e1);
			} catch (IllegalArgumentException e1) {
				Log.e(MainActivity.TAG,
						"ConnectThread.ConnectThread create() failed", e1);
			} catch (IllegalAccessException e1) {
				Log.e(MainActivity.TAG,
						"ConnectThread.ConnectThread create() failed", e1);
			} catch (InvocationTargetException e1) {
				Log.e(MainActivity.TAG,
						"ConnectThread.ConnectThread create() failed", e1);
			}
			mmSocket = tmp;
		}

		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(MainActivity.TAG,
						"ConnectThread.cancel close() of connect socket failed",
						e);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Any running scan is stopped before connecting, and typeDiscoveryCancelled is
			// broadcast whether or not a scan was running.
			mBluetoothAdapter.cancelDiscovery();

			Intent intent = new Intent(intentAction);
			intent.putExtra(intentType, typeDiscoveryCancelled);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

			try {
				// Blocks until linked or failed; cancel() from another thread closes the socket,
				// which makes this throw and take the failure path.
				mmSocket.connect();
			} catch (IOException connectException) {
				Log.e(MainActivity.TAG,
						"ConnectThread.doInBackground unable to connect", connectException);
				intent = new Intent(intentAction);
				intent.putExtra(intentType, typeCannotConnect);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(
						intent);
				try {
					mmSocket.close();
				} catch (IOException closeException) {
					Log.e(MainActivity.TAG,
							"ConnectThread.doInBackground unable to close() "
									+ "socket during connection failure",
							closeException);
				}
				return null; // fail
			}
			// Order matters: the socket and device are recorded, typeConnectionOpenned is
			// broadcast, and only then is the reader thread started via connected().
			setConnected(mmDevice, mmSocket);

			intent = new Intent(intentAction);
			intent.putExtra(intentType, typeConnectionOpenned);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			connected(mmSocket, mmDevice);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread after doInBackground and clears the field, which lets
			// connect() start a new task.
			synchronized (mConnectThreadSync) {
				mConnectThread = null;
			}
		}
	}

	private static class ReconnectThread extends
			AsyncTask<Void, Void, Void> {
		private BluetoothSocket mmSocket = null;
		private final BluetoothDevice mmDevice;

		/**
		 * Up to RETRIES attempts with a pause after each failure: 60 × 5 s gives 300 s of sleeping
		 * before intentActionCanNotReconnect, plus the time each connect attempt takes.
		 */
		private final int TIMEOUT_BEETWEEN_RC = 5; // secs
		private final int RETRIES = 60;

		public ReconnectThread(BluetoothDevice device) {
			mmDevice = device;
			Log.e(MainActivity.TAG,
					"ReconnectThread.ReconnectThread for " + device.getAddress());
		}

		// Cancel an in-progress connection, close the socket, and stop the retries
		public void cancel() {
			// cancel(true) marks the task cancelled and interrupts its thread, which cuts a pause
			// short; closing the socket aborts a blocking connect.
			cancel(true);
			try {
				if (mmSocket != null) {
					mmSocket.close();
				}
			} catch (IOException e) {
				Log.e(MainActivity.TAG,
						"ReconnectThread.cancel close() of connect socket failed",
						e);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			mBluetoothAdapter.cancelDiscovery();
			int count = RETRIES;
			// count-- is tested before it is decremented, so with no success and no cancel the
			// body runs exactly RETRIES times.
			while (count-- > 0 && !isCancelled()) {
				try {
					try {
						// Each attempt gets a fresh socket, because the socket from a failed
						// attempt is closed in the catch below.
						Method m = mmDevice.getClass().getMethod(
								"createRfcommSocket", new Class[] { int.class });
						mmSocket = (BluetoothSocket) m.invoke(mmDevice, 1);
					} catch (SecurityException e) {
						Log.e(MainActivity.TAG,
								"ReconnectThread.doInBackground create() failed", e);
					} catch (NoSuchMethodException e) {
						Log.e(MainActivity.TAG,
								"ReconnectThread.doInBackground create() failed", e);
					} catch (IllegalArgumentException e) {
						Log.e(MainActivity.TAG,
								"ReconnectThread.doInBackgroundcreate() failed", e);
					} catch (IllegalAccessException e) {
						Log.e(MainActivity.TAG,
								"ReconnectThread.doInBackgroundcreate() failed", e);
					} catch (InvocationTargetException e) {
						Log.e(MainActivity.TAG,
								"ReconnectThread.doInBackgroundcreate() failed", e);
					}
					mmSocket.connect();
					// A cancel() during connect() leaves the link to whoever cancelled it.
					if (isCancelled()) {
						mmSocket.close();
						return null;
					}
					setConnected(mmDevice, mmSocket);
					Intent intent = new Intent(intentAction);
					intent.putExtra(intentType, typeConnectionOpenned);
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(
							intent);
					connected(mmSocket, mmDevice);

					return null; // success
				} catch (IOException connectException) {
					try {
						// The failed socket is closed, as the next try makes a new one.
						mmSocket.close();
					} catch (IOException closeException) {
					}
					try {
						// An interrupt from cancel() ends the sleep early, and the loop condition
						// then sees isCancelled() and stops.
						Thread.sleep(TIMEOUT_BEETWEEN_RC * 1000);
					} catch (InterruptedException e) {
					}
				}
			}
			// Sent only after all RETRIES attempts have failed, not after cancel().
			if (isCancelled())
				return null;
			Intent intent = new Intent(intentActionCanNotReconnect);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			synchronized (mReconnectThreadSync) {
				mReconnectThread = null;
			}
		}
	}

	/**
	 * Owns an open socket: run() only idles until the link fails or is cancelled, while
	 * readTimeout, readTimeoutThrow and write do the real I/O from the callers' threads. An I/O
	 * error in any of them sets excepted and wakes run(), so run() can report the loss.
	 */
	private static class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		private Object sync = new Object();
		/**
		 * readBuff holds the last chunk read, currentRead is the next index to hand out and
		 * readBytes the chunk length, so currentRead >= readBytes means the chunk is used up.
		 */
		private byte[] readBuff = new byte[1024];
		private int readBytes = 0;
		private int currentRead = 0;
		private boolean excepted = false;
		private boolean exit = false;
		long timeLast = 0;

		public ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			// Get the input and output streams, using temp objects
			// because member streams are final
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;

			// The constructor announces the link, writes one ESC byte and starts terminal updates
			// before start() is called, so that write runs on the thread that calls connected().
			Intent intent = new Intent(Bluetooth.intentActionConnected);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

			// write escape for inited terminal
			byte[] writeesc = new byte[] { EscCommand.ESC };
			write(writeesc);
			MainActivity.terminal.startTerminalUpdate();
		}

		@Override
		public void run() {
			// Waits in 300 ms slices; notify() from an I/O error or from cancel() ends a wait
			// sooner, and both flags are rechecked each round.
			while (!exit && !excepted) {
				try {
					synchronized (sync) {
						sync.wait(300);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// A loss is reported only for an I/O error that was not preceded by cancel(), which
			// keeps disconnect() from raising it.
			if (excepted && !exit) {
				Intent intent = new Intent(Bluetooth.intentActionConnectionLost);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(
						intent);
			}
		}

		/**
		 * Returns buffered bytes one per call and blocks in read() only when the chunk is used up.
		 * Example: read() returns 5, so the next five calls return readBuff[0] to readBuff[4] and
		 * the sixth reads again. An IOException flags the link as lost and yields 0, which callers
		 * cannot tell from a received zero byte.
		 */
		public byte readTimeout() {
			try {
				if (currentRead >= readBytes) {
					if (mmInStream != null) {
						// Locking the stream makes refills from readTimeout and readTimeoutThrow
						// happen one at a time.
						synchronized (mmInStream) {
							readBytes = mmInStream.read(readBuff);
							currentRead = 0;
						}
						// Wall-clock milliseconds of the last buffer refill.
						timeLast = java.util.Calendar.getInstance().getTimeInMillis();
					}
				}
				return readBuff[currentRead++];

			} catch (IOException e) {
				synchronized (sync) {
					excepted = true;
					sync.notify();
				}
			}
			return 0;
		}

		/**
		 * Same buffering as readTimeout, without updating timeLast, but after flagging the loss it
		 * rethrows the IOException to the caller.
		 */
		public byte readTimeoutThrow() throws IOException {
			try {
				if (currentRead >= readBytes) {
					if (mmInStream != null) {
						synchronized (mmInStream) {
							readBytes = mmInStream.read(readBuff);
							currentRead = 0;
						}
					}
				}
				return readBuff[currentRead++];

			} catch (IOException e) {
				synchronized (sync) {
					excepted = true;
					sync.notify();
				}
				throw e;
			}
		}

		/* Call this from the main activity to send data to the remote device */
		public void write(byte[] bytes) {
			// Each call writes and flushes the whole array; an IOException is not passed on but
			// flags the loss for run().
			try {
				if (mmOutStream != null) {
					mmOutStream.write(bytes);
					mmOutStream.flush();
				} else {
					Log.d(MainActivity.TAG,
							"ConnectedThread.write OutStream is null");
				}
			} catch (IOException e) {
				synchronized (sync) {
					excepted = true;
					sync.notify();
				}
				Log.d(MainActivity.TAG,
						"ConnectedThread.write ioexception");
			}
		}

		/* Call this from the main activity to shutdown the connection */
		public void cancel() {
			try {
				synchronized (sync) {
					// exit is set under sync before the streams close, so a reader failing on the
					// closed stream cannot cause a connection-lost broadcast; the three closes
					// share one try, so a failing close skips the rest.
					exit = true;
					mmInStream.close();
					mmOutStream.close();
					mmSocket.close();
					sync.notify();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Waits until the adapter reaches STATE_ON or the ticker fires, then refills mPairedDevices
	 * from the bonded set and broadcasts their names as typePairedDevices, an empty array if it
	 * timed out.
	 */
	static class QueuryDevices extends AsyncTask<Void, Void, Void> {
		boolean timeoutFlag = false;

		protected Timer timeTicker = new Timer("Ticker");
		/**
		 * Timeout in seconds; the ticker first fires after 12 × 1000 ms and sets timeoutFlag.
		 */
		protected int timeTickDown = 12;
		protected TimerTask tick = new TimerTask() {

			@Override
			public void run() {
				timeoutFlag = true;
			}
		};

		private QueuryDevices() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			timeTicker.scheduleAtFixedRate(tick, timeTickDown * 1000,
					timeTickDown * 1000);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// wait until bluetooth is on or the ticker times out
			while (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON
					&& !timeoutFlag) {

			}

			// Stops the ticker task only; the Timer thread itself is ended in onPostExecute.
			tick.cancel();

			mPairedDevices.clear();

			if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)
			{
				Set<BluetoothDevice> bondedSet = mBluetoothAdapter
						.getBondedDevices();
				mPairedDevices.addAll(bondedSet);

			}
			else
			{
				Log.d(MainActivity.TAG,
						"QueuryDevices.doInBackground Bt on timeout.");
			}
			
			// Names are copied in list order, so index i of the broadcast array matches the device
			// at index i of mPairedDevices; a name may be null.
			CharSequence[] chars = new CharSequence[mPairedDevices.size()];
			int i = 0;
			for (BluetoothDevice device : mPairedDevices) {
				chars[i] = device.getName();
				i++;
			}

			Intent intent = new Intent(intentAction);
			intent.putExtra(intentType, typePairedDevices);
			intent.putExtra(intentData, chars);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			timeTicker.cancel(); // ends the timer's thread
			timeTicker.purge();
		}
	}

	public static void tryEnable() {
		tryEnableBT = true;
	}

	/**
	 * Stores the context and adapter, then returns true when the adapter is on, and also when it
	 * is off but one enable request was already sent. Example: the first call with Bluetooth off
	 * sends typeRequestBTEnable and returns false; a second call, still off, returns true unless
	 * tryEnable() ran in between. With no adapter it broadcasts typeBTNotSupported and returns
	 * false.
	 */
	public static boolean enable(Context context) {
		boolean result = false;
		mContext = context;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
			if (!mBluetoothAdapter.isEnabled() && tryEnableBT) {
				tryEnableBT = false;
				// ask the activity to request enabling bluetooth
				Intent intent = new Intent(intentAction);
				intent.putExtra(intentType, typeRequestBTEnable);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(
						intent);
			} else {
				result = true;
			}
		} else {
			Intent intent = new Intent(intentAction);
			intent.putExtra(intentType, typeBTNotSupported);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}
		return result;
	}

	public static boolean isEnabled() {
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * An invalid address string is only logged; a valid one is turned into a device by
	 * getRemoteDevice and passed to the device overload.
	 */
	public static void connect(String addr) {
		if (BluetoothAdapter.checkBluetoothAddress(addr)) {
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(addr);
			connect(device);
		} else {
			Log.d(MainActivity.TAG, "Bluetooth.conect address not valid");
		}
	}

	/**
	 * Does nothing while a connect task exists. Otherwise it closes the current socket, stops any
	 * reconnect, clears the socket while keeping the last device, and starts a ConnectThread; the
	 * old reader thread is replaced later by connected().
	 */
	public static void connect(BluetoothDevice device) {
		synchronized (mConnectThreadSync) {
			synchronized (mReconnectThreadSync) {
				if (mConnectThread == null) {

					try {
						if (mConnectedSocket != null) {
							mConnectedSocket.close();
							mConnectedSocket = null;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

					if (mReconnectThread != null) {
						mReconnectThread.cancel();
						mReconnectThread = null;
					}

					setConnected(mLastConnectedDevice, null);

					mConnectThread = new ConnectThread(device);
					mConnectThread.execute();
				}
			}
		}
	}

	/**
	 * The reader thread is cancelled first, so its exit flag suppresses a connection-lost
	 * broadcast when the socket closes. A running reconnect is stopped too.
	 */
	public static void disconnect() {
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		if (mReconnectThread != null) {
			mReconnectThread.cancel();
			mReconnectThread = null;
		}
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedSocket != null) {
			try {
				mConnectedSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mConnectedSocket = null;
		}
	}

	/**
	 * Only one reconnect runs at a time; it cancels a pending connect and closes the socket, and
	 * if a device was connected before it retries that device. With no last device it only drops
	 * the socket.
	 */
	public static void reconnect() {
		synchronized (mConnectThreadSync) {
			synchronized (mReconnectThreadSync) {
				if (mReconnectThread == null) {
					try {
						if (mConnectedSocket != null) {
							mConnectedSocket.close();
							mConnectedSocket = null;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

					if (mConnectThread != null) {
						mConnectThread.cancel();
						mConnectThread = null;
					}

					setConnected(mLastConnectedDevice, null);

					if (mLastConnectedDevice != null) {
						mReconnectThread = new ReconnectThread(
								mLastConnectedDevice);
						mReconnectThread.execute();
					}
				}
			}
		}
	}

	/**
	 * Synchronized on the class so reader threads are swapped one at a time, with the previous
	 * reader cancelled before the new one starts.
	 */
	synchronized public static void connected(BluetoothSocket socket,
			BluetoothDevice device) {
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
	}

	public static void close()// close all instance, free receivers
	{
		try {
			// Unregisters the discovery receiver registered by startDiscovery(), then drops every
			// connection through disconnect().
			if (mContext != null) {
				// just safe deregister receiver in case it was not registered
				mContext.unregisterReceiver(mReceiver);
			}
		} catch (IllegalArgumentException e) {

		}
		disconnect();
	}

	public static void connectPaired(String name) {
		BluetoothDevice deviceToConnect = null;
		// The first device whose name matches wins, so of two paired devices with the same name
		// only the earlier one in the list can be chosen.
		for (BluetoothDevice dev : mPairedDevices) {
			if (name.equals(dev.getName())) { // a device may tell no name
				deviceToConnect = dev;
				break;
			}
		}
		if (deviceToConnect != null) {
			Log.e(MainActivity.TAG,
					"Bluetooth.connectPaired for " + deviceToConnect.getAddress());
			connect(deviceToConnect);
		} else {
			Log.e(MainActivity.TAG,
					"Bluetooth.connectPaired can not find device");
		}
	}

	public static void connectDiscovered(String name) {
		BluetoothDevice deviceToConnect = null;
		// Searches only the devices found by the latest discovery, and the first name match wins.
		for (BluetoothDevice dev : mDiscoveredDevices) {
			if (name.equals(dev.getName())) { // a device may tell no name
				deviceToConnect = dev;
				break;
			}
		}
		if (deviceToConnect != null) {
			Log.e(MainActivity.TAG,
					"Bluetooth.connectDiscovered for " + deviceToConnect.getAddress());
			connect(deviceToConnect);
		} else {
			Log.e(MainActivity.TAG,
					"Bluetooth.connectDiscovered can not find device");
		}
	}

	public static void queuryDevices() {
		// An AsyncTask runs only once, so a new task is made when none exists or the last one
		// finished; a task that is still running is left alone.
		if (mQueuryDevices == null
				|| mQueuryDevices.getStatus() == AsyncTask.Status.FINISHED) {
			mQueuryDevices = new QueuryDevices();
		}
		if (mQueuryDevices.getStatus() != AsyncTask.Status.RUNNING) {
			mQueuryDevices.execute();
		}
	}

	public static void startDiscovery() {
		// The receiver is registered on every call and removed only by close();
		// typeDiscoveryStarted is sent only if the adapter accepted the scan.
		mDiscoveredDevices.clear();
		// Register the BroadcastReceiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		mContext.registerReceiver(mReceiver, filter);
		if (mBluetoothAdapter.startDiscovery()) {
			Intent intent = new Intent(intentAction);
			intent.putExtra(intentType, typeDiscoveryStarted);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}
	}

	/**
	 * Sets both fields together: a socket on success, or null with the last device kept when
	 * connect() or reconnect() drop a link.
	 */
	private static void setConnected(BluetoothDevice device,
			BluetoothSocket socket) {
		mConnectedSocket = socket;
		mLastConnectedDevice = device;
	}

	public static String getLastDeviceAddress() {
		if (mLastConnectedDevice != null) {
			return mLastConnectedDevice.getAddress();
		} else {
			return null;
		}
	}

	/**
	 * True from a successful connect until connect(), reconnect() or disconnect() clears the
	 * socket; a link that drops on its own still counts as connected until then.
	 */
	public static boolean isConnected() {
		if (mConnectedSocket != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Delegates to the reader thread; with none it returns 0 at once without blocking.
	 */
	static public byte readTimeout()// reads one byte, 0 when not connected
	{
		byte result = 0;
		if (mConnectedThread != null) {
			result = mConnectedThread.readTimeout();
		}
		return result;
	}

	static public byte readTimeoutThrow() throws IOException// reads one byte,
															// 0 when not
															// connected
	{
		byte result = 0;
		if (mConnectedThread != null) {
			result = mConnectedThread.readTimeoutThrow();
		}
		return result;
	}

	static public void write(byte[] bytes) {
		if (mConnectedThread != null) {
			mConnectedThread.write(bytes);
		}
	}

	/**
	 * Creates and stores a random ID under PREF_UNIQUE_ID on first use, but returns the fixed
	 * string below rather than that ID.
	 */
	private static synchronized String getUUID() {
		String uniqueID = null;
		if (uniqueID == null) {
			SharedPreferences sharedPrefs = mContext.getSharedPreferences(
					"PREF_UNIQUE_ID", Context.MODE_PRIVATE);
			uniqueID = sharedPrefs.getString("PREF_UNIQUE_ID", null);
			if (uniqueID == null) {
				uniqueID = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString("PREF_UNIQUE_ID", uniqueID);
				editor.commit();
			}
		}
		// paired uuid
		return "00001101-0000-1000-8000-00805F9B34FB";
	}
}
