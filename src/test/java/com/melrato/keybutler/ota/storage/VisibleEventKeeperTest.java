/*
 * Tests the store of events shown to the user: saving and reading back through a cursor,
 * notifications, firmware lookups, backup bookkeeping, and showing a server event only once. The
 * keeper is a singleton, so each test empties it first. Backup is off around deleteAll and back on
 * afterwards, because deletes made with backup on are kept as deletable, as the backup test shows.
 */
package com.melrato.keybutler.ota.storage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.EventHandler;
import com.melrato.keybutler.ota.model.event.EventInflater;
import com.melrato.keybutler.ota.model.event.Event_NewFirmware;
import com.melrato.keybutler.ota.model.event.LocalEvent_DenounceLock;
import com.melrato.keybutler.ota.model.event.LocalEvent_TempDenial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VisibleEventKeeperTest {
    private Context ctx;
    private VisibleEventKeeper keeper;

    @Before
    public void emptyKeeper() {
        ctx = RuntimeEnvironment.getApplication();
        keeper = VisibleEventKeeper.singleton(ctx);
        keeper.disableBackup();
        keeper.deleteAll();
        keeper.enableBackup();
    }

    @Test
    public void savedEventComesBackThroughCursorWithItsNotification() {
        // saveAndRefreshUI stores the event, counts it as unread and posts a notification whose id
        // is the hash code of the event id.
        new LocalEvent_DenounceLock(ctx, "0a0b", "Front door").saveAndRefreshUI();

        Cursor c = keeper.getAllToCursor(false);
        assertEquals(1, c.getCount());
        // The cursor needs an _id column, which Android's CursorAdapter requires.
        assertTrue(c.getColumnIndex("_id") >= 0);
        c.moveToFirst();
        Event e = EventInflater.inflateFromDB(ctx, c);
        c.close();
        assertTrue(e instanceof LocalEvent_DenounceLock);
        assertEquals("0a0b", e.DID);
        assertEquals("Front door", e.lockName);
        assertEquals(1, keeper.getCountForUnread());

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(e.id.hashCode()));
    }

    @Test
    public void firmwareEventIsFoundByVersionAndDroppedForItsLock() {
        // Stored without posting a notification.
        new Event_NewFirmware(ctx, "0a0b", "1.2", "fixes", "Front door").saveAndRefreshUI_noNotify();

        // IsNewLockFirmware is false for the stored version and true for a different one.
        assertFalse(keeper.IsNewLockFirmware("0a0b", "1.2"));
        assertTrue(keeper.IsNewLockFirmware("0a0b", "1.3"));
        assertEquals("0a0b", keeper.getSpecificOP_DID_Str("FIRMWARE_AVAILABLE")[0].DID);

        // Deleting the firmware event for the lock leaves no FIRMWARE_AVAILABLE entries.
        keeper.deleteSpecificUpdateFirmware("0a0b");
        assertEquals(0, keeper.getSpecificOP_DID_Str("FIRMWARE_AVAILABLE").length);
    }

    @Test
    public void backupOwesNewAndDeletedEventsButNotRestoredOnes() {
        Event shown = new LocalEvent_TempDenial(ctx, "0a0b", "Front door");
        shown.saveAndRefreshUI();
        Event restored = new LocalEvent_TempDenial(ctx, "0c0d", "Back door");
        // Added without backup, so unlike the normally saved event it is not owed to the backup.
        keeper.add_withoutBackup_noGatewayFW(restored);

        Event[] owed = keeper.getAllCreateOrUpdatable(5);
        assertEquals(1, owed.length);
        assertEquals(shown.id, owed[0].id);

        // Deleting the second event's DID with backup on removes it from the count but keeps it as
        // deletable. deleteWithoutBackup and updateWithoutBackup then settle both events, so
        // nothing is owed.
        keeper.deleteSpecificDID("0c0d");
        assertEquals(1, keeper.getCountForAll());
        Event[] deletable = keeper.getAllDeletable(5);
        assertEquals(restored.id, deletable[0].id);

        keeper.deleteWithoutBackup(deletable[0]);
        keeper.updateWithoutBackup(owed[0]);
        assertEquals(0, keeper.getAllDeletable(5).length + keeper.getAllCreateOrUpdatable(5).length);
    }

    @Test
    public void serverEventIsShownOnce() {
        Event fromServer = EventInflater.inflateFromJson(ctx,
                "{\"id\":\"srv-1\",\"op\":\"CLIENT_ADDED\",\"DID\":\"0a0b\",\"lockName\":\"Front door\",\"message\":\"Ann joined\"}");
        // Handled twice with the same id, the event is recorded once in EventKeeper and shown
        // once.
        EventHandler.singleton(ctx).handle(fromServer);
        EventHandler.singleton(ctx).handle(fromServer);

        assertTrue(EventKeeper.singleton(ctx).contains("srv-1"));
        assertEquals(1, keeper.getCountForAll());
        // The event's text is the server's message.
        assertEquals("Ann joined", keeper.getSpecificOP_DID_Str("CLIENT_ADDED")[0].getText(ctx));
    }
}
