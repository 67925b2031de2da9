package com.melrato.keybutler.ota.controller;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.api.SigningApi;
import com.melrato.keybutler.ota.model.PrivateAccount;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.SignInData;
import com.melrato.keybutler.ota.model.SignUpData;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.AppInfos;
import com.melrato.quaretor.backup.BackupDownloader;
import com.melrato.quaretor.backup.OTABackupManager;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import java.security.MessageDigest;

import nfc.api.GlobalVar;
import nfc.api.TransferDB;
import nfc.api.general_fun.String_Byte;
import quaretor.server.backup.Convert_collect;
import quaretor.server.backup.Download_Convert;

/**
 * The account page (layout ota_register_validate), shown by QuaretorMain_1 while the phone has no
 * signed-in account: a code is mailed to the e-mail, signing up with it makes the account, or
 * signing in takes an existing one; then the home page. The calls run on a worker thread.
 * Signing in on this phone: the account is stored (login "3", restoring), the account's cloud
 * backup is restored into the local tables, and LoginOK ends the sign-in (login "1").
 */
public class RegisterValidateController_1 extends Fragment {
    private FragmentActivity fa;
    private EditText inputEmail, inputPassword, inputCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fa = super.getActivity();
        View ll = inflater.inflate(R.layout.ota_register_validate, container, false);
        inputEmail = (EditText) ll.findViewById(R.id.inputEmail);
        inputPassword = (EditText) ll.findViewById(R.id.inputPassword);
        inputCode = (EditText) ll.findViewById(R.id.inputCode);
        ll.findViewById(R.id.btn_send_code).setOnClickListener(onSendCode);
        ll.findViewById(R.id.btn_sign_up).setOnClickListener(onSignUp);
        ll.findViewById(R.id.btn_sign_in).setOnClickListener(onSignIn);
        QuaretorMain_1.ll_head.setVisibility(View.GONE);
        return ll;
    }

    View.OnClickListener onSendCode = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String email = Text(inputEmail);
            if (Filled(email))
                new Call() {
                    String call() {
                        Result result = SigningApi.sendValidationCode(email);
                        return result == Result.SUCCESS ? null : result.toString();
                    }

                    void done() {
                        Show(R.string.Msg_CodeSent_title, R.string.Msg_CodeSent_cont);
                    }
                }.go();
        }
    };

    View.OnClickListener onSignUp = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String email = Text(inputEmail), password = Text(inputPassword), code = Text(inputCode);
            if (Filled(email, password, code))
                new Call() {
                    String call() {
                        return SignUp(fa.getApplicationContext(), email, password, code);
                    }
                }.go();
        }
    };

    View.OnClickListener onSignIn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String email = Text(inputEmail), password = Text(inputPassword);
            if (Filled(email, password))
                new Call() {
                    String call() {
                        return SignIn(fa.getApplicationContext(), email, password);
                    }
                }.go();
        }
    };

    /**
     * A call that blocks on the network: run on a worker thread behind a wait box, then on the
     * main thread done() (by default: signed in, the page leaves for the home page) or the box
     * for its failure.
     */
    private abstract class Call extends Thread {
        /** Null when it went through, else the failure text. */
        abstract String call();

        void done() {
            MyHandler.CloseMsg();
            fa.getSupportFragmentManager().beginTransaction().remove(RegisterValidateController_1.this).commitAllowingStateLoss();
            ((QuaretorMain_1) fa).ShowHome();
        }

        void go() {
            MyHandler.ShowMsg(fa.getString(R.string.please_wait), "", "", false, fa);
            start();
        }

        @Override
        public void run() {
            final String failure = call();
            QuaretorMain_1.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (failure == null)
                        done();
                    else if (failure.contains("Validation"))
                        Show(R.string.Msg_WrongCode_title, R.string.Msg_WrongCode_cont);
                    else if (failure.contains("Not valid password"))
                        Show(R.string.Msg_WrongPassword_title, R.string.Msg_WrongPassword_cont);
                    else
                        Show(R.string.connection_failed, R.string.check_network_availability);
                }
            });
        }
    }

    private static String Text(EditText field) {
        return field.getText().toString().trim();
    }

    /** True when no field is empty; else the field box. */
    private boolean Filled(String... fields) {
        for (String field : fields)
            if (field.equals("")) {
                Show(R.string.Msg_FieldWrong_title, R.string.Msg_FieldWrong_cont);
                return false;
            }
        return true;
    }

    private void Show(int title, int msg) {
        MyHandler.ShowMsg(fa.getString(title), fa.getString(msg), fa.getString(R.string.close), true, fa);
    }

    /**
     * Signs up with the mailed code, on the calling (worker) thread; the new account starts on
     * empty tables, as a restore does, is stored as SignIn stores it and is logged in ("1"): it
     * has no backup to restore. Returns null when it went through, else the failure text.
     */
    public static String SignUp(Context context, String email, String password, String code) {
        SignUpData data = new SignUpData();
        data.email = email;
        data.password = password;
        data.code = code;
        data.push_token = Infos.singleton(context).getGcmRegistrationId();
        data.app_version = AppInfos.getAppVersionName(context);
        ResultWithData<PrivateAccount> result = SigningApi.signUp(data);
        if (result.result != Result.SUCCESS)
            return result.toString();
        new TransferDB(context).DeleteAllTables();
        new TransferDB(context).DeleteTriggerTables(false, 0);
        new TransferDB(context).DropLogTables();
        MyApp.getLock();
        Store(context, result.data, "1");
        MyApp.CloudCentricCheck();
        return null;
    }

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
        Store(context, result.data, "3");
        return Restore(context);
    }

    /**
     * Stores the signed-in account on this phone (FID, token, user name, e-mail, this login's
     * number, time and hash) with the login state given.
     */
    private static void Store(Context context, PrivateAccount account, String login) {
        int loginNO = Integer.parseInt(Infos.singleton().getLogin_Hash("LoginNO")) + 1;
        long loginTime = System.currentTimeMillis() / 1000L;
        ContentValues values = new ContentValues();
        values.put("IsLogin", login);
        values.put("Token", account.token);
        values.put("FID", account.uuid);
        values.put("UseNM", account.username);
        values.put("Email", account.email);
        values.put("LoginNO", Integer.toString(loginNO));
        values.put("LoginTime", Long.toString(loginTime));
        values.put("LoginSimpleHash", loginHash(account.uuid, loginNO, loginTime));
        Infos.singleton().W_db_Open("Update", "", null, context, false, values, "tbParam");
        MyApp.register_email = account.email;
        GlobalVar.FID_Get_Str = account.uuid;
        GlobalVar.FID_Get = String_Byte.HextoByteArray(account.uuid);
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
