/*
 * Reads contacts and contact groups through the platform's contacts provider, querying afresh on
 * each call and closing every cursor with try-with-resources. Number lookups go through
 * getContactByPhoneNumber, which isInContacts also uses. Group reads first list the group rows;
 * fetchGroupMembers then turns one group id into one Contact per phone number of its members.
 */
package com.soldato.whocalled.util;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.soldato.whocalled.entity.Contact;
import com.soldato.whocalled.entity.Group;

import java.util.ArrayList;

/**
 * Contacts and contact groups from the contacts provider.
 */
public class ContactUtils {
    /**
     * The caller of a call that shows no number.
     */
    public static final Contact UNKNOWN = new Contact("Unknown", null, "");
    /**
     * Like UNKNOWN, a shared fixed Contact, here named "Voicemail" with an empty number.
     */
    public static final Contact VOICEMAIL = new Contact("Voicemail", null, "");

    /**
     * The saved contact with this number. When there is none, a Contact with no name and id 0 if
     * emptyWhenMissing is set, else null.
     */
    public static Contact getContactByPhoneNumber(Context context, String number, boolean emptyWhenMissing) {
        // An empty number or a missing READ_CONTACTS grant skips the query and counts as not
        // found.
        if (!TextUtils.isEmpty(number) && Utilities.checkPermissionsGranted(context, Manifest.permission.READ_CONTACTS)) {
            // Uri.encode keeps characters such as "#" or "/" in the number from breaking the
            // lookup path.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI}, null, null, null)) {
                // When several contacts share the number only the first row is used; the columns
                // come back in projection order: id, name, thumbnail.
                if (cursor != null && cursor.moveToFirst()) {
                    return new Contact(cursor.getLong(0), cursor.getString(1), cursor.getString(2), number);
                }
            }
        }
        return emptyWhenMissing ? new Contact(null, null, number) : null;
    }

    /**
     * Whether the number, bare or as a "tel:" address, belongs to a saved contact.
     */
    public static boolean isInContacts(Context context, String number) {
        // The "tel:" prefix is removed wherever it appears, and false makes a miss come back as
        // null.
        return getContactByPhoneNumber(context, number == null ? null : number.replace("tel:", ""), false) != null;
    }

    public static ArrayList<Group> fetchGroups(Context context) {
        ArrayList<Group> groups = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
                new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE},
                ContactsContract.Groups.DELETED + "=0", null, ContactsContract.Groups.TITLE)) {
            while (cursor != null && cursor.moveToNext()) {
                // The group id is passed for both of the first two Group fields.
                groups.add(new Group(cursor.getString(0), cursor.getString(0), cursor.getString(1)));
            }
        }
        return groups;
    }

    /**
     * The phone numbers of the members of a contact group.
     */
    public static ArrayList<Contact> fetchGroupMembers(String contactGroupId, Context context) {
        ArrayList<String> contactIds = new ArrayList<>();
        // First step: the ids of contacts whose group membership data row points at this group.
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.CONTACT_ID},
                ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=?",
                new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, contactGroupId}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                contactIds.add(cursor.getString(0));
            }
        }
        ArrayList<Contact> members = new ArrayList<>();
        // Second step, one query per contact: a contact with two numbers adds two entries, one
        // without a number adds none, and a contact listed twice is added twice.
        for (String contactId : contactIds) {
            try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI, ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{contactId}, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    members.add(new Contact(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
                }
            }
        }
        return members;
    }
}
