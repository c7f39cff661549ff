/*
 * Shows the terminal's text and sizes its font so that a full screen of TerminalEmulator.COLUMNS
 * by ROWS characters fits the view. textView is looked up in onActivityCreated, so autoSizeFont
 * works only after that and after layout has given the view its width and height.
 */
package ru.jalrerex.barsterminal;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.jalrerex.barsterminal.backend.TerminalEmulator;

public class TerminalFragment extends Fragment {
	public TextView textView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.terminal, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		textView = (TextView) getView().findViewById(R.id.teminalText);
	}

	/**
	 * First picks the largest pixel size, counting down from 100, at which a row of W characters
	 * is narrower than the view. It then keeps shrinking from that size until ROWS line heights
	 * fit the height. If nothing fits the width, the first loop ends at 10 with 11 px set, and the
	 * second loop is skipped.
	 */
	public void autoSizeFont() {
		String sw = "";
		for(int i=0; i<TerminalEmulator.COLUMNS; i++) {
			sw +="W";
		}		
        int width = textView.getWidth();
        int height = textView.getHeight();
        // Start at 100 px and shrink the font
        // until a full row fits the view width
        int sz;
        for(sz=100; sz>10; sz--) {
        	textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sz);	
            Paint paint = textView.getPaint();
            
            float textWidth = paint.measureText(sw); 
        	if (textWidth < width) {
        		// Fit!
        		break;
        	}
        }
        // Shrink further until all rows fit the view height.
        for(; sz>10; sz--) {
        	textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sz);	
        	int th = textView.getLineHeight();
        	if (th*TerminalEmulator.ROWS <= height) {
        		// Fit!
        		break;
        	}
        }
	}
}
