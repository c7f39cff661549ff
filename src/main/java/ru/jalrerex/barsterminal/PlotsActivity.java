/*
 * Shows live plots on a SurfaceView, with one toggle per plot in a list beside it. onCreate builds
 * one PlotsTempData, the button adapter and a PlotsManager. It publishes the manager in the static
 * field and hands it to the terminal, and onDestroy detaches it again. The drawing thread follows
 * the surface's life: it is created and given the same PlotsTempData in surfaceCreated, sized in
 * surfaceChanged, and stopped and joined in surfaceDestroyed.
 */
package ru.jalrerex.barsterminal;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import ru.jalrerex.barsterminal.backend.PlotButtonsAdapter;
import ru.jalrerex.barsterminal.backend.PlotsDrawingThread;
import ru.jalrerex.barsterminal.backend.PlotsManager;
import ru.jalrerex.barsterminal.backend.PlotsTempData;

/**
 * Plots of the values the device redraws. TerminalEmulator adds the plots through the manager;
 * one toggle button per plot shows or hides it.
 */
public class PlotsActivity extends Activity implements SurfaceHolder.Callback {
	/**
	 * Static so other classes can reach the live manager. Every onCreate replaces it, and
	 * onDestroy does not clear it, so it can still point at a manager after its activity is gone.
	 */
	public static PlotsManager manager = null;

	private PlotsTempData plotsData = null;
	private PlotButtonsAdapter buttonsAdapter = null;
	private PlotsDrawingThread drawingThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(MainActivity.TAG, "PlotsActivity.onCreate");
		setContentView(R.layout.activity_plots);

		// The same object goes both to the manager here and to the drawing thread in
		// surfaceCreated, so both work on one shared data set.
		plotsData = new PlotsTempData();
		ListView buttonsView = (ListView) findViewById(R.id.plots_buttons);
		buttonsAdapter = new PlotButtonsAdapter(this);
		buttonsView.setAdapter(buttonsAdapter);
		manager = new PlotsManager(this, plotsData, buttonsAdapter, buttonsView);
		// The manager must exist before the terminal can be given it; onDestroy passes nulls to
		// undo this.
		MainActivity.terminal.setPlotsManager(manager, this);

		SurfaceView surface = (SurfaceView) findViewById(R.id.plots_list);
		surface.getHolder().addCallback(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(MainActivity.TAG, "PlotsActivity.onDestroy");
		MainActivity.terminal.setPlotsManager(null, null);
	}

	/**
	 * Adds a toggle, labelled with its plot's title, for each plot that has none yet.
	 */
	public void addNewButtonView(Context context) {
		// Starts at the number of toggles already shown, so a repeated call adds toggles only for
		// new plots; with 2 toggles and 3 plots, only plot 2 gets one.
		for (int i = buttonsAdapter.getCount(); i < manager.getCount(); i++) {
			View view = PlotButtonsAdapter.makeView(context);
			ToggleButton toggle = (ToggleButton) view.findViewById(R.id.plot_button);
			String title = manager.getPlot(i).getTitle();
			toggle.setTextOn(title);
			toggle.setTextOff(title);
			toggle.setChecked(manager.getPlot(i).getVisibility());
			buttonsAdapter.addView(view);
		}
		// Notifies once, after all new toggles are in.
		buttonsAdapter.notifyChange();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		drawingThread = new PlotsDrawingThread(holder);
		drawingThread.setTempData(plotsData);
		drawingThread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Needs surfaceCreated to have run first; Android calls surfaceChanged only after the
		// surface exists.
		drawingThread.setWH(width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Asks the thread to stop and then waits for it, so nothing draws on the surface once this
		// callback returns and the surface goes away.
		drawingThread.interruptThread();
		try {
			drawingThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		drawingThread = null;
	}
}
