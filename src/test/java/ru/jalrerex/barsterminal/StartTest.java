/*
 * Checks the main screen on a fresh launch with no link: the version label, the red state
 * indicator, the terminal's bitmap background, and that each control button is present.
 */
package ru.jalrerex.barsterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import org.junit.Test;

public class StartTest extends DriveApp {
	@Test
	public void mainScreenStarts() {
		MainActivity main = host.launch();

		assertEquals("v. 1.0:1", ((TextView) main.findViewById(R.id.version)).getText().toString());
		// Red marks that no link is up yet; a live link turns it green.
		assertEquals(Color.RED, ((ColorDrawable) main.findViewById(R.id.stateImage).getBackground()).getColor());
		assertTrue(main.mTerminalFragment.textView.getBackground() instanceof BitmapDrawable);
		for (int id : new int[] { R.id.btnEsc, R.id.btnLeft, R.id.btnRight, R.id.btnEnter, R.id.btnUp,
				R.id.btnDown, R.id.btnPlot })
			assertNotNull(main.findViewById(id));
	}
}
