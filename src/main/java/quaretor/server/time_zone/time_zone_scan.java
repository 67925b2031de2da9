/*
 * Keeps the daylight-saving data stored for each lock in step with the current year's period.
 * ScanDST_Lock builds a 9-byte reference with ThisYearDST and keeps it in the shared
 * MyApp.nowYearDST before any comparison. It then walks the lock rows of tbDeviceList, reads each
 * lock's parameter 33 and compares it with that reference, calling UpdateDST where they differ.
 * UpdateDST rebuilds the 9-byte value from the lock's own zone and writes it to both the parameter
 * table and PairDST.
 */
package quaretor.server.time_zone;

import android.content.ContentValues;
import android.database.Cursor;

import quaretor.param.GetParam;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Arrays;
import java.util.Calendar;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;

public class time_zone_scan {
    public time_zone_scan() {
    }

    /**
     * Reorders the period from time_zone_handle so that its byte 8 comes first, followed by bytes
     * 0 to 7. A period p gives {p[8], p[0], ..., p[7]}, which is the layout UpdateDST writes, so
     * the two can be compared byte for byte.
     */
    public  byte[] ThisYearDST(String timezone){
        byte[] retDst = new byte[9];
        time_zone_handle tZ = new time_zone_handle();
        byte[] dstPeriod = tZ.getDST_Period(timezone);
        retDst[0] = dstPeriod[8];
        for(int i = 0; i < 8; i++){
            retDst[i + 1] = dstPeriod[i];
        }
        return retDst;
    }

