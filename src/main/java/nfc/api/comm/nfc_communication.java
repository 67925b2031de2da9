package nfc.api.comm;

import android.content.Context;
import android.nfc.tech.IsoDep;
import android.support.v4.app.FragmentActivity;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.quaretor.PureControl;
import com.melrato.quaretor.data_handle.BLE_UpdateData;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import java.io.IOException;

import mfg.quaretor.pairing_request.nfc.rs.PairProcedure;
import nfc.api.API_DBHelper;
import nfc.api.API_Device_Oriented;
import nfc.api.API_MimeTypeParse;
import nfc.api.GlobalVar;
import nfc.api.IdoDep_Access;
import nfc.api.general_fun.LogException;

/**
 * The NFC front end. A lock tapped on the phone (the tag of the main activity's NFC intent,
 * GlobalVar.tag) is read on a thread of its own: the lock's MIME type from its NDEF record, then
 * API_Device_Oriented.MainFlow (or, while the add-lock page waits, PairProcedure's pairing),
 * whose status is shown on the page through NewShowUI.
 */
public class nfc_communication {

	/** Ends the sync block of a tap; posted 5 s ahead when a tap's reads are done. */
	public static Runnable timerRun_Sync_Block = new Runnable() {
		@Override
		public void run() {
			GlobalVar.BlockSync = false;
			GlobalVar.CloseTimer = false;
		}
	};

	/** The tap being read. */
	static Thread TapThread;

	/** Reads the lock of GlobalVar.tag and shows the outcome on fa. */
	public static void ReadTag(final FragmentActivity fa) {
		if (GlobalVar.tag == null)
			return;
		final Context mContext = fa.getApplicationContext();
		TapThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (!Tap(mContext))
					return;
				final String Status = GlobalVar.ErrorStatus;
				QuaretorMain_1.handler.post(new Runnable() {
					@Override
					public void run() {
						MyHandler.ShowState(Status, fa);
					}
				});
			}
		});
		TapThread.start();
	}

	/**
	 * One tap: false when the lock was not run (its protocol is one the app does not speak; the
	 * unsupported-version message is then on its way).
	 */
	private static boolean Tap(Context mContext) {
		GlobalVar.ErrorStatus = "";
		// the add-lock page waits for its pairing (after Save): this tap pairs the lock
		boolean Pairing = GlobalVar.ble_Comm.equals("Pairing") && MyApp.ListPage.equals("a_ALDeviceSetup");
		// a BLE session that has ended leaves no lock open: NewShowUI shows this tap's unlock
		if (GlobalVar.BLE_DisConnected)
			GlobalVar.OpenLock_DID = "";
		// nor its command or log count: the page's sync ends saying the lock is synchronized, as the BLE sync does (NewShowUI)
		if (GlobalVar.BLE_DisConnected) {
			GlobalVar.ble_Comm = MyApp.NowState.equals("Sync") ? "Sync_Only" : "";
			BLE_UpdateData.Total_Log_Qty = 0;
		}
		GlobalVar.myCard = IsoDep.get(GlobalVar.tag);
		try {
			GlobalVar.myCard.connect();
			byte[] len = IdoDep_Access.TransceiveTag(GlobalVar.myCard, IdoDep_Access.Read_NDEF_Len(), "Tag_Read", "");
			byte[] record = len == null ? null : IdoDep_Access.TransceiveTag(GlobalVar.myCard, IdoDep_Access.Read_NDEF_Data(new byte[]{len[1]}), "Tag_Read", "");
			if (record == null) {
				GlobalVar.ErrorStatus = "ComError";
				return true;
			}
			// the record: header, type length, payload length, then the type (the lock's MIME type)
			GlobalVar.MimeType = new String(record, 3, record[1] & 0xff);
			GlobalVar.OffSet = GlobalVar.MimeType.length() - 11;
			String[] part = GlobalVar.MimeType.split("/");
			if (!API_MimeTypeParse.ParseMimeType(GlobalVar.MimeType, part.length > 1 ? part[1] : "", mContext)) {
				GoRead();
				return false;
			}
			if (Pairing) {
				// with the page's DIN and name; the pairing ends as ble_pairing's does
				PairProcedure.PairingNFC_Procedure(MyApp.pairing_din.getText().toString(), MyApp.pairing_nm.getText().toString(), GlobalVar.myCard, mContext);
				PureControl.getInstance(mContext).AllClear(GlobalVar.ErrorStatus);
				GlobalVar.ble_Comm = "";
				return true;
			}
			// the page's sync ("Sync") runs the admin's sync, which reads all new logs and stores the LogSN
			String StartMode = MyApp.NowState.equals("StartFW") ? "StartFW" : "Unlock";
			API_Device_Oriented.MainFlow(StartMode, GlobalVar.myCard, MyHandler.getInstance(), GlobalVar.first_run, mContext, null,
					API_DBHelper.getInstance(mContext));
			GlobalVar.first_run = false;
			// the tap's job is done: the next tap starts afresh
			if (MyApp.NowState.equals("Done") || MyApp.NowState.equals("IsShown"))
				MyApp.NowState = "";
		} catch (Exception e) {
			new LogException(e, "nfc_communication");
			if (GlobalVar.ErrorStatus.equals(""))
				GlobalVar.ErrorStatus = "ComError";
		}
		return true;
	}

	/** Ends the link to the tapped lock, so that the next tap is read afresh. */
	public static void GoRead() {
		try {
			if (GlobalVar.myCard != null)
				GlobalVar.myCard.close();
		} catch (IOException e) {
			new LogException(e, "GoRead");
		}
	}
}
