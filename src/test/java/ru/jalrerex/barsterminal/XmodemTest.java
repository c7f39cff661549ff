package ru.jalrerex.barsterminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.graphics.Color;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Choosing a file and sending it to the device over XMODEM. */
public class XmodemTest extends DriveApp {

	private static byte[] write(String name, int size) throws IOException {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return data;
	}

	private String rows() {
		ListAdapter adapter = ((ListActivity) host.top()).getListAdapter();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView row = (TextView) adapter.getView(i, null, null);
			int color = row.getCurrentTextColor();
			rows.append(row.getText()).append(color == Color.YELLOW ? "/" : color == Color.WHITE ? "" : "?").append(' ');
		}
		return rows.toString().trim();
	}

	/** Picks the file and waits for XmodemActivity to finish; gives that activity. */
	private XmodemActivity send(String name) {
		menu(R.id.menu_xmodex);
		host.pick(name);
		XmodemActivity xmodem = (XmodemActivity) host.top();
		assertEquals(" " + name, xmodem.getTitle().toString());
		assertTrue(host.waitFor(20000, xmodem::isFinishing));
		host.settle(300);
		return xmodem;
	}

	@Test
	public void fileManagerBrowsesFoldersAndRemembersTheLastOne() throws IOException {
		write("sub/inner.scn", 100);
		write("top.scn", 100);
		write("notes.txt", 100);
		launchAndConnect();
		menu(R.id.menu_xmodex);
		assertTrue(host.top() instanceof FileManagerActivity);
		assertEquals("..? sub/ top", rows());
		host.pick("sub");
		assertEquals("..? inner", rows());
		host.pick("..");
		assertEquals("..? sub/ top", rows());
		host.pick("sub");
		send("inner");

		menu(R.id.menu_xmodex);
		assertTrue(((TextView) host.top().findViewById(R.id.titleManager)).getText().toString().endsWith("/sub"));
		host.top().onBackPressed();
		host.settle(300);
		assertTrue(host.top() instanceof MainActivity);
	}

	@Test
	public void withoutALinkThereIsNothingToSendTo() {
		host.launch();
		menu(R.id.menu_xmodex);
		assertEquals("Not connected", ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof MainActivity);
	}

	@Test
	public void sendsTheFileAndResendsARefusedFrame() throws IOException {
		byte[] data = write("data.scn", 3000);
		launchAndConnect();
		meter.refuseNextFrame();
		XmodemActivity xmodem = send("data");

		assertEquals(XmodemActivity.RESULT_FINISHED, shadowOf(xmodem).getResultCode());
		assertEquals(100, ((ProgressBar) xmodem.findViewById(R.id.progressBar)).getProgress());
		assertTrue(shows("Received 4096 bytes"));
		byte[] got = meter.lastFile();
		assertArrayEquals(data, Arrays.copyOf(got, data.length));
		assertArrayEquals(new byte[got.length - data.length], Arrays.copyOfRange(got, data.length, got.length));
	}

	@Test
	public void aFileUnderOneKibibyteIsSentToo() throws IOException {
		byte[] data = write("tiny.scn", 300);
		launchAndConnect();
		send("tiny");
		assertTrue(shows("Received 2048 bytes"));
		assertArrayEquals(data, Arrays.copyOf(meter.lastFile(), data.length));
	}

	@Test
	public void cancelStopsTheTransferAndTheTerminalGoesOn() throws IOException {
		write("large.scn", 4 << 20);
		launchAndConnect();
		menu(R.id.menu_xmodex);
		host.pick("large");
		XmodemActivity xmodem = (XmodemActivity) host.top();
		ProgressBar progress = (ProgressBar) xmodem.findViewById(R.id.progressBar);
		assertTrue(host.waitFor(10000, () -> progress.getProgress() > 0));
		xmodem.findViewById(R.id.cancel).performClick();

		assertTrue(xmodem.isFinishing());
		assertEquals(XmodemActivity.RESULT_CANCEL, shadowOf(xmodem).getResultCode());
		assertTrue(shows("Transfer cancelled"));
	}
}
