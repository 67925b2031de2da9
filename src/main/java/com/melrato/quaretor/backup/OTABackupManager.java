/*
 * Moves visible events between the local VisibleEventKeeper store and the cloud backup. The static
 * signIn replays the BPS, OTA and WIFI events from a finished BackupDownloader into the keeper
 * without queuing them for backup. An instance queues up to five create-or-update events and five
 * delete events on a BackupUploader, tagging each with a backup number, and keeps both batches in
 * its fields. handleBackupResult later maps the returned numbers back to those events and applies
 * each success locally, so addBackupItems must run first on the same instance. Thread names and
 * steps are appended to Thread.txt throughout.
 */
package com.melrato.quaretor.backup;

import android.os.Looper;

import com.melrato.quaretor.backup.model.BPSEvent;
import com.melrato.quaretor.backup.model.OTAEvent;
import com.melrato.quaretor.backup.model.WIFIEvent;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.request.PendingRequestHandler;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.file_stream;

//將AppDB資料中尚未備份到雲端的資料，最多五筆，將其回傳
public class OTABackupManager {

    /**
     * The limit applies separately to create/update and delete events, so one upload carries at
     * most ten items.
     */
    private static final int MAX_COUNT = 5;
    /**
     * Holds the batch from the latest addBackupItems call; handleBackupResult and
     * getEventByBackupNum loop over these lists, so they throw if it has not run yet.
     */
    private List<Event> mCreateOrUpdatableEvents;
    private List<Event> mDeletableEvents;

	//將資料從雲端下載下來後，將事件加入本地資料
	public static void signIn(BackupDownloader downloader) {
		// Each downloader array must be non-null, because a null array throws outside the
		// per-record try; a record that fails to convert is logged and skipped, and a null
		// conversion result is ignored.
		VisibleEventKeeper keeper = keeper();
		for (BPSEvent entity : downloader.bpsEvents) {
			try {
				Event event = entity.toEvent();
				if (event != null) {
					keeper.add_withoutBackup_noGatewayFW(event);
				}
			} catch (Exception e) {
				new LogException(e);
			}
		}
		for (OTAEvent entity : downloader.otaEvents) {
			try {
				Event event = entity.toEvent();
				if (event != null) {
					keeper.add_withoutBackup_noGatewayFW(event);
				}
			} catch (Exception e) {
				new LogException(e);
			}
		}
		for (WIFIEvent entity : downloader.wifiEvents) {
			try {
				Event event = entity.toEvent();
				if (event != null) {
					keeper.add_withoutBackup_noGatewayFW(event);
				}
			} catch (Exception e) {
				new LogException(e);
			}
		}
	}

    /**
     * Both toggles only delegate to the keeper singleton.
     */
    public static void enableBackup() {
        keeper().enableBackup();
    }

    public static void disableBackup() {
        keeper().disableBackup();
    }

	//資料庫VisibleEventDao有多少尚未備份的資訊
	public static int remainingBackupItemCount() {
		// Counts at most 10, because each list is capped at MAX_COUNT, so this is not the full
		// backlog.
		return getCreateOrUpdatableEvents().size()+getDeletableEvents().size();
	}

	//回傳尚待處理的請求筆數
	public static int remainingPendingRequestCount() {
		return PendingRequestHandler.singleton().getRequestsCount();
	}

	//資料庫VisibleEventDao有多少尚未備份的資訊，最多五筆，並將此五筆資料存入暫存物件mCreateOrUpdatableEvents
	public void addBackupItems(BackupUploader uploader) {
        try{
            Infos infos = Infos.singleton();
            new LogShow().Log_Show_Warm("OTA_Backup_before", "mCreateOr" );

            // Create/update events are queued before deletes; each event's number comes from
            // infos.getBackupNO_Add() and is stored on the event object, so results can be mapped
            // back to it.
            mCreateOrUpdatableEvents = getCreateOrUpdatableEvents();
            new LogShow().Log_Show_Warm("OTA_Backup_after", "mCreateOr" );

            for (Event event : mCreateOrUpdatableEvents) {
                event.backupNum = infos.getBackupNO_Add();
                new LogShow().Log_Show_Warm("OTA_CreateOr", Integer.toString(event.backupNum));
                uploader.createOrUpdate(event.toCreateOrUpdatable(), event.backupNum);
            }

            mDeletableEvents = getDeletableEvents();
            for (Event event : mDeletableEvents) {
                event.backupNum = infos.getBackupNO_Add();
                new LogShow().Log_Show_Warm("OTA_Deletable", Integer.toString(event.backupNum));
                uploader.delete(event.toDeletable(), event.backupNum);
            }
        }catch (Throwable e){
            new LogException(e);
            throw e;
        }

	}

