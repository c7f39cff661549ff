/*
 * Inflates the right_buttons layout and, once the host activity exists, wires its Enter, Up, Down
 * and Plot buttons to the matching listener fields of MainActivity.
 */
package ru.jalrerex.barsterminal;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class RightButtonsFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.right_buttons, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host must be a MainActivity, otherwise this cast throws ClassCastException; each
		// listener field is read once here, so it must already hold its listener when this runs.
		MainActivity main = (MainActivity)getActivity();
		{
			Button btn = (Button) getView().findViewById(R.id.btnEnter);
			btn.setOnClickListener(main.enterListener);
		}
		{
			Button btn = (Button) getView().findViewById(R.id.btnUp);
			btn.setOnClickListener(main.upListener);
		}
		{
			Button btn = (Button) getView().findViewById(R.id.btnDown);
			btn.setOnClickListener(main.downListener);
		}
		{
			Button btn = (Button) getView().findViewById(R.id.btnPlot);
			btn.setOnClickListener(main.plotListener);
		}
	}
}
