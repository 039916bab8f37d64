package com.soldato.whocalled.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soldato.whocalled.App;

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
        assertEquals("NO", settings.getProtectionType());
        settings.setBlockUnknownIncoming(true);
        settings.setBlockForeignOutgoing(true);
        settings.setBlockWay("block_reject");
        settings.setProtectionType("ACTIVE");
        settings.setSimData(Arrays.asList("8901", "8902"));
        settings.setMissedCallNotification("Alice", false);
        settings.setMissedCallNotification("Bob", false);

        PreferenceSettings reopened = new PreferenceSettings(App.getInstance());
        assertTrue(reopened.isBlockUnknownIncoming());
        assertTrue(reopened.isBlockForeignOutgoing());
        assertFalse(reopened.isBlockUnknownOutgoing());
        assertEquals("block_reject", reopened.getBlockWay());
        assertEquals("ACTIVE", reopened.getProtectionType());
        assertEquals(Arrays.asList("8901", "8902"), reopened.getSimData());
        assertEquals(Arrays.asList("Alice", "Bob"), reopened.getMissedCallNotifications());

        reopened.setMissedCallNotification("", true);
        assertEquals(Collections.emptyList(), settings.getMissedCallNotifications());
    }
}
