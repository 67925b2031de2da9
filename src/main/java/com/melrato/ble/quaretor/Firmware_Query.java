/*
 * Checks locks for newer firmware, announces it, and downloads it. ScreenFW_Lock reads the
 * qualifying device ids from tbDeviceList and passes each one to getFW_Version, which works on its
 * own thread. That thread fetches the latest firmware for the id's first four characters and
 * compares it with both the stored version and the version of the file on disk. It then posts a
 * FIRMWARE_AVAILABLE event through MyHandler when none is listed yet, and calls downloadFirmware
 * when the firmware is newer than both. The download result reaches FW_UpdateForm.DownloadOK as 1
 * for success and 2 for failure.
 */
package com.melrato.ble.quaretor;

import android.content.BroadcastReceiver;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;

import com.melrato.quaretor.data_handle.a_API_SetProperty;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.keybutler.ota.api.FirmwareApi;
import com.melrato.keybutler.ota.model.SimpleFirmware;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.Event_NewFirmware;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;
import com.melrato.keybutler.util.network.Downloader;

import nfc.api.GlobalVar;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.file_stream;

public class Firmware_Query {

	/**
	 * This field is static, so each two-argument constructor overwrites it for all instances;
	 * getFW_Version uses its own parameter instead.
	 */
	private static String DID_Str = "";
	private SimpleFirmware new_f = null;
	private BroadcastReceiver myrecive;
	// the page that asked, so that the download's end reaches it (null: no one waits)
	private FragmentActivity fa;

	public Firmware_Query() {
	}

	public Firmware_Query(String did_str, FragmentActivity fa) {
		DID_Str = did_str;
		this.fa = fa;
	}

	/**
	 * Selects the DID_Str of rows whose SN_Str is '0000' or '00' and whose Otp1 is '1'. Each
	 * non-null id gets its own firmware-check thread.
	 */
	public void ScreenFW_Lock() {
		Cursor c = null;
		String mStr_DID_Str = "";
		try {
			c = Infos.singleton()
					.W_db_Open(
							"Run",
							"select DID_Str from tbDeviceList where (SN_Str='0000' or SN_Str='00') and Otp1='1' ",
							null, MyApp.mContext, true, null, "");
			c.moveToFirst();
			// For an empty result getCount is 0, so the loop body never runs.
			for (int i = 0; i < c.getCount(); i++) {
				mStr_DID_Str = c.getString(0);
				if (mStr_DID_Str != null) {
					getFW_Version(mStr_DID_Str);
				}
				c.moveToNext();
			}
			c.close();
		} catch (Exception e) {
			new LogException(e);
		}
	}

	public void getFW_Version(final String DID_Str) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// A DID shorter than 4 characters makes substring throw; the exception is
					// caught and logged below, so that lock is skipped.
					String programmerId = DID_Str.substring(0, 4);
					SimpleFirmware mF_New_f = FirmwareApi.getLatestFirmware(programmerId, DID_Str, MyApp.mContext);
					// A version string containing "NOT" counts as no firmware available.
					if (mF_New_f != null && !mF_New_f.version.contains("NOT")) {
						String mOld_FW_Version = Infos.singleton().getFW_Version(DID_Str);

						
						String imagePath = GlobalVar.imagePhth+"FW/"+DID_Str.substring(0, 4);
						String fileName = a_API_SetProperty.ModalTypeTable(DID_Str, "file") ;
						
						boolean IS_version_GT = file_stream.CompareVersion(mF_New_f.version, mOld_FW_Version, false);
						
						String Old_FW_Version_File = file_stream.getVersion_File(imagePath, fileName);
						// An empty file version counts as older, so the download condition can
						// still hold.
						boolean IS_File_version_GT = Old_FW_Version_File.equals("") ? true : file_stream.CompareVersion(mF_New_f.version, Old_FW_Version_File,
								false);

						// no notification while this lock is being updated over BLE
						if (IS_version_GT && VisibleEventKeeper.singleton(MyApp.mContext).IsNewLockFirmware(DID_Str, mF_New_f.version)
								&& !((GlobalVar.OpenLock_DID != null && GlobalVar.OpenLock_DID.equals(DID_Str)) && ((GlobalVar.ble_Comm.equals("FW_Update")) || (GlobalVar.ble_Comm.equals("Command_FW_Keep"))))) {
							// A notification is posted only when no FIRMWARE_AVAILABLE event
							// already exists for this DID.
							Event[] EventList = VisibleEventKeeper.singleton(MyApp.mContext).getSpecificOP_DID_Str("FIRMWARE_AVAILABLE");
							boolean IS_Visible_Event = true;

							for (Event ev : EventList)
								if (ev.DID.equals(DID_Str)) {
									IS_Visible_Event = false;
									break;
								}

							if (IS_Visible_Event) {
								// Saving the event and refreshing the UI are handed to MyHandler
								// rather than run on this worker thread.
								QuaretorMain_1.mMsg = MyHandler.getInstance();
								QuaretorMain_1.mMsg.post(new Call_FW_Notification(DID_Str, mF_New_f.version, mF_New_f.description));
							}
						}

						// The download does not depend on the notification: it needs the new
						// version to be newer than both the stored version and the file on disk.
						if (IS_version_GT && IS_File_version_GT) {
							downloadFirmware(mF_New_f, DID_Str, fa);
						}

					}
				} catch (Exception e) {
					new LogException(e);
				}
			}
		}).start();

	}

	/**
	 * Carries one lock's firmware data to the handler thread; there it saves an Event_NewFirmware
	 * with the lock's name and refreshes the UI without a notification.
	 */
	public class Call_FW_Notification implements Runnable {
		private String DID_Str, FW_Ver, FW_Desc;

		public Call_FW_Notification(String did_str, String fw_ver, String fw_Desc) {
			DID_Str = did_str;
			FW_Ver = fw_ver;
			FW_Desc = fw_Desc;
		}

		@Override
		public void run() {
			new Event_NewFirmware(MyApp.mContext, DID_Str, FW_Ver, FW_Desc, Infos.singleton().getLockNameByDID(DID_Str)).saveAndRefreshUI_noNotify();
		}
	}

	Downloader.Callback downloadCallback = new Downloader.Callback() {
		@Override
		public void onFinished(boolean result) {
			if (result) {
				FW_UpdateForm.DownloadOK(1);
			}
			else{
				FW_UpdateForm.DownloadOK(2);
			}
		}
	};

	/**
	 * The lock type's image folder is deleted before the download, so the old image is gone even
	 * if the download fails. Both branches use the same file name and callback; with fa,
	 * Downloader is built with the activity.
	 */
	public void downloadFirmware(final SimpleFirmware firmware, final String DID_Str, final FragmentActivity fa) throws Exception {
		String imageDir = GlobalVar.imagePhth+"FW/"+DID_Str.substring(0, 4);
		file_stream.DeleteFolder(imageDir);

		if (fa != null) {
			file_stream.writeText_continue("Info", "DownLoad.txt", " With FA: \n", true);
			new Downloader(fa).fromUrl(firmware.file_url).toExternalPath(imageDir+"/").toFileName(a_API_SetProperty.ModalTypeTable(DID_Str, "file")).withCallback(downloadCallback).execute();
		}
		else{
			file_stream.writeText_continue("Info", "DownLoad.txt", " Without FA: \n", true);
			new Downloader().fromUrl(firmware.file_url).toExternalPath(imageDir+"/").toFileName(a_API_SetProperty.ModalTypeTable(DID_Str, "file")).withCallback(downloadCallback).execute(); 
		}

	}
}
