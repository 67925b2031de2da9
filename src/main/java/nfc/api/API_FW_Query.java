/*
 * Asks the firmware server for the latest firmware of a lock and, when requested, downloads it.
 * The constructor stores its arguments and at once starts a QueryTask. doInBackground queries
 * FirmwareApi with the first four DID characters as domain, and onPostExecute decides on the UI
 * thread whether to download. The file lands in a per-domain FW folder under GlobalVar.imagePhth,
 * named by a_API_SetProperty.ModalTypeTable.
 */
package nfc.api;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.melrato.quaretor.data_handle.a_API_SetProperty;
import com.melrato.keybutler.ota.api.FirmwareApi;
import com.melrato.keybutler.ota.model.SimpleFirmware;
import com.melrato.keybutler.util.network.Downloader;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.file_stream;

public class API_FW_Query {

	private String currentModelVersion = "";
	/**
	 * These are static, so each new instance replaces the context and activity seen by all other
	 * instances.
	 */
	private static Context mContext;
	private String DID_Str_Admin = "";
	private String DID_FW_Ver = "";
	private Downloader mDownloader;
	private static Activity mPassA ;
	private boolean DownLoad;
	
	public API_FW_Query(Context Ctx,String DID,String Ver,boolean isDownLoad){
		mContext = Ctx;			
		mPassA = Ctx instanceof Activity ? (Activity) Ctx : null;
		DID_Str_Admin = DID;
		DID_FW_Ver = Ver;
		DownLoad = isDownLoad;
		QueryTask queryTask = new QueryTask();
	    queryTask.execute(new String[0]);
	}
	
	private class QueryTask extends AsyncTask<String, Long, SimpleFirmware> {

		@Override
		protected SimpleFirmware doInBackground(String... params) {
			String domain = DID_Str_Admin.substring(0,4);
			return FirmwareApi.getLatestFirmware(domain, DID_Str_Admin, mContext);
		}

		@Override
		protected void onPostExecute(SimpleFirmware firmware) {
			if (firmware != null) {
				// currentModelVersion starts empty, so a server reply with an empty version shows
				// the toast instead of downloading.
				if (firmware.version.equals(currentModelVersion)) {
					Toast.makeText(mContext, "Wrong firmware version", Toast.LENGTH_LONG).show();
				}else if (DownLoad) {
					// A download starts only when requested and when the server version is
					// non-empty and differs from the lock's DID_FW_Ver.
					if (!firmware.version.equals("") && !firmware.version.equals(DID_FW_Ver)) {
						try {
							downloadFirmware(firmware);
						} catch (Exception e) {							
								new LogException(e, "onPostExecute");
						}
					}
				}
			}
		}
	}
	
	private void downloadFirmware(SimpleFirmware firmware) throws Exception {
		
		String ffpath = (GlobalVar.imagePhth + "FW/" + DID_Str_Admin.substring(0,4) + "/") + a_API_SetProperty.ModalTypeTable(DID_Str_Admin, "file");
		String fileName = a_API_SetProperty.ModalTypeTable(DID_Str_Admin, "file");
		// Both branches end by deleting whatever is at ffpath, so the check below normally finds
		// no file and the download starts.
		if(file_stream.FileExist(ffpath)){
			file_stream.DeleteFile(ffpath);
		}else{
			file_stream.writeText_continue(GlobalVar.imagePhth + "FW/" + DID_Str_Admin.substring(0,4) + "/", fileName, "FW", true);
			file_stream.DeleteFile(ffpath);
		}
		if(!file_stream.FileExist(ffpath)){
			String fileUrl = firmware.file_url;		
			mDownloader = (mPassA != null ? new Downloader(mPassA) : new Downloader())
			.fromUrl(fileUrl)
			.toExternalPath(GlobalVar.imagePhth+"FW/" + DID_Str_Admin.substring(0,4) + "/")
			.toFileName(a_API_SetProperty.ModalTypeTable(DID_Str_Admin, "file"))
			.withCallback(downloadCallback);
			mDownloader.execute();
		}
	}

	Downloader.Callback downloadCallback = new Downloader.Callback() {
		@Override
		public void onFinished(boolean success) {
			
		}
		
		
	};
}
