package ru.jalrerex.barsterminal.stubs;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.jalrerex.barsterminal.R;

/**
 * Starts the app under Robolectric as Android would, with the stand-in device paired and in
 * range, and plays the user's actions given in -Dactions (separated by ";"):
 * menu:connect|num_keyboard|xmodex|exit, click:VIEW_ID, pick:ROW_TEXT, key:TEXT (a hardware
 * keyboard), numkey:LABEL (the numeric keyboard), back, wait:MS, off, on (the device's power).
 * -Dfiles names files to put on the external storage. After each step it prints what the screen
 * shows and saves a screenshot to target/screen-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private final StandInDevice meter = new StandInDevice("Meter 01", "00:11:22:33:44:55");
	private final Host host = new Host();
	private int toasts = 0;

	@Test
	public void start() throws Exception {
		StandInRadio.turnOn(meter, new StandInDevice("Meter 02", "00:11:22:33:44:66"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (String name : System.getProperty("files", "").split(",")) {
			if (!name.isEmpty())
				Files.copy(new File(name).toPath(), new File(Environment.getExternalStorageDirectory(),
						new File(name).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		host.launch();
		host.settle(1000);
		show(0, "start");
		int step = 1;
		for (String action : System.getProperty("actions", "").split(";")) {
			if (action.isEmpty())
				continue;
			act(action);
			host.settle(1500);
			show(step++, action);
		}
		host.close();
	}

	private void act(String action) {
		String what = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
		String arg = action.substring(what.length()).replaceFirst("^:", "");
		Activity top = host.top();
		switch (what) {
		case "menu":
			top.onOptionsItemSelected(new RoboMenuItem(id("menu_" + arg)));
			break;
		case "click":
			top.findViewById(id(arg)).performClick();
			break;
		case "pick":
			host.pick(arg);
			break;
		case "key":
			host.type(arg);
			break;
		case "numkey":
			host.tapKey(arg);
			break;
		case "back":
			top.onBackPressed();
			break;
		case "wait":
			host.settle(Long.parseLong(arg));
			break;
		case "off":
			meter.powerOff();
			break;
		case "on":
			meter.powerOn();
			break;
		default:
			throw new IllegalArgumentException("unknown action " + action);
		}
	}

	private static int id(String name) {
		try {
			return R.id.class.getField(name).getInt(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("no view " + name);
		}
	}

	private void show(int step, String action) throws Exception {
		Activity top = host.top();
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("(toast) " + toast);
		}
		if (top == null) {
			System.out.println("== " + step + ": " + action + " -> the app has closed");
			return;
		}
		System.out.println("== " + step + ": " + action + " -> " + top.getClass().getSimpleName() + " \""
				+ top.getTitle() + "\"");
		print(top.getWindow().getDecorView());
		new File("target").mkdirs();
		host.screenshot("target/screen-" + step + ".png");
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
	}
}
