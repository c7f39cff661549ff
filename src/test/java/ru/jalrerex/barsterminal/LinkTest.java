/*
 * Drives the app end to end against the meter device. It covers connecting through the Connect
 * screen with paired and discovered devices, a refused connect, and turning Bluetooth on. It also
 * covers how the terminal renders the device screen and its escape sequences, the buttons and
 * keys, the numeric keyboard, and exit. Each test starts from the radio prepared by DriveApp and
 * uses its host to launch, click, pick rows and wait for text.
 */
package ru.jalrerex.barsterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import ru.jalrerex.barsterminal.backend.bluetooth.Bluetooth;
import ru.jalrerex.barsterminal.stubs.StandInDevice;
import ru.jalrerex.barsterminal.stubs.StandInRadio;

/** Connect, the terminal screen, keys and buttons, the numeric keyboard, exit. */
public class LinkTest extends DriveApp {

	/**
	 * Collects every item of the list in order, so a grouped list comes back as headers and device
	 * names mixed in one flat list.
	 */
	private static List<Object> rows(AdapterView<?> list) {
		List<Object> rows = new ArrayList<Object>();
		for (int i = 0; i < list.getCount(); i++)
			rows.add(list.getItemAtPosition(i));
		return rows;
	}

	/**
	 * Background colour of the connection state view; GREEN means a live link.
	 */
	private int indicator() {
		return ((ColorDrawable) main().findViewById(R.id.stateImage).getBackground()).getColor();
	}

	@Test
	public void connectsToADiscoveredDevice() {
		// Replaces the devices set by radioOn. The device with no name later shows as a null row
		// between the two meters in the discovered group.
		StandInRadio.turnOn(meter, new StandInDevice(null, "00:11:22:33:44:77"), other); // one tells no name
		host.launch();
		menu(R.id.menu_connect);
		Activity connection = host.top();
		AdapterView<?> list = (AdapterView<?>) connection.findViewById(R.id.expandableListView1);
		// Before a scan, only the paired meter is listed and the discovered group is empty.
		assertEquals(Arrays.asList("Paired devices", "Meter 01", "Discovered devices"), rows(list));

		Button scan = (Button) connection.findViewById(R.id.btnScan);
		scan.performClick();
		assertEquals("Scanning…", scan.getText().toString());
		// Waits for the scan to end. The paired meter then shows a second time under discovered
		// devices, and the button label goes back to Scan.
		host.settle(300);
		assertEquals(Arrays.asList("Paired devices", "Meter 01", "Discovered devices", "Meter 01", null, "Meter 02"),
				rows(list));
		assertEquals("Scan", scan.getText().toString());

		assertTrue(host.pick("Meter 02"));
		assertTrue(shows("Main menu"));
		// Picking a device ends the Connect screen with RESULT_OK and leaves the new link live.
		assertTrue(connection.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(connection).getResultCode());
		assertEquals(Color.GREEN, indicator());
		assertTrue(other.isRunning());
	}

	@Test
	public void deviceThatIsOffCannotBeConnected() {
		meter.powerOff();
		host.launch();
		menu(R.id.menu_connect);
		host.pick("Meter 01");
		// A failed connect is reported by a toast and leaves the user on the Connect screen with
		// no link.
		assertTrue(host.waitFor(3000, () -> "Cannot connect to the device".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(host.top() instanceof ConnectionActivity);
		assertFalse(Bluetooth.isConnected());
	}

	@Test
	public void bluetoothOffIsEnabledBeforeTheConnectScreen() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// The host answers the request to turn Bluetooth on. Refused at launch, the adapter stays
		// off; accepted when Connect is chosen, the adapter is on before the Connect screen opens.
		host.enableAnswer = Activity.RESULT_CANCELED;
		host.launch();
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());

		host.enableAnswer = Activity.RESULT_OK;
		menu(R.id.menu_connect);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertTrue(host.top() instanceof ConnectionActivity);
	}

	/**
	 * Gives the colour of the last span of the given kind that covers one character, or 0 when
	 * none does, so 0 means no colour was set there. kind must be one of the two span classes; any
	 * other fails the cast.
	 */
	private static int color(Spanned text, int at, Class<?> kind) {
		Object[] spans = text.getSpans(at, at + 1, kind);
		if (spans.length == 0)
			return 0;
		Object last = spans[spans.length - 1];
		return last instanceof ForegroundColorSpan ? ((ForegroundColorSpan) last).getForegroundColor()
				: ((BackgroundColorSpan) last).getBackgroundColor();
	}

	@Test
	public void terminalShowsTheDeviceScreen() {
		launchAndConnect();
		click(R.id.btnDown);
		// The device answers Down by moving its marker to item 2.
		assertTrue(shows("\u25b6 2 Range"));
		assertEquals(Color.GRAY, ((ColorDrawable) main().mTerminalFragment.textView.getBackground()).getColor());
		Spanned text = (Spanned) main().mTerminalFragment.textView.getText();
		String[] rows = text.toString().split("\n");
		// The screen has 16 rows. Trailing padding spaces are stripped before rows are compared.
		assertEquals(16, rows.length);
		assertEquals(" Measuring unit: Main menu", rows[0].replaceAll(" +$", ""));
		assertEquals(" \u25b6 2 Range", rows[4].replaceAll(" +$", ""));
		assertEquals("   \u25bc", rows[7].replaceAll(" +$", ""));

		String s = text.toString();
		int title = s.indexOf("Measuring"), selected = s.indexOf("Range"), other = s.indexOf("Measurements");
		// The title and the selected item are yellow. Only the selected item also has a blue
		// background, and the other items keep the default colours.
		assertEquals(Color.YELLOW, color(text, title, ForegroundColorSpan.class));
		assertEquals(0, color(text, title, BackgroundColorSpan.class));
		assertEquals(Color.YELLOW, color(text, selected, ForegroundColorSpan.class));
		assertEquals(Color.BLUE, color(text, selected, BackgroundColorSpan.class));
		assertEquals(0, color(text, other, ForegroundColorSpan.class));
		assertEquals(Color.YELLOW, color(text, s.indexOf('\u25b6'), ForegroundColorSpan.class));
		assertEquals(Color.YELLOW, color(text, s.indexOf('\u25bc'), ForegroundColorSpan.class));
	}

