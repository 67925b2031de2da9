/*
 * Downloads every backup record type from the cloud and stores each type in one of this object's
 * public array fields. execute first asks for the total record count, then uses reflection to find
 * each array field whose element type is assignable to BackupModel. For each such field it
 * requests numbered pages, keyed by the element type's simple name, until a page has no next link,
 * collecting all rows in one JsonArray before parsing them into the field. Progress is reported
 * against the overall count, and each step is appended to a log file. A failed API result or any
 * exception ends the run through onFail; onSuccess hands back this object once every field is set.
 */
package com.melrato.quaretor.backup;

import android.content.Context;

import com.google.gson.JsonArray;
import com.melrato.quaretor.backup.model.BPSAccount;
import com.melrato.quaretor.backup.model.BPSAdmin;
import com.melrato.quaretor.backup.model.BPSAutoUnlock;
import com.melrato.quaretor.backup.model.BPSClient;
import com.melrato.quaretor.backup.model.BPSEvent;
import com.melrato.quaretor.backup.model.BPSLatestRollSeq;
import com.melrato.quaretor.backup.model.BPSLock;
import com.melrato.quaretor.backup.model.BPSLog;
import com.melrato.quaretor.backup.model.BPSParameter;
import com.melrato.quaretor.backup.model.BPSPropertyInfo;
import com.melrato.quaretor.backup.model.BPSTempKey;
import com.melrato.quaretor.backup.model.OTAEvent;
import com.melrato.quaretor.backup.model.WIFIEvent;
import com.melrato.quaretor.backup.model.WIFIGateway;
import com.melrato.quaretor.backup.model.WIFIInfo;
import com.melrato.quaretor.backup.model.WIFIRequest;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.api.BackupApi;
import com.melrato.keybutler.ota.model.Page;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Json;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;

import nfc.api.general_fun.file_stream;

//依據本類別中所有備份陣列變數的定義，將雲端所有資料下載下來
public class BackupDownloader {
    /**
     * Left null until execute assigns them; the element type's simple name, not the field name, is
     * what each cloud query asks for.
     */
    public BPSAdmin[] admins;
	public BPSAccount[] accounts;
	public BPSAutoUnlock[] autoUnlocks;
	public BPSClient[] clients;
	public BPSLock[] locks;
	public BPSParameter[] params;
	public BPSTempKey[] tempKeys;

	public BPSEvent[] bpsEvents;
	public BPSLatestRollSeq[] rollSeqs;
	public BPSLog[] logs;
	public BPSPropertyInfo[] propertyInfos;
	public WIFIEvent[] wifiEvents;
	public WIFIGateway[] wifiGateways;
	public WIFIInfo[] wifiInfos;
	public WIFIRequest[] wifiRequests;
    public OTAEvent[] otaEvents;

	/**
	 * Used only to obtain the Infos singleton that supplies the auth token.
	 */
	private Context mContext;

	private Callback mCallback;

	public BackupDownloader(Callback callback, Context context) {
		this.mCallback = callback;
		mContext = context;
	}

	/**
	 * Called synchronously on whatever thread runs execute; progress is a percentage capped at
	 * 100.
	 */
	public interface Callback {
		void onProgressUpdated(int progress);

		void onSuccess(BackupDownloader obj);

		void onFail(String message);
	}

	public void execute() {
			try {
				Infos infos = Infos.singleton(mContext);
                ResultWithData<Integer> countResult = BackupApi.getTotalCount(infos.getToken());
                // A failed count aborts before any field is downloaded or assigned.
                if (countResult.result != Result.SUCCESS) {
                	file_stream.writeText_continue("Info1","sign.txt","countResult.result: fail "+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
                    mCallback.onFail(countResult.toString());
                    return;
                }

                // Unboxing a null count throws here and is reported through the catch block as
                // onFail.
                int total = countResult.data;
				int downloadedCount = 0;
				file_stream.writeText_continue("Info1","sign.txt","total count: "+ total+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);

				//依據本類別中所有備份陣列變數的定義，將雲端所有資料下載下來
                for (Field field : getAllBackupFields()) {
                	//className表示該變數陣列元素的類別名稱
                    String className = field.getType().getComponentType().getSimpleName();
					file_stream.writeText_continue("Info1","sign.txt","className: "+ className+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);

                    JsonArray allResults = new JsonArray();
                    boolean hasNext = true;
                    //將雲端上某特定類別的資料全部下載下來
                    for (int pageNum = 1; hasNext; pageNum++) {
						file_stream.writeText_continue("Info1","sign.txt","pageNum: "+ pageNum+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);

                        ResultWithData<Page> result = BackupApi.download(infos.getToken(), className, pageNum);
                        if (result.result != Result.SUCCESS) {
							file_stream.writeText_continue("Info1","sign.txt","mCallback.onFail: "+ result.toString()+MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);

							mCallback.onFail(result.toString());
                            return;
                        }

						//將每頁的雲端資料加入JsonArray集合
						Page page = result.data;
						JsonArray results = page.getResults();
						allResults.addAll(results);
						downloadedCount += results.size();
						// With a total of 0 no percentage can be computed, so only page 1 is
						// fetched and progress jumps to 100.
						if (total == 0) {
							//總筆數為0時，只讀取第一頁
							mCallback.onProgressUpdated(100);
							hasNext = false;
						} else {
							// Progress counts records across all types, e.g. a total of 250 with
							// 120 downloaded gives 48; if the server returns more rows than the
							// count, the value is capped at 100.
							int progress = downloadedCount * 100 / total;
							mCallback.onProgressUpdated(progress > 100 ? 100 : progress);
							file_stream.writeText_continue("Info1","sign.txt","pageNum: last, "+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);

							// Paging continues until the next link is null or empty.
							hasNext = page.getNext() != null && page.getNext().length() != 0;
						}
					}

					//下載完該類別的所有資料後，將JsonArray集合轉成物件
					file_stream.writeText_continue("Info1","sign.txt","className: last, "+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
					// The combined array from all pages is parsed straight into the field's array
					// type.
					Object value = Json.toObject(allResults.toString(), field.getType());
					field.set(this, value);
				}
				// Reached only after every backup field was assigned.
				mCallback.onSuccess(this);
            } catch (Exception e) {
				// Reflection and JSON parsing errors also land here, leaving the fields handled so
				// far assigned and the rest null.
				file_stream.writeText_continue("Info1","sign.txt","execute() Exception: "+ e.toString()+MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
                mCallback.onFail(e.toString());
            }
	}

    //利用java Reflection取得本物件中所有BackupModel陣列變數，以ArrayList<Field>回傳
    private ArrayList<Field> getAllBackupFields() {
        ArrayList<Field> result = new ArrayList<>();
        // getDeclaredFields returns fields in no particular order, so the order in which types are
        // downloaded is not fixed.
        for (Field field : this.getClass().getDeclaredFields()) {
            Class<?> fieldType = field.getType();
            // Non-array fields such as the context and callback are skipped.
            if (fieldType.isArray()
                    && BackupModel.class.isAssignableFrom(fieldType.getComponentType())) {
                result.add(field);
            }
        }
        return result;
    }
}
