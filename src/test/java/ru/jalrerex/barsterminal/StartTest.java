package ru.jalrerex.barsterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private ActivityController<MainActivity> controller;

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	@Test
	public void mainScreenStarts() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();

		assertEquals("v. 1.0:1", ((TextView) activity.findViewById(R.id.version)).getText().toString());
		assertEquals(Color.RED, ((ColorDrawable) activity.findViewById(R.id.stateImage).getBackground()).getColor());
		assertNotNull((BitmapDrawable) activity.mTerminalFragment.textView.getBackground());
		for (int id : new int[] { R.id.btnEsc, R.id.btnLeft, R.id.btnRight, R.id.btnEnter, R.id.btnUp,
				R.id.btnDown, R.id.btnPlot })
			assertNotNull(activity.findViewById(id));
	}
}
