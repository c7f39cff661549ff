package ru.jalrerex.barsterminal.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ru.jalrerex.barsterminal.MainActivity;
import ru.jalrerex.barsterminal.R;
import ru.jalrerex.barsterminal.keyboard.CustomKeyboardView;

/**
 * Stand-in for the parts of Android that Robolectric leaves to the test: the activity stack
 * (starting what the app asks for, handing results back, resuming the one below), the system's
 * "enable Bluetooth" dialog, and the surfaces of SurfaceViews, drawn into bitmaps.
 */
public class Host {
	/** What the user answers in the "enable Bluetooth" dialog. */
	public int enableAnswer = Activity.RESULT_OK;

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Integer> requestCodes = new ArrayList<Integer>();
	private final List<BitmapSurface> surfaces = new ArrayList<BitmapSurface>();

	/** Launches the app as its launcher icon would. */
	public MainActivity launch() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		stack.add(main);
		requestCodes.add(-1);
		settle(300);
		return main.get();
	}

	/** The activity in front, null once the app has closed. */
	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs the main looper for about ms milliseconds, doing the host's part as things happen. */
	public void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			follow();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Settles until the check holds, at most ms milliseconds; tells whether it held. */
	public boolean waitFor(long ms, java.util.function.BooleanSupplier check) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			settle(50);
			if (check.getAsBoolean())
				return true;
		}
		return false;
	}

	private void follow() {
		if (stack.isEmpty())
			return;
		Activity top = top();
		Intent started = shadowOf(top).getNextStartedActivity();
		if (started != null) {
			ShadowActivity.IntentForResult forResult = shadowOf(top).getNextStartedActivityForResult();
			int requestCode = forResult != null ? forResult.requestCode : -1;
			if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(started.getAction())) {
				if (enableAnswer == Activity.RESULT_OK)
					shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
				deliver(top, requestCode, enableAnswer, null);
			} else {
				push(started, requestCode);
			}
		} else if (top.isFinishing()) {
			pop();
		}
	}

	private void push(Intent intent, int requestCode) {
		ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
		below.pause();
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		stack.add(controller); // in front from its start, as Android has it
		requestCodes.add(requestCode);
		controller.setup();
		below.stop();
		makeSurfaces(controller.get().getWindow().getDecorView());
	}

	private void pop() {
		ActivityController<? extends Activity> gone = stack.remove(stack.size() - 1);
		int requestCode = requestCodes.remove(requestCodes.size() - 1);
		gone.pause();
		for (BitmapSurface surface : new ArrayList<BitmapSurface>(surfaces)) {
			if (surface.view.getContext() == gone.get()) {
				for (SurfaceHolder.Callback callback : shadowOf(surface.view).getFakeSurfaceHolder().getCallbacks())
					callback.surfaceDestroyed(surface);
				surfaces.remove(surface);
			}
		}
		if (!stack.isEmpty()) {
			ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
			below.restart();
			if (requestCode >= 0) {
				ShadowActivity shadow = shadowOf(gone.get());
				deliver(below.get(), requestCode, shadow.getResultCode(), shadow.getResultIntent());
			}
			below.resume().windowFocusChanged(true);
		}
		gone.stop().destroy();
	}

	private static void deliver(Activity activity, int requestCode, int resultCode, Intent data) {
		ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onActivityResult",
				ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, resultCode),
				ClassParameter.from(Intent.class, data));
	}

	/** Makes the surface of each SurfaceView, as the window manager would once it is laid out. */
	private void makeSurfaces(View view) {
		if (view instanceof SurfaceView) {
			BitmapSurface surface = new BitmapSurface((SurfaceView) view);
			surfaces.add(surface);
			for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceCreated(surface);
				callback.surfaceChanged(surface, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				makeSurfaces(((ViewGroup) view).getChildAt(i));
		}
	}

	/** Taps the row of a list in the top activity that shows the text, as a finger would. */
	public boolean pick(String text) {
		boolean picked = pick(top().getWindow().getDecorView(), text);
		settle(200);
		return picked;
	}

	private static boolean pick(View view, String text) {
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getCount(); i++) {
				Object item = list.getItemAtPosition(i);
				if (item instanceof TextView && text.contentEquals(((TextView) item).getText())) {
					((View) item).performClick();
					return true;
				}
				if (text.equals(item)) {
					list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
					return true;
				}
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (pick(((ViewGroup) view).getChildAt(i), text))
					return true;
			}
		}
		return false;
	}

	/** Types the text on a hardware keyboard. */
	public void type(String text) {
		for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()))
			top().dispatchKeyEvent(event);
		settle(200);
	}

	/** Taps the key with the label on the numeric keyboard, as a finger would. */
	public void tapKey(String label) {
		CustomKeyboardView keyboard = (CustomKeyboardView) top().findViewById(R.id.keyboard_view);
		for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
			if (label.contentEquals(key.label)) {
				long now = SystemClock.uptimeMillis();
				int x = key.x + key.width / 2, y = key.y + key.height / 2;
				keyboard.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
				keyboard.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
		settle(200);
	}

	/** A screenshot of the top activity, its surfaces included, as a PNG file. */
	public void screenshot(String path) throws IOException {
		try (FileOutputStream out = new FileOutputStream(path)) {
			snapshot().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** What the top activity shows, its surfaces included. */
	public Bitmap snapshot() {
		View decor = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		for (BitmapSurface surface : surfaces) {
			if (surface.view.getContext() == top()) {
				int[] at = new int[2];
				surface.view.getLocationInWindow(at);
				synchronized (surface) {
					canvas.drawBitmap(surface.shown, at[0], at[1], null);
				}
			}
		}
		return bitmap;
	}

	/** Stops what the app left running: the link, the terminal, the plots' drawing. */
	public void close() {
		while (stack.size() > 1) {
			top().finish();
			pop();
		}
		if (!stack.isEmpty()) {
			if (!top().isFinishing())
				top().onOptionsItemSelected(new RoboMenuItem(R.id.menu_exit));
			ActivityController<? extends Activity> main = stack.remove(0);
			main.pause().stop().destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A surface that draws into a bitmap; what is posted is what a screenshot shows. */
	static class BitmapSurface implements SurfaceHolder {
		final SurfaceView view;
		Bitmap shown;
		private Bitmap drawing;

		BitmapSurface(SurfaceView view) {
			this.view = view;
			shown = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
					Bitmap.Config.ARGB_8888);
			drawing = shown.copy(Bitmap.Config.ARGB_8888, true);
		}

		@Override
		public Canvas lockCanvas() {
			return new Canvas(drawing);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			synchronized (this) {
				shown = drawing.copy(Bitmap.Config.ARGB_8888, false);
			}
		}

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, drawing.getWidth(), drawing.getHeight());
		}

		@Override
		public void addCallback(Callback callback) {
		}

		@Override
		public void removeCallback(Callback callback) {
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void setFixedSize(int width, int height) {
		}

		@Override
		public void setSizeFromLayout() {
		}

		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}

		@Override
		public Surface getSurface() {
			return null;
		}
	}
}
