/*
 * Inflates the left button strip and connects its Esc, Right and Left buttons to click listeners
 * held by the host MainActivity.
 */
package ru.jalrerex.barsterminal;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/******************************************************************************
 * Левые экранные кнопки для ноутбуков
 *****************************************************************************/
public class LeftButtonsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.left_buttons, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host must be a MainActivity; any other host makes this cast throw
		// ClassCastException.
		MainActivity activity = (MainActivity) getActivity();

		// getView() is not null here because onCreateView has already returned the inflated
		// layout.
		Button btnEsc = (Button) getView().findViewById(R.id.btnEsc);
		btnEsc.setOnClickListener(activity.escListener);

		Button btnRight = (Button) getView().findViewById(R.id.btnRight);
		btnRight.setOnClickListener(activity.rightListener);

		Button btnLeft = (Button) getView().findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(activity.leftListener);
	}
}
