package ru.jalrerex.barsterminal.keyboard;

import android.app.Activity;
import android.inputmethodservice.KeyboardView;
import android.view.KeyEvent;

/**
 * Hands each key of the numeric keyboard to the activity as a key press and release with the
 * key's code, as a hardware key would come.
 */
public class BasicOnKeyboardActionListener implements KeyboardView.OnKeyboardActionListener {
	private Activity mTargetActivity;

	public BasicOnKeyboardActionListener(Activity targetActivity) {
		mTargetActivity = targetActivity;
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		mTargetActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, primaryCode));
		mTargetActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, primaryCode));
	}

	@Override
	public void onPress(int primaryCode) {
	}

	@Override
	public void onRelease(int primaryCode) {
	}

	@Override
	public void onText(CharSequence text) {
	}

	@Override
	public void swipeLeft() {
	}

	@Override
	public void swipeRight() {
	}

	@Override
	public void swipeDown() {
	}

	@Override
	public void swipeUp() {
	}
}
