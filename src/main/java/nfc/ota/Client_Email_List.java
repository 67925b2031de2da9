/*
 * Builds a list page from local tables when the view is made, then acts on the tapped row.
 * onCreateView reads the mode, fills names and FIDs through LoadEmails or LoadCards, and gives
 * names to an ArrayAdapter. onPick later maps the tapped position back to those same lists. The
 * back button and an e-mail pick both pop this page off the fragment back stack, while a card pick
 * opens the lock list page on top of it.
 */
package nfc.ota;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.QuaretorActivity;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import java.util.ArrayList;

/**
 * The clients known on this phone, to add one of them to another lock (a Fragment). "input_mode"
 * 8: the e-mails of the phone clients of the locks this phone administers (the ones
 * ChooseClient_Activity counts) and of deleted clients; the pick goes back to the add-client page,
 * which looks that e-mail up (ChooseClient_Activity.GoLockList). 15: the known cards; the pick
 * opens the lock list for that card.
 */
public class Client_Email_List extends Fragment {
	private static final int MODE_Client_Email_List = 8;
	private static final int MODE_Client_Email_List_4Card = 15;
	private FragmentActivity fa;
	private int mode;
	/**
	 * Holds one row per distinct name, in load order, and the adapter reads this list directly.
	 */
	private final ArrayList<String> names = new ArrayList<String>();
	/**
	 * Runs parallel to names, so each index holds the FID of the name at that index; e-mail rows
	 * store an empty string here.
	 */
	private final ArrayList<String> FIDs = new ArrayList<String>();

	public Client_Email_List() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fa = getActivity();
		// With no arguments or no mode key the mode is 0, so neither loader runs and only the
		// empty notice shows.
		mode = getArguments() == null ? 0 : getArguments().getInt(ChooseClient_Activity.INPUT_MODE, 0);
		LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.ota_choose_list, container, false);

		ImageButton btn_l = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
		btn_l.setImageResource(R.drawable.a_back_n);
		btn_l.setVisibility(View.VISIBLE);
		btn_l.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fa.getSupportFragmentManager().popBackStack();
			}
		});
		ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
		((TextView) ll.findViewById(R.id.titleText))
				.setText(mode == MODE_Client_Email_List_4Card ? R.string.UI_ChooseCard_title : R.string.UI_ChooseClient_title);

		if (mode == MODE_Client_Email_List_4Card)
			LoadCards();
		else if (mode == MODE_Client_Email_List)
			LoadEmails();

		ListView lv = (ListView) ll.findViewById(R.id.lv_choose);
		lv.setAdapter(new ArrayAdapter<String>(fa, android.R.layout.simple_list_item_1, names));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onPick(position);
			}
		});
		((TextView) ll.findViewById(R.id.tv_choose_empty)).setText(R.string.UI_ChooseClient_none);
		// This is decided once, because names is only filled while the view is created.
		ll.findViewById(R.id.tv_choose_empty).setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
		return ll;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hides the main tab page's shared head every time this page comes back into view, not
		// just the first time.
		QuaretorMain_1.ll_head.setVisibility(View.GONE);
	}

	private void LoadEmails() {
		// Keeps non-admin client rows that have an e-mail and are not IsCard 'P' or 'F', are not
		// this phone's own FID, and belong to a lock matching the tbDeviceList filter. Grouping by
		// FID_Str gives one row per client.
		Cursor cursor = Infos.singleton(fa).W_db_Open("Run", "SELECT Email FROM tbClientList where "
				+ "(SN_Str<>'00' and SN_Str<>'0000') and Email<> '' and IsCard <> 'P' and IsCard <>'F' "
				+ " and FID_Str<> ? and DID_Str in "
				+ "(select DID_Str from tbDeviceList where HideLock<>'0' and Otp1<>'0') "
				+ " group by FID_Str", new String[] { Infos.singleton(fa).getFid() }, fa, true, null, "");
		while (cursor.moveToNext())
			AddName(cursor.getString(0), "");
		cursor.close();
		// Deleted clients' e-mails are added after the current ones, and AddName skips any that
		// are already listed.
		cursor = Infos.singleton(fa).W_db_Open("Run",
				"SELECT DelEmail FROM tbDeleteList where DelEmail is not null and DelEmail<>''", null, fa, true, null, "");
		while (cursor.moveToNext())
			AddName(cursor.getString(0), "");
		cursor.close();
	}

	private void LoadCards() {
		// Only IsCard 'C' rows other than this phone's own FID are read, one per FID_Str, each
		// paired with its UserName.
		Cursor cursor = Infos.singleton(fa).W_db_Open("Run",
				"SELECT UserName, FID_Str FROM tbClientList where IsCard='C' and FID_Str<> ? group by FID_Str",
				new String[] { Infos.singleton(fa).getFid() }, fa, true, null, "");
		while (cursor.moveToNext())
			AddName(cursor.getString(0), cursor.getString(1));
		cursor.close();
	}

	private void AddName(String name, String FID_Str) {
		// Duplicates are judged by name only, and the first FID stays. For example, two cards both
		// named "Door" with FIDs A and B give one row, "Door", carrying A.
		if (!names.contains(name)) {
			names.add(name);
			FIDs.add(FID_Str);
		}
	}

	private void onPick(int position) {
		if (mode == MODE_Client_Email_List_4Card) {
			Bundle bundle = new Bundle();
			bundle.putInt(MyApp.OnlyList_INPUT_MODE, MyApp.OnlyList_MODE_ChooseCard);
			// The position indexes names and FIDs alike, because AddName always adds to both
			// together and the adapter shows names in that order.
			bundle.putString("FID_Str", FIDs.get(position));
			bundle.putString("ClientNM", names.get(position));
			Fragment_Initial.Initial_FragParam(fa, new QuaretorActivity(), bundle, true, "QuaretorActivityFragment");
		} else {
			// back on the add-client page (its field is made anew), which then looks the e-mail up
			fa.getSupportFragmentManager().popBackStackImmediate();
			ChooseClient_Activity.GoLockList(names.get(position));
		}
	}
}
