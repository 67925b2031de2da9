/*
 * Robolectric tests of the main activity QuaretorMain_1. They check that DID_Denounce tells a
 * stored lock from a missing one and leaves the open page, that the home list shows each lock's
 * name, and that MyHandler messages open and close message boxes. putLock inserts a tbDeviceList
 * row with SN "0000", and dialogTitle reads the title of the latest dialog.
 */
package com.melrato.quaretor.tabpage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.showMsg.MyHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import nfc.api.GlobalVar;

@RunWith(RobolectricTestRunner.class)
public class QuaretorMain_1Test {

    /**
     * Public and static so it can be called without an instance; name may be null.
     */
    public static void putLock(String DID, String name) {
        Infos.singleton(MyApp.mContext).W_db_Open("Create", "insert into tbDeviceList (DID_Str, DeviceNM, SN_Str) values (?, ?, ?)",
                new String[]{DID, name, "0000"}, MyApp.mContext, false, null, "");
    }

    private static String dialogTitle() {
        Dialog dlg = ShadowDialog.getLatestDialog();
        // Fails the test if the latest dialog was already closed.
        assertTrue(dlg.isShowing());
        return ((TextView) dlg.findViewById(R.id.titleText)).getText().toString();
    }

    @Test
    public void didDenounceIsTrueForALockThatIsGoneAndLeavesItsPage() {
        putLock("01010000000000000000000000000001", "Front door");
        QuaretorMain_1 fa = Robolectric.setupActivity(QuaretorMain_1.class);
        // Opens a page so that leaving it shows up as an empty back stack.
        Fragment_Initial.Initial_FragParam(fa, new Fragment(), null, true, "page");
        // Runs the pending fragment work queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(QuaretorMain_1.DID_Denounce("01010000000000000000000000000001"));
        // A DID missing from tbDeviceList gives true; after idling, the back stack is empty and
        // the "not a client anymore" box is showing.
        assertTrue(QuaretorMain_1.DID_Denounce("01010000000000000000000000000002"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, fa.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(fa.getString(R.string.Tran_notClient_anymore_title), dialogTitle());
    }

    @Test
    public void theHomePageNamesEachLockBesideItsOwnDid() {
        // The unnamed lock is inserted first; the test expects the item at index 1 to carry "Front
        // door".
        putLock("01010000000000000000000000000002", null);
        putLock("01010000000000000000000000000001", "Front door");
        QuaretorMain_1 fa = Robolectric.setupActivity(QuaretorMain_1.class);

        android.widget.ListView lv = (android.widget.ListView) fa.findViewById(R.id.lv_lock);
        assertEquals("Front door", ((java.util.Map<?, ?>) lv.getAdapter().getItem(1)).get("name"));
    }

    @Test
    public void myHandlerShowsTheBoxForAMessageTheBleCodeSends() {
        QuaretorMain_1 fa = Robolectric.setupActivity(QuaretorMain_1.class);
        // BLE_UpdateData: the lock's battery is too low for a firmware update
        Message msg = new Message();
        msg.what = 89;
        // mMsg is set to the handler instance before the message is sent.
        QuaretorMain_1.mMsg = MyHandler.getInstance();
        QuaretorMain_1.mMsg.sendMessage(msg);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Battery low", dialogTitle());

        // a progress box is closed by the session's end
        MyHandler.ShowMsg("Pairing", "", "", false, fa);
        // ErrorStatus is cleared before message 2 is sent; the test then expects the progress box
        // to be closed.
        GlobalVar.ErrorStatus = "";
        MyHandler.getInstance().sendEmptyMessage(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
