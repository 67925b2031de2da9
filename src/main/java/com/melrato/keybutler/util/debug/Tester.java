/*
 * Activity that, when created, queues a check-app request, fetches a netcode on a background
 * thread using the stored token, and fills two BPSPropertyInfo records, one for a lock and one for
 * a client. The background task reads the Infos singleton held in mInfos, so that field has to be
 * set before the task starts.
 */
package com.melrato.keybutler.util.debug;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.melrato.quaretor.backup.model.BPSClient;
import com.melrato.quaretor.backup.model.BPSLock;
import com.melrato.quaretor.backup.model.BPSPropertyInfo;
import com.melrato.keybutler.ota.api.UtilityApi;
import com.melrato.keybutler.ota.model.NetcodeSettings;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_CheckApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Date;

public class Tester extends Activity {
    Infos mInfos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInfos = Infos.singleton();
        Request_CheckApp request = new Request_CheckApp("Tester");
        // The request goes to the PendingRequestMaker singleton, which is built on the application
        // context rather than on the activity.
        PendingRequestMaker.singleton(getApplicationContext()).put(request);
        new NetcodeTask().execute();

        BPSPropertyInfo propertyInfo = new BPSPropertyInfo();


        propertyInfo.table_name = BPSLock.class.getSimpleName();
        propertyInfo.instance_id = "00000000000000000000000000000000";
        propertyInfo.property_name = "feature_selection";
        propertyInfo.require_sync_to_lock = true;
        propertyInfo.modified_in_millis = new Date().getTime();


        BPSPropertyInfo propertyInfo2 = new BPSPropertyInfo();
        // This record names the client table and carries a second instance id, unlike the lock
        // record above.
        propertyInfo2.table_name = BPSClient.class.getSimpleName();
        propertyInfo2.instance_id = "00000000000000000000000000000000";
        propertyInfo2.instance_id_2 = "00000000000000000000000000000000";
        propertyInfo2.property_name = "state";
        propertyInfo2.require_sync_to_lock = true;
        propertyInfo2.modified_in_millis = new Date().getTime();
    }

    private class NetcodeTask extends AsyncTask<Void, Void, Result> {
        @Override
        protected Result doInBackground(Void... arg0) {
            NetcodeSettings settings = new NetcodeSettings();
            settings.getSummary();

            // Runs the network call off the main thread and authenticates with the token from
            // mInfos; the returned status decides which branch runs below.
            ResultWithData<String> result = UtilityApi.getNetcode(mInfos.getToken(), settings.toApiData());

            if(result.result == Result.SUCCESS){
                String netcode = result.data;
            } else if(result.result == Result.REQUEST_DATA_INVALID){
                ;
            }

            // Hands only the status code to onPostExecute, which runs on the main thread.
            return result.result;
        }

        @Override
        protected void onPostExecute(Result result) {

        }
    }
}
