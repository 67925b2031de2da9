/*
 * Stores a signed-in account, one lock and one gateway, calls the application's onCreate directly,
 * then checks what it loads into MyApp's static fields, the alarms it schedules and the push-token
 * work it queues on another thread. That last step is polled for up to about five seconds, and at
 * least one pending request is accepted, since an earlier start may have queued its own.
 */
package com.melrato.ble.quaretor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;

import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.PendingRequestKeeper;
import com.melrato.quaretor.tabpage.QuaretorMain_1Test;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyAppTest {

    @Test
    public void onCreateRunsItsWholePathForASignedInUser() throws Exception {
        Context ctx = MyApp.mContext;
        ContentValues account = new ContentValues();
        account.put("IsLogin", "1");
        account.put("Token", "token-1");
        // An Update with empty SQL writes these ContentValues into tbParam, marking the account
        // signed in with a token.
        Infos.singleton(ctx).W_db_Open("Update", "", null, ctx, false, account, "tbParam");
        QuaretorMain_1Test.putLock("01010000000000000000000000000001", "Front door");
        Infos.singleton().W_db_Open("Create", "insert into tbGatewayList (GatewayID, DID_Str, MACID, GatewayMiss) values (?, ?, ?, ?)",
                new String[]{"gw1", "01010000000000000000000000000001", "aa:bb", "0"}, ctx, false, null, "");

        ((MyApp) RuntimeEnvironment.getApplication()).onCreate();

        // The lock and gateway lists are filled from the rows stored above, each found at index 0
        // as the only row.
        assertEquals("01010000000000000000000000000001", MyApp.LockMac.DID_Str.get(0));
        assertEquals(Integer.valueOf(2), MyApp.LockMac.AdminSync.get(0));
        assertEquals("gw1", MyApp.getGatewayList.GatewayID.get(0));
        assertEquals(3, shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        assertTrue(MyApp.getParam.ModalID.contains("0101"));
        assertEquals(9, MyApp.nowYearDST.length);

        // the push token is stored and the account update queued on GCM_Update's thread
        for (int i = 0; i < 100 && PendingRequestKeeper.singleton(ctx).getCount() == 0; i++)
            Thread.sleep(50);
        // (the start Robolectric made before this test may queue one too, on its own thread)
        assertTrue(PendingRequestKeeper.singleton(ctx).getCount() >= 1);
        assertFalse(Infos.singleton().getGcmRegistrationId().equals(""));
    }
}
