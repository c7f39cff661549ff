/*
 * Sends files from external storage to the meter over XMODEM through the app's menu. The file
 * manager lists folders and .scn files and remembers the last folder, and XmodemActivity runs the
 * transfer. send() watches the transfer's local broadcasts to catch that activity and, when asked,
 * to stop it partway. The tests then check the result code, the device's messages and the bytes
 * the device received.
 */
package ru.jalrerex.barsterminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.jalrerex.barsterminal.backend.FileTransferThread;

/** Choosing a file and sending it to the device over XMODEM. */
public class XmodemTest extends DriveApp {

	/**
	 * Seeding Random with the size makes the contents repeatable. The parent folders are created
	 * so nested names such as sub/inner.scn work.
	 */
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

	/**
	 * Lists each row's text with a mark for its colour: / for yellow, nothing for white, ? for any
	 * other. Folders therefore read as name/ and the parent entry as ..?.
	 */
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

	/**
	 * Picks the file and waits for XmodemActivity to finish; gives that activity, caught as its
	 * transfer starts. The stop, if any, comes with the tenth frame's progress (the device takes
	 * frames faster than the test could look).
	 */
	private XmodemActivity send(String name, Consumer<XmodemActivity> stop) {
		// A one-element array, so the anonymous receiver can set the activity it catches.
		XmodemActivity[] xmodem = { null };
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(host.top());
		BroadcastReceiver watch = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The first broadcast, the start, records the activity that is on top at that
				// moment.
				if (xmodem[0] == null)
					xmodem[0] = (XmodemActivity) host.top();
				// Extra C counts frames. The stop runs only for a broadcast whose C equals 10.
				if (stop != null && intent.getIntExtra("C", 0) == 10)
					stop.accept(xmodem[0]);
			}
		};
		IntentFilter filter = new IntentFilter(FileTransferThread.intentActionStart);
		filter.addAction(FileTransferThread.intentActionProgress);
		broadcasts.registerReceiver(watch, filter);
		menu(R.id.menu_xmodex);
		host.pick(name);
		assertTrue(host.waitFor(20000, () -> xmodem[0] != null && xmodem[0].isFinishing()));
		broadcasts.unregisterReceiver(watch);
		// The transfer screen's title is the picked name with a leading space.
		assertEquals(" " + name, xmodem[0].getTitle().toString());
		host.settle(300);
		return xmodem[0];
	}

	@Test
	public void fileManagerBrowsesFoldersAndRemembersTheLastOne() throws IOException {
		write("sub/inner.scn", 100);
		write("top.scn", 100);
		write("notes.txt", 100);
		launchAndConnect();
		menu(R.id.menu_xmodex);
		assertTrue(host.top() instanceof FileManagerActivity);
		// .scn files are shown without their extension, and notes.txt is not listed.
		assertEquals("..? sub/ top", rows());
		host.pick("sub");
		assertEquals("..? inner", rows());
		host.pick("..");
		assertEquals("..? sub/ top", rows());
		host.pick("sub");
		send("inner", null);

		menu(R.id.menu_xmodex);
		// Opening the manager again starts in sub, the folder of the last sent file.
		assertTrue(((TextView) host.top().findViewById(R.id.titleManager)).getText().toString().endsWith("/sub"));
		host.top().onBackPressed();
		host.settle(300);
		assertTrue(host.top() instanceof MainActivity);

		// the remembered folder is gone: the storage root opens instead, and its files can be sent
		File sub = new File(Environment.getExternalStorageDirectory(), "sub");
		assertTrue(new File(sub, "inner.scn").delete() && sub.delete());
		menu(R.id.menu_xmodex);
		assertEquals("..? top", rows());
		send("top", null);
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
		// The device refuses one frame, and the transfer must still finish with every byte
		// delivered.
		meter.refuseNextFrame();
		XmodemActivity xmodem = send("data", null);

		assertEquals(XmodemActivity.RESULT_FINISHED, shadowOf(xmodem).getResultCode());
		assertEquals(100, ((ProgressBar) xmodem.findViewById(R.id.progressBar)).getProgress());
		// Frames carry 1024 bytes: 3000 bytes fill three frames, 3072 bytes, and the 72 bytes past
		// the data must all be zero.
		assertTrue(shows("Received 3072 bytes"));
		byte[] got = meter.lastFile();
		assertArrayEquals(data, Arrays.copyOf(got, data.length));
		assertArrayEquals(new byte[got.length - data.length], Arrays.copyOfRange(got, data.length, got.length));
	}

	@Test
	public void aFileUnderOneKibibyteIsSentToo() throws IOException {
		byte[] data = write("tiny.scn", 300);
		launchAndConnect();
		send("tiny", null);
		// Even 300 bytes take a whole 1024-byte frame.
		assertTrue(shows("Received 1024 bytes"));
		assertArrayEquals(data, Arrays.copyOf(meter.lastFile(), data.length));
	}

	@Test
	public void cancelStopsTheTransferAndTheTerminalGoesOn() throws IOException {
		// 4 << 20 is 4 MiB, so the transfer is still running when frame 10 arrives.
		write("large.scn", 4 << 20);
		launchAndConnect();
		XmodemActivity xmodem = send("large", x -> x.findViewById(R.id.cancel).performClick());

		assertTrue(xmodem.isFinishing());
		assertEquals(XmodemActivity.RESULT_CANCEL, shadowOf(xmodem).getResultCode());
		// After a cancel, the terminal keeps running and shows the device's message.
		assertTrue(shows("Transfer cancelled"));
	}

	@Test
	public void aLinkLostMidWayIsNotReportedAsSent() throws IOException {
		write("large.scn", 4 << 20);
		launchAndConnect();
		// The device powers off at frame 10; the result must be RESULT_CANCEL with a not-sent
		// toast, not a success.
		XmodemActivity xmodem = send("large", x -> meter.powerOff());
		assertEquals(XmodemActivity.RESULT_CANCEL, shadowOf(xmodem).getResultCode());
		assertEquals("The file was not sent", ShadowToast.getTextOfLatestToast());
	}
}
