package ru.jalrerex.barsterminal.keyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;

import java.util.List;

/**
 * Numeric keyboard whose rows fill the whole screen width.
 */
public class CustomKeyboardView extends KeyboardView {

	public CustomKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Spreads the keys of each row evenly over the screen width. Keys of one row share their y.
	 */
	public void RecalculateWidth() {
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		List<Keyboard.Key> keys = getKeyboard().getKeys();
		int start = 0;
		for (int i = 1; i <= keys.size(); i++) {
			if (i == keys.size() || keys.get(i).y != keys.get(start).y) {
				int width = screenWidth / (i - start);
				for (int k = start; k < i; k++) {
					keys.get(k).x = (k - start) * width;
					keys.get(k).width = width - keys.get(k).gap;
				}
				start = i;
			}
		}
		invalidateAllKeys();
	}

	public void showWithAnimation(Animation animation) {
		setVisibility(View.VISIBLE);
		startAnimation(animation);
	}
}