	private String[] rows() {
		return screen().split("\n");
	}

	@Test
	public void escapeSequencesPlaceTheTextWhereTheDeviceMeans() throws IOException {
		launchAndConnect();
		// After clearing, text goes to row 2, column 11 (1-based). Moving back 3 from after abc
		// lands on a, so X overwrites b. ESC[H with no numbers goes to row 1, column 1. Row 3
		// starts at column 35: ab fills 35 and 36, and the tab puts c at the last column after
		// three spaces, so rows are 40 columns wide.
		meter.send(ESC + "2J" + ESC + "2;11Habc" + ESC + "3DX" // back as far as forward
				+ ESC + "5;10Hx" + ESC + "Hy" // home without numbers
				+ ESC + "3;35Hab\tc"); // a tab near the row's end stops at the last column
		assertTrue(host.waitFor(5000, () -> rows()[2].trim().equals("ab   c")));
		assertEquals("          aXc", rows()[1].replaceAll(" +$", ""));
		assertEquals("y", rows()[0].trim());
		assertEquals("         x", rows()[4].replaceAll(" +$", ""));
	}

	@Test
	public void arrowPairsKeepTheColoursOnTheirOwnText() throws IOException {
		launchAndConnect();
		// Two 0x13 0x14 pairs draw two arrows. The yellow must end at the second arrow and not
		// spread to the space after it. ESC[7m makes Auto green, and ESC[0m ends that colour right
		// after it.
		meter.send(ESC + "2J" + ESC + "2;1H\u0013\u0014\u0013\u0014 Mode " + ESC + "7mAuto" + ESC + "0m");
		assertTrue(shows("\u25b6\u25b6 Mode Auto"));
		Spanned text = (Spanned) main().mTerminalFragment.textView.getText();
		int arrows = text.toString().indexOf('\u25b6');
		assertEquals(Color.YELLOW, color(text, arrows + 1, ForegroundColorSpan.class));
		assertEquals(0, color(text, arrows + 2, ForegroundColorSpan.class));
		assertEquals(Color.GREEN, color(text, text.toString().indexOf("Auto"), ForegroundColorSpan.class));
		assertEquals(0, color(text, text.toString().indexOf("Auto") + 4, ForegroundColorSpan.class));
	}

	@Test
	public void keysAndButtonsDriveTheDevice() {
		host.launch();
		for (int id : new int[] { R.id.btnDown, R.id.btnEnter, R.id.btnRight, R.id.btnEsc })
			click(id); // no link yet: nothing goes out, nothing breaks
		menu(R.id.menu_connect);
		host.pick("Meter 01");
		assertTrue(shows("\u25b6 1 Measurements"));

		click(R.id.btnDown);
		assertTrue(shows("\u25b6 2 Range"));
		click(R.id.btnUp);
		assertTrue(shows("\u25b6 1 Measurements"));
		click(R.id.btnDown);
		click(R.id.btnEnter);
		assertTrue(shows("Range:      10 V"));
		click(R.id.btnRight);
		assertTrue(shows("Range:      20 V"));
		click(R.id.btnLeft);
		click(R.id.btnLeft);
		assertTrue(shows("Range:      5 V"));
		click(R.id.btnEsc);
		assertTrue(shows("\u25b6 2 Range"));

		// Typed digits reach the device as keys, and the device echoes them on its Input line.
		host.type("42");
		assertTrue(shows("Input: 42"));
	}

	@Test
	public void numericKeyboardTypesDigitsAndBackHidesIt() {
		MainActivity main = launchAndConnect();
		View keyboard = main.findViewById(R.id.keyboard_view);
		assertFalse(keyboard.isShown());
		// Opening the keyboard both shows it and starts an animation on it.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_num_keyboard));
		assertTrue(keyboard.isShown());
		assertNotNull(keyboard.getAnimation());

		host.tapKey("7");
		host.tapKey("3");
		assertTrue(shows("Input: 73"));

		// The first Back only hides the keyboard; only the second one finishes the activity.
		main.onBackPressed();
		assertFalse(keyboard.isShown());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void exitClosesTheLinkAndLeavesNoThread() {
		MainActivity main = launchAndConnect();
		menu(R.id.menu_exit);
		assertTrue(main.isFinishing());
		assertFalse(Bluetooth.isConnected());
		// Besides the device's thread stopping, no thread of a class in the app's package may
		// remain.
		assertTrue(host.waitFor(5000, () -> !meter.isRunning() && Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith("ru.jalrerex"))));
	}

	@Test
	public void exitWhileTheTerminalIsPausedEndsItToo() {
		MainActivity main = launchAndConnect();
		MainActivity.terminal.updatePause(true); // as a file transfer does while it runs
		// Exit must still close the link while the terminal is paused.
		menu(R.id.menu_exit);
		assertTrue(main.isFinishing());
		assertFalse(Bluetooth.isConnected());
	}
}
