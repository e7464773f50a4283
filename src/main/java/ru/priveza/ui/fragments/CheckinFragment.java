/*
 * Inflates the chekin_fragment layout as the fragment's view without attaching it to the
 * container, and adds no behaviour of its own.
 */
package ru.priveza.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.priveza.R;

public class CheckinFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.chekin_fragment, container, false);
	}
}
