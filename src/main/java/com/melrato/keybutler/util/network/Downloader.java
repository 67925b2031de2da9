/*
 * Wraps Android's DownloadManager in a builder: the constructors pick the context, fromUrl,
 * toExternalPath, toFileName and withCallback fill fields, and execute enqueues one download and
 * stores its id in mId. A status check runs once right after enqueueing and again each time the
 * completion broadcast arrives, and it reports success or failure through the callback. The
 * broadcast receiver is registered only when an Activity or FragmentActivity was supplied, and
 * unlisten must be called only after listen has registered it.
 */
package com.melrato.keybutler.util.network;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.webkit.MimeTypeMap;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.util.debug.MyLog;

import nfc.api.general_fun.file_stream;

public class Downloader {
    public final static String TAG = "Downloader";
    private Activity mActivity;
    private FragmentActivity mFragmentActivity;
    private DownloadManager mManager;
    /**
     * Id of the download enqueued by execute; queryDownloadStatus filters on it and resets it to 0
     * after removing a failed download.
     */
    private long mId;

    private BroadcastReceiver mReceiver
            = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The id carried by the broadcast is only logged; the status check below always looks
            // up mId, whichever download completed.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            MyLog.i(TAG, "EXTRA_DOWNLOAD_ID = " + id);
            queryDownloadStatus();
        }
    };

    private String mUrl;
    private String mFilePath;
    private String mFileName;

    public Downloader(Activity activity) {
        mActivity = activity;
        mManager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);

    }

    public Downloader(FragmentActivity fragmentActivity) {
        mFragmentActivity = fragmentActivity;
        mManager = (DownloadManager) mFragmentActivity.getSystemService(Context.DOWNLOAD_SERVICE);

    }

    /**
     * Built this way, there is no activity to register the receiver on, so the callback fires only
     * if the first status check after enqueueing already finds the download finished.
     */
    public Downloader(){
        mManager = (DownloadManager) MyApp.mContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public Downloader fromUrl(String url) {
        mUrl = url;
        return this;
    }

    public Downloader toExternalPath(String path) {
        mFilePath = path;
        return this;
    }

    public Downloader toFileName(String fileName) {
        mFileName = fileName;
        return this;
    }

    private Callback mCallback;

    public Downloader withCallback(Callback callback) {
        mCallback = callback;
        return this;
    }

    public void execute(){
        // create the request
        Uri uri = Uri.parse(mUrl);
        // For the destination set below, mFilePath and mFileName are concatenated directly under
        // external storage, so the path must end with a separator, e.g. Download/ and app.apk.
        DownloadManager.Request request = new DownloadManager.Request(uri);

        // Allows Wi-Fi or mobile data but not roaming, and keeps the download out of the system
        // downloads list.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setVisibleInDownloadsUi(false);

        // the same file as the public-dir call gave before API 29, which takes only standard dirs
        request.setDestinationUri(Uri.fromFile(new java.io.File(android.os.Environment.getExternalStorageDirectory(), mFilePath + mFileName)));
        // The extension is read from the URL, e.g. apk, and the MIME type is null when the map has
        // no entry for it.
        String extension = MimeTypeMap.getFileExtensionFromUrl(mUrl);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String type = mime.getMimeTypeFromExtension(extension);
        request.setMimeType(type);
        // enqueue the request
        mId = mManager.enqueue(request);
        // Query the Status
        queryDownloadStatus();

        // listen
        // If the input is from an Activity or Fragment
        if ( (mActivity != null) || (mFragmentActivity != null) ){
            // The receiver is registered only here, so later completion broadcasts trigger further
            // status checks.
            listen();
        }

    }

    public void listen(){
        file_stream.writeText_continue("Info","DownLoad.txt", " Completed \n",true);

        // Registers on whichever context the constructor stored, preferring the Activity; unlisten
        // checks in the same order, so it unregisters from the same one.
        if(mActivity != null){
            mActivity.registerReceiver(mReceiver,
                    new IntentFilter(
                            DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            );
        } else if (mFragmentActivity != null){
            mFragmentActivity.registerReceiver(mReceiver,
                    new IntentFilter(
                            DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            );
        }
    }

    public void unlisten(){
        if(mActivity != null){
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // so this must follow listen.
            mActivity.unregisterReceiver(mReceiver);
        } else if (mFragmentActivity != null){
            mFragmentActivity.unregisterReceiver(mReceiver);
        }
    }

    private void queryDownloadStatus() {
        // query the status of this download
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(mId);
        Cursor c = mManager.query(query);
        file_stream.writeText_continue("Info","DownLoad.txt", " queryDownloadStatus \n",true);

        // An empty cursor, such as after a failed download was removed and mId reset, skips every
        // case and notifies no one.
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            file_stream.writeText_continue("Info","DownLoad.txt", " Status "+status +"\n",true);
            // Paused, pending and running are only logged; only the two final states reach the
            // callback.
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    MyLog.i(TAG,"STATUS_PAUSED");
                    break;
                case DownloadManager.STATUS_PENDING:
                    MyLog.i(TAG,"STATUS_PENDING");
                    break;
                case DownloadManager.STATUS_RUNNING:
                    MyLog.i(TAG,"STATUS_RUNNING");
                    break;

                case DownloadManager.STATUS_SUCCESSFUL:
                    MyLog.i(TAG,"STATUS_SUCCESSFUL");
                    if(mCallback != null) {
                        mCallback.onFinished(true);
                    }
                    break;

                case DownloadManager.STATUS_FAILED:
                    MyLog.i(TAG,"STATUS_FAILED");
                    // Remove the failed download
                    mManager.remove(mId);
                    mId = 0;
                    // notify the callback
                    if(mCallback != null) {
                        mCallback.onFinished(false);
                    }
                    break;
            }
        }
    }



    /**
     * Called from queryDownloadStatus each time a status check finds a final state, on whichever
     * thread ran that check.
     */
    public interface Callback {
        /**
         *
         * @param fine: whether the download succeeded.
         */
        public void onFinished(boolean fine);
    }
}
