/*
 * Hosts the Bluetooth terminal screen. onCreate sizes the TerminalEmulator from resources, wires
 * the numeric keyboard and the fragments, closes any earlier link and builds a fresh static
 * terminal. Two local broadcast receivers, registered in onResume and removed in onPause, turn
 * Bluetooth events into the red or green state indicator, toasts, reconnect attempts and the
 * request to enable Bluetooth. Menu items and button listeners go to connectHandler, xModemHandler
 * and similar handlers, which start the picker, file and XMODEM activities whose results return
 * through onActivityResult. The connected and barsImageSet flags are shared by these paths and
 * decide when the bars background is shown.
 */
package ru.jalrerex.barsterminal;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import ru.jalrerex.barsterminal.backend.EscCommand;
import ru.jalrerex.barsterminal.backend.TerminalEmulator;
import ru.jalrerex.barsterminal.backend.bluetooth.Bluetooth;
import ru.jalrerex.barsterminal.keyboard.BasicOnKeyboardActionListener;
import ru.jalrerex.barsterminal.keyboard.CustomKeyboardView;

public class MainActivity extends FragmentActivity {
	/**
	 * True while the terminal text view should be showing the bars drawable; updateScreen clears
	 * it when it swaps in a gray background, and onPostResume puts the drawable back when it is
	 * false or the link is down.
	 */
	private boolean barsImageSet;

	public final static int UPDATE = 1;
	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult; a result for
	 * XMODEM_FILE_TRANSFER matches none of its three branches and is ignored.
	 */
	private final int BT_DEVICE_REQUEST = 0;
	public final static int CHOOSE_FILE_REQUEST = 1;
	private final int REQUEST_ENABLE_BT = 2;
	public final static int XMODEM_FILE_TRANSFER = 3;

	/**
	 * Records which action asked for Bluetooth to be enabled, so a RESULT_OK for REQUEST_ENABLE_BT
	 * can redo it; it is reset to DISABLED_BT_DEFAULT after each such result.
	 */
	private final int DISABLED_BT_DEFAULT = -1;
	private final int DISABLED_BT_CONNECT = 0;
	private final int DISABLED_BT_LOAD = 1;
	private int disabledBTLastOperation = DISABLED_BT_DEFAULT;

	public static String TAG = "BarsTerminal";
	private ConnectionActivity mBluetooth;
	/**
	 * Stays null until reconnectToLastFromPref fetches the preferences, and onPause saves the
	 * device address only once it is set.
	 */
	private SharedPreferences mPreferences = null;
	public final String prefLastCOnnectedDeviceAddress = "prefLastCOnnectedDeviceAddress";

	private CustomKeyboardView mKeyboardView;
	private Keyboard mKeyboard;

	/**
	 * Set by BT_CONNECTED, typeConnectionOpenned and a RESULT_OK from the device picker; cleared
	 * in onCreate, on connection loss and in disconnectHandler.
	 */
	private boolean connected;

	/**
	 * Static, so the emulator outlives this activity instance and is replaced on each onCreate.
	 */
	public static TerminalEmulator terminal = null;
	/**
	 * Holds the last text passed to screenShow and is written under the sync lock.
	 */
	private SpannableStringBuilder builder = null;
	/**
	 * Lock shared by screenShow and mMessageReceiver.onReceive, so storing a new screen and
	 * handling a state broadcast do not interleave.
	 */
	private Object sync = new Object();

