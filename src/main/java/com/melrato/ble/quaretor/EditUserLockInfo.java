package com.melrato.ble.quaretor;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.SummaryMaker;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.cloud_centric.API_Suspend_Client;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import nfc.api.API_DB_Check_Write;
import nfc.api.API_General_Fun;
import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;

/**
 * One client of a lock (arguments "DID" and "FID_Str"), opened from the lock's page: its name, type
 * and right. This phone's own entry can be renamed: the name is the user's, which the lock's next
 * sync sends over BLE or NFC (tbDeviceList.UR_NM_Sync). Another client's right is edited on the
 * access-right page ("AR_Update"); the client can be suspended or resumed (in the cloud too) and
 * deleted. The lock's next sync takes each change to the lock (SyncData).
 */
public class EditUserLockInfo extends Fragment {

	/** The client of the open page. */
	private static String get_DID_Str = "", get_FID_Str = "";

	private FragmentActivity fa;
	private LinearLayout ll;
	private String UserNM = "", SuspendFlag = "";

	/**
	 * Takes back the right edited on the access-right screen (an update not made through the
	 * cloud): the client's right, marked for the lock's next sync.
	 */
	public static void BackFromAccess(AccessData data) {
		AccessRight.SaveAccessRight(data, get_DID_Str, get_FID_Str, "");
		Mark("AccessSync", "1");
	}

