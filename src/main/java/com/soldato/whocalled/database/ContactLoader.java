/*
 * Reads phone contacts from the Android contacts provider and turns them into display lists.
 * buildUri picks the provider URI from the optional number or name given to the constructor, and
 * the three list queries sort on the primary sort key. getDataFormCursor turns rows into Contact
 * objects with a one-letter String header before each new initial; favourites come without
 * headers. getContactsSearch can also match names typed as keypad digits, using the letter groups
 * in values.
 */
package com.soldato.whocalled.database;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.soldato.whocalled.entity.Contact;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class ContactLoader {
    private Context context;
    private String phoneNumber = null;
    private String contactName = null;
    /**
     * Index i holds the characters keypad digit i stands for, followed by the digit itself, so a
     * digit matches its letters or itself.
     */
    public static String[] values = {" 0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

    /**
     * Cursor readers use column positions in this order: 0 contact id, 1 name, 2 photo id, 3
     * thumbnail URI, 4 number.
     */
    public final String[] CONTACTS_PROJECTION_DISPLAY_NAME_PRIMARY = {
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
            ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
            ContactsContract.CommonDataKinds.Phone.NUMBER
    };
    public ContactLoader(Context context) {
        this.context = context;
    }

    public ContactLoader(Context context, String phoneNumber, String contactName) {
        this.context = context;
        this.phoneNumber = phoneNumber;
        this.contactName = contactName;
    }

    /**
     * A number takes precedence over a name: with both set, only the number filters. With neither
     * set, every phone row is listed.
     */
    private Uri buildUri() {
        Uri.Builder builder;
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            if (contactName == null || contactName.isEmpty()) {
                builder = ContactsContract.CommonDataKinds.Phone.CONTENT_URI.buildUpon();
            }
            else {
                builder = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                        Uri.encode(contactName)).buildUpon();
                builder.appendQueryParameter("name_for_primary_account", "true");
            }
        }
        else {
            builder = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                    Uri.encode(phoneNumber)).buildUpon();
            builder.appendQueryParameter("strequent_phone_only", "true");
        }
        builder.appendQueryParameter(ContactsContract.Contacts.EXTRA_ADDRESS_BOOK_INDEX, "true");
        builder.appendQueryParameter("remove_duplicate_entries", "true");
        return builder.build();
    }

    /**
     * Returns null, not an empty list, when there is no cursor or no rows, so callers must test
     * for null. Otherwise getDataFormCursor reads and closes the cursor.
     */
    public List<Object> getContacts(){
        Cursor cursor = context.getContentResolver().query(
                buildUri(),
                CONTACTS_PROJECTION_DISPLAY_NAME_PRIMARY,
                getWhere(),
                null,
                getSortKey());

        if (cursor!=null && cursor.getCount()>0) {
            return getDataFormCursor(cursor);
        }
        if (cursor != null)
            cursor.close();
        return null;
    }
    /**
     * Appends up to three passes in order: keypad matches on names (only when isNumber is true),
     * names containing searchString, and numbers containing it. Each pass carries its own headers,
     * and a contact found by several passes appears several times.
     */
    public List<Object> getContactsSearch(String searchString, Boolean isNumber){
        List<Object> dataArrayAllContacts = new ArrayList<>();
        String nWhere = (ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + " LIKE ?");
        String[] nArgs = new String[]{"%" + searchString + "%"};

        if (isNumber){
            Cursor namesCursor = context.getContentResolver().query(
                    buildUri(),
                    CONTACTS_PROJECTION_DISPLAY_NAME_PRIMARY,
                    nWhere,
                    new String[]{"%" + "%"},
                    getSortKey());

            List<Object> allCOntacts = new ArrayList<>();
            if (namesCursor!=null && namesCursor.getCount()>0) {
                List<Object> dataArrayAll = getDataFormCursor(namesCursor);
                allCOntacts = new ArrayList<>(dataArrayAll);
            }
            if (namesCursor != null)
                namesCursor.close();

            // For "23" this gives ["abc2", "def3"], so the pattern is .*[abc2][def3].*, which
            // matches "ada" (a then d) or "bella" (b then e).
            List<String> searchArray = getPossibleCharFromNumber(searchString);
            // A letter header is added only before the first matching contact under it.
            String header = null;
            for (int i = 0; i< allCOntacts.size(); i++) {
                StringBuilder searchStingRegix = new StringBuilder();
                Object object = allCOntacts.get(i);
                for (int j = 0; j < searchArray.size(); j++) {
                    searchStingRegix.append("[").append(searchArray.get(j)).append("]");
                }
                // one character class per typed digit, matched anywhere in the lower-cased name
                Pattern p = Pattern.compile(".*" + searchStingRegix+ ".*");
                if(object instanceof Contact) {
                    Matcher m = p.matcher(((Contact)allCOntacts.get(i)).getName().toLowerCase());
                    if (m.matches()) {
                        if (header != null)
                            dataArrayAllContacts.add(header);
                        header = null;
                        dataArrayAllContacts.add(object);
                    }
                }else {
                    // A header only waits here. It is replaced, never added, if no contact under
                    // it matches before the next header.
                    header = (String) object;
                }
            }
        }

        Cursor namesCursor = context.getContentResolver().query(
                buildUri(),
                CONTACTS_PROJECTION_DISPLAY_NAME_PRIMARY,
                nWhere,
                nArgs,
                getSortKey());

        if (namesCursor!=null && namesCursor.getCount()>0) {
            List<Object> dataArray = getDataFormCursor(namesCursor);
            dataArrayAllContacts.addAll(dataArray);
        } else if (namesCursor != null) {
            namesCursor.close();
        }
        boolean isNumeric = false;
        // The digit test ignores '+' and spaces. A numeric search, with its spaces removed too, is
        // then compared against the stored number with its spaces removed, so "555 0" matches
        // "555 0123".
        try {
            isNumeric = TextUtils.isDigitsOnly(searchString.replaceAll("\\+", "").replaceAll(" ", ""));
            Log.e("isNumeric",isNumeric+"");
        } catch (Exception e) {}
        String qWhere = ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?";
        String[] qArgs = new String[] { "%" + searchString + "%" };

        if (isNumeric) {
            qWhere = "REPLACE(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ", ' ', '')" + " LIKE ?";
            qArgs = new String[]{"%" + searchString.replaceAll(" ", "") + "%"};
        }
        Cursor queryCursor = context.getContentResolver().query(
                buildUri(),
                CONTACTS_PROJECTION_DISPLAY_NAME_PRIMARY,
                qWhere,
                qArgs,
                getSortKey());

        if (queryCursor!=null && queryCursor.getCount()>0) {
            List<Object> dataArray = getDataFormCursor(queryCursor);
            dataArrayAllContacts.addAll(dataArray);
        } else if (queryCursor != null) {
            queryCursor.close();
        }
        return dataArrayAllContacts;
    }

    /**
     * Only the characters 0 to 9 are kept, each mapped through possibleValues; "2-3" gives
     * ["abc2", "def3"].
     */
    public static List<String> getPossibleCharFromNumber(String number){
        char[] arr = number.toCharArray();
        List<String> possibleCharArray  = new ArrayList<>();
        Pattern p = Pattern.compile("[0-9]");
        for (char c: arr) {
            Matcher m = p.matcher(String.valueOf(c));
            if (m.matches()) {
                possibleCharArray.addAll(possibleValues(String.valueOf(c)));
            }
        }
        return possibleCharArray;
    }

    /**
     * Recurses on the rest of the string and prepends the mapping of the first character. Each
     * digit becomes its values entry and any other character stays as itself: "2a" gives ["abc2",
     * "a"], and the empty string gives an empty list.
     */
    public static List<String> possibleValues(final String digits) {
        if (digits.length() >= 1) {
            final List<String> possibleValues = possibleValues(digits.substring(1));
            final String number = "" + digits.charAt(0);
            if (number.matches("[0-9]")) {
                int index = Integer.parseInt(number);
                possibleValues.add(0, ContactLoader.values[index]);
            }else {
                possibleValues.add(0, number);
            }
            return possibleValues;
        }
        else {
            return new ArrayList<>();
        }
    }

    private List<Object> getDataFormCursor(Cursor cursor){
        List<Object> dataArray = new ArrayList<>();
        String firstCHR = "";
        List <String> indexedID = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Spaces and dashes are removed so that one number stored in different formats counts
            // once below.
            String number = cursor.getString(4).replace(" ","").replace("-","");
            Contact mContact = new Contact(cursor.getLong(0),cursor.getString(1),cursor.getString(3),number);
            // The header is the upper-cased first character of the trimmed name. With rows sorted,
            // "alice", "Amy", "Bob" give "A", alice, Amy, "B", Bob.
            String currentCHR = mContact.getName().trim().substring(0,1).toUpperCase();
            // add a section header whenever the first letter changes
            if((!firstCHR.equalsIgnoreCase(currentCHR))) {
                firstCHR = currentCHR;
                dataArray.add(firstCHR);
            }
            // Only the first row with a given cleaned number is kept; the header check above still
            // runs for a skipped row.
            if (!indexedID.contains(number)) {
                indexedID.add(number);
                dataArray.add(mContact);
            }
        }
        cursor.close();
        return dataArray;
    }

    private String getSortKey() {
        return ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY + " ASC";
    }

    /**
     * Uses the same query parameters as the unfiltered case of buildUri.
     */
    private static Uri buildFavoritesUri() {
        Uri.Builder builder = ContactsContract.CommonDataKinds.Phone.CONTENT_URI.buildUpon();
        builder.appendQueryParameter(ContactsContract.Contacts.EXTRA_ADDRESS_BOOK_INDEX, "true");
        builder.appendQueryParameter("remove_duplicate_entries", "true");

        return builder.build();
    }
    /**
     * Returns starred contacts, or null when there are none or no cursor. A number or name given
     * to the constructor still filters through buildUri.
     */
    public List<Object> getFavouriteContacts(){

        Cursor cursor = context.getContentResolver().query(
                buildUri(),
                CONTACTS_PROJECTION_DISPLAY_NAME_PRIMARY,
                getFavouriteWhere(),
                null,
                getSortKey());

        if (cursor!=null && cursor.getCount()>0) {
            return getFavouriteFormCursor(cursor);
        }
        if (cursor != null)
            cursor.close();
        return null;
    }

    /**
     * Keeps the first row per contact id, so a starred contact with several numbers appears once
     * with whichever number sorts first. Numbers are not cleaned here.
     */
    private List<Object> getFavouriteFormCursor(Cursor cursor){
        List<Object> data = new ArrayList<>();
        List<String> favIndexedID = new ArrayList<>();
        while (cursor.moveToNext()) {
            Contact contact = new Contact(cursor.getLong(0),cursor.getString(1),cursor.getString(3),cursor.getString(4));
            if (!favIndexedID.contains(contact.getId()+"")){
                favIndexedID.add(contact.getId()+"");
                data.add(contact);
            }
        }
        cursor.close();
        return data;
    }

    /**
     * Returns null for an empty number, missing READ_CONTACTS permission, no cursor or no match.
     * Otherwise it returns the PHOTO_URI of the first match, which may itself be null.
     */
    public static String getPhotoByPhoneNumber(Context context, String phoneNumber) {
        if (phoneNumber == null || phoneNumber.isEmpty()) return null;

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = new String[] {
                PhoneLookup._ID,
                PhoneLookup.DISPLAY_NAME,
                PhoneLookup.PHOTO_URI
        };

        Cursor cursor = context.getContentResolver()
                .query(uri, projection,null,null,null);

        if(cursor == null) {
            return null;
        } else {
            String photo = null;
            if(cursor.moveToFirst()) {
                photo = cursor.getString(2);
            }
            cursor.close();
            return photo;
        }
    }


    /**
     * Ids of zero or less only show a toast. Any exception while starting the viewer, such as no
     * app handling the intent, is caught and shown as a toast.
     */
    public static void openContactById(Activity activity, long contactId) {
        if (contactId>0) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId)));
                activity.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(activity, "Oops there was a problem trying to open the contact :(", Toast.LENGTH_SHORT).show();
                Timber.i("ERROR: " + e.getMessage());
            }
        } else {
            Toast.makeText(activity, "Contact not saved!", Toast.LENGTH_SHORT).show();
        }
    }

    private String getFavouriteWhere() {
        return (ContactsContract.Contacts.STARRED + " = 1");
    }

    /**
     * A row passes the account test if its account name is null, whatever its type; otherwise its
     * account type must contain neither text.
     */
    private String getWhere() {
        // Filter contacts without a display name, Filter contacts without phone numbers(1= has number)
        //Filter WhatsApp And Tachyon
        return "(" +
                ContactsContract.Contacts.DISPLAY_NAME + " IS NOT NULL OR "
                + ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE + " IS NOT NULL"  + ")"
                + " AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1" +
                " AND (" + "account_name" + " IS NULL OR ( "+ "account_type"  + " NOT LIKE '%whatsapp%' AND "+ "account_type"  + " NOT LIKE '%tachyon%'))";
    }

}
