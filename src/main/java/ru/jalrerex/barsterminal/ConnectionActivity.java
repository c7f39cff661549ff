/*
 * Lets the user choose a Bluetooth device and reports success to the caller. The expandable list
 * has two groups: paired devices at index 0 and devices found by scanning at index 1. Clicks on
 * devices and on the Scan button call static methods on Bluetooth. The module answers with local
 * broadcasts, and the activity's receiver updates the list and the button from them. The receiver
 * is only registered between onResume and onPause, so events sent while the activity is paused are
 * not seen. When a connection opens, the activity returns RESULT_OK and closes.
 */
package ru.jalrerex.barsterminal;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import ru.jalrerex.barsterminal.backend.bluetooth.Bluetooth;
import ru.jalrerex.barsterminal.expandablelist.SampleExpandableListAdapter;

/**
 * Соединение с Блютус-устройством.
 */
public class ConnectionActivity extends Activity {

	/**
	 * Request code for the system enable-Bluetooth dialog, matched again in onActivityResult.
	 */
	private static final int REQUEST_ENABLE_BT = 0;
	private Button btnScan = null;
	private ExpandableListView expandableListView;
	SampleExpandableListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connection);

		Log.d(MainActivity.TAG, "ConnectionActivity.onCreate");

		expandableListView = (ExpandableListView) findViewById( R.id.expandableListView1 );

	    adapter = new SampleExpandableListAdapter(this, this, expandableListView);
	    // The order of these calls fixes the group indexes used below: paired devices are group 0
	    // and discovered devices are group 1.
	    adapter.addGroup( getString(R.string.paired_devices) );
	    adapter.addGroup( getString(R.string.discovered_devices) );
	    expandableListView.setAdapter( adapter );

	    expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
	    	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
	    		Log.d(MainActivity.TAG, "OnChildClickListener");
	            // The group index picks the connect method, so a device from group 0 is connected
	            // as paired and any other as discovered.
	            if( groupPosition == 0 )
				    Bluetooth.connectPaired( adapter.getChild(groupPosition, childPosition) );
	            else
				    Bluetooth.connectDiscovered( adapter.getChild(groupPosition, childPosition) );
	            // Returning false leaves the click unconsumed by this listener.
	            return false;
	    	}
	    });

	    btnScan = (Button) findViewById(R.id.btnScan);
		btnScan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the discovered group is cleared, so the results of an earlier scan are
				// dropped and the paired list stays as it is.
				adapter.removeChildren(1);
				Bluetooth.startDiscovery();
				btnScan.setText( getString(R.string.scanning) );
			}
		});

	} //onCreate

	@Override
	protected void onResume() {
		super.onResume();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Log.d(MainActivity.TAG, "ConnectionActivity.onResume");
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter(Bluetooth.intentAction));

		// Paired devices are queried again on every resume, and the reply arrives through the
		// receiver registered above.
		if( Bluetooth.isEnabled() )
			Bluetooth.queuryDevices();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(MainActivity.TAG, "ConnectionActivity.onPause");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ENABLE_BT) {
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				Log.d(MainActivity.TAG, "ConnectionActivity.onActivityResult REQUEST_ENABLE_BT RESULT_OK");
			}
		}
	}

	// Ответы от модуля Bluetooth; тип события передаётся в extra "type"
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Each broadcast carries its event kind as an int extra, and the kinds handled here
			// are constants of Bluetooth.
			int type = intent.getExtras().getInt(Bluetooth.intentType);
			switch( type )
			{
				case Bluetooth.typeRequestBTEnable:
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					// The dialog's answer comes back in onActivityResult with REQUEST_ENABLE_BT.
					startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
					break;

				case Bluetooth.typeBTNotSupported:
					Log.d(MainActivity.TAG, "ConnectionActivity.mMessageReceiver Bluetooth not supported.");
					break;

				case Bluetooth.typePairedDevices:
					// Group 0 is cleared before it is refilled, so a repeated paired-devices
					// message replaces the list and does not duplicate it.
					adapter.removeChildren(0);
					Log.d(MainActivity.TAG, "ConnectionActivity.mMessageReceiverBluetooth paired devices.");

					CharSequence[] chars = intent.getCharSequenceArrayExtra(Bluetooth.intentData);
		    		for (CharSequence str : chars){
		    			Log.d(MainActivity.TAG, str.toString() );
		    			adapter.addChild(0, str.toString());
		    		}
		    		break;

				case Bluetooth.typeFoundDevice:
					String name = intent.getExtras().getString(Bluetooth.intentData);
					adapter.addChild(1, name);
					Log.d(MainActivity.TAG, "ConnectionActivity.mMessageReceiver found device: " + name);
					break;

				case Bluetooth.typeDiscoveryStarted:
					// The button stays disabled while a scan runs; the finished and cancelled
					// events below both enable it again.
					btnScan.setEnabled(false);
					btnScan.setText( getString(R.string.scanning) );
					break;

				case Bluetooth.typeDiscoveryFinished:
					Log.d(MainActivity.TAG, "ConnectionActivity.mMessageReceiver discovery finished.");
					btnScan.setEnabled(true);
					btnScan.setText( getString(R.string.scan) );
					break;

				case Bluetooth.typeDiscoveryCancelled:
					Log.d(MainActivity.TAG, "ConnectionActivity.mMessageReceiver discovery cancelled.");
					btnScan.setEnabled(true);
					btnScan.setText( getString(R.string.scan) );
					break;

				case Bluetooth.typeConnectionOpenned:
					// The result is set before finish() so the caller receives RESULT_OK.
					ConnectionActivity.this.setResult(Activity.RESULT_OK);
		    		finish();
		    		break;

				case Bluetooth.typeCannotConnect:
					Toast toast = Toast.makeText(	ConnectionActivity.this,
													getString(R.string.cannot_connect),
													Toast.LENGTH_SHORT);
					toast.show();
					break;

				default:
					break;
			}

		}

	};

}
