/*
 * Checks that PreferenceSettings values written through the app-wide instance are read back by a
 * separate instance built on the same context. It also checks that DatabaseHandler can store and
 * find a block after the "SpamDB" file was first created at version 3 by a plain SQLiteOpenHelper.
 */
package com.soldato.whocalled.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soldato.whocalled.App;
import com.soldato.whocalled.entity.Block;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PreferenceSettingsTest {

    @Test
    public void settingsStoredThroughTheAppPersist() {
        PreferenceSettings settings = App.getInstance().getPreferenceSettings();
        // Nothing has been set yet in this test, so this pins the default protection type.
        assertEquals("NO", settings.getProtectionType());
        settings.setBlockUnknownIncoming(true);
        settings.setBlockForeignOutgoing(true);
        settings.setBlockWay("block_reject");
        settings.setProtectionType("ACTIVE");
        settings.setSimData(Arrays.asList("8901", "8902"));
        settings.setMissedCallNotification("Alice", false);
        settings.setMissedCallNotification("Bob", false);

        // A fresh instance has to read from storage, so the assertions below prove the values
        // persisted rather than sitting in the first object.
        PreferenceSettings reopened = new PreferenceSettings(App.getInstance());
        assertTrue(reopened.isBlockUnknownIncoming());
        assertTrue(reopened.isBlockForeignOutgoing());
        // Unknown outgoing was never set, so it must still read false.
        assertFalse(reopened.isBlockUnknownOutgoing());
        assertEquals("block_reject", reopened.getBlockWay());
        assertEquals("ACTIVE", reopened.getProtectionType());
        assertEquals(Arrays.asList("8901", "8902"), reopened.getSimData());
        // The names come back in the order they were added.
        assertEquals(Arrays.asList("Alice", "Bob"), reopened.getMissedCallNotifications());

        // An empty name with true is expected to empty the whole list, and the first instance sees
        // the change because both read the same storage.
        reopened.setMissedCallNotification("", true);
        assertEquals(Collections.emptyList(), settings.getMissedCallNotifications());
    }

    @Test
    public void aDatabaseOfAnEarlierVersionIsUpgraded() {
        DatabaseHandler current = new DatabaseHandler(App.getInstance());
        // The helper's onCreate reuses the current schema, and its onUpgrade does nothing, so the
        // file exists at version 3 before current first opens it.
        new SQLiteOpenHelper(App.getInstance(), "SpamDB", null, 3) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                current.onCreate(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase().close();
        // A block is keyed by country code and national number, here "1" and "2025550199", and
        // isBlockByPhone looks it up by the same pair.
        current.addBlock(new Block("+12025550199", "Spammer", "", "by_number", "1", "2025550199"));
        assertTrue(current.isBlockByPhone("1", "2025550199"));
    }
}
