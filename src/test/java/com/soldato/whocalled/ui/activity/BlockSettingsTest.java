/*
 * Drives BlockSettingsActivity under Robolectric. Its checkbox, seek bar and block-way choices are
 * stored in PreferenceSettings and shown again by a newly built activity. Contacts picked by hand
 * and contact groups chosen from a dialog are added to the DatabaseHandler block list and shown as
 * tags. The tags survive reopening, and their close buttons remove both the tags and the block
 * entries. Contacts come from the fake provider installed by TestSupport.
 */
package com.soldato.whocalled.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.soldato.whocalled.R;
import com.soldato.whocalled.TestSupport;
import com.soldato.whocalled.database.DatabaseHandler;
import com.soldato.whocalled.database.PreferenceSettings;

import org.apmem.tools.layouts.FlowLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class BlockSettingsTest {
    /**
     * Covers every block option plus removal from the call log. One click per box is expected to
     * turn it on, so each box must start unchecked.
     */
    private static final int[] CHECK_BOXES = {R.id.cb_block_spam_community_incoming, R.id.cb_block_spam_community_outgoing,
            R.id.cb_block_spam_incoming, R.id.cb_block_spam_outgoing, R.id.cb_block_unknown_incoming,
            R.id.cb_block_unknown_outgoing, R.id.cb_block_hidden_incoming, R.id.cb_block_hidden_outgoing,
            R.id.cb_block_foreign_incoming, R.id.cb_block_foreign_outgoing, R.id.cb_remove_block_call_log};

    @Test
    public void settingsAreStoredAndShownAgain() {
        BlockSettingsActivity screen = Robolectric.buildActivity(BlockSettingsActivity.class).setup().get();
        for (int box : CHECK_BOXES) {
            screen.findViewById(box).performClick();
        }
        ((SeekBar) screen.findViewById(R.id.seek_db_sensitivity)).setProgress(2);
        screen.findViewById(R.id.rb_block_pick_hang).performClick();

        // A separate PreferenceSettings on the activity's context reads what the screen stored.
        PreferenceSettings settings = new PreferenceSettings(screen);
        assertTrue(settings.isBlockSpamCommunityIncoming() && settings.isBlockSpamCommunityOutgoing()
                && settings.isBlockSpamIncoming() && settings.isBlockSpamOutgoing()
                && settings.isBlockUnknownIncoming() && settings.isBlockUnknownOutgoing()
                && settings.isBlockHiddenIncoming() && settings.isBlockHiddenOutgoing()
                && settings.isBlockForeignIncoming() && settings.isBlockForeignOutgoing()
                && settings.isRemoveBlockedCallLog());
        assertEquals(2, settings.getCommunityDbSensitivity());
        assertEquals("block_pick_hang", settings.getBlockWay());

        // A newly built activity must restore every box, the seek bar and the radio choice from
        // storage.
        BlockSettingsActivity reopened = Robolectric.buildActivity(BlockSettingsActivity.class).setup().get();
        for (int box : CHECK_BOXES) {
            assertTrue(((CheckBox) reopened.findViewById(box)).isChecked());
        }
        assertEquals(2, ((SeekBar) reopened.findViewById(R.id.seek_db_sensitivity)).getProgress());
        assertTrue(((RadioButton) reopened.findViewById(R.id.rb_block_pick_hang)).isChecked());
    }

    @Test
    public void pickedNumbersAndGroupsJoinTheBlockList() {
        // Contacts permission is granted and the fake provider installed before the activity is
        // built. Contact 2 is a member of group 7, as the later check on Bob's number shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        TestSupport.FakeProvider contacts = TestSupport.installProviders();
        contacts.addContact(1, "Ann", "+33 6 12 34 56 78", false);
        contacts.addContact(2, "Bob", "+33 6 98 76 54 32", false);
        contacts.addGroup(7, "Family", 2);
        BlockSettingsActivity screen = Robolectric.buildActivity(BlockSettingsActivity.class).setup().get();
        FlowLayout numbers = screen.findViewById(R.id.llContacts);

        // The same phone row is picked twice. The second pick is refused with a toast, so only one
        // tag exists.
        for (int time = 0; time < 2; time++) {
            screen.findViewById(R.id.ivAddContact).performClick();
            Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1")));
        }
        assertEquals(1, numbers.getChildCount());
        assertEquals("Ann", ((TextView) numbers.getChildAt(0).findViewById(R.id.tvContactName)).getText().toString());
        assertEquals("Contact number already in block list.", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.ivAddContactGroup).performClick();
        AlertDialog groups = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking the first group adds a Family tag and blocks its member. "+33 6 98 76 54 32" is
        // stored as country code "33" and national number "698765432".
        shadowOf(groups.getListView()).performItemClick(0);
        FlowLayout groupTags = screen.findViewById(R.id.llContactsGroup);
        assertEquals("Family", ((TextView) groupTags.getChildAt(0).findViewById(R.id.tvContactName)).getText().toString());
        DatabaseHandler db = new DatabaseHandler(screen);
        assertTrue(db.isBlockByPhone("33", "698765432"));
        // A reopened activity rebuilds one number tag and one group tag from what was stored.
        BlockSettingsActivity reopened = Robolectric.buildActivity(BlockSettingsActivity.class).setup().get();
        assertEquals(1, ((FlowLayout) reopened.findViewById(R.id.llContacts)).getChildCount());
        assertEquals(1, ((FlowLayout) reopened.findViewById(R.id.llContactsGroup)).getChildCount());

        // Each close button removes its tag and its block entries, so afterwards neither Ann's nor
        // Bob's number is blocked.
        numbers.getChildAt(0).findViewById(R.id.ivClose).performClick();
        groupTags.getChildAt(0).findViewById(R.id.ivClose).performClick();
        assertEquals(0, numbers.getChildCount() + groupTags.getChildCount());
        assertTrue(!db.isBlockByPhone("33", "612345678") && !db.isBlockByPhone("33", "698765432"));
    }
}