    public static void ScanDST_Lock(){
        Cursor cursor = null;
        try{
            time_zone_scan time_zone = new time_zone_scan();
            // This is the reference for every comparison in this scan, and it is taken for an
            // empty zone ID.
            MyApp.nowYearDST = time_zone.ThisYearDST("");
            time_zone_handle tZ = new time_zone_handle();
            String systemTimezone = tZ.getSystemTimeZoneID();     //系統時間

            // Only rows whose SN_Str is '00' or '0000' are read. An empty result skips the loop
            // and just closes the cursor.
            cursor = Infos.singleton().W_db_Open("Run", "select DID_Str from tbDeviceList where SN_Str='00' or SN_Str='0000' ", null, MyApp.mContext, true, null, "");
            cursor.moveToFirst();
            boolean UI_Refresh = false;
            for (int i = 0; i < cursor.getCount(); i++) {
                //device ID , timezone
                String str_DID_Str = cursor.getString(0);
                GetParam getParam = new GetParam();
                String timezone = getParam.GetValue(str_DID_Str, "33");      //取回藍牙時區

                // Locks with no parameter 33 value are left untouched.
                if (timezone != null && !timezone.equals("")) {
                    byte[] bt_timezone = String_Byte.HextoByteArray(timezone);

                    byte[] PairingDST_Time = Infos.singleton().getPairDST(str_DID_Str);          //DB
                    String timezoneSys = Infos.singleton().getTimeZoneID(str_DID_Str);       //取出時區 ex.Taiwan

                    if (timezoneSys == null || timezoneSys.equals("")) {        //如果Library裡該鎖沒有時區
                        //將系統時區寫入此鎖
                        ContentValues values = new ContentValues();
                        values.put("TimeZone_country", systemTimezone);
                        Infos.singleton().W_db_Open("Update", "DID_Str= ? ", new String[]{str_DID_Str}, MyApp.mContext, false, values, "tbDeviceList");
                        //比較夏令
                        byte[] dst_Period = new byte[8];
                        for (int j = 0; j < 8; j++) {
                            // Byte 0, the DST time byte, is left out, so only the 8-byte periods
                            // are compared. A stored value shorter than 9 bytes throws here, and
                            // the catch block then ends the whole scan.
                            dst_Period[j] = bt_timezone[j + 1];
                        }
                        byte[] Now_dst_Period = new byte[8];

                        for (int j = 0; j < 8; j++) {
                            Now_dst_Period[j] = MyApp.nowYearDST[j + 1];
                        }
                        if (!Arrays.equals(Now_dst_Period, dst_Period)) {
                            UpdateDST(str_DID_Str);        //更新夏令時間
                            UI_Refresh = true;
                        }
                        } else if (systemTimezone.equals(timezoneSys)) {
                            // A missing PairDST is filled from the stored parameter without any
                            // comparison. Later scans then compare all 9 bytes, DST time byte
                            // included, against the reference.
                            if (PairingDST_Time == null) {
                                ContentValues values = new ContentValues();
                                values.put("PairDST", bt_timezone);
                                Infos.singleton().W_db_Open("Update", "DID_Str= ? ", new String[]{str_DID_Str}, MyApp.mContext, false, values, "tbDeviceList");
                            } else if (!Arrays.equals(PairingDST_Time, MyApp.nowYearDST)) {
                                UpdateDST(str_DID_Str);
                                UI_Refresh = true;
                            }
                        }
                }
                cursor.moveToNext();
            }
            cursor.close();
            //更新畫面
            if(UI_Refresh == true){
                // The refresh event is posted only while the list page is HomeLock, and only after
                // at least one lock was updated.
                if(MyApp.ListPage != null && MyApp.ListPage.equals("HomeLock")) {
                    CoreDB.RefreshUI data = new CoreDB.RefreshUI("Unlock_Refresh", true);
                    MyApp.handler_event_UI.post(data);
                }
            }
        }
        catch (Exception ex){
            // Any exception, including one raised for a single lock, stops the loop. The cursor is
            // closed here because the close above is skipped.
            new LogException(ex, "ScanDST_Lock()");
            if (cursor != null)
                cursor.close();
        }
    }
    private static void UpdateDST(String DID_Str){
        ContentValues values = new ContentValues();

        // 1 byte DST_Time followed by the 8 byte DST period
        byte[] timezone = new byte[9];
        time_zone_handle tZ = new time_zone_handle();
        // The returned array needs at least 10 bytes: 0 to 7 hold the period, 8 the DST time and 9
        // the value used for the pairing byte.
        byte[] dstPeriod = tZ.getDST_Period(Infos.singleton().getTimeZoneID(DID_Str));
        byte DST_Time = dstPeriod[8];
        byte wDST = dstPeriod[9];

        long systemTime = System.currentTimeMillis();
        Calendar Systemcalendar = Calendar.getInstance();
        Systemcalendar.setTimeInMillis(systemTime);
        boolean nowInDST = tZ.IsInDST(Systemcalendar.getTime());
        byte byTimePairing = tZ.getTimeZone_PairingSet(nowInDST ? wDST : 0);
        byte[] byWintertime = new byte[4];
        for(int i = 0; i< 4; i++){
            byWintertime[i] = dstPeriod[i];
        }
        byte[] bySummertime = new byte[4];
        for(int i = 0; i<4; i++){
            bySummertime[i] = dstPeriod[i + 4];
        }
        String wintertime = String_Byte.bytArrayToHex(byWintertime);
        String summertime = String_Byte.bytArrayToHex(bySummertime);
        byte[] byTimeZone = new byte[1];
        byTimeZone[0] = byTimePairing;
        String timezone_pairing = String_Byte.bytArrayToHex(byTimeZone);
        timezone[0] = DST_Time;
        for(int i = 0; i< 4; i++){
            timezone[i + 1] = byWintertime[i];
        }
        for(int i = 0; i<4; i++){
            timezone[i + 5] = bySummertime[i];
        }
        String DST = String_Byte.bytArrayToHex(timezone);
        // The same 9 bytes are stored for parameter 33 both as raw bytes and as hex, with
        // ParamSync set to 1.
        values.put("Value", timezone);
        values.put("Value_Str", DST);
        values.put("ParamSync", "1");
        Infos.singleton().W_db_Open("Update", "DID_Str= ? and ParamID_Str= ?", new String[]{DID_Str, "33"}, MyApp.mContext, false, values, "tbModalParam");
        values.clear();
        values.put("PairDST", timezone);
        // PairDST is written only for the row whose SN_Str is '0000', even though the scan also
        // visits rows with '00'.
        Infos.singleton().W_db_Open("Update", "DID_Str= ? and SN_Str='0000' ", new String[]{DID_Str}, MyApp.mContext, false, values, "tbDeviceList");
    }



}
