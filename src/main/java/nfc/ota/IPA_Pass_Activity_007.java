package nfc.ota;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.PureControl;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import java.security.SecureRandom;

import nfc.api.AccessRight;
import nfc.api.general_fun.String_Byte;

/**
 * The password client page, opened after the access-right page of a password client (argument
 * "DID", the right in AccessRight.temp_AccessData). Save queues the code, the client's name and
 * the right for the lock (a tbWifi_Request row with Flag '0', the code in hex, as comm_request
 * keeps it), starts a BLE sync that sends it (Check_AddPassword, Password_Done) and goes back.
 */
public class IPA_Pass_Activity_007 extends Fragment {
	private FragmentActivity fa;
	private LinearLayout ll;
	private String DID_Str;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fa = getActivity();
		ll = (LinearLayout) inflater.inflate(R.layout.ota_ipa_pass, container, false);
		DID_Str = getArguments().getString("DID");
		QuaretorMain_1.ll_head.setVisibility(View.GONE);
		ImageButton btn_l = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
		btn_l.setVisibility(View.VISIBLE);
		btn_l.setOnClickListener(onBackPress);
		ImageButton btn_r = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
		btn_r.setImageResource(R.drawable.a_save_n);
		btn_r.setVisibility(View.VISIBLE);
		btn_r.setOnClickListener(onSave);
		((TextView) ll.findViewById(R.id.titleText)).setText(R.string.ClientPassword);
		return ll;
	}

	@Override
	public void onResume() {
		super.onResume();
		MyApp.ListPage = "IPA_Pass_Activity_007";
	}

	View.OnClickListener onSave = new View.OnClickListener() {
		public void onClick(View v) {
			String code = ((EditText) ll.findViewById(R.id.inputPassword)).getText().toString().trim();
			String name = ((EditText) ll.findViewById(R.id.inputClientNM)).getText().toString().trim();
			if (code.equals("") || name.equals("")) {
				a_CustomDialog dlg = new a_CustomDialog(fa);
				dlg.show();
				dlg.setProgressBar(false);
				dlg.setTitleText(R.string.Msg_FieldWrong_title);
				dlg.setMessageText(R.string.Msg_FieldWrong_cont);
				return;
			}
			// the password client's own ID
			byte[] fid = new byte[16];
			new SecureRandom().nextBytes(fid);
			Infos.singleton(fa).append_tbWifi_Request(DID_Str, String_Byte.bytArrayToHex(fid), 0, "", 0, 0, 0, null, "0",
					String_Byte.bytArrayToHex(code.getBytes()), name, new AccessRight(fa).AR_Portion(AccessRight.temp_AccessData),
					0, 0, "tbWifi_Request");
			fa.getSupportFragmentManager().popBackStack();
			if (QuaretorMain_1.EnableBlueTooth()) {
				new ClearGlobal_Var();
				PureControl.StartScan(DID_Str, "Sync_Only");
			}
		}
	};

	View.OnClickListener onBackPress = new View.OnClickListener() {
		public void onClick(View v) {
			fa.getSupportFragmentManager().popBackStack();
		}
	};
}
