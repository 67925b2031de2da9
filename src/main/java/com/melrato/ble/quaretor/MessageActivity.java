package com.melrato.ble.quaretor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.cloud_centric.API_GetBPSClient;
import com.melrato.quaretor.cloud_centric.API_Update_Client;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

/**
 * The message to a new phone client, opened by the access-right page (Pass_to_Message) with the
 * MyApp.MessageActivity_* arguments: it shows to whom and which right, and its send button gives
 * the client its credential through the cloud (API_Update_Client.SendCredential_V2_Post), which the
 * client's phone reads back at its sign-in or client sync; a client new to this phone then gets her
 * row as the cloud holds it (API_GetBPSClient "add"), her e-mail included, and the page goes back.
 * The calls run on a worker thread; a failure is shown in the message box and the page stays.
 */
public class MessageActivity extends Fragment {
	private FragmentActivity fa;
	private LinearLayout ll;
	private Bundle mArgs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fa = getActivity();
		mArgs = getArguments();
		ll = (LinearLayout) inflater.inflate(R.layout.ota_message, container, false);
		QuaretorMain_1.ll_head.setVisibility(View.GONE);
		((TextView) ll.findViewById(R.id.titleText)).setText(R.string.UI_Message_title);
		((TextView) ll.findViewById(R.id.tv_msg_account)).setText(mArgs.getString(MyApp.MessageActivity_ClientNM) + " ("
				+ mArgs.getString(MyApp.MessageActivity_Account) + ")");
		((TextView) ll.findViewById(R.id.tv_msg_access)).setText(mArgs.getString(MyApp.MessageActivity_AccessRight));
		ImageButton btn_l = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
		btn_l.setVisibility(View.VISIBLE);
		btn_l.setOnClickListener(onBackPress);
		ImageButton btn_r = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
		btn_r.setImageResource(R.drawable.a_next_n);
		btn_r.setVisibility(View.VISIBLE);
		btn_r.setOnClickListener(onSend);
		return ll;
	}

	View.OnClickListener onSend = new View.OnClickListener() {
		public void onClick(View v) {
			final String FID_Str = mArgs.getString(MyApp.MessageActivity_FID_Str);
			final Credential credential = (Credential) mArgs.getSerializable(MyApp.MessageActivity_CredentialStr);
			new Thread() {
				public void run() {
					final String result = API_Update_Client.SendCredential_V2_Post(FID_Str, credential);
					String DID_Str = mArgs.getString(MyApp.MessageActivity_DID);
					if (result.equals("Success") && Infos.singleton().getSN_Str_Client(DID_Str, FID_Str).equals(""))
						API_GetBPSClient.GetBPSClient_V2_Post(DID_Str, FID_Str, "add");
					fa.runOnUiThread(new Runnable() {
						public void run() {
							if (result.equals("Success"))
								fa.getSupportFragmentManager().popBackStack();
							else
								MyHandler.ShowMsg(fa.getString(R.string.connection_failed), result, fa.getString(R.string.close), true, fa);
						}
					});
				}
			}.start();
		}
	};

	View.OnClickListener onBackPress = new View.OnClickListener() {
		public void onClick(View v) {
			fa.getSupportFragmentManager().popBackStack();
		}
	};
}
