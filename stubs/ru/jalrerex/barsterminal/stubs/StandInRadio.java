package ru.jalrerex.barsterminal.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for the Bluetooth radio (Robolectric has no remote devices and no discovery). It knows
 * the stand-in devices in range by address; a socket the app opens to one of them is joined to
 * that device, and discovery announces each of them as Android does. Robolectric loads the
 * shadows below through robolectric.properties.
 */
public class StandInRadio {
	private static final Map<String, StandInDevice> inRange = new LinkedHashMap<String, StandInDevice>();

	/** Bluetooth on, these devices in range, the first of them paired. */
	public static void turnOn(StandInDevice... devices) {
		inRange.clear();
		for (StandInDevice device : devices)
			inRange.put(device.address, device);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
		bonded.add(adapter.getRemoteDevice(devices[0].address));
		shadowOf(adapter).setBondedDevices(bonded);
	}

	@Implements(BluetoothAdapter.class)
	public static class Adapter extends ShadowBluetoothAdapter {
		@Implementation
		@Override
		protected synchronized BluetoothDevice getRemoteDevice(String address) {
			BluetoothDevice device = super.getRemoteDevice(address);
			if (inRange.containsKey(address))
				shadowOf(device).setName(inRange.get(address).name);
			return device;
		}

		@Implementation
		@Override
		protected boolean startDiscovery() {
			boolean started = super.startDiscovery();
			Context context = RuntimeEnvironment.getApplication();
			for (String address : inRange.keySet()) {
				Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
				found.putExtra(BluetoothDevice.EXTRA_DEVICE, getRemoteDevice(address));
				context.sendBroadcast(found);
			}
			cancelDiscovery();
			context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			return started;
		}
	}

	@Implements(BluetoothDevice.class)
	public static class Device extends ShadowBluetoothDevice {
		@RealObject
		private BluetoothDevice realDevice;

		/** A device that is off or out of range leaves the socket closed: connect() then fails. */
		@Implementation
		protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			StandInDevice device = inRange.get(realDevice.getAddress());
			Socket shadow = Shadow.extract(socket);
			shadow.link = device == null ? null : device.attach();
			if (shadow.link == null)
				socket.close();
			return socket;
		}
	}

	/** A socket whose streams are the link to a stand-in device; closing it closes the link. */
	@Implements(BluetoothSocket.class)
	public static class Socket extends ShadowBluetoothSocket {
		private StandInDevice.Link link;

		@Implementation
		@Override
		protected InputStream getInputStream() {
			return link.appInput;
		}

		@Implementation
		@Override
		protected OutputStream getOutputStream() {
			return link.appOutput;
		}

		@Implementation
		@Override
		protected void close() throws IOException {
			super.close();
			if (link != null)
				link.close();
		}
	}
}