	private static void Mark(String column, String value) {
		ContentValues cv = new ContentValues();
		cv.put(column, value);
		Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[] { get_DID_Str, get_FID_Str },
				MyApp.mContext, false, cv, "tbClientList");
		ParamActivity_1.MakeDeviceChange(get_DID_Str);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fa = super.getActivity();
		ll = (LinearLayout) inflater.inflate(R.layout.edit_user_lock_info, container, false);
		get_DID_Str = getArguments().getString("DID");
		get_FID_Str = getArguments().getString("FID_Str");
		ll.findViewById(R.id.btn_client_rename).setOnClickListener(onRenameClick);
		ll.findViewById(R.id.btn_client_right).setOnClickListener(onRightClick);
		ll.findViewById(R.id.btn_client_suspend).setOnClickListener(onSuspendClick);
		ll.findViewById(R.id.btn_client_delete).setOnClickListener(onDeleteClick);
		return ll;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (QuaretorMain_1.DID_Denounce(get_DID_Str))
			return;
		InitialSet();
		ShowClient();
	}

	private void InitialSet() {
		QuaretorMain_1.ll_head.setVisibility(View.GONE);
		ImageButton ib = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
		ib.setImageResource(R.drawable.a_back_n);
		ib.setVisibility(View.VISIBLE);
		ib.setOnClickListener(onBackPress);
		ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
	}

	/** The client's row and right; this phone's own entry offers only the rename. */
	private void ShowClient() {
		Cursor c = Infos.singleton().W_db_Open("Run", "SELECT UserName, IsCard, SuspendFlag FROM tbClientList where DID_Str= ? and FID_Str= ?",
				new String[] { get_DID_Str, get_FID_Str }, MyApp.mContext, true, null, "");
		String type = "";
		if (c.moveToFirst()) {
			UserNM = c.isNull(0) ? "" : c.getString(0);
			type = c.isNull(1) ? "" : c.getString(1);
			SuspendFlag = c.isNull(2) ? "" : c.getString(2);
		}
		c.close();
		((TextView) ll.findViewById(R.id.titleText)).setText(UserNM);
		((TextView) ll.findViewById(R.id.tv_client_type)).setText(TypeName(fa, type));
		byte[] ar = ClientRight();
		AccessRight_4byte.temp_AR_4byte codeRight = ClientRight_4byte();
		String right = codeRight != null ? SummaryMaker.make(fa, codeRight)
				: ar == null ? "" : new SummaryMaker(fa, AccessRight.ToAccessData(ar)).make();
		if (SuspendFlag.equals("1"))
			right = fa.getString(R.string.client_page_suspended) + " " + right;
		((TextView) ll.findViewById(R.id.tv_client_right)).setText(right);
		((Button) ll.findViewById(R.id.btn_client_suspend)).setText(SuspendFlag.equals("1") ? R.string.client_page_resume
				: R.string.client_page_suspend);
		boolean mine = get_FID_Str.equalsIgnoreCase(Infos.singleton().getFid());
		ll.findViewById(R.id.btn_client_rename).setVisibility(mine ? View.VISIBLE : View.GONE);
		ll.findViewById(R.id.ll_client_actions).setVisibility(mine ? View.GONE : View.VISIBLE);
	}

	/** The client's stored right (16 bytes), or null. */
	private static byte[] ClientRight() {
		Cursor c = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbAccessRight where DID_Str= ? and FID_Str= ?",
				new String[] { get_DID_Str, get_FID_Str }, MyApp.mContext, true, null, "");
		byte[] ar = AccessRight.TransferDB_Access(c);
		c.close();
		return ar;
	}

	/** The stored right of a code lock's client (its 4-byte entries), or null. */
	private static AccessRight_4byte.temp_AR_4byte ClientRight_4byte() {
		AccessRight_4byte.temp_AR_4byte ar = Infos.singleton().getAR_4byte(get_DID_Str, get_FID_Str);
		return ar.AR_4byte.isEmpty() ? null : ar;
	}

	/** The word for a client kind (tbClientList.IsCard): phone, card or code. */
	static String TypeName(FragmentActivity fa, String type) {
		if (type.equals("M") || type.equals("O"))
			return fa.getString(R.string.ClientPhone);
		if (type.equals("C"))
			return fa.getString(R.string.ClientCard);
		if (type.equals("P"))
			return fa.getString(R.string.ClientPassword);
		return type;
	}

	OnClickListener onRenameClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final EditText input = new EditText(fa);
			input.setText(UserNM);
			new AlertDialog.Builder(fa).setTitle(R.string.client_page_rename).setView(input)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Rename(input.getText().toString().trim());
						}
					}).setNegativeButton(R.string.cancel, null).show();
		}
	};

	/** The user's name, on each of the user's entries; every lock gets it at its next sync. */
	private void Rename(String name) {
		if (name.equals(""))
			return;
		ContentValues cv = new ContentValues();
		cv.put("UseNM", name);
		Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, cv, "tbParam");
		cv = new ContentValues();
		cv.put("UserName", name);
		Infos.singleton().W_db_Open("Update", "FID_Str= ?", new String[] { get_FID_Str }, MyApp.mContext, false, cv, "tbClientList");
		cv = new ContentValues();
		cv.put("UR_NM_Sync", "1");
		Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, cv, "tbDeviceList");
		ShowClient();
	}

	OnClickListener onRightClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			byte[] ar = ClientRight();
			// a right left for another page would be opened instead of the client's
			AccessRight.temp_AccessData = null;
			AccessRight_4byte.temp_AccessData = ClientRight_4byte();
			Bundle bundle = new Bundle();
			bundle.putInt(MyApp.ACCESS_MODE, MyApp.ACCESS_RIGHT_UPDATE);
			bundle.putString("DID", get_DID_Str);
			bundle.putString("FID_Str", get_FID_Str);
			bundle.putString(MyApp.Command_OTA_IPA, "AR_Update");
			bundle.putSerializable("ACCESS_DATA", ar == null ? null : AccessRight.ToAccessData(ar));
			Fragment_Initial.Initial_FragParam(fa, new AccessRightActivity(), bundle, true, AccessRightActivity.TAG);
		}
	};

	/** Suspends or resumes the client: on the lock at its next sync, and in the cloud for a phone client there. */
	OnClickListener onSuspendClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final boolean suspend = !SuspendFlag.equals("1");
			final String DID = get_DID_Str, FID = get_FID_Str;
			Mark("SuspendFlag", suspend ? "1" : "0");
			Mark("SuspendSync", "1");
			String type = Infos.singleton().getClientType(DID, FID);
			if (Infos.singleton().IsCloudCentri() && (type.equals("M") || type.equals("O"))) {
				new Thread() {
					public void run() {
						API_Suspend_Client.SuspendClient_V2_Post(DID, FID, suspend);
					}
				}.start();
			}
			ShowClient();
		}
	};

	OnClickListener onDeleteClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(fa).setTitle(R.string.client_page_delete_title).setMessage(R.string.client_page_delete_cont)
					.setPositiveButton(R.string.client_page_delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Delete();
						}
					}).setNegativeButton(R.string.cancel, null).show();
		}
	};

	/** The client goes to the lock's deleted clients, which its next sync removes from the lock. */
	private void Delete() {
		Infos.singleton().appendDeleteList(UserNM, get_DID_Str, "", get_FID_Str, Infos.singleton().getSN_Str_Client(get_DID_Str, get_FID_Str),
				Infos.singleton().GetEmailByFID(get_FID_Str), "tbDeleteList");
		API_General_Fun.DeletePureClient(get_DID_Str, get_FID_Str, MyApp.mContext);
		API_DB_Check_Write.SetDB_Mark("tbDeviceList", "NeedDel_Sync", "1", get_DID_Str, MyApp.mContext);
		ParamActivity_1.MakeDeviceChange(get_DID_Str);
		fa.getSupportFragmentManager().popBackStack();
	}

	OnClickListener onBackPress = new OnClickListener() {
		@Override
		public void onClick(View v) {
			fa.getSupportFragmentManager().popBackStack();
		}
	};
}
