/*
 * Sends one file over the terminal connection and shows its progress. onCreate opens the file
 * named by the PARAM_PATH extra and titles the screen with its name. Each onResume registers a
 * local broadcast receiver for the transfer's start, progress and finish actions and then starts
 * the transfer with that stream. The receiver drives the progress bar and, on finish, sets the
 * result and closes the activity.
 */
package ru.jalrerex.barsterminal;

import android.app.Activity;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import ru.jalrerex.barsterminal.backend.FileTransferThread;

public class XmodemActivity extends Activity {
	private ProgressBar mProgressBar = null;
    private TextView mProgressText = null;
    private Button mCancel = null;
    /**
     * Opened in onCreate and handed to MainActivity.terminal in onResume, so onCreate must run
     * first.
     */
    private FileInputStream in = null;
    
    public static final int RESULT_CANCEL = 0; // cancel button pressed, or the transfer failed
    public static final int RESULT_FINISHED = 1; // full file sent
    public static final String PARAM_PATH = "path";

	/**
	 * Receives only while the activity is resumed, since it is registered in onResume and
	 * unregistered in onPause; a finish broadcast sent while paused is not seen here.
	 */
	private BroadcastReceiver mMessageReceiverProgress = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(FileTransferThread.intentActionStart)){
				mProgressText.setText(getString(R.string.progress_started));
				mProgressBar.setProgress(0);
			} else if (action.equals(FileTransferThread.intentActionProgress)){		
				// C is the amount sent so far and M the total in the same unit, so their ratio
				// gives the share done.
				int current =  intent.getExtras().getInt("C");
				int max =  intent.getExtras().getInt("M");				
				// Multiplying before dividing keeps integer precision: current 37 and max 148 give
				// 25, while 37/148 alone would give 0. A file under 1 KiB has max 0 and counts as 1.
				int percent = 100*current/Math.max(max, 1);
				mProgressText.setText(" "+(percent)+"%");
				mProgressBar.setProgress(percent);
			} else if (action.equals(FileTransferThread.intentActionFinish)){
				 // The transfer is stopped before the result is set and the activity finishes, on
				 // both the finish and cancel paths. A failed transfer is told and not reported
				 // as sent.
				 MainActivity.terminal.stopTransferFile();
				 // A finish intent without the failed extra counts as success.
				 boolean failed = intent.getBooleanExtra("failed", false);
				 if (failed)
					 Toast.makeText(XmodemActivity.this, getString(R.string.err_transfer_failed), Toast.LENGTH_LONG).show();
				 XmodemActivity.this.setResult(failed ? RESULT_CANCEL : RESULT_FINISHED);
				 XmodemActivity.this.finish();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(MainActivity.TAG, "XmodemActivity.onCreate");
		setContentView(R.layout.activity_xmodem);
		
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mProgressBar.setProgress(0);		
		mProgressText = (TextView) findViewById(R.id.progressText);	
		
		// The activity must be started with a PARAM_PATH extra; without extras getExtras() returns
		// null and this line throws.
		String path = getIntent().getExtras().getString(PARAM_PATH);
		File fl = new File(path);
	    String name = fl.getName();
	    // The name is taken to end with FileManagerActivity.fileExt. With a four-character
	    // extension, data.bin becomes " data"; a name shorter than the extension throws
	    // StringIndexOutOfBoundsException.
	    name = " " + name.substring(0,name.length() - FileManagerActivity.fileExt.length());
	    setTitle(name);		
		
		try {
			in = new FileInputStream(fl);
		} catch (FileNotFoundException e) {
			Toast toast = Toast.makeText(this, getString(R.string.cannot_open_file), Toast.LENGTH_SHORT);
			toast.show(); 
			e.printStackTrace();
		}
	    
	    mCancel = (Button) findViewById(R.id.cancel);
	    mCancel.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// Same order as the finish broadcast: stop the transfer, report RESULT_CANCEL,
	        	// then close.
	        	MainActivity.terminal.stopTransferFile();
				XmodemActivity.this.setResult(RESULT_CANCEL);
				XmodemActivity.this.finish();            	
	        }
	    });
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(MainActivity.TAG, "XmodemActivity.onResume");
		// Do not sleep
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);       
		// register broadcasts
		IntentFilter progressFilter = new IntentFilter();
		progressFilter.addAction(FileTransferThread.intentActionStart);
		progressFilter.addAction(FileTransferThread.intentActionProgress);
		progressFilter.addAction(FileTransferThread.intentActionFinish);
        // Registered before the transfer starts below, so the start broadcast is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverProgress,progressFilter);
		// start Xmodem
		MainActivity.terminal.startTransferFile(in, this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(MainActivity.TAG, "XmodemActivity.onPause");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverProgress);
	}
}
