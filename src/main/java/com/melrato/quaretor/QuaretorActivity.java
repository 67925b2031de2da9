package com.melrato.quaretor;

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

import quaretor.server.xml.ParamConvert;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.ota.api.UtilityApi;
import com.melrato.keybutler.ota.model.NetcodeSettings;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import java.util.ArrayList;

/**
 * The locks this phone administers, to pick the one a new client is added to (a Fragment). The
 * argument "input_mode" (MyApp.OnlyList_*) says which client: 7 a phone (the account found by the
 * add-client page), 11 a card or fob, 12 a password, 15 a known card; the chosen lock opens the
 * access-right page for that client. 13 (NetCode) and 14 (VariCode) ask the cloud for a code of
 * the chosen lock and show it. Only locks whose model takes that kind of client are listed.
 */
public class QuaretorActivity extends Fragment {
	private FragmentActivity fa;
	private LinearLayout ll;
	private Bundle mArgs;
	private int mode;
	private final ArrayList<String> DIDs = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fa = getActivity();
		mArgs = getArguments() == null ? new Bundle() : getArguments();
		mode = mArgs.getInt(MyApp.OnlyList_INPUT_MODE, 0);
		ll = (LinearLayout) inflater.inflate(R.layout.ota_choose_list, container, false);

		ImageButton btn_l = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
		btn_l.setImageResource(R.drawable.a_back_n);
		btn_l.setVisibility(View.VISIBLE);
		btn_l.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fa.getSupportFragmentManager().popBackStack();
			}
		});
		ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
		((TextView) ll.findViewById(R.id.titleText)).setText(R.string.UI_ChooseLock_title);

		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> supported = SupportList();
		ParamConvert ptc = new ParamConvert(fa);
		Cursor cursor = Infos.singleton(fa).W_db_Open("Run",
				"SELECT DeviceNM, DID_Str FROM tbDeviceList where (SN_Str='00' or SN_Str='0000') and HideLock<>'0'",
				null, fa, true, null, "");
		while (cursor.moveToNext()) {
			int index = ptc.getIndexByDID(cursor.getString(1));
			if (supported != null && (index < 0 || index >= supported.size() || !supported.get(index).equals("1")))
				continue;
			names.add(cursor.getString(0));
			DIDs.add(cursor.getString(1));
		}
		cursor.close();

		ListView lv = (ListView) ll.findViewById(R.id.lv_choose);
		lv.setAdapter(new ArrayAdapter<String>(fa, android.R.layout.simple_list_item_1, names));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onLockChosen(DIDs.get(position));
			}
		});
		ll.findViewById(R.id.tv_choose_empty).setVisibility(DIDs.isEmpty() ? View.VISIBLE : View.GONE);
		return ll;
	}

	@Override
	public void onResume() {
		super.onResume();
		QuaretorMain_1.ll_head.setVisibility(View.GONE);
	}

	/**
	 * The model list (MyApp.getParam) that says whether a lock takes this mode's client.
	 */
	private ArrayList<String> SupportList() {
		switch (mode) {
		case MyApp.OnlyList_MODE_OTA_Lock:
			return MyApp.getParam.IsBLE;
		case MyApp.OnlyList_IPA_Fob:
		case MyApp.OnlyList_MODE_ChooseCard:
			return MyApp.getParam.IsNFC_Card;
		case MyApp.OnlyList_IPA_Password:
			return MyApp.getParam.IsCode;
		case MyApp.OnlyList_NetCode:
			return MyApp.getParam.IsNetCode;
		case MyApp.OnlyList_VariCode:
			return MyApp.getParam.IsVariCode;
		default:
			return null;
		}
	}

	private void onLockChosen(String DID_Str) {
		if (mode == MyApp.OnlyList_NetCode || mode == MyApp.OnlyList_VariCode) {
			GetNetcode(DID_Str);
			return;
		}
		Bundle bundle = new Bundle(mArgs);
		bundle.putString("DID", DID_Str);
		if (mode == MyApp.OnlyList_MODE_OTA_Lock) {
			bundle.putInt(MyApp.ACCESS_MODE, MyApp.ACCESS_RIGHT_OTA_Add);
			bundle.putString(MyApp.Command_OTA_IPA, "Add_Client");
		} else {
			bundle.putInt(MyApp.ACCESS_MODE, MyApp.ACCESS_RIGHT_IPA);
			if (mode == MyApp.OnlyList_IPA_Password)
				bundle.putString(MyApp.Command_OTA_IPA, "Command_IPA_Pass");
			else if (mode == MyApp.OnlyList_MODE_ChooseCard)
				bundle.putString(MyApp.Command_OTA_IPA, "ChooseCard");
			else
				bundle.putString(MyApp.Command_OTA_IPA, "Command_IPA");
		}
		Fragment_Initial.Initial_FragParam(fa, new AccessRightActivity(), bundle, true, AccessRightActivity.TAG);
	}

	/**
	 * A code of the lock from the cloud (the default settings: from now, 1 hour, 6 digits), shown
	 * in the message box; the network call runs on a worker thread.
	 */
	private void GetNetcode(final String DID_Str) {
		final FragmentActivity activity = fa;
		new Thread() {
			public void run() {
				NetcodeSettings settings = new NetcodeSettings();
				settings.DID = DID_Str;
				ResultWithData result;
				try {
					result = UtilityApi.getNetcode(Infos.singleton().getToken(), settings.toApiData());
				} catch (Exception e) {
					// an answer it cannot read
					result = new ResultWithData(Result.CONNECTION_FAILED, null);
				}
				final ResultWithData rwd = result;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (rwd.result == Result.SUCCESS)
							MyHandler.ShowMsg(activity.getString(mode == MyApp.OnlyList_NetCode ? R.string.NetCode : R.string.VariCode),
									(String) rwd.data, activity.getString(R.string.close), true, activity);
						else
							MyHandler.ShowMsg(activity.getString(R.string.connection_failed),
									activity.getString(R.string.check_network_availability), activity.getString(R.string.close), true, activity);
					}
				});
			}
		}.start();
	}
}