	public TerminalFragment mTerminalFragment = null;
	private RightButtonsFragment mRightButtonsFragment = null;
	private LeftButtonsFragment mLeftButtonsFragment = null;
	private TextView mStateTextView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "MainActivity.onCreate");
		
		// The size is stored in static fields before the emulator is built further down, so the
		// new terminal uses these values.
		TerminalEmulator.COLUMNS = getResources().getInteger(R.integer.terminal_cols);
		TerminalEmulator.ROWS = getResources().getInteger(R.integer.terminal_rows);

		FragmentManager fragManager = getSupportFragmentManager();

		// The layout must be set before any findViewById below, or the lookups return null.
		setContentView(R.layout.activity_main);		
	
		// Create numeric keyboard.
		mKeyboard = new Keyboard(this, R.xml.keyboard);
		mKeyboardView = (CustomKeyboardView) findViewById(R.id.keyboard_view);
		mKeyboardView.setKeyboard(mKeyboard);
		mKeyboardView.RecalculateWidth();
		mKeyboardView
				.setOnKeyboardActionListener(new BasicOnKeyboardActionListener(
						this));

		// Get fragments.
		mTerminalFragment = (TerminalFragment) fragManager
				.findFragmentById(R.id.terminal_frag);
		mRightButtonsFragment = (RightButtonsFragment) fragManager
				.findFragmentById(R.id.right_buttons_frag);
		mLeftButtonsFragment = (LeftButtonsFragment) fragManager
				.findFragmentById(R.id.left_buttons_frag);

		// add version in title
		TextView version = (TextView) findViewById(R.id.version);
		// The version view may be absent, hence the null check; the text is the version string
		// followed by versionName:versionCode, for example 1.2:5.
		if (version != null) {
			PackageManager manager = this.getPackageManager();
			try {
				PackageInfo info = manager.getPackageInfo(this.getPackageName(),
						0);
				version.setText(getString(R.string.version)
						+ info.versionName + ":" + info.versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		// state indicator
		if(mStateTextView == null){
			mStateTextView = (TextView) this.findViewById(R.id.stateImage);
			mStateTextView.setWidth(mStateTextView.getHeight());
			// On a fresh instance connected is still false, so the indicator starts red and turns
			// green on BT_CONNECTED or on the device picker's RESULT_OK.
			if (connected) {
				mStateTextView.setBackgroundColor(Color.GREEN);
			} else {
				mStateTextView.setBackgroundColor(Color.RED);
			}
		}
		
		// close previous connection
		disconnectHandler();

		terminal = new TerminalEmulator(this);

		// Both flags are set again after disconnectHandler, which also changes them.
		barsImageSet = false;
		connected = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "MainActivity.onStart");
	}

	@Override
	protected void onResume() {

		super.onResume();
		
		// keep screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Log.d(TAG, "MainActivity.onResume barsImageSet "+barsImageSet);

		// The receivers are active only between onResume and onPause, so broadcasts sent while
		// another activity is in front are not seen here.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Bluetooth.intentActionUpdate);
		intentFilter.addAction(Bluetooth.intentActionConnected);
		intentFilter.addAction(Bluetooth.intentActionConnectionLost);
		intentFilter.addAction(Bluetooth.intentActionCanNotReconnect);
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, intentFilter);
		LocalBroadcastManager.getInstance(this).registerReceiver(mBluetoothMessages, new IntentFilter(
		Bluetooth.intentAction));
	}

    @Override
    protected void onPostResume() {
        super.onPostResume();

        Log.d(TAG, "MainActivity.onPostResume");
		// onPostResume runs after onResume, so the receivers are already registered when a
		// reconnect is started below.
		if (!barsImageSet || !connected) {
			Drawable dr = getResources().getDrawable(R.drawable.bars);
			mTerminalFragment.textView.setBackgroundDrawable(dr);
			barsImageSet = true;
		}

		// Only when Bluetooth.enable returns true and no link is open is the saved device tried.
		if (Bluetooth.enable(MainActivity.this)) {
			// if not connected
			if (!Bluetooth.isConnected()) {
				reconnectToLastFromPref();
			}
		}
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	      super.onWindowFocusChanged(hasFocus);
	      // Font sizing is redone on every focus change, gained or lost, once the fragment exists.
	      if(mTerminalFragment != null)
	    	  mTerminalFragment.autoSizeFont();
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "MainActivity.onPause");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBluetoothMessages);

		// A null address from Bluetooth leaves the stored one unchanged, and commit writes it at
		// once so the next reconnectToLastFromPref can read it.
		if (mPreferences != null) {
			SharedPreferences.Editor editor = mPreferences.edit();

			String addr = Bluetooth.getLastDeviceAddress();
			if (addr != null) {
				editor.putString(prefLastCOnnectedDeviceAddress, addr);
				editor.commit();

				Log.d(TAG, "MainActivity.onPause saved " + addr);
			}
		}

		barsImageSet = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "MainActivity.OnDestroy");
	}

	/*
	 * ACTIONSBAR SECTION
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item returns true; any other id goes to the superclass.
		switch (item.getItemId()) {
		case R.id.menu_connect:
			connectHandler();
			break;
		case R.id.menu_num_keyboard:
			numKeyboardHandler();
			break;
		case R.id.menu_xmodex:
			xModemHandler();
			break;
		case R.id.menu_exit:
			exitHandler();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The device picker returns RESULT_OK once the link is open; its BT_CONNECTED came while
		// this activity was paused, so the indicator is set here.
		if (requestCode == BT_DEVICE_REQUEST) {
			switch (resultCode) {
			case Activity.RESULT_OK:
				Log.d(TAG,
						"MainActivity.onActivityResult  BT_DEVICE_REQUEST RESULT_OK");
				connected = true;
				mStateTextView.setBackgroundColor(Color.GREEN);
				break;
			case Activity.RESULT_CANCELED:
				break;
			default:
				break;
			}
			return;
		}

		// On RESULT_OK the Uri path from data goes to XmodemActivity under PARAM_PATH, and the
		// text view shows the loading message over the bars image until the transfer activity
		// takes over.
		if (requestCode == CHOOSE_FILE_REQUEST) {
			switch (resultCode) {
			case Activity.RESULT_OK:

				// from intent
				Uri uri = data.getData();

				// do xmodem
				Intent intent = new Intent(this, XmodemActivity.class);
				Bundle b = new Bundle();
				b.putString(XmodemActivity.PARAM_PATH, uri.getPath());
				intent.putExtras(b);

				mTerminalFragment.textView.setText(getString(R.string.xmodem_loading));
				
				if (mTerminalFragment.textView != null) {
					Drawable dr = getResources().getDrawable(R.drawable.bars);
					mTerminalFragment.textView.setBackgroundDrawable(dr);
					barsImageSet = true;
				}
				mTerminalFragment.textView.setText(getString(R.string.xmodem_loading));

				startActivityForResult(intent, XMODEM_FILE_TRANSFER);

				break;
			case Activity.RESULT_CANCELED:
				break;
			default:
				break;

			}
			return;
		}

		// When the user allowed Bluetooth, the action that asked for it is done again; with no
		// recorded action the last saved device is tried instead.
		if (requestCode == REQUEST_ENABLE_BT) {
			if (resultCode == Activity.RESULT_OK) {

				switch (disabledBTLastOperation) {
				case DISABLED_BT_CONNECT:
					connectHandler();
					break;
				case DISABLED_BT_LOAD:
					xModemHandler();
					break;
				default:
					Log.d(TAG,
							"MainActivity.onActivityResult disabledBTLastOperation unknown reconnecting.");
					reconnectToLastFromPref();
					break;
				}

				disabledBTLastOperation = DISABLED_BT_DEFAULT;
			}
			return;
		}
	}

	/**
	 * Whenever a background is set and terminal.checkSpaces() returns false, the bars image is
	 * replaced by gray and barsImageSet is cleared; the given text then replaces the whole view.
	 */
	public void updateScreen(SpannableStringBuilder builder) {
		Drawable draw = mTerminalFragment.textView.getBackground();
		if (draw != null) {
			if (!terminal.checkSpaces()) {
				mTerminalFragment.textView.setBackgroundDrawable(null);
				mTerminalFragment.textView.setBackgroundColor(Color.GRAY);
				barsImageSet = false;
			}
		}

		mTerminalFragment.textView.setText(builder, TextView.BufferType.SPANNABLE);
	}

	/**
	 * Connects to the address saved by onPause when no link is open. This is also the only place
	 * mPreferences gets its value, which lets onPause save.
	 */
	private void reconnectToLastFromPref() {
		if (!Bluetooth.isConnected()) {
			mPreferences = getPreferences(MODE_PRIVATE);
			String address = mPreferences.getString(
					prefLastCOnnectedDeviceAddress, null);
			if (address != null) {
				Bluetooth.connect(address);
			}
		}
	}

	/**
	 * Handles connection state broadcasts under the sync lock, updating the flags, the indicator
	 * and the terminal view.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (sync) {

				String action = intent.getAction();
				if (action.equals(Bluetooth.intentActionConnected)) {
					connected = true;
					mStateTextView.setBackgroundColor(Color.GREEN);
				} else if (action.equals(Bluetooth.intentActionUpdate)) {

				} else if (action.equals(Bluetooth.intentActionConnectionLost)) {
					Toast toast = Toast.makeText(MainActivity.this,
							getString(R.string.err_connection_lost_tring_rc),
							Toast.LENGTH_LONG);
					toast.show();
					
					terminal.stopTransferFile();

					Drawable dr = getResources().getDrawable(R.drawable.bars);
					mTerminalFragment.textView.setBackgroundDrawable(dr);
					barsImageSet = true;
					mTerminalFragment.textView.setText("");

					Bluetooth.reconnect();

					connected = false;
					mStateTextView.setBackgroundColor(Color.RED);
				} else if (action.equals(Bluetooth.intentActionCanNotReconnect)) {
					Toast toast = Toast.makeText(MainActivity.this,
							getString(R.string.err_can_not_reconnect),
							Toast.LENGTH_LONG);
					toast.show();

					Drawable dr = getResources().getDrawable(R.drawable.bars);
					mTerminalFragment.textView.setBackgroundDrawable(dr);
					barsImageSet = true;
					mTerminalFragment.textView.setText("");
				}
			}
		}

	};

	/**
	 * Stores the builder and posts an update broadcast under the same lock the receiver uses.
	 */
	public void screenShow(SpannableStringBuilder builder) {
		synchronized (sync) {
			this.builder = builder;
			Intent intent = new Intent(Bluetooth.intentActionUpdate);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	/**
	 * Reads an int type from the extras of Bluetooth.intentAction broadcasts; getExtras is used
	 * without a check, so each broadcast must carry extras.
	 */
	private BroadcastReceiver mBluetoothMessages = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int messegeType = intent.getExtras().getInt(Bluetooth.intentType);

			switch (messegeType) {
			case Bluetooth.typeConnectionOpenned:
				// Bluetooth connected
				connected = true;
				break;
			case Bluetooth.typeBTNotSupported:
				Log.d(TAG, "MainActivity.mBluetoothMessages Bluetooth not supported.");
				Toast toast = Toast.makeText(MainActivity.this, getString(R.string.bt_not_supported), Toast.LENGTH_SHORT);
				toast.show();
				break;
			// The user's answer returns as REQUEST_ENABLE_BT in onActivityResult, where
			// disabledBTLastOperation decides what to redo.
			case Bluetooth.typeRequestBTEnable:
				// Bluetooth must be enabled by the user
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				break;
			default:
				break;
			}
		}
	};


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Every other key sends the low byte of its Unicode char, one byte per key release, before
		// default handling; keys with no char send 0.
		switch(keyCode){
		case KeyEvent.KEYCODE_HOME:
			disconnectHandler();
			return true;
		default:
			byte[] buf = { (byte) event.getUnicodeChar() };
			Bluetooth.write(buf);
			return super.onKeyUp(keyCode, event);
		}
	}
	
	/* work with keyboard */

	@Override
	public void onBackPressed() {
		// Back first hides the numeric keyboard when it is shown; only a press with the keyboard
		// hidden exits.
		if (mKeyboardView.isShown()) {
			mKeyboardView.setVisibility(View.GONE);
		} else {
			exitHandler();
		}
	}

	/**
	 * With Bluetooth on, terminal updates are unpaused and the device picker opens; otherwise the
	 * connect is recorded so a successful enable result can retry it.
	 */
	private void connectHandler() {
		if (Bluetooth.isEnabled()) {
			terminal.updatePause(false);
			Intent intent = new Intent(this, ConnectionActivity.class);
			startActivityForResult(intent, BT_DEVICE_REQUEST);
		} else {
			disabledBTLastOperation = DISABLED_BT_CONNECT;
			Bluetooth.tryEnable();
			Bluetooth.enable(this);
		}
	}

	/**
	 * Stops the link, waits 100 ms, then closes the terminal, shows the bars image and clears both
	 * flags; barsImageSet is left false so onPostResume sets the drawable again.
	 */
	private void disconnectHandler() {
		Log.d(TAG, "Bluetooth.disconnect();");
		Bluetooth.disconnect();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "terminal.close();");
		if (terminal != null)
			terminal.close();

		connected = false;

		if (mTerminalFragment.textView != null) {
			Drawable dr = getResources().getDrawable(R.drawable.bars);
			mTerminalFragment.textView.setBackgroundDrawable(dr);
		}

		barsImageSet = false;
	}

	private void showKeyboardWithAnimation() {
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);

		mKeyboardView.showWithAnimation(animation);
	}

	private void exitHandler() {
		disconnectHandler();
		finish();
	}

	private void xModemHandler() {
		if (Bluetooth.isEnabled()) {
			if (Bluetooth.isConnected()) {

				// from explorer
				try {
					Intent intent = new Intent(this, FileManagerActivity.class);
					startActivityForResult(intent, CHOOSE_FILE_REQUEST);

				} catch (ActivityNotFoundException e) {
					// from file browser
					try {
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("file/*");
						startActivityForResult(intent, CHOOSE_FILE_REQUEST);
					}
					// cant open file browser.
					catch (ActivityNotFoundException browserNotFound) {
						Toast toast = Toast.makeText(this,
								getString(R.string.connot_open_files),
								Toast.LENGTH_LONG);
						toast.show();
					}
				}

			} else {
				Toast toast = Toast.makeText(this,
						getString(R.string.not_connected), Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			disabledBTLastOperation = DISABLED_BT_LOAD;
			Bluetooth.tryEnable();
			Bluetooth.enable(this);
		}
	}

	private void keyboardHandler() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED toggles the system soft keyboard, which is separate from the numeric
		// keyboard view.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	private void numKeyboardHandler() {
		// Slides the numeric keyboard in and makes its container visible; onBackPressed hides it
		// again.
		showKeyboardWithAnimation();
		findViewById(R.id.LinearLayout1).setVisibility(View.VISIBLE);
		findViewById(R.id.LinearLayout1).invalidate();
	}

	/* BUTTONS HANDLERS */
	protected View.OnClickListener chooseFileListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			xModemHandler();
		}
	};

	/**
	 * Each single-byte listener keeps one one-byte array that is refilled and written on every
	 * click.
	 */
	protected View.OnClickListener escListener = new View.OnClickListener() {
		byte[] bytes = new byte[1];

		@Override
		public void onClick(View v) {
			bytes[0] = EscCommand.ESC;
			Bluetooth.write(bytes);
		}
	};

	protected View.OnClickListener enterListener = new View.OnClickListener() {
		byte[] bytes = new byte[1];

		@Override
		public void onClick(View v) {
			bytes[0] = 13;
			Bluetooth.write(bytes);
		}
	};

	protected View.OnClickListener rightListener = new View.OnClickListener() {
		byte[] bytes = new byte[1];

		@Override
		public void onClick(View v) {
			bytes[0] = 82;
			Bluetooth.write(bytes);
		}
	};

	protected View.OnClickListener leftListener = new View.OnClickListener() {
		byte[] bytes = new byte[1];

		@Override
		public void onClick(View v) {
			bytes[0] = 76;
			Bluetooth.write(bytes);
		}
	};

	protected View.OnClickListener upListener = new View.OnClickListener() {
		byte[] bytes = new byte[1];

		@Override
		public void onClick(View v) {
			bytes[0] = 85;
			Bluetooth.write(bytes);
		}
	};

	protected View.OnClickListener downListener = new View.OnClickListener() {
		byte[] bytes = new byte[1];

		@Override
		public void onClick(View v) {
			bytes[0] = 68;
			Bluetooth.write(bytes);
		}
	};

	protected View.OnClickListener plotListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MainActivity.this, PlotsActivity.class);
			startActivity(intent);
		}
	};

	protected View.OnClickListener connectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			connectHandler();
		}
	};

	protected View.OnClickListener keyboardListener = new View.OnClickListener() {
		// toogled is never changed here, so every click toggles the system keyboard.
		boolean toogled = false;

		@Override
		public void onClick(View v) {
			if (toogled == false)
				keyboardHandler();
		}
	};
}
