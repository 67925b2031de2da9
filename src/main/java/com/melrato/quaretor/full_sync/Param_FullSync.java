package com.melrato.quaretor.full_sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.general_fun.String_Byte;

/**
 * After the lock took new parameters: each sent value becomes the lock's current one
 * (Value_Str, which the parameter pages read).
 */
public class Param_FullSync {

    public void GetParam(String DID_Str) {
        Cursor c = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbModalParam where DID_Str= ? and ParamSync='1'",
                new String[]{DID_Str}, MyApp.mContext, true, null, "");
        while (c.moveToNext()) {
            byte[] value = c.getBlob(7);
            if (value == null)
                continue;
            ContentValues cv = new ContentValues();
            cv.put("Value_Str", String_Byte.bytArrayToHex(value));
            Infos.singleton().W_db_Open("Update", "SN=?", new String[]{Long.toString(c.getLong(0))}, MyApp.mContext, false, cv, "tbModalParam");
        }
        c.close();
    }
}
