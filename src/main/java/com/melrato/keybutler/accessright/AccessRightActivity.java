/*
 * Edits a lock client's access right (a mode, with dates, times, repeats and counts) and hands the
 * encoded right on according to the command passed in the arguments. onCreateView reads the DID,
 * FID and command into static fields. It seeds the mode, date-time, repeat and counting managers
 * from a pending right, a serialized AccessData or defaults; for code locks it swaps in a layout
 * driven by AccessRight_4byte.temp_AccessData. The save button checks the managers and encodes the
 * right, then saveAndFinish stores it, syncs it with the cloud, opens the message page through
 * Pass_to_Message, or starts the IPA steps. Nearly all state is static, so listeners and helpers
 * see the values from the latest onCreateView.
 */
package com.melrato.keybutler.accessright;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.wifi_prepare.Wifi_Sync;

import code.free.bipass.Code_FreeMode;

import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.PureControl;
import com.melrato.quaretor.cloud_centric.API_GetBPSClient;
import com.melrato.quaretor.cloud_centric.API_Suspend_Client;
import com.melrato.quaretor.cloud_centric.API_Update_Client;
import com.melrato.quaretor.cloud_centric.Data_Add_Client;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.ble.quaretor.EditUserLockInfo;
import com.melrato.ble.quaretor.MessageActivity;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.P2P_Activity;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.manager.CountingManager;
import com.melrato.keybutler.accessright.manager.DateTimeManager;
import com.melrato.keybutler.accessright.manager.DurationManager;
import com.melrato.keybutler.accessright.manager.ModeManager;
import com.melrato.keybutler.accessright.manager.MonthManager;
import com.melrato.keybutler.accessright.manager.RepeatManager;
import com.melrato.keybutler.accessright.manager.WeekManager;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Count;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.accessright.model.Repeat;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.debug.MyLog;
import com.melrato.keybutler.util.ui.Dialogs;

import general.ssl.nfc.AESencrypt;
import general.ssl.nfc.Call_SSL;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.GlobalVar;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;
import nfc.ota.API_OTA_Prepare;
import nfc.ota.IPA_Pass_Activity_007;

/**
 * Fragment whose listeners and helpers are mostly static and share static fields, so static entry
 * points such as onConfirm and checkAllManagers work only after onCreateView has filled those
 * fields.
 */
public class AccessRightActivity extends Fragment {
	public final static String TAG = "AccessRightActivity";
	/**
	 * Host activity stored by onCreateView; the static helpers use it for dialogs, strings and the
	 * fragment manager.
	 */
	public static FragmentActivity fa;
	public LinearLayout ll;
	/**
	 * Read from the arguments under MyApp.ACCESS_MODE (0 when absent); it picks the title and is
	 * passed on to the message page.
	 */
	private static int mAccessMode;
	/**
	 * ModeManager is built on every init, but the other three managers are rebuilt only for the
	 * duration, week and month modes. For all-time or one-time they keep what an earlier init
	 * stored, so readers check the mode first.
	 */
	private static CountingManager mCountingManager;
	private static DateTimeManager mDateTimeManager;
	private static ModeManager mModeManager;
	private static RepeatManager mRepeatManager;
	/**
	 * Cleared by each init of the managers and set by setModified.
	 */
	private boolean mIsModified;
	private TextView tv_AR_pattern, tv_AR_Type;
	private LinearLayout rl_AccessPattern, rl_AR_Type;
	/**
	 * UserNM and Account name the client for the message page; AR_Type is the code-lock right type
	 * as a string ("1", "2" or other), with "0" standing in when none is set.
	 */
	private static String UserNM = "", Account = "", AR_Type = "0";
	/**
	 * "kic" when this lock's netcode_schedule entry is "kic", otherwise empty. It picks the
	 * smaller code-lock buffers, the default AssignedAR argument of 3 instead of 10, and the "kic"
	 * credential version.
	 */
	private static String codelock_kic = "";
	/**
	 * GetIPA_Command decides what saving does: "Add_Client", "AR_Update", "Command_IPA_Pass",
	 * "Command_IPA" or "ChooseCard".
	 */
	private static String GetIPA_Command = "", get_DID_Str = "", get_FID_Str = "";
	private static ParamConvert getParam_Obj;
	private static a_CustomDialog dlg_wait;
	/**
	 * HasDone is reset in onCreateView and set once a cloud suspend succeeds, so the second pass
	 * of saveAndFinish neither pops the page nor suspends again.
	 */
	private static boolean HasDone = false,Is07=true;

	// over 07
	View.OnClickListener onCodeLock_Click = new View.OnClickListener() {
		public void onClick(View v) {
			// With no pending code-lock right yet, a default from AssignedAR is used: 3 for a kic
			// lock, 10 otherwise.
			if (AccessRight_4byte.temp_AccessData == null)
				AccessRight_4byte.temp_AccessData = new AccessRight_4byte().AssignedAR(codelock_kic.equals("kic") ? 3 : 10);// default
																			// value
			Bundle bundle = new Bundle();
			bundle.putSerializable("4byte_AR_Data", AccessRight_4byte.temp_AccessData);
			bundle.putString("Command_OTA_IPA ", "Add_Client");

			// The right travels in the bundle and the static is cleared. The code-lock confirm
			// listener reads the static again, so it must be set again before saving.
			AccessRight_4byte.temp_AccessData = null;
			Fragment_Initial.Initial_FragParam(fa, new Code_FreeMode(), bundle, true, "Code_FreeModeFragmentFragment");

		}
	};

