package ru.jalrerex.barsterminal.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Locale;

/**
 * Stand-in for the measuring device at the far end of the Bluetooth serial link (no real device
 * can be had here). It runs on its own thread, reads what the app writes and draws its screen
 * with the escape sequences TerminalEmulator understands: a menu of items, two settings changed
 * with L/R, values redrawn in place on the Measurements item, an input line for digits, and an
 * XMODEM-CRC receiver for the files FileTransferThread sends. The link's streams stand in for a
 * socket's: the app's reads wait for bytes (several app threads may wait at once), and once either
 * end closes or the device powers off, both ends get an IOException.
 */
public class StandInDevice {
	private static final String ESC = "\033[";
	private static final int VISIBLE = 4; // menu rows shown at once
	private static final int FIRST_ROW = 4; // screen row (1-based) of the first menu row
	private static final int INPUT_ROW = 15;
	private static final String[] ITEMS = { "Measurements", "Range", "Filter", "File", "Clock", "About" };
	private static final String[][] OPTIONS = { null, { "1 V", "2 V", "5 V", "10 V", "20 V" },
			{ "Off", "10 Hz", "50 Hz" }, null, null, null };
	private static final String[] LABELS = { "Temp, C", "Voltage, V", "Current, mA" };
	private static final int VALUE_COL = 16;

	public final String name;
	public final String address;

	private volatile boolean on = true;
	private Thread thread = null;
	private Link link = null;

	private int selected = 0;
	private int first = 0;
	private int opened = -1; // the item shown, -1 for the menu
	private int[] option = { 0, 3, 0, 0, 0, 0 };
	private String input = "";
	private long counter = 0;
	private long lastTick = 0;
	private final long bornAt = System.currentTimeMillis();

	private boolean receiving = false;
	private boolean gotFrame = false;
	private int nextFrame = 1;
	private volatile int refuse = 0;
	private ByteArrayOutputStream file = null;
	private String fileStatus = "No file received";
	private volatile byte[] lastFile = null;

	public StandInDevice(String name, String address) {
		this.name = name;
		this.address = address;
	}

	/** A new link for a socket the app opened to the device's address; null while it is off. */
	synchronized Link attach() {
		if (!on)
			return null;
		stopThread();
		link = new Link();
		thread = new Thread(this::run, "StandInDevice " + name);
		thread.start();
		return link;
	}

	/** Ends the device's thread: the app's link breaks, and no new connection gets through. */
	public synchronized void powerOff() {
		on = false;
		stopThread();
	}

	public void powerOn() {
		on = true;
	}

	/** The device answers NAK to the next frame, however good it is. */
	public void refuseNextFrame() {
		refuse++;
	}

	/** The bytes of the last file received, with the zeros of its last frames. */
	public byte[] lastFile() {
		return lastFile;
	}

	public boolean isRunning() {
		Thread t = thread;
		return t != null && t.isAlive();
	}

