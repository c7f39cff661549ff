package ru.jalrerex.barsterminal;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import ru.jalrerex.barsterminal.stubs.Host;
import ru.jalrerex.barsterminal.stubs.StandInDevice;
import ru.jalrerex.barsterminal.stubs.StandInRadio;

/**
 * The app driven as a user would, with the stand-in device paired and a second one in range.
 * Every test ends with the link closed and the device's thread ended.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DriveApp {
	protected static final String ESC = "\033["; // starts the device's escape sequences
	protected final StandInDevice meter = new StandInDevice("Meter 01", "00:11:22:33:44:55");
	protected final StandInDevice other = new StandInDevice("Meter 02", "00:11:22:33:44:66");
	protected final Host host = new Host();

	@Before
	public void radioOn() {
		StandInRadio.turnOn(meter, other);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void closeApp() {
		host.close();
		assertTrue(host.waitFor(5000, () -> !meter.isRunning() && !other.isRunning()));
	}

	protected void menu(int id) {
		host.top().onOptionsItemSelected(new RoboMenuItem(id));
		host.settle(200);
	}

	protected void click(int id) {
		host.top().findViewById(id).performClick();
		host.settle(200);
	}

	protected MainActivity main() {
		return (MainActivity) host.top();
	}

	protected String screen() {
		Activity top = host.top();
		return top instanceof MainActivity ? main().mTerminalFragment.textView.getText().toString() : "";
	}

	/** Waits for the terminal to show the text. */
	protected boolean shows(String text) {
		return host.waitFor(5000, () -> screen().contains(text));
	}

	/** Launches the app and connects to the paired device through the Connect screen. */
	protected MainActivity launchAndConnect() {
		host.launch();
		menu(R.id.menu_connect);
		assertTrue(host.pick("Meter 01"));
		assertTrue(shows("Main menu"));
		return main();
	}
}