	public void handleBackupResult(ResultWithData<BackupResult[]> result) {
		// Records in Thread.txt whether this ran on the main looper thread; the same check recurs
		// below.
		if(Thread.currentThread()==Looper.getMainLooper().getThread()){
			file_stream.writeText_continue("Info1","Thread.txt","Main: handleBackupResult"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
		}else{
			file_stream.writeText_continue("Info1","Thread.txt","Sub: handleBackupResult"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
		}

		// A failed overall result leaves every local event untouched.
		if (result.result != Result.SUCCESS) {
			return;
        }
		//現階段若上傳失敗，不會有進行錯誤重傳的處理
		for (BackupResult backupResult : result.data) {
			// Results with an unknown number or a non-null exception change nothing locally.
			Event event = getEventByBackupNum(backupResult.num);
			if (event != null) {
				if (backupResult.exception == null) {
					// The create/update batch is checked first: a success there is written back
					// through updateWithoutBackup, while a success for a delete removes the event
					// through deleteWithoutBackup.
					if (mCreateOrUpdatableEvents.contains(event)) {
						keeper().updateWithoutBackup(event);
					} else if (mDeletableEvents.contains(event)) {
						keeper().deleteWithoutBackup(event);
					}
					new LogShow().Log_Show_Warm("OTA_Result", Integer.toString(event.backupNum)+ ", "+Integer.toString(backupResult.num));
					if(Thread.currentThread()==Looper.getMainLooper().getThread()){
						file_stream.writeText_continue("Info1","Thread.txt","Main: handleBackupResult_end"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
					}else{
						file_stream.writeText_continue("Info1","Thread.txt","Sub: handleBackupResult_end"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
					}
				}
			}
        }
	}

	private static VisibleEventKeeper keeper() {
		return VisibleEventKeeper.singleton();
	}

	//資料庫VisibleEventDao中，回傳前五筆尚未備份的資訊
	private static List<Event> getCreateOrUpdatableEvents() {
		// Asks the keeper for at most MAX_COUNT events and trims the array to five if more come
		// back.
		Event[] createOrUpdateEvents = keeper().getAllCreateOrUpdatable(MAX_COUNT);
		if (createOrUpdateEvents.length >= MAX_COUNT) {
			createOrUpdateEvents = Arrays.copyOfRange(createOrUpdateEvents, 0, MAX_COUNT);
		}

		if(Thread.currentThread()==Looper.getMainLooper().getThread()){
			file_stream.writeText_continue("Info1","Thread.txt","Main: getCreateOrUpdatableEvents_end"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
		}else{
			file_stream.writeText_continue("Info1","Thread.txt","Sub: getCreateOrUpdatableEvents_end"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
		}
		// Arrays.asList wraps this array itself, so the backupNum set later lands on the same
		// Event objects the lookup scans.
		return Arrays.asList(createOrUpdateEvents);
	}

    private static List<Event> getDeletableEvents() {
        Event[] deletableEvents = keeper().getAllDeletable(MAX_COUNT);
        if (deletableEvents.length > MAX_COUNT) {
            deletableEvents = Arrays.copyOfRange(deletableEvents, 0, MAX_COUNT);
        }

		if(Thread.currentThread()==Looper.getMainLooper().getThread()){
			file_stream.writeText_continue("Info1","Thread.txt","Main: getDeletableEvents_end"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
		}else{
			file_stream.writeText_continue("Info1","Thread.txt","Sub: getDeletableEvents_end"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
		}
        return Arrays.asList(deletableEvents);
    }

    /**
     * Scans create/update events first, then deletes; the first match wins, and null means the
     * number belongs to neither batch.
     */
    private Event getEventByBackupNum(int num) {
		if(Thread.currentThread()==Looper.getMainLooper().getThread()){
			file_stream.writeText_continue("Info1","Thread.txt","Main: getEventByBackupNum"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
		}else{
			file_stream.writeText_continue("Info1","Thread.txt","Sub: getEventByBackupNum"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
		}
		for (Event event : mCreateOrUpdatableEvents) {
            if (event.backupNum == num)
                return event;
        }
        for (Event event : mDeletableEvents) {
            if (event.backupNum == num) {
                return event;
            }
        }
		if(Thread.currentThread()==Looper.getMainLooper().getThread()){
			file_stream.writeText_continue("Info1","Thread.txt","Main: getEventByBackupNum_end"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
		}else{
			file_stream.writeText_continue("Info1","Thread.txt","Sub: getEventByBackupNum_end"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
		}
		return null;
    }
}