	private void stopThread() {
		Thread t = thread;
		if (t != null) {
			t.interrupt();
			try {
				t.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		thread = null;
	}

	private void run() {
		byte[] one = new byte[1];
		try {
			while (on) {
				if (link.fromApp.read(one, 0, 1, 20) > 0)
					receive(one[0] & 0xFF);
				else
					tick();
			}
		} catch (IOException e) {
			// the app closed the link, or the device was powered off
		} finally {
			link.close();
		}
	}

	private void receive(int b) throws IOException {
		if (receiving) {
			receiveFile(b);
			return;
		}
		switch (b) {
		case 27:
			opened = -1;
			drawMenu();
			break;
		case 'U':
			if (opened == -1 && selected > 0)
				select(selected - 1);
			break;
		case 'D':
			if (opened == -1 && selected < ITEMS.length - 1)
				select(selected + 1);
			break;
		case 13:
		case 10:
			if (opened == -1)
				open(selected);
			break;
		case 'L':
		case 'R':
			if (opened != -1 && OPTIONS[opened] != null) {
				int n = OPTIONS[opened].length;
				option[opened] = (option[opened] + (b == 'R' ? 1 : n - 1)) % n;
				send(ESC + "5;14H" + ESC + "7m" + pad(OPTIONS[opened][option[opened]], 6) + ESC + "0m");
			}
			break;
		case 'Y':
			receiving = true;
			gotFrame = false;
			nextFrame = 1;
			file = new ByteArrayOutputStream();
			answer('C');
			break;
		default:
			if (b >= '0' && b <= '9' && input.length() < 20) {
				input += (char) b;
				send(ESC + INPUT_ROW + ";" + (7 + input.length()) + "H" + (char) b);
			}
			break;
		}
	}

	/** Values are redrawn in place every 300 ms while the Measurements item is open. */
	private void tick() throws IOException {
		long now = System.currentTimeMillis();
		if (receiving && now - lastTick >= 1000) {
			// No frame came in time: 'C' again before the first, NAK after, as XMODEM-CRC does.
			answer(gotFrame ? (char) 21 : 'C');
		} else if (!receiving && opened == 0 && now - lastTick >= 300) {
			lastTick = now;
			counter++;
			double t = (now - bornAt) / 1000.0;
			double[] values = { 20 + 3 * Math.sin(t / 2), 12 + 0.5 * Math.cos(t / 3), (counter % 25) * 2 };
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < values.length; i++) {
				s.append(ESC).append(FIRST_ROW + i).append(';').append(VALUE_COL).append('H');
				s.append(String.format(Locale.US, "%7.2f", values[i])).append('\r');
			}
			send(s.toString());
		}
	}

	private void answer(char c) throws IOException {
		lastTick = System.currentTimeMillis();
		send(String.valueOf(c));
	}

	private void drawMenu() throws IOException {
		StringBuilder s = new StringBuilder(header("Main menu"));
		for (int i = first; i < first + VISIBLE; i++)
			s.append(menuRow(i));
		s.append(arrows());
		send(s.toString());
	}

	private String header(String title) {
		return ESC + "2J" + ESC + "1;1H" + ESC + "7m" + pad(" Measuring unit: " + title, 40) + ESC + "0m"
				+ ESC + INPUT_ROW + ";1HInput: " + input;
	}

	private String menuRow(int i) {
		String row = ESC + (FIRST_ROW + i - first) + ";2H";
		if (i != selected)
			return row + "  " + (i + 1) + " " + pad(ITEMS[i], 14);
		return row + (char) 0x10 + " " + (i + 1) + " " + ESC + "7m" + ITEMS[i] + ESC + "0m"
				+ pad("", 14 - ITEMS[i].length());
	}

	private String arrows() {
		return ESC + (FIRST_ROW - 1) + ";4H" + (first > 0 ? (char) 0x1E : ' ') + ESC + (FIRST_ROW + VISIBLE)
				+ ";4H" + (first + VISIBLE < ITEMS.length ? (char) 0x1F : ' ');
	}

	private void select(int item) throws IOException {
		int old = selected;
		selected = item;
		if (item < first || item >= first + VISIBLE) {
			first = item < first ? item : item - VISIBLE + 1;
			StringBuilder s = new StringBuilder();
			for (int i = first; i < first + VISIBLE; i++)
				s.append(menuRow(i));
			send(s + arrows());
		} else {
			send(menuRow(old) + menuRow(item));
		}
	}

	private void open(int item) throws IOException {
		opened = item;
		StringBuilder s = new StringBuilder(header(ITEMS[item]));
		if (item == 0) {
			for (int i = 0; i < LABELS.length; i++)
				s.append(ESC).append(FIRST_ROW + i).append(";2H").append(LABELS[i]);
		} else if (OPTIONS[item] != null) {
			s.append(ESC + "5;2H" + ITEMS[item] + ":" + ESC + "5;14H" + ESC + "7m"
					+ pad(OPTIONS[item][option[item]], 6) + ESC + "0m");
			s.append(ESC + "7;2HL/R change, Esc back");
		} else if (item == 3) {
			s.append(ESC + "5;2H" + fileStatus);
		} else if (item == 4) {
			s.append(ESC + "5;2HOn for " + (System.currentTimeMillis() - bornAt) / 1000 + " s");
		} else {
			s.append(ESC + "5;2H" + name + " at " + address);
		}
		send(s.toString());
	}

	private void receiveFile(int b) throws IOException {
		if (b == 4 || b == 0x18) {
			receiving = false;
			if (b == 4) {
				lastFile = file.toByteArray();
				fileStatus = "Received " + lastFile.length + " bytes";
			} else {
				fileStatus = "Transfer cancelled";
			}
			open(3);
			return;
		}
		if (b != 0x02)
			return;
		gotFrame = true;
		byte[] frame = new byte[1028];
		int got = 0;
		long deadline = System.currentTimeMillis() + 3000;
		while (got < frame.length && System.currentTimeMillis() < deadline)
			got += link.fromApp.read(frame, got, frame.length - got, 20);
		int crc = crc16(frame, 2, 1024);
		boolean good = got == frame.length && (frame[1026] & 0xFF) == (crc >> 8)
				&& (frame[1027] & 0xFF) == (crc & 0xFF);
		int number = frame[0] & 0xFF;
		if (good && number == ((nextFrame - 1) & 0xFF)) {
			answer((char) 6); // the last frame again, its ACK was lost: kept once
			return;
		}
		good = good && number == (nextFrame & 0xFF);
		if (good && refuse > 0) {
			refuse--;
			good = false;
		}
		if (good) {
			file.write(frame, 2, 1024);
			nextFrame++;
		}
		answer((char) (good ? 6 : 21));
	}

	/** CRC-16 of XMODEM: polynomial 0x1021, starting at 0. */
	private static int crc16(byte[] data, int from, int length) {
		int crc = 0;
		for (int i = from; i < from + length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		return crc & 0xFFFF;
	}

	private static String pad(String s, int width) {
		return String.format("%-" + Math.max(width, 1) + "s", s);
	}

	/** Draws the text as it is, escape sequences and control bytes included, as any screen. */
	public void send(String s) throws IOException {
		byte[] bytes = s.getBytes("ISO-8859-1");
		link.toApp.write(bytes, 0, bytes.length);
	}

	/** One direction of the link. */
	static class Channel {
		private final ArrayDeque<Byte> bytes = new ArrayDeque<Byte>();
		private boolean broken = false;

		synchronized void write(byte[] b, int off, int len) throws IOException {
			if (broken)
				throw new IOException("link closed");
			for (int i = off; i < off + len; i++)
				bytes.add(b[i]);
			notifyAll();
		}

		/** Waits for bytes, at most ms milliseconds (0: as long as it takes); gives how many came. */
		synchronized int read(byte[] b, int off, int len, long ms) throws IOException {
			long end = System.currentTimeMillis() + ms;
			while (bytes.isEmpty()) {
				if (broken)
					throw new IOException("link closed");
				long left = ms == 0 ? 0 : end - System.currentTimeMillis();
				if (ms != 0 && left <= 0)
					return 0;
				try {
					wait(left);
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
			}
			int n = 0;
			while (n < len && !bytes.isEmpty())
				b[off + n++] = bytes.poll();
			return n;
		}

		synchronized void close() {
			broken = true;
			notifyAll();
		}
	}

	/** Both directions, and the streams the app's socket gives. */
	static class Link {
		final Channel toApp = new Channel();
		final Channel fromApp = new Channel();

		final InputStream appInput = new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] one = new byte[1];
				read(one, 0, 1);
				return one[0] & 0xFF;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return toApp.read(b, off, len, 0);
			}

			@Override
			public void close() {
				Link.this.close();
			}
		};

		final OutputStream appOutput = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				fromApp.write(b, off, len);
			}

			@Override
			public void close() {
				Link.this.close();
			}
		};

		void close() {
			toApp.close();
			fromApp.close();
		}
	}
}
