package com.melrato.keybutler.ota.controller;

import android.content.ContentValues;
import android.content.Context;
import android.os.Message;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.api.SigningApi;
import com.melrato.keybutler.ota.model.PrivateAccount;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.SignInData;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.AppInfos;
import com.melrato.quaretor.backup.BackupDownloader;
import com.melrato.quaretor.backup.OTABackupManager;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import java.security.MessageDigest;

import nfc.api.general_fun.String_Byte;
import quaretor.server.backup.Convert_collect;
import quaretor.server.backup.Download_Convert;

/**
 * Signing in on this phone: the account is stored (login "3", restoring), the account's cloud
 * backup is restored into the local tables, and LoginOK ends the sign-in (login "1").
 */
public class RegisterValidateController_1 {

    /**
     * Signs in and restores the backup, on the calling (worker) thread. Returns null when both
     * went through, else the failure text (the sign-in's or the restore's).
     */
    public static String SignIn(Context context, String email, String password) {
        SignInData data = new SignInData();
        data.email = email;
        data.password = password;
        data.push_token = Infos.singleton(context).getGcmRegistrationId();
        data.app_version = AppInfos.getAppVersionName(context);
        ResultWithData<PrivateAccount> result = SigningApi.signIn(data);
        if (result.result != Result.SUCCESS)
            return result.toString();

        PrivateAccount account = result.data;
        int loginNO = Integer.parseInt(Infos.singleton().getLogin_Hash("LoginNO")) + 1;
        long loginTime = System.currentTimeMillis() / 1000L;
        ContentValues values = new ContentValues();
        values.put("IsLogin", "3");
        values.put("Token", account.token);
        values.put("FID", account.uuid);
        values.put("UseNM", account.username);
        values.put("Email", account.email);
        values.put("LoginNO", Integer.toString(loginNO));
        values.put("LoginTime", Long.toString(loginTime));
        values.put("LoginSimpleHash", loginHash(account.uuid, loginNO, loginTime));
        Infos.singleton().W_db_Open("Update", "", null, context, false, values, "tbParam");
        MyApp.register_email = account.email;
        return Restore(context);
    }

    /**
     * Downloads the account's backup and turns it into the local tables and the event list. The
     * download shows 0-50% (message 91 at login "3", else 92), the conversion goes on from there.
     * Returns null when done, else BackupDownloader's failure text; a failed download changes no
     * local table.
     */
    public static String Restore(final Context context) {
        final String[] failure = new String[1];
        MyApp.UnderBackup_Manual = true;
        new BackupDownloader(new BackupDownloader.Callback() {
            @Override
            public void onProgressUpdated(int progress) {
                Message msg = new Message();
                msg.what = "3".equals(Infos.singleton().getLogin()) ? 91 : 92;
                QuaretorMain_1.mMsg = MyHandler.getInstance(progress / 2, context);
                QuaretorMain_1.mMsg.sendMessage(msg);
            }

            @Override
            public void onSuccess(BackupDownloader obj) {
                new Download_Convert(context).Download_GetData(obj, new Convert_collect());
                OTABackupManager.signIn(obj);
            }

            @Override
            public void onFail(String message) {
                failure[0] = message;
            }
        }, context).execute();
        if (failure[0] != null) {
            MyApp.UnderBackup_Manual = false;
            MyHandler.CloseMsg();
        }
        return failure[0];
    }

    /**
     * Ends a sign-in once its restore is done: the account counts as logged in ("1").
     */
    public static void LoginOK() {
        ContentValues values = new ContentValues();
        values.put("IsLogin", "1");
        Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, values, "tbParam");
    }

    /**
     * This sign-in's login hash (32 bytes, hex) as the lock checks it: SHA-256 over the FID, the
     * login number and the login time.
     */
    private static String loginHash(String FID, int loginNO, long loginTime) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update((FID + "|" + loginNO + "|" + loginTime).getBytes("UTF-8"));
            return String_Byte.bytArrayToHex(sha256.digest());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
