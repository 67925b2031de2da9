/*
 * Lets the user pick the type of the pending code-lock right, kept in the shared static
 * AccessRight_4byte.temp_AccessData. onCreateView creates that right if none exists and checks the
 * radio button for its current type. A new choice writes the button's index back as the type and
 * pops the page off the back stack.
 */
package com.melrato.keybutler.accessright;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melrato.ble.quaretor.R;

import nfc.api.AccessRight_4byte;
import quaretor.server.xml.ParamConvert;

/**
 * The code-lock right type page: standard ("0"), one time ("1") or technician ("2"). The choice
 * goes into the pending right (AccessRight_4byte.temp_AccessData) and the page returns.
 */
public class AR_Standard_Onece extends Fragment {

	/**
	 * The index of each button is its type string, so this order must stay standard, one time,
	 * technician.
	 */
	private static final int[] TYPES = { R.id.ar_type_standard, R.id.ar_type_one_time, R.id.ar_type_technician };

	/**
	 * Set in onCreateView; both listeners use it to pop the page.
	 */
	public static FragmentActivity fa;
	public LinearLayout ll;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fa = super.getActivity();
		ll = (LinearLayout) inflater.inflate(R.layout.ar_standard_onece, container, false);
		String DID = getArguments().getString("DID");
		// Only creates a right when none is pending, passing 3 to AssignedAR when IsCodeLock_KIC
		// returns "kic" and 10 otherwise.
		if (AccessRight_4byte.temp_AccessData == null)
			AccessRight_4byte.temp_AccessData = new AccessRight_4byte()
					.AssignedAR(new ParamConvert(fa).IsCodeLock_KIC(DID).equals("kic") ? 3 : 10);

		((TextView) ll.findViewById(R.id.titleText)).setText(R.string.access_type);
		ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
		ImageButton back = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
		back.setImageResource(R.drawable.a_back_n);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(onBackClick);

		RadioGroup group = (RadioGroup) ll.findViewById(R.id.ar_type_group);
		String type = AccessRight_4byte.temp_AccessData.AR_Type;
		// For example, type "1" checks the one-time button; a type outside "0" to "2" leaves no
		// button checked.
		for (int i = 0; i < TYPES.length; i++)
			if (Integer.toString(i).equals(type))
				group.check(TYPES[i]);
		// The listener is attached after the preselection, so the initial check neither writes the
		// type nor closes the page.
		group.setOnCheckedChangeListener(onTypeChecked);
		return ll;
	}

	private RadioGroup.OnCheckedChangeListener onTypeChecked = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			for (int i = 0; i < TYPES.length; i++)
				if (TYPES[i] == checkedId)
					AccessRight_4byte.temp_AccessData.AR_Type = Integer.toString(i);
			fa.getSupportFragmentManager().popBackStack();
		}
	};

	private View.OnClickListener onBackClick = new View.OnClickListener() {
		public void onClick(View v) {
			fa.getSupportFragmentManager().popBackStack();
		}
	};
}
