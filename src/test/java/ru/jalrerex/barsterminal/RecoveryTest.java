/*
 * Checks how the app gets its link back. It covers reconnecting on launch to the last device,
 * retrying after the link drops, and those retries stopping when the user connects elsewhere or
 * exits. It also checks the plots screen, filled from values the device redraws, with its per-plot
 * toggles. loseTheLink is the shared setup for the loss tests.
 */
package ru.jalrerex.barsterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.jalrerex.barsterminal.backend.PlotsManager;
import ru.jalrerex.barsterminal.backend.bluetooth.Bluetooth;

/** Reconnect to the last device, connection lost, the plots screen. */
public class RecoveryTest extends DriveApp {

	private int indicator() {
		return ((ColorDrawable) main().findViewById(R.id.stateImage).getBackground()).getColor();
	}

	@Test
	public void startReconnectsToTheLastDevice() {
		host.launch();
		host.settle(500);
		assertFalse(Bluetooth.isConnected()); // nothing saved yet, nothing tried
		assertFalse(meter.isRunning());
		menu(R.id.menu_connect);
		host.pick("Meter 01");
		assertTrue(shows("Main menu"));
		// The second launch must reconnect by itself to the device picked before, with no use of
		// the menu.
		host.close();

		host.launch();
		assertTrue(shows("Main menu"));
		assertEquals(Color.GREEN, indicator());
	}

	@Test
	public void lostConnectionComesBackWhenTheDeviceDoes() {
		loseTheLink();
		assertEquals(Color.RED, indicator());
		// While the link is down, the terminal shows its bitmap background and no text instead of
		// the device screen.
		assertTrue(main().mTerminalFragment.textView.getBackground() instanceof BitmapDrawable);
		assertEquals("", screen());

		meter.powerOn();
		// The wait spans several 5 s retry intervals.
		assertTrue(host.waitFor(15000, () -> indicator() == Color.GREEN && screen().contains("Main menu")));
	}

	/** Loses the link to Meter 01, which the app then tries again every 5 s. */
	private void loseTheLink() {
		launchAndConnect();
		meter.powerOff();
		assertTrue(host.waitFor(5000,
				() -> "Connection lost, reconnecting…".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void connectingElsewhereStopsTheReconnect() {
		loseTheLink();
		menu(R.id.menu_connect);
		click(R.id.btnScan);
		host.pick("Meter 02");
		assertTrue(shows("Main menu"));
		meter.powerOn();
		// 6 s outlasts one 5 s retry interval, so a retry to Meter 01 would have started that
		// device by now.
		host.settle(6000);
		assertFalse(meter.isRunning());
		assertTrue(other.isRunning());
	}

	@Test
	public void exitStopsTheReconnect() {
		loseTheLink();
		menu(R.id.menu_exit);
		meter.powerOn();
		host.settle(6000);
		assertFalse(meter.isRunning());
	}

	/**
	 * Counts pixels that are exactly YELLOW in the snapshot; the plot lines must give more than
	 * 500 of them.
	 */
	private static int yellowPixels(Bitmap bitmap) {
		int count = 0;
		for (int x = 0; x < bitmap.getWidth(); x++)
			for (int y = 0; y < bitmap.getHeight(); y++)
				if (bitmap.getPixel(x, y) == Color.YELLOW)
					count++;
		return count;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void plotsFollowTheValuesTheDeviceRedraws() {
		launchAndConnect();
		click(R.id.btnEnter);
		assertTrue(shows("Current, mA"));
		click(R.id.btnPlot);
		PlotsActivity plots = (PlotsActivity) host.top();
		ListView buttons = (ListView) plots.findViewById(R.id.plots_buttons);
		// Three plots appear from the values the device redraws, and the third must already hold
		// more than five points.
		assertTrue(host.waitFor(5000, () -> buttons.getCount() == 3 && PlotsActivity.manager.getPlot(2).getCount() > 5));
		String[] titles = { "Temp, C", "Voltage, V", "Current, mA" };
		for (int i = 0; i < 3; i++)
			assertEquals(titles[i], ((ToggleButton) buttons.getItemAtPosition(i)).getText().toString());
		assertTrue(yellowPixels(host.snapshot()) > 500);

		// Picking a toggle's row hides its plot, and picking it again shows the plot.
		host.pick("Voltage, V");
		assertFalse(PlotsActivity.manager.getPlot(1).getVisibility());
		host.pick("Voltage, V");
		assertTrue(PlotsActivity.manager.getPlot(1).getVisibility());

		plots.onBackPressed();
		host.settle(300);
		assertTrue(host.top() instanceof MainActivity);
		// Leaving the plots screen detaches the manager from the terminal, and the terminal keeps
		// updating its screen.
		assertNull(ReflectionHelpers.getField(MainActivity.terminal, "plots"));
		String before = screen();
		assertTrue(host.waitFor(3000, () -> !screen().equals(before)));
	}

	@Test
	public void valuesRedrawnRowByRowArePlottedOncePerPass() throws IOException {
		launchAndConnect();
		click(R.id.btnPlot);
		// The labels drawn to the left of each value row become the plot titles; the values are
		// then redrawn ten times.
		meter.send(ESC + "2J" + ESC + "4;2HTemp" + ESC + "5;2HLevel");
		for (int pass = 1; pass <= 10; pass++) {
			// each value's row is reached by a move from the other one, with no CR between
			meter.send(ESC + "4;10H" + (20 + pass) + ".5" + ESC + "5;20H-" + pass + ".0");
			host.settle(50);
		}
		PlotsManager plots = PlotsActivity.manager;
		assertTrue(host.waitFor(5000, () -> plots.getCount() == 2 && plots.getPlot(1).getCount() >= 8));
		assertEquals("Temp", plots.getPlot(0).getTitle());
		assertEquals("Level", plots.getPlot(1).getTitle());
		// Newest first. The newest point comes from pass 9 (20 + 9 gives 29.5, and -9.0), not pass
		// 10, and the one before it from pass 8. Pass 10's values are not yet in the plots when
		// they are checked.
		assertEquals(29.5, plots.getPlot(0).getValue(0), 0);
		assertEquals(28.5, plots.getPlot(0).getValue(1), 0);
		assertEquals(-9.0, plots.getPlot(1).getValue(0), 0);
		assertEquals(-8.0, plots.getPlot(1).getValue(1), 0);
	}
}