	// choose access right pattern
	View.OnClickListener OnAR_Type = new View.OnClickListener() {
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			// The type page gets the DID and the same Add_Client command, under the key with a
			// trailing space that onCreateView also reads.
			bundle.putString("DID", get_DID_Str);
			bundle.putString("Command_OTA_IPA ", "Add_Client");

			Fragment_Initial.Initial_FragParam(fa, new AR_Standard_Onece(), bundle, true,
					"AR_Standard_OneceFragment");
		}
	};
	/**
	 * Save path for ordinary locks: check the managers, gather their values into a map, convert it
	 * to AccessData, save, then log. Logging uses only the application context, so it still works
	 * after saveAndFinish has popped this page.
	 */
	private static View.OnClickListener onConfirmClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Null means every manager passed its check; any other value is the warning shown
			// instead of saving.
			String msg = checkAllManagers();
			if (msg == null) {
				Map<String, Object> m = collectAllData_NDK();
				AccessData accessData = new NDK_Convert2AccessData().getAccessData(m);
				saveAndFinish(accessData);
				log(m, accessData);
			} else {
				Dialogs.showConfirmDialog(fa, fa.getString(R.string.Warning), msg, null);
			}
		}
	};
	/**
	 * Save path for code locks: builds get_data as four header bytes followed by the masked
	 * portion that AR_Portion makes from the pending 4-byte right.
	 */
	private static View.OnClickListener onConfirmClick_CodeLock = new View.OnClickListener() {
		public void onClick(View v) {

			String msg = checkAllManagers();
			if (msg == null) {

				// The pattern buffer has room for 10 four-byte patterns (40 bytes), or 3 (12
				// bytes) for a kic lock. get_data must hold the 4 header bytes plus whatever
				// AR_Portion returns.
				byte[] get_data = new byte[52];
				byte[] get_4byte_ar = new byte[40];
				if (codelock_kic.equals("kic")) {
					get_data = new byte[24];
					get_4byte_ar = new byte[12];
				}
				// The header starts as type 0x80, mask 0x80, tech 0x00 and tech mask 0x00. Type
				// "1" adds 0x02 to type and mask (both become 0x82); type "2" adds 0x04 to tech
				// and tech mask; any other type keeps the start values.
				byte[] ar_Type = new byte[1];
				ar_Type[0] = (byte) 0x80;
				byte[] Maskbyte = new byte[1];
				Maskbyte[0] = (byte) 0x80;
				byte[] Techbyte = new byte[1];
				Techbyte[0] = (byte) 0x00;
				byte[] TechMask = new byte[1];
				TechMask[0] = (byte) 0x00;
				if (AccessRight_4byte.temp_AccessData.AR_Type != null
						&& AccessRight_4byte.temp_AccessData.AR_Type.equals("1")) {
					ar_Type[0] = (byte) (ar_Type[0] + (byte) 0x02);
					Maskbyte[0] = (byte) (Maskbyte[0] + (byte) 0x02);
				} else if (AccessRight_4byte.temp_AccessData.AR_Type != null
						&& AccessRight_4byte.temp_AccessData.AR_Type.equals("2")) {
					Techbyte[0] = (byte) (Techbyte[0] + (byte) 0x04);
					TechMask[0] = (byte) (TechMask[0] + (byte) 0x04);
				}
				// Kept in the static so that Pass_to_Message can parse it into the credential's
				// client_type; null or empty becomes "0".
				AR_Type = AccessRight_4byte.temp_AccessData.AR_Type;
				if (AR_Type == null || AR_Type.equals("")) {
					AR_Type = "0";
				}

				// Header order is mask, type, tech mask, tech.
				get_data[0] = Maskbyte[0];
				get_data[1] = ar_Type[0];
				get_data[2] = TechMask[0];
				get_data[3] = Techbyte[0];

				AccessRight_4byte ar_obj = new AccessRight_4byte();
				// Pattern i fills bytes 4i to 4i+3, so the list must hold no more patterns than
				// the buffer has room for (10, or 3 for kic).
				for (int i = 0; i < AccessRight_4byte.temp_AccessData.AR_4byte.size(); i++) {
					for (int j = 0; j < 4; j++) {
						get_4byte_ar[i * 4 + j] = AccessRight_4byte.temp_AccessData.AR_4byte.get(i)[j];
					}
				}

				byte[] ar_byte = ar_obj.AR_Portion(get_DID_Str, "", get_4byte_ar);

				// The masked portion goes right after the four header bytes.
				for (int i = 0; i < ar_byte.length; ++i) {
					get_data[i + 4] = ar_byte[i];
				}

				// back from this page, then the message page opens
				fa.getSupportFragmentManager().popBackStack();
				// The raw flattened patterns go along too and become the credential's
				// dec_access_right.
				Pass_to_Message(get_data, get_4byte_ar);

			} else {
				Dialogs.showConfirmDialog(fa, fa.getString(R.string.Warning), msg, null);
			}
		}
	};

	/**
	 * Turns the masked portion (the 4-byte mask, then the right) into the summary text; a code
	 * lock's is the pending 4-byte right as chosen.
	 */
	private static String GetAR_Str(byte[] AR_Info) {
		if (getParam_Obj.IsCodeLock(get_DID_Str))
			return SummaryMaker.make(fa, AccessRight_4byte.temp_AccessData);
		NDK_Convert2AccessData convert_obj = new NDK_Convert2AccessData();
		// Skips the 4-byte mask before decoding, so only the right itself reaches the converter.
		AccessData AR_Data = convert_obj.Byte2AccessData(Arrays.copyOfRange(AR_Info, 4, AR_Info.length));
		SummaryMaker summaryMaker = new SummaryMaker(fa, AR_Data);
		return summaryMaker.make();
	}

	// add client
	private static void saveAndFinish(AccessData accessData) {
		// Every command except Add_Client leaves this screen at once, on the first pass only (the
		// suspend thread's second pass would pop the page below). Add_Client pops right before the
		// message page opens.
		if (GetIPA_Command != null && !(GetIPA_Command.equals("Add_Client")) && !HasDone) {
			fa.getSupportFragmentManager().popBackStack();
		}
		// ar_info is the unmasked encoding and get_data the same right with a mask added.
		// Add_Client sends get_data on; update and the IPA paths keep ar_info.
		byte[] ar_info = new NDK_Convert2AccessData().AccessData2Byte(accessData);
		byte[] get_data = new AccessRight(fa).AR_Portion_mask(ar_info);
		if (GetIPA_Command.equals("AR_Update")) {
			// A true result from ShowLeash stops the save with nothing stored.
			if (QuaretorMain_1.ShowLeash(get_DID_Str, true, fa))
				return;
			AccessRight.temp_AccessData = ar_info;
			String ClientReal_Type = Infos.singleton().getClientType(get_DID_Str, get_FID_Str);
			// Only client types "M" and "O" take the cloud path; other clients, or no cloud mode,
			// go to EditUserLockInfo.BackFromAccess.
			boolean is_adminMaster = ClientReal_Type.equals("M") || ClientReal_Type.equals("O");
			// Cloud_Centric
			if (Infos.singleton().IsCloudCentri() && is_adminMaster) {
				// The wait dialog is shown only on the first pass; the second pass comes from the
				// suspend thread.
				if (!HasDone) {
					dlg_wait.show();
					dlg_wait.setTitleText(R.string.please_wait);
					dlg_wait.setMessageText(R.string.please_wait);
				}

				// Index of this DID in the per-lock lists of MyApp.getParam.
				int position = new ParamConvert(MyApp.mContext).getIndexByDID(get_DID_Str);
				// When restore-on-update is "1" for this lock, the client is suspended in the
				// cloud first. Only after a "Success" result does the recursive call take the save
				// branch below. Any other result leaves the rights unsaved and is shown.
				if (MyApp.getParam.ar_update_with_restore.get(position).equals("1")
						&& !HasDone) {
					new Thread() {
						public void run() {
							// Runs on a worker thread because it calls the cloud service; on
							// "Success" the same thread re-enters saveAndFinish with HasDone set.
							String result = API_Suspend_Client.SuspendClient_V2_Post(get_DID_Str, get_FID_Str, false);
							String msg = result;

							if (result.equals("Success")) {
								HasDone = true;
								saveAndFinish(accessData);
							} else if (result.contains("NOT FOUND")) {
								// A not-found result is shown with the client's name appended.
								msg = "NOT FOUND_" + Infos.singleton().getUserNameByFID(get_FID_Str);
							} else if (!result.contains("You are not the admin")) {
								LogShow.Log_Show("Auth Check", "Suspend ConnectFail :");
							}
							// Dialog changes go through runOnUiThread, since this code runs on the
							// worker thread.
							if (!result.equals("Success")) {
								final String shown = msg;
								fa.runOnUiThread(new Runnable() {
									public void run() {
										dlg_wait.dismiss();
										Dialogs.showConfirmDialog(fa, fa.getString(R.string.Warning), shown, null);
									}
								});
							}
							// The Wi-Fi suspend runs after every suspend attempt, whatever its
							// result, and after the re-entered save.
							Wifi_Sync wifi_obj = new Wifi_Sync();
							wifi_obj.Wifi_ClientSuspend(get_DID_Str, get_FID_Str, fa, "0");
						}
					}.start();
				} else {
					// Any exception from the local save is ignored, and the cloud update below
					// still runs.
					try {
						AccessRight.SaveAccessRight(accessData, get_DID_Str, get_FID_Str, "");
					} catch (Exception e) {
					}
					CloudCentric_Handle(ar_info, dlg_wait);
				}
				// The cloud path ends here, so BackFromAccess and the IPA branches below are not
				// reached.
				return;
			}
			EditUserLockInfo.BackFromAccess(accessData);
		} else if (GetIPA_Command.equals("Add_Client")) {
			if (QuaretorMain_1.ShowLeash(get_DID_Str, true, fa))
				return;
			// Copies the 22 bytes after the 4-byte header (get_data has at least 26 bytes) into a
			// new pending portion.
			AccessRight.temp_AccessData = new byte[22];
			for (int i = 0; i < 22; ++i) {
				AccessRight.temp_AccessData[i] = get_data[i + 4];
			}
			// Add_Client leaves this page only here, just before the message page is opened.
			fa.getSupportFragmentManager().popBackStack();
			Pass_to_Message(get_data, ar_info);
		}

		// For the IPA and card commands the unmasked bytes are left in temp_AccessData for the
		// next step: the password page, or the BLE session that puts the lock in IPA mode with
		// this right for a card or fob.
		if (GetIPA_Command.equals("Command_IPA_Pass")) {
			AccessRight.temp_AccessData = ar_info;
			Bundle bundle = new Bundle();
			bundle.putString("DID", get_DID_Str);
			Fragment_Initial.Initial_FragParam(fa, new IPA_Pass_Activity_007(), bundle, true, "IPA_Pass_Activity_007");
		} else if (GetIPA_Command.equals("Command_IPA")) {
			AccessRight.temp_AccessData = ar_info;
			// this page's onStop clears the BLE job, so it stops before the session starts
			fa.getSupportFragmentManager().executePendingTransactions();
			// The scan starts only when Bluetooth is enabled; otherwise the pending bytes stay set
			// and nothing else happens.
			if (QuaretorMain_1.EnableBlueTooth()) {
				new ClearGlobal_Var();
				PureControl.StartScan(get_DID_Str, "Command_IPA");
			}
		} else if (GetIPA_Command.equals("ChooseCard"))
			AccessRight.temp_AccessData = ar_info;

	}

	/**
	 * Debug dump of the decoded right; MonthMark must have at least four entries.
	 */
	private static void log(Map<String, Object> params, AccessData AR_Data) {
		MyLog.d("StartDate", AR_Data.StartDate + "");
		MyLog.d("StartTime", AR_Data.StartTime + "");
		MyLog.d("Duration", AR_Data.Duration + "");
		MyLog.d("EndDate", AR_Data.EndDate + "");
		MyLog.d("EndTime", AR_Data.EndTime + "");
		MyLog.d("WeekMark", AR_Data.WeekMark + "");
		MyLog.d("MonthMark[0]", AR_Data.MonthMark[0] + "");
		MyLog.d("MonthMark[1]", AR_Data.MonthMark[1] + "");
		MyLog.d("MonthMark[2]", AR_Data.MonthMark[2] + "");
		MyLog.d("MonthMark[3]", AR_Data.MonthMark[3] + "");
		MyLog.d("PatternNO", AR_Data.PatternNO + "");

		SummaryMaker summaryMaker = new SummaryMaker(fa.getApplicationContext(), AR_Data);
		MyLog.d("Summary", summaryMaker.make());
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.fa = super.getActivity();
		this.ll = (LinearLayout) inflater.inflate(R.layout.access_right, container, false);
		// Reset so that a new save may run the cloud suspend again.
		HasDone = false;
		Intent intent = fa.getIntent();
		Bundle bundle = getArguments();
		AccessData AR_Data = null;
		// The arguments are read only when the host has an intent. The arguments bundle must then
		// exist and carry the command, because equals is called on it.
		if (intent != null) {
			mAccessMode = bundle.getInt(MyApp.ACCESS_MODE, 0);
			MyLog.d(TAG, "access mode = " + mAccessMode);
			get_DID_Str = bundle.getString("DID");
			get_FID_Str = bundle.getString("FID_Str");
			// The key has a trailing space; the listeners that pass it use the same spelling, and
			// any caller must too.
			GetIPA_Command = bundle.getString("Command_OTA_IPA ");
			if (GetIPA_Command.equals("Add_Client")) {
				Account = bundle.getString("email_mode");
				UserNM = bundle.getString("ClientNM");
			} else if (GetIPA_Command.equals("AR_Update")) {
				// the message page after an edit names the client whose right it is
				Account = Infos.singleton().GetEmailByFID(get_FID_Str);
				UserNM = Infos.singleton().getUserNameByFID(get_FID_Str);
			}
			ParamConvert pc = new ParamConvert(MyApp.mContext);
			int position = pc.getIndexByDID(get_DID_Str);
			codelock_kic = "";
			// position comes from getIndexByDID and indexes netcode_schedule.
			if (MyApp.getParam.netcode_schedule.get(position).equals("kic")) {
				codelock_kic = "kic";
			}

		}

		// A pending right longer than 16 bytes is decoded back to AccessData through
		// AR_PortionToAR and ToAccessData. Otherwise the serialized ACCESS_DATA argument is used,
		// and with neither, all-time defaults are used.
		if (AccessRight.temp_AccessData != null && AccessRight.temp_AccessData.length > 16) {
			AccessRight ndkobj = new AccessRight(fa);
			byte[] data = ndkobj.AR_PortionToAR(AccessRight.temp_AccessData, false);
			AR_Data = AccessRight.ToAccessData(data);
			initManagersWith(AR_Data);
		} else {
			AR_Data = (AccessData) bundle.getSerializable("ACCESS_DATA");
			if (AR_Data == null)
				resetManagersWith(Mode.ALL_TIME);
			else {
				initManagersWith(AR_Data);
			}

		}

		if (AR_Data == null) {
			switch (mAccessMode) {
			default:
				break;
			}
		}

		// Every known command shows the save button. InitialSet runs later and sets the final
		// listener.
		if (mAccessMode == MyApp.ACCESS_RIGHT_OTA_Add) {
			this.showSaveButton();
		} else if (GetIPA_Command != null) {
			if (GetIPA_Command != null && GetIPA_Command.equals("Command_IPA_Pass")) {
				showSaveButton();
			} else if (GetIPA_Command != null && GetIPA_Command.equals("Command_IPA")) {
				showSaveButton();
			} else if (GetIPA_Command != null && GetIPA_Command.equals("ChooseCard")) {
				showSaveButton();
			} else if (GetIPA_Command != null && GetIPA_Command.equals("AR_Update")) {
				showSaveButton();
			} else if (GetIPA_Command != null && GetIPA_Command.equals("Add_Client")) {
				showSaveButton();
			}
		}
		// over07 ar setting
		getParam_Obj = new ParamConvert(fa);
		// For a code lock, ll is replaced by the code-lock layout. Its pattern and type rows open
		// their own pages, and Setting fills its texts from the pending 4-byte right.
		if (getParam_Obj.IsCodeLock(get_DID_Str)) {
			ll = (LinearLayout) inflater.inflate(R.layout.access_right_07, container, false);
			rl_AccessPattern = (LinearLayout) ll.findViewById(R.id.rl_AccessPattern);
			rl_AR_Type = (LinearLayout) ll.findViewById(R.id.rl_AR_Type);
			rl_AccessPattern.setOnClickListener(onCodeLock_Click);
			rl_AR_Type.setOnClickListener(OnAR_Type);
			tv_AR_pattern = (TextView) ll.findViewById(R.id.tv_AR_pattern);
			tv_AR_Type = (TextView) ll.findViewById(R.id.tv_AR_Type);
			initCaptionBar();
			Setting();
		}

		// Runs after showSaveButton, so its choice of save listener, which depends on the lock
		// type, is the one that stays.
		InitialSet();

		/* cloud update */
		dlg_wait = new a_CustomDialog(fa);

		// dlg_wait was created just above, so saveAndFinish can use it.
		return this.ll;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// StatusPage is set from the command: updates, the three IPA-style commands, and all else.
		// GetIPA_Command must be non-null here.
		if (GetIPA_Command.equals("AR_Update"))
			QuaretorMain_1.StatusPage = "Client_Access_Update";
		else if (GetIPA_Command.equals("Command_IPA") || GetIPA_Command.equals("Command_IPA_Pass")
				|| GetIPA_Command.equals("ChooseCard"))
			QuaretorMain_1.StatusPage = "Client_Access_IPA";
		else
			QuaretorMain_1.StatusPage = "Client_Access";
	}

	@Override
	public void onStop() {
		super.onStop();
		// Both BLE command globals are emptied whenever this page stops, so a job set while it was
		// visible does not outlive it.
		GlobalVar.ble_Comm = "";
		GlobalVar.ble_Comm_Scan = "";
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void initCaptionBar() {

		// Both menu buttons are hidden; InitialSet shows them again with their own images and
		// listeners.
		View view = ll.findViewById(R.id.leftMenuBtn);
		view.setVisibility(View.INVISIBLE);
		view = ll.findViewById(R.id.rightMenuBtn);
		view.setVisibility(View.INVISIBLE);
		TextView titleView = (TextView) ll.findViewById(R.id.titleText);
		if (mAccessMode == MyApp.ACCESS_RIGHT_OTA_Add) {
			// OTA
			titleView.setText(getString(R.string.UI_OTA_access_2));
		} else {
			titleView.setText(getString(R.string.access_right));
		}
	}

	/**
	 * Builds fresh managers for the given mode. Duration, week and month get 08:00 to 20:00
	 * defaults with never, weekly or monthly repeat and no count limit. All-time and one-time
	 * build only the ModeManager, and any other mode throws.
	 */
	public void resetManagersWith(Mode mode) {
		initCaptionBar();
		mIsModified = false;
		mModeManager = new ModeManager(this, mode, get_DID_Str);
		if (mode == Mode.ALL_TIME || mode == Mode.ONE_TIME) {

		} else {
			switch (mode) {
			case BY_DURATION:
				mDateTimeManager = getDefaultDurationManager();
				mRepeatManager = new RepeatManager(this, Repeat.NEVER, null, mDateTimeManager);
				break;

			case BY_WEEK:
				mDateTimeManager = getDefaultWeekManager();
				mRepeatManager = new RepeatManager(this, Repeat.WEEKLY, null, mDateTimeManager);
				break;

			case BY_MONTH:
				mDateTimeManager = getDefaultMonthManager();
				mRepeatManager = new RepeatManager(this, Repeat.MONTHLY, null, mDateTimeManager);
				break;
			default:
				throw new IllegalArgumentException("No such mode!");
			}

			mCountingManager = new CountingManager(this, Count.NO_LIMIT);
			// The date-time manager is linked to its repeat manager after both exist.
			mDateTimeManager.setRepeatManager(mRepeatManager);

		}
		refreshContainers();
	}

	/**
	 * Rebuilds the managers from an existing right, using the keys of the map AccessData2Param
	 * produces, such as MODE, SELECTED_DAYS, UNTIL, REPEAT and COUNT.
	 */
	private void initManagersWith(AccessData AR_Data) {
		initCaptionBar();
		mIsModified = false;
		NDK_Convert2AccessData convertObj = new NDK_Convert2AccessData();
		Map<String, Object> data = convertObj.AccessData2Param(AR_Data);
		Mode mode = (Mode) data.get("MODE");
		mModeManager = new ModeManager(this, mode, get_DID_Str);
		if (mode == Mode.ALL_TIME || mode == Mode.ONE_TIME) {

		} else {
			// For a mode other than these three, mDateTimeManager keeps its earlier value.
			if (mode == Mode.BY_DURATION) {
				Calendar beginDateTime = (Calendar) data.get("BEGIN_DATE_TIME");
				Calendar endDateTime = (Calendar) data.get("END_DATE_TIME");
				mDateTimeManager = new DurationManager(this, beginDateTime, endDateTime);
			} else if (mode == Mode.BY_WEEK) {
				mDateTimeManager = new WeekManager(this, (boolean[]) data.get("SELECTED_DAYS"), (Calendar) data.get("UNTIL"),
						(Calendar) data.get("BEGIN_TIME"), (Calendar) data.get("END_TIME"));
			} else if (mode == Mode.BY_MONTH) {
				mDateTimeManager = new MonthManager(this, (boolean[]) data.get("SELECTED_DAYS"), (Calendar) data.get("UNTIL"),
						(Calendar) data.get("BEGIN_TIME"), (Calendar) data.get("END_TIME"));
			}

			Repeat repeat = (Repeat) data.get("REPEAT");
			// With no REPEAT value, the repeat and counting managers keep whatever an earlier init
			// stored.
			if (repeat != null) {
				Calendar until = (Calendar) data.get("UNTIL");
				mRepeatManager = new RepeatManager(this, repeat, until, mDateTimeManager);
				mDateTimeManager.setRepeatManager(mRepeatManager);

				Count count = (Count) data.get("COUNT");
				mCountingManager = new CountingManager(this, count);
			}

		}
		refreshContainers();
	}

	private DurationManager getDefaultDurationManager() {
		// Today from 08:00 to 20:00; seconds and milliseconds keep the values of the current time.
		Calendar beginDateTime = new GregorianCalendar();

		beginDateTime.set(Calendar.HOUR_OF_DAY, 8);
		beginDateTime.set(Calendar.MINUTE, 0);

		Calendar endDateTime = (Calendar) beginDateTime.clone();
		endDateTime.set(Calendar.HOUR_OF_DAY, 20);
		endDateTime.set(Calendar.MINUTE, 00);
		return new DurationManager(this, beginDateTime, endDateTime);
	}

	private WeekManager getDefaultWeekManager() {
		// Slots 1 to 5 of the eight are set, slots 0, 6 and 7 are clear; the last day is now, and
		// the times are 08:00 to 20:00.
		boolean[] week = new boolean[8];
		for (int i = 1; i <= 5; i++) {
			week[i] = true;
		}

		Calendar until = new GregorianCalendar();

		Calendar beginTime = new GregorianCalendar();

		beginTime.set(Calendar.HOUR_OF_DAY, 8);
		beginTime.set(Calendar.MINUTE, 0);

		Calendar endTime = (Calendar) beginTime.clone();
		endTime.set(Calendar.HOUR_OF_DAY, 20);
		endTime.set(Calendar.MINUTE, 00);

		return new WeekManager(this, week, until, beginTime, endTime);
	}

	private MonthManager getDefaultMonthManager() {
		// Days 1, 3 and 5 of the 32 slots are set (i takes 1, 3, 5); the begin time is cloned from
		// the last day, so it has the same date.
		boolean[] month = new boolean[32];
		for (int i = 1; i <= 5; i += 2) {
			month[i] = true;
		}

		Calendar until = new GregorianCalendar();

		Calendar beginTime = (Calendar) until.clone();
		beginTime.set(Calendar.HOUR_OF_DAY, 8);
		beginTime.set(Calendar.MINUTE, 0);

		Calendar endTime = (Calendar) beginTime.clone();
		endTime.set(Calendar.HOUR_OF_DAY, 20);
		endTime.set(Calendar.MINUTE, 00);

		return new MonthManager(this, month, until, beginTime, endTime);
	}

	private static String getCountryId() {
		// Returns the default time zone ID, such as "Europe/Paris", sent as COUNTRY_ID.
		return TimeZone.getDefault().getID();
	}

	private void refreshContainers() {
		Mode mode = mModeManager.getMode();
		// The repeat container is hidden for all-time and one-time, and it is never made visible
		// here.
		if (mode == Mode.ALL_TIME || mode == Mode.ONE_TIME) {
			ll.findViewById(R.id.date_time_container).setVisibility(View.INVISIBLE);
			ll.findViewById(R.id.repeat_container).setVisibility(View.INVISIBLE);
		} else {
			ll.findViewById(R.id.date_time_container).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Unlike collectAllData_NDK, this leaves out REPEAT, UNTIL and COUNT.
	 */
	public static Map<String, Object> collectAllData() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("MODE", mModeManager.getMode());
		Mode mode = mModeManager.getMode();
		if (mode == Mode.ALL_TIME || mode == Mode.ONE_TIME) {
		} else {
			map.putAll(mDateTimeManager.getResult());
			map.put("COUNTRY_ID", getCountryId());
		}
		return map;
	}

	private static Map<String, Object> collectAllData_NDK() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("MODE", mModeManager.getMode());

		Mode mode = mModeManager.getMode();
		if (mode == Mode.ALL_TIME || mode == Mode.ONE_TIME) {
		} else {
			// the repeat section's last day is a duration's; the week and month sections keep their own
			map.put("REPEAT", mRepeatManager.getRepeat());
			map.put("UNTIL", mRepeatManager.getUntil());
			map.putAll(mDateTimeManager.getResult());
			// COUNTRY_ID is added only for timed modes; all-time and one-time maps hold MODE
			// alone.
			map.put("COUNT", mCountingManager.getCount());
			map.put("COUNTRY_ID", getCountryId());
		}
		return map;
	}

	/**
	 * Null means nothing blocks saving: no mode manager yet, an all-time or one-time mode, or a
	 * date-time check that passed.
	 */
	public static String checkAllManagers() {
		if (mModeManager == null)
			return null;

		Mode mode = mModeManager.getMode();
		if (mode == Mode.ALL_TIME || mode == Mode.ONE_TIME) {
			return null;
		}

		return mDateTimeManager.check();
	}

	public void showSaveButton() {
		ImageButton imgBtn = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
		imgBtn.setVisibility(View.VISIBLE);
		// Always wires the ordinary save listener; InitialSet overrides it for code locks.
		imgBtn.setOnClickListener(onConfirmClick);
		if (GetIPA_Command != null) {
			if (GetIPA_Command != null && GetIPA_Command.equals("Command_IPA_Pass")) {
				// we needn't to handle it so far.

			} else if (GetIPA_Command != null && GetIPA_Command.equals("Command_IPA")) {
				// we needn't to handle it so far.
			}
		}
	}

	public boolean isModified() {
		return mIsModified;
	}

	public void setModified() {
		mIsModified = true;
		showSaveButton();
	}

	/**
	 * Static entry that runs the right save listener for the current lock with a null view; it
	 * needs getParam_Obj from onCreateView.
	 */
	public static void onConfirm() {
		if (!getParam_Obj.IsCodeLock(get_DID_Str)) {
			onConfirmClick.onClick(null);
		} else {
			onConfirmClick_CodeLock.onClick(null);
		}
	}

	/**
	 * The plain message is laid out as 16 DID bytes, then the TID serial from byte 48 of the pass
	 * data, then byte_ar. A 52-byte byte_ar gives 69 bytes. The DID hex must decode to at least 16
	 * bytes. Any exception leaves data_message null. The message and the client's credential go to
	 * the message page (MessageActivity), which sends them. With no TID of the lock held (a lock
	 * never opened since its pairing), it says so and adds no client.
	 */
	private static void Pass_to_Message(byte[] byte_ar, byte[] input_4_ar) {
		byte[] data_pass = null;
		byte[] data_message = null;
		Infos mInfos = Infos.singleton(fa);
		try {
			data_pass = API_OTA_Prepare.Pass_OTA_TID_toClient(get_DID_Str, mInfos, byte_ar, fa);
			if (data_pass == null) {
				Dialogs.showConfirmDialog(fa, fa.getString(R.string.UI_RequireSync_title), fa.getString(R.string.UI_OpenLockFirst), null);
				return;
			}
			byte TID_SN = data_pass[48];
			data_message = new byte[17 + byte_ar.length];

			byte[] did = String_Byte.HextoByteArray(get_DID_Str);

			int scr_key_len = byte_ar.length;

			for (int i = 0; i < 16; i++) {
				data_message[i] = did[i];
			}
			data_message[16] = TID_SN;

			for (int i = 0; i < scr_key_len; i++) {
				data_message[i + 17] = byte_ar[i];
			}
		} catch (Exception e) {
			new LogException(e, "Pass_to_Message");
		}

		byte[] data_credential = null;
		// The sequence number goes both into the credential and to the message page as CommSN.
		int seq_number = Infos.singleton(fa).getAddCommSN(get_DID_Str, 1);

		String protocol = Infos.singleton(fa).getMimeType(get_DID_Str);

		// TID_KEY
		Cursor cursor_CheckDid = Infos.singleton().W_db_Open("Run",
				"SELECT * FROM tbPRC_TID where DID_Str=? ", new String[] { get_DID_Str }, MyApp.mContext, true, null,
				"");
		cursor_CheckDid.moveToFirst();
		// the row of the TID Pass_OTA_TID_toClient took (the last byte of its serial at 48)
		while (data_pass != null && !cursor_CheckDid.isLast() && cursor_CheckDid.getBlob(4)[cursor_CheckDid.getBlob(4).length - 1] != data_pass[48])
			cursor_CheckDid.moveToNext();
		byte[] TID_Key = null;
		byte[] DID_TID_SN = null;
		if (cursor_CheckDid.getCount() > 0) {
			TID_Key = cursor_CheckDid.getBlob(2);
			DID_TID_SN = cursor_CheckDid.getBlob(4);
			// A 2-byte serial is reduced to its second byte.
			if (DID_TID_SN.length == 2) {
				DID_TID_SN = new byte[1];
				DID_TID_SN[0] = cursor_CheckDid.getBlob(4)[1];
			}
		}
		cursor_CheckDid.close();
		// DID_SiD & DID ASE_KEY

		Cursor cursor_Admin = Infos.singleton().W_db_Open("Run",
				"SELECT * FROM tbDeviceList where DID_Str=? ", new String[] { get_DID_Str }, MyApp.mContext, true,
				null, "");
		cursor_Admin.moveToFirst();
		byte[] DID_SiD = null;
		byte[] DID_AES_Key = null;
		// With no device row, the key and credential stay null and the page still opens with null
		// hex fields.
		if (cursor_Admin.getCount() > 0) {
			byte[] main_pk = cursor_Admin.getBlob(7);
			try {
				// The first 16 bytes of the derived SID are the key that decrypts the lock's
				// stored AES key from column 8.
				DID_SiD = Arrays.copyOf(Call_SSL.GetSID(MyApp.simNum, main_pk), 16);

			} catch (Exception e) {
				new LogException(e, "Pass_to_Message");
			}
			try {
				DID_AES_Key = AESencrypt.AES_Decrypt(DID_SiD, cursor_Admin.getBlob(8));
			} catch (Exception e) {
				new LogException(e, "Pass_to_Message");
			}

			int ar_len = 0;
			try {
				byte[] encrypt_tool = AESencrypt.AES_encrypt(byte_ar, DID_AES_Key);
			} catch (Exception e) {
				new LogException(e, "Pass_to_Message");
			}

			// The stored TID key is kept encrypted with the lock's AES key and is decrypted here
			// before the credential is built.
			TID_Key = NDKactivity.CallAesDecrypt(DID_AES_Key, TID_Key);

			data_credential = P2P_Activity.CredentialData(byte_ar, TID_Key, null, get_DID_Str, mInfos);

			ar_len = data_credential.length;

			// For example, ar_len 40 keeps (40+15)/16*16 = 48 bytes of the encrypted output, and
			// 48 keeps 48.
			try {
				byte[] encrypt_tool = AESencrypt.AES_encrypt(data_credential, DID_AES_Key);
				// The encrypted credential keeps its last block whole (a code lock's is no whole
				// number of blocks), so the lock can decipher it.
				data_credential = Arrays.copyOf(encrypt_tool, (ar_len + 15) / 16 * 16);
			} catch (Exception e) {
				new LogException(e, "Pass_to_Message");
			}

			byte[] iv_seeda = new byte[16];
			SecureRandom Rnd1 = new SecureRandom();
			Rnd1.nextBytes(iv_seeda);
		}
		cursor_Admin.close();

		int rollingNo = mInfos.getAdminRollingNO(get_DID_Str);
		Credential mCredential = new Credential();
		mCredential.DID = get_DID_Str;
		mCredential.S2_DID_TID_Key = String_Byte.bytArrayToHex(TID_Key);
		mCredential.DID_TID_SN = String_Byte.bytArrayToHex(DID_TID_SN);
		mCredential.rolling_number = Integer.toString(rollingNo);
		mCredential.seq_number = Integer.toString(seq_number);
		mCredential.enc_access_right = String_Byte.bytArrayToHex(data_credential);
		mCredential.dec_access_right = String_Byte.bytArrayToHex(input_4_ar);
		mCredential.message = "";
		if (AR_Type != null && !AR_Type.equals("")) {
			mCredential.client_type = Integer.parseInt(AR_Type);
		} else
			mCredential.client_type = 0;
		// Version "2" for lock version 7 or higher, "1" below that, and "3" for a kic lock,
		// whatever its version.
		int LockVersion = new ParamConvert(fa).getLockVersion(get_DID_Str);
		if (LockVersion >= 7) {
			mCredential.version = "2";
		} else {
			mCredential.version = "1";
		}
		if (new ParamConvert(MyApp.mContext).IsCodeLock_KIC(get_DID_Str).equals("kic")) {
			mCredential.version = "3";
		}
		String credential_Str = GetAR_Str(byte_ar);
		Bundle bundle = new Bundle();
		bundle.putString("DID", get_DID_Str);
		bundle.putString("Account", Account);
		// The encrypted credential goes inside mCredential; the plain message goes as
		// UnCredentialData.
		bundle.putByteArray("CredentialData", null);
		bundle.putString("ProtocolVer", protocol);
		bundle.putByteArray("UnCredentialData", data_message);
		bundle.putString("AccessRight", credential_Str);
		bundle.putInt("CommSN", seq_number);
		bundle.putString("FID_Str", get_FID_Str);
		bundle.putString("ClientNM", UserNM);
		bundle.putInt(MyApp.ACCESS_MODE, mAccessMode);
		bundle.putSerializable("CredentialStr", mCredential);
		bundle.putSerializable("AR_Type", AR_Type);
		Fragment_Initial.Initial_FragParam(fa, new MessageActivity(), bundle, true, "MessageActivity");

		// Cleared once the message page is opened, so the next code-lock edit starts from a
		// default.
		AccessRight_4byte.temp_AccessData = null;
	}

	private void Setting() {
		// Counts patterns whose SuspendFlag is not "1"; flags "0", "1", "0" give 2. A count of
		// zero shows "All Time".
		int activatePattern_Qty = 0;
		if (AccessRight_4byte.temp_AccessData != null) {
			for (int i = 0; i < AccessRight_4byte.temp_AccessData.SuspendFlag.size(); ++i) {
				if (!AccessRight_4byte.temp_AccessData.SuspendFlag.get(i).equals("1")) {
					++activatePattern_Qty;
				}
			}
		} else {
			// With no pending right, a default one is made, so the type check below always has an
			// object.
			AccessRight_4byte.temp_AccessData = new AccessRight_4byte().AssignedAR(codelock_kic.equals("kic") ? 3 : 10);// default
		}
		if (activatePattern_Qty > 0)
			tv_AR_pattern.setText(Integer.toString(activatePattern_Qty) + " "
					+ fa.getString(R.string.Access_ActivateQty));
		else
			tv_AR_pattern.setText("All Time");
		if (AccessRight_4byte.temp_AccessData.AR_Type != null) {
			// standard/one time/tech
			if (AccessRight_4byte.temp_AccessData.AR_Type.equals("1")) {
				// A one-time right hides the pattern row, since it has no patterns to choose.
				tv_AR_Type.setText(R.string.one_time);
				rl_AccessPattern.setVisibility(View.INVISIBLE);
			} else if (AccessRight_4byte.temp_AccessData.AR_Type.equals("2"))
				tv_AR_Type.setText(R.string.AR_Technician);
			else
				tv_AR_Type.setText(R.string.AR_Standard);
		}
	}

	private void InitialSet() {
		// Hides the shared head bar of the main page while this page shows its own caption bar.
		QuaretorMain_1.ll_head.setVisibility(View.GONE);
		ImageButton imgBtn = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
		imgBtn.setVisibility(View.VISIBLE);
		imgBtn.setImageResource(R.drawable.a_save_n);
		// Code locks save through the code-lock listener; other locks use the ordinary one.
		imgBtn.setOnClickListener(getParam_Obj.IsCodeLock(get_DID_Str) ? onConfirmClick_CodeLock : onConfirmClick);
		ImageButton leftMenuBtn = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
		leftMenuBtn.setImageResource(R.drawable.a_back_n);
		leftMenuBtn.setVisibility(View.VISIBLE);
		leftMenuBtn.setOnClickListener(onBackPress);
		TextView titleText = (TextView) ll.findViewById(R.id.titleText);
	}

	View.OnClickListener onBackPress = new View.OnClickListener() {
		public void onClick(View v) {
			// Back only pops this page; nothing edited is saved.
			fa.getSupportFragmentManager().popBackStack();
		}
	};

	// Cloud_Centric

	private static void CloudCentric_Handle(byte[] byte_ar, a_CustomDialog dlg_wait) {
		// Marks the client and both access-right tables for this DID and FID with a sync flag of
		// "1", then sends the right to the cloud.
		ContentValues contentData_sync = new ContentValues();
		contentData_sync.put("AccessSync", "1");
		Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[] { get_DID_Str, get_FID_Str },
				MyApp.mContext, false, contentData_sync, "tbClientList");

		/* cloud_centric */
		contentData_sync = new ContentValues();
		contentData_sync.put("Access_Sync", "1");
		Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[] { get_DID_Str, get_FID_Str },
				MyApp.mContext, false, contentData_sync, "tbAccessRight_4byte");
		Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[] { get_DID_Str, get_FID_Str },
				MyApp.mContext, false, contentData_sync, "tbAccessRight");
		Data_Add_Client.Add_Client_V2_Data cloud_data_pass = new Data_Add_Client.Add_Client_V2_Data();
		cloud_data_pass.DID_Str = get_DID_Str;
		cloud_data_pass.FID_Str = get_FID_Str;
		Data_Add_Client.AccessRight_Data_PK pk = new Data_Add_Client.AccessRight_Data_PK();

		NDK_AR_Data nDK_AR_Data = new NDK_Convert16().Byte2Desc(byte_ar);
		// Mode 0 is the standard right and 1 the one-time right, compared byte for byte; anything
		// else is 2. Only mode 2 sends start and end, as year_month_day_hour_minute with no zero
		// padding.
		pk.mode = getAccessMode(byte_ar);
		if (pk.mode == 2) {

			pk.count = 0;
			pk.start = Integer.toString(nDK_AR_Data.StartYear) + "_" + Integer.toString(nDK_AR_Data.Month_Start) + "_"
					+ Integer.toString(nDK_AR_Data.Day_Start) + "_" + Integer.toString(nDK_AR_Data.Hr_Start) + "_"
					+ Integer.toString(nDK_AR_Data.Min_Start);
			pk.end = Integer.toString(nDK_AR_Data.EndYear) + "_" + Integer.toString(nDK_AR_Data.Month_End) + "_"
					+ Integer.toString(nDK_AR_Data.Day_End) + "_" + Integer.toString(nDK_AR_Data.Hr_End) + "_"
					+ Integer.toString(nDK_AR_Data.Min_End);
		} else {
			pk.start = "";
			pk.end = "";
			pk.count = 0;
		}
		cloud_data_pass.AR_Data_PK = pk;
		new Thread() {
			public void run() {
				// Runs on a worker thread; the result is turned into a UI event rather than shown
				// here.
				String result = API_Update_Client.AddClient_V2_Post(cloud_data_pass, "examplevendor");
				dlg_wait.dismiss();
				if (result.equals("Success")) {
					result = "AddClient_Result";
				} else if (result.equals("CONFLICT")) {
					String body = API_GetBPSClient.GetBPSClient_V2_Post(cloud_data_pass.DID_Str, get_FID_Str, "add");
					result = "AddClient_Result";
				} else {
					result = "ConnectFail";
				}
				// The outcome reaches the UI only through the handler, as CoreDB.RefreshUI with
				// "AddClient_Result" or "ConnectFail".
				MyApp.handler_event_UI.post(new CoreDB.RefreshUI(result, true));
			}
		}.start();
	}

	private static int getAccessMode(byte[] byte_ar) {
		// Arrays.equals compares length and every byte, so a right that differs from both
		// constants by any byte counts as timed (2).
		if (Arrays.equals(byte_ar, AccessRight.Std_AccessData)) {
			return 0;
		} else if (Arrays.equals(byte_ar, AccessRight.once_access)) {
			return 1;
		} else {
			return 2;
		}
	}
	// Cloud_Centric
}
