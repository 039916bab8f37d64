package com.soldato.whocalled.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.google.i18n.phonenumbers.Phonenumber;
import com.soldato.whocalled.entity.Block;
import com.soldato.whocalled.entity.Group;
import com.soldato.whocalled.entity.Reports;
import com.soldato.whocalled.entity.SpamNumber;
import com.soldato.whocalled.util.Constants;
import com.soldato.whocalled.util.Utilities;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Helper over the four local tables. Every public method opens its own database handle and closes
 * it before returning, so callers never hold a connection between calls.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 4;
    // TAG
    private static final String TAG = "DatabaseHandler";
    //variables
    private static final String DATABASE_NAME = "SpamDB";
    private Context context;
    private static final String TABLE_SPAM_NUMBERS = "spam_number";
    private static final String TABLE_BLOCK_LIST = "block";
    private static final String TABLE_REPORTS = "tbl_reports";
    private static final String TABLE_BLOCK_GROUP_ID = "gp_id";
    private static final String TABLE_BLOCK_GROUP = "tbl_block_group";

    private static final String PHONE_NUMBER = "phone_number";
    private static final String COUNT = "count";
    private static final String POSITIVE_COUNT = "positive_count";
    private static final String NEGATIVE_COUNT = "negative_count";
    private static final String NEUTRAL_COUNT = "neutral_count";
    private static final String CATEGORY_AVERAGE = "category_average";
    private static final String COMPANY = "company";
    private static final String RATING = "rating";

    private static final String NAME = "name";
    private static final String NOTE = "note";
    private static final String TYPE = "type";
    private static final String GROUP_ID = "gp_id";
    private static final String CONTACT_GROUP_ID = "contact_gp_id";
    private static final String GROUP_NAME = "gp_name";

    private static final String REPORT_SERVER_ID = "report_server_id";
    private static final String REPORT_CATEGORY_TYPE = "report_cat_type";
    private static final String REPORT_TYPE = "report_type";
    private static final String REPORT_COMMENTS = "report_comment";
    private static final String REPORT_COMPANY = "report_company";
    private static final String REPORT_PHONE_NUMBER = "phone_number";
    private static final String COUNTRY_CODE = "country_code";
    private static final String NATIONAL_NUMBER = "national_number";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // The context is kept for number parsing in addReport.
        this.context = context;
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        createContactTable(db);
        createBlockListTable(db);
        createReportTable(db);
        createContactGroupTable(db);
    }

    /**
     * creates contact table to store spam numbers
     *
     * @param db writable {@link SQLiteDatabase}
     */
    private void createContactTable(SQLiteDatabase db) {
        // Create Spam store Table
        String CREATE_CONTACTS_TABLE = "CREATE TABLE " + TABLE_SPAM_NUMBERS + "("
                + PHONE_NUMBER + " TEXT UNIQUE,"
                + COUNT + " INTEGER,"
                + POSITIVE_COUNT + " INTEGER,"
                + NEGATIVE_COUNT + " INTEGER,"
                + NEUTRAL_COUNT + " INTEGER,"
                + CATEGORY_AVERAGE + " INTEGER,"
                + COMPANY + " TEXT,"
                + RATING + " INTEGER,"
                + COUNTRY_CODE + " TEXT,"
                + NATIONAL_NUMBER + " TEXT "
                + ")";
        db.execSQL(CREATE_CONTACTS_TABLE);
    }

    /**
     * creates block list table to store blocked numbers
     *
     * @param db writable {@link SQLiteDatabase}
     */
    private void createBlockListTable(SQLiteDatabase db) {
        String CREATE_BLOCK_TABLE = "CREATE TABLE " + TABLE_BLOCK_LIST + "("
                + PHONE_NUMBER + " TEXT,"
                + NAME + " TEXT,"
                + NOTE + " TEXT,"
                + TYPE + " TEXT,"
                + GROUP_ID + " TEXT,"
                + COUNTRY_CODE + " TEXT NOT NULL,"
                + NATIONAL_NUMBER + " TEXT NOT NULL,"
                + " PRIMARY KEY (" + COUNTRY_CODE + "," + NATIONAL_NUMBER + ") "
                + ")";
        db.execSQL(CREATE_BLOCK_TABLE);
    }

    /**
     * creates block group table to store blocked contact groups
     *
     * @param db writable {@link SQLiteDatabase}
     */
    private void createContactGroupTable(SQLiteDatabase db) {
        String CREATE_BLOCK_TABLE = "CREATE TABLE " + TABLE_BLOCK_GROUP + "("
                + TABLE_BLOCK_GROUP_ID + " TEXT,"
                + CONTACT_GROUP_ID + " TEXT,"
                + GROUP_NAME + " TEXT"
                + ")";
        db.execSQL(CREATE_BLOCK_TABLE);
    }

    /**
     * creates report table to store reported numbers
     *
     * @param db writable {@link SQLiteDatabase}
     */
    private void createReportTable(SQLiteDatabase db) {
        String CREATE_REPORT_TABLE = "CREATE TABLE " + TABLE_REPORTS + "("
                + REPORT_SERVER_ID + " TEXT,"
                + PHONE_NUMBER + " TEXT,"
                + REPORT_CATEGORY_TYPE + " TEXT,"
                + REPORT_TYPE + " TEXT,"
                + REPORT_COMMENTS + " TEXT,"
                + REPORT_COMPANY + " TEXT,"
                + COUNTRY_CODE + " TEXT NOT NULL,"
                + NATIONAL_NUMBER + " TEXT NOT NULL,"
                + " PRIMARY KEY (" + COUNTRY_CODE + "," + NATIONAL_NUMBER + ") "
                + ")";
        db.execSQL(CREATE_REPORT_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop old tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SPAM_NUMBERS);
        // Any version change drops these tables and recreates them, discarding stored spam, block,
        // block group and report rows.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BLOCK_LIST);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_REPORTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BLOCK_GROUP);

        // create new tables
        onCreate(db);
    }

    /**
     * add Spam number
     *
     * @param spamNumber {@link SpamNumber}
     */
    public void addSpamNumber(SpamNumber spamNumber) {
        // Open the database for writing
        SQLiteDatabase db = this.getWritableDatabase();

        // phone_number is UNIQUE, so replace overwrites an existing row with the same phone
        // string.
        ContentValues values = new ContentValues();
        values.put(PHONE_NUMBER, spamNumber.getPhone());
        values.put(COUNT, spamNumber.getCount());
        values.put(POSITIVE_COUNT, spamNumber.getPositiveCount());
        values.put(NEGATIVE_COUNT, spamNumber.getNegativeCount());
        values.put(NEUTRAL_COUNT, spamNumber.getNeutralCount());
        values.put(CATEGORY_AVERAGE, spamNumber.getCategoryAverage());
        values.put(COMPANY, spamNumber.getCompanyName());
        values.put(RATING, spamNumber.getRating());
        values.put(COUNTRY_CODE, spamNumber.getCountryCode());
        values.put(NATIONAL_NUMBER, spamNumber.getNationalNumber());

        // Inserting Row
        db.replace(TABLE_SPAM_NUMBERS, null, values);
        //2nd argument is String containing nullColumnHack
        db.close(); // Closing database connection
    }

    /**
     * @param countryCode          country of the SIM card selected by user
     * @param phoneNumber          phone number to search
     * @param formatedPhoneNumbers true if number is fomatted as international format
     * @return null if no record found, {@link SpamNumber} otherwise
     */
    public SpamNumber getSpamNumberByPhone(String countryCode, String phoneNumber, boolean formatedPhoneNumbers) {
        SpamNumber spamNumber = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "";
        String[] selectionArgs;

        if (formatedPhoneNumbers) {
            selectQuery = "select * from " + TABLE_SPAM_NUMBERS + " WHERE " + NATIONAL_NUMBER + "=? AND " +
                    COUNTRY_CODE + "=?";
            // String.valueOf turns a null String into the text "null", so a null argument searches
            // for that literal text.
            selectionArgs = new String[]{String.valueOf(phoneNumber), String.valueOf(countryCode)};
        } else {
            selectQuery = "select * from " + TABLE_SPAM_NUMBERS + " WHERE " +
                    PHONE_NUMBER + " LIKE ?";
            // A leading % makes this a suffix match. Example: "5551234" matches a stored
            // "+15551234". A % or _ inside phoneNumber also acts as a wildcard. Only the first
            // matching row is used.
            selectionArgs = new String[]{"%" + phoneNumber};
        }

        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);
        if (cursor != null && cursor.getCount() > 0) {
            // When several rows match, only the first one is used.
            cursor.moveToFirst();

            String companyName = cursor.getString(cursor.getColumnIndex(COMPANY));
            if (companyName == null) {
                int index = cursor.getColumnIndex(REPORT_COMPANY);
                if (index > 0)
                    companyName = cursor.getString(index);
            }
            spamNumber = new SpamNumber(cursor.getString(cursor.getColumnIndex(PHONE_NUMBER)),
                    cursor.getInt(cursor.getColumnIndex(COUNT)),
                    cursor.getInt(cursor.getColumnIndex(POSITIVE_COUNT)),
                    cursor.getInt(cursor.getColumnIndex(NEGATIVE_COUNT)),
                    cursor.getInt(cursor.getColumnIndex(NEUTRAL_COUNT)),
                    cursor.getInt(cursor.getColumnIndex(CATEGORY_AVERAGE)),
                    companyName,
                    cursor.getInt(cursor.getColumnIndex(RATING)),
                    cursor.getString(cursor.getColumnIndex(COUNTRY_CODE)),
                    cursor.getString(cursor.getColumnIndex(NATIONAL_NUMBER)));
        }
        if (cursor != null) {
            cursor.close();
        }

        db.close(); // Closing database connection
        return spamNumber;
    }

    /**
     * @param countryCode     country of the sim card selected
     * @param phoneNumber     phone number to be checked from DB
     * @param categoryAverage category average of the number selected by user
     * @return true if phone number is found and corresponding category average is greater
     * than or equal to the one selected by user
     */
    public boolean isBlockedSpamByPhone(String countryCode, String phoneNumber, int categoryAverage) {
        boolean isBlocked = false;
        SQLiteDatabase db = this.getReadableDatabase();
        // categoryAverage is an int concatenated into the SQL, while the phone and country values
        // are bound as arguments.
        String selectQuery = "select * from " + TABLE_SPAM_NUMBERS + " WHERE " +
                NATIONAL_NUMBER + "=? AND " +
                COUNTRY_CODE + "=? AND " +
                CATEGORY_AVERAGE + ">=" + categoryAverage;
        Timber.e("isBlockedSpamByPhone: query-> " + selectQuery);
        Cursor cursor = db.rawQuery(selectQuery,
                new String[]{String.valueOf(phoneNumber), String.valueOf(countryCode)});
        if (cursor != null && cursor.getCount() > 0) {
            isBlocked = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close(); // Closing database connection
        return isBlocked;
    }

    /**
     * @return total count of spam numbers
     */
    public int getSpamNumberCount() {
        int count = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        // The number of rows is taken from the cursor, with one row per stored phone.
        String selectQuery = "select phone_number from " + TABLE_SPAM_NUMBERS;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        db.close(); // Closing database connection
        return count;
    }

    /**
     * add spam number to block list
     *
     * @param block {@link Block}
     * @return true if added successfully
     */
    public boolean addBlock(Block block) {

        // Open the database for writing
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(PHONE_NUMBER, block.getPhone());
        values.put(NAME, block.getName());
        values.put(NOTE, block.getNote());
        values.put(TYPE, block.getType());
        values.put(COUNTRY_CODE, block.getCountryCode());
        values.put(GROUP_ID, block.getGroup_id());
        values.put(NATIONAL_NUMBER, block.getNationalNumber());

        // Inserting Row
        long isInserted = db.replace(TABLE_BLOCK_LIST, null, values);
        // 2nd argument is String containing nullColumnHack
        db.close(); // Closing database connection
        // The key is country code plus national number, so replace overwrites any earlier block
        // row for that number, whatever its type or group. Both key columns are NOT NULL; a null
        // in either makes replace return -1, and the method returns false.
        return (isInserted > 0);
    }

    /**
     * returns null or {@link Block} by phone number
     *
     * @param countryCode          country of the sim card selected
     * @param phoneNumber          phone number to search in DB
     * @param formatedPhoneNumbers true if number is fomatted as
     *                             international format
     * @param blockType            block type of the same number may exists more than once
     *                             having different block type
     * @return null or {@link Block}
     */
    public Block getBlockByPhoneAndType(String countryCode, String phoneNumber, boolean formatedPhoneNumbers, String blockType, String blockGroup) {
        Block block = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "";
        String[] selectionArgs;
        String mBlockGroup = blockGroup;
        // A null or empty group becomes "", so a block whose gp_id column holds SQL NULL never
        // matches this query.
        if (TextUtils.isEmpty(blockGroup)) {
            mBlockGroup = "";
        }
        if (formatedPhoneNumbers) {
            selectQuery = "select * from " + TABLE_BLOCK_LIST + " WHERE " + NATIONAL_NUMBER + "=? AND " +
                    COUNTRY_CODE + "=? AND " +
                    TYPE + "=?";
            selectionArgs = new String[]{String.valueOf(phoneNumber), String.valueOf(countryCode),
                    String.valueOf(blockType), mBlockGroup};
        } else {
            selectQuery = "select * from " + TABLE_BLOCK_LIST + " WHERE " +
                    PHONE_NUMBER + " LIKE ? AND " + TYPE + "=?";
            selectionArgs = new String[]{"%" + phoneNumber, String.valueOf(blockType), mBlockGroup};
        }
        // The group clause is appended after either branch, so the group id must stay the last
        // element of both argument arrays to line up with the placeholders.
        selectQuery += " AND " + GROUP_ID + "=?";
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                block = new Block(
                        cursor.getString(cursor.getColumnIndex(PHONE_NUMBER)),
                        cursor.getString(cursor.getColumnIndex(NAME)),
                        cursor.getString(cursor.getColumnIndex(NOTE)),
                        cursor.getString(cursor.getColumnIndex(TYPE)),
                        cursor.getString(cursor.getColumnIndex(COUNTRY_CODE)),
                        cursor.getString(cursor.getColumnIndex(NATIONAL_NUMBER)),
                        cursor.getString(cursor.getColumnIndex(GROUP_ID))
                );
            }
            cursor.close();
        }
        db.close(); // Closing database connection
        return block;
    }

    /**
     * @param countryCode country of the sim selected by user
     * @param phoneNumber phone number to check from DB
     * @return true if number is black listed other wise false
     */
    public boolean isBlockByPhone(String countryCode, String phoneNumber) {
        boolean isBlocked = false;
        SQLiteDatabase db = this.getReadableDatabase();
        // This matches any block type or group for the number.
        String selectQuery = "select * from " + TABLE_BLOCK_LIST + " WHERE " +
                NATIONAL_NUMBER + "=? AND " +
                COUNTRY_CODE + "=?";
        Cursor cursor = db.rawQuery(selectQuery,
                new String[]{String.valueOf(phoneNumber), String.valueOf(countryCode)});
        if (cursor != null && cursor.getCount() > 0) {
            isBlocked = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close(); // Closing database connection
        Log.e(TAG, "isBlockByPhone: isBlocked = " + isBlocked);
        return isBlocked;
    }

    /**
     * @return count of blocked numbers
     */
    public int getBlocksCount() {
        int count = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "select " + PHONE_NUMBER + " from " + TABLE_BLOCK_LIST;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        db.close(); // Closing database connection
        return count;
    }

    /**
     * @return all block list record or null
     */
    public ArrayList<Block> getAllBlocks() {
        ArrayList<Block> blocksList = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "select * from " + TABLE_BLOCK_LIST;
        Cursor cursor = db.rawQuery(selectQuery, null);
        // With no rows this returns an empty list; null is returned only when the cursor is null.
        if (cursor != null) {
            blocksList = new ArrayList<>();
            while (cursor.moveToNext()) {
                Block block = new Block(
                        cursor.getString(cursor.getColumnIndex(PHONE_NUMBER)),
                        cursor.getString(cursor.getColumnIndex(NAME)),
                        cursor.getString(cursor.getColumnIndex(NOTE)),
                        cursor.getString(cursor.getColumnIndex(TYPE)),
                        cursor.getString(cursor.getColumnIndex(COUNTRY_CODE)),
                        cursor.getString(cursor.getColumnIndex(NATIONAL_NUMBER)),
                        cursor.getString(cursor.getColumnIndex(GROUP_ID))
                );
                blocksList.add(block);
            }
            cursor.close();
        }
        db.close(); // Closing database connection
        return blocksList;
    }

    /**
     * returns all blocks by specific group
     *
     * @param blockGroup block group item
     * @return list of {@link Block}
     */
    public ArrayList<Block> getAllBlocksByGroup(Group blockGroup) {
        ArrayList<Block> blocksList = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "select * from " + TABLE_BLOCK_LIST + " WHERE "
                + GROUP_ID + "=?";
        // Rows are matched on gp_id against the group's group id. A null group throws before the
        // query. The Block objects built here carry no group id.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(blockGroup.getGroup_id())});
        if (cursor != null) {
            blocksList = new ArrayList<>();
            while (cursor.moveToNext()) {
                Block block = new Block(
                        cursor.getString(cursor.getColumnIndex(PHONE_NUMBER)),
                        cursor.getString(cursor.getColumnIndex(NAME)),
                        cursor.getString(cursor.getColumnIndex(NOTE)),
                        cursor.getString(cursor.getColumnIndex(TYPE)),
                        cursor.getString(cursor.getColumnIndex(COUNTRY_CODE)),
                        cursor.getString(cursor.getColumnIndex(NATIONAL_NUMBER))
                );
                blocksList.add(block);
            }
            cursor.close();
        }
        db.close(); // Closing database connection
        return blocksList;
    }

    /**
     * delete phone number from block list
     *
     * @param block {@link Block}
     */
    public void removeFromBlock(Block block) {
        if (block == null) {
            return;
        }
        SQLiteDatabase db = this.getWritableDatabase();
        // Only the country code and national number pair decides the deletion, so every block type
        // for that number goes. A null block does nothing.
        db.delete(TABLE_BLOCK_LIST, COUNTRY_CODE + " = ? AND " +
                        NATIONAL_NUMBER + "= ?",
                new String[]{block.getCountryCode(), block.getNationalNumber()});
        db.close(); // Closing database connection
    }

    /**
     * get the group model by group id
     *
     * @return {@link Group}
     */
    public Group getGroupById(String groupId) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The lookup uses contact_gp_id, not gp_id. Only the first matching row is returned, and
        // null means no match.
        String selectQuery = "select * from " + TABLE_BLOCK_GROUP + " WHERE " +
                CONTACT_GROUP_ID + "=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(groupId)});
        Group blockGroup = null;

        if (cursor != null) {
            if (cursor.moveToNext()) {
                blockGroup = new Group(
                        cursor.getString(cursor.getColumnIndex(CONTACT_GROUP_ID)),
                        cursor.getString(cursor.getColumnIndex(TABLE_BLOCK_GROUP_ID)),
                        cursor.getString(cursor.getColumnIndex(GROUP_NAME))
                );
            }
            cursor.close();
        }
        db.close(); // Closing database connection
        return blockGroup;
    }

    /**
     * get all blocks contact group
     *
     * @return array list of {@link Group}
     */
    public ArrayList<Group> getAllBlockGroup() {

        ArrayList<Group> blockGroups = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "select * from " + TABLE_BLOCK_GROUP;
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor != null) {
            blockGroups = new ArrayList<>();
            while (cursor.moveToNext()) {
                Group blockGroup = new Group(cursor.getString(cursor.getColumnIndex(CONTACT_GROUP_ID)),
                        cursor.getString(cursor.getColumnIndex(TABLE_BLOCK_GROUP_ID)),
                        cursor.getString(cursor.getColumnIndex(GROUP_NAME))
                );
                blockGroups.add(blockGroup);
            }
            cursor.close();
        }
        db.close(); // Closing database connection

        return blockGroups;
    }

    public void removeGroupFromBlock(Group group) {
        if (group == null) {
            return;
        }
        SQLiteDatabase db = this.getWritableDatabase();
        // Block rows are removed only when a group row was actually deleted.
        int resultBlockGroup = db.delete(TABLE_BLOCK_GROUP, CONTACT_GROUP_ID + " = ?",
                new String[]{group.getContact_group_id()});
        if (resultBlockGroup > 0) {
            // Only rows blocked through the group are removed, matched on gp_id equal to the
            // contact group id. Numbers blocked with any other type stay blocked.
            int resultBlock = db.delete(TABLE_BLOCK_LIST, GROUP_ID + " = ? AND " +
                            TYPE + "= ?",
                    new String[]{group.getContact_group_id(), "by_group"});
            Log.i("removeGroupFromBlock", "resultBlock:::" + resultBlock);
        }
        db.close(); // Closing database connection
    }

    public boolean addBlockGroup(Group group) {

        // Open the database for writing
        SQLiteDatabase db = this.getWritableDatabase();

        // The group table has no key or unique column, so replace never conflicts here. Adding the
        // same group twice stores two rows.
        ContentValues values = new ContentValues();
        values.put(CONTACT_GROUP_ID, group.getContact_group_id());
        values.put(TABLE_BLOCK_GROUP_ID, group.getGroup_id());
        values.put(GROUP_NAME, group.getName());

        // Inserting Row
        long isInserted = db.replace(TABLE_BLOCK_GROUP, null, values);
        // 2nd argument is String containing nullColumnHack
        db.close(); // Closing database connection
        return (isInserted > 0);
    }

    /**
     * update spam number
     *
     * @param spamNumber {@link SpamNumber}
     * @return true if updated successfully
     */
    public boolean updateSpamNumber(SpamNumber spamNumber, boolean isReportDeleted) {
        // Open the database for writing
        SQLiteDatabase db = this.getWritableDatabase();
        // The count column is always recomputed as the sum of the three category counts. Example:
        // 3 + 1 + 0 stores 4.
        int totalCount = spamNumber.getPositiveCount() + spamNumber.getNegativeCount() + spamNumber.getNeutralCount();

        ContentValues values = new ContentValues();
        values.put(COUNT, totalCount);
        values.put(POSITIVE_COUNT, spamNumber.getPositiveCount());
        values.put(NEGATIVE_COUNT, spamNumber.getNegativeCount());
        values.put(NEUTRAL_COUNT, spamNumber.getNeutralCount());
        // Rating and category average are written unless a report was deleted; then the stored
        // values are kept.
        if (!isReportDeleted) {
            values.put(RATING, spamNumber.getRating());
            values.put(CATEGORY_AVERAGE, spamNumber.getCategoryAverage());
        }
        String[] whereArgs = {spamNumber.getPhone() + ""};
        // The row is matched by exact phone_number. True only means no exception was thrown; a
        // phone with no matching row still returns true.
        try {
            db.update(TABLE_SPAM_NUMBERS,
                    values,
                    PHONE_NUMBER + " == ?",
                    whereArgs);
            // Closing database connection
            db.close();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * delete row from spam_numbers table
     *
     * @param nationalNumber national number to be deleted
     */
    public void deleteContactByID(String nationalNumber) {

        SQLiteDatabase db = this.getWritableDatabase();

        // Matching is on national number alone, so rows with any country code are deleted.
        db.delete(TABLE_SPAM_NUMBERS, NATIONAL_NUMBER + " = ?",
                new String[]{nationalNumber});

        db.close(); // Closing database connection
    }

    /**
     * add spam number to report list
     *
     * @param reports {@link Reports}
     * @return row id of the report, -1 on failure
     */
    public long addReport(Reports reports) {
        // Open the database for writing
        SQLiteDatabase db = this.getWritableDatabase();
        int currentCategoryType = -1;
        boolean isCategoryChanged = true;
        //check if the number is already reported
        Cursor cursor = db.rawQuery("select * from " + TABLE_REPORTS + " WHERE " + REPORT_PHONE_NUMBER + "=?",
                new String[]{String.valueOf(reports.getPhone_number())});
        // The earlier report is read before the replace below overwrites it, because its category
        // decides which count moves. With no earlier row, currentCategoryType stays -1 and
        // isCategoryChanged stays true, so a first report always reaches the count update. The
        // lookup matches the exact phone_number string, while the row key is country code plus
        // national number.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // The stored category and both report types must be numeric strings; Integer.parseInt
            // throws NumberFormatException otherwise, and the exception propagates out of addReport.
            // A re-report counts as changed when its report type differs from the stored one; the
            // stored category then decides which count moves.
            currentCategoryType = Integer.parseInt(cursor.getString(cursor.getColumnIndex(REPORT_CATEGORY_TYPE)));
            int newReportType = Integer.parseInt(reports.getReport_type());
            if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(REPORT_TYPE))) != newReportType) {
                isCategoryChanged = true;
            } else {
                isCategoryChanged = false;
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        Phonenumber.PhoneNumber phoneNumber = Utilities.parseContact(context, reports.getPhone_number());

        // The row key is the country code and national number parsed here, so a second report for
        // the same number replaces the first instead of adding a row.
        ContentValues values = new ContentValues();
        values.put(REPORT_SERVER_ID, reports.getReport_server_id());
        values.put(PHONE_NUMBER, reports.getPhone_number());
        values.put(REPORT_CATEGORY_TYPE, reports.getReport_cat_type());
        values.put(REPORT_TYPE, reports.getReport_type());
        values.put(REPORT_COMMENTS, reports.getReport_comment());
        values.put(REPORT_COMPANY, reports.getReport_company());
        values.put(COUNTRY_CODE, phoneNumber.getCountryCode());
        values.put(NATIONAL_NUMBER, phoneNumber.getNationalNumber());

        // Inserting Row
        long result = db.replace(TABLE_REPORTS, null, values);
        // null = 2nd argument is String containing nullColumnHack

        if (result > 0) {
            // An empty country code with formatted=false takes the suffix LIKE path, so the spam
            // row is found by how its stored phone ends.
            SpamNumber spamNumber = this.getSpamNumberByPhone("", reports.getPhone_number(), false);
            if (isCategoryChanged) {
                if (spamNumber != null) {
                    // Counts start at zero. A path that assigns none of them leaves all three at
                    // zero, and the check further down then skips the update entirely.
                    int positiveCount = 0;
                    int negativeCount = 0;
                    int neutralCount = 0;
                    boolean categoryRecalculation = false;
                    //manage counts according to category type
                    if (Constants.isPositive(Integer.parseInt(reports.getReport_cat_type())) && Constants.isPositive(currentCategoryType)) {
                        //category stays positive
                        negativeCount = spamNumber.getNegativeCount();
                        positiveCount = spamNumber.getPositiveCount();
                        neutralCount = spamNumber.getNeutralCount();
                    } else if (Constants.isNegative(Integer.parseInt(reports.getReport_cat_type())) && Constants.isNegative(currentCategoryType)) {
                        //category stays negative
                        negativeCount = spamNumber.getNegativeCount();
                        positiveCount = spamNumber.getPositiveCount();
                        neutralCount = spamNumber.getNeutralCount();
                    } else if (Constants.isNeutral(Integer.parseInt(reports.getReport_cat_type())) && Constants.isNeutral(currentCategoryType)) {
                        //category stays neutral
                        negativeCount = spamNumber.getNegativeCount();
                        positiveCount = spamNumber.getPositiveCount();
                        neutralCount = spamNumber.getNeutralCount();
                    } else {
                        // Moving between categories shifts one vote. Example: positive 3, negative
                        // 1 turning positive to negative gives positive 2, negative 2, with
                        // neutral unchanged.
                        if (Constants.isPositive(currentCategoryType) && Constants.isNegative(Integer.parseInt(reports.getReport_cat_type()))) {
                            //if user is changing category type from positive to negative
                            negativeCount = spamNumber.getNegativeCount() + 1;
                            positiveCount = spamNumber.getPositiveCount() - 1;
                            neutralCount = spamNumber.getNeutralCount();
                            categoryRecalculation = true;
                        } else if (Constants.isPositive(currentCategoryType) && Constants.isNeutral(Integer.parseInt(reports.getReport_cat_type()))) {
                            //if user is changing category type from positive to neutral
                            negativeCount = spamNumber.getNegativeCount();
                            positiveCount = spamNumber.getPositiveCount() - 1;
                            neutralCount = spamNumber.getNeutralCount() + 1;
                            categoryRecalculation = true;
                        } else if (Constants.isNegative(currentCategoryType) && Constants.isPositive(Integer.parseInt(reports.getReport_cat_type()))) {
                            //if user is changing category type from negative to positive
                            negativeCount = spamNumber.getNegativeCount() - 1;
                            positiveCount = spamNumber.getPositiveCount() + 1;
                            neutralCount = spamNumber.getNeutralCount();
                            categoryRecalculation = true;
                        } else if (Constants.isNegative(currentCategoryType) && Constants.isNeutral(Integer.parseInt(reports.getReport_cat_type()))) {
                            //if user is changing category type from negative to neutral
                            negativeCount = spamNumber.getNegativeCount() - 1;
                            positiveCount = spamNumber.getPositiveCount();
                            neutralCount = spamNumber.getNeutralCount() + 1;
                            // This move leaves categoryRecalculation false, so the code below
                            // takes the category average from the report type and keeps the stored
                            // rating.
                            categoryRecalculation = false;
                        } else if (Constants.isNeutral(currentCategoryType) && Constants.isPositive(Integer.parseInt(reports.getReport_cat_type()))) {
                            //if user is changing category type from neutral to positive
                            negativeCount = spamNumber.getNegativeCount();
                            positiveCount = spamNumber.getPositiveCount() + 1;
                            neutralCount = spamNumber.getNeutralCount() - 1;
                            categoryRecalculation = true;
                        } else if (Constants.isNeutral(currentCategoryType) && Constants.isNegative(Integer.parseInt(reports.getReport_cat_type()))) {
                            //if user is changing category type from neutral to negative
                            negativeCount = spamNumber.getNegativeCount() + 1;
                            positiveCount = spamNumber.getPositiveCount();
                            neutralCount = spamNumber.getNeutralCount() - 1;
                            categoryRecalculation = true;
                        } else {
                            // Only the -1 marker, meaning no earlier report, adds a vote without
                            // removing one. Any other unmatched pair leaves the counts at zero.
                            if (currentCategoryType == -1) {
                                if (Constants.isPositive(Integer.parseInt(reports.getReport_cat_type()))) {
                                    //if category is set to positive
                                    negativeCount = spamNumber.getNegativeCount();
                                    positiveCount = spamNumber.getPositiveCount() + 1;
                                    neutralCount = spamNumber.getNeutralCount();
                                } else if (Constants.isNegative(Integer.parseInt(reports.getReport_cat_type()))) {
                                    //if category is set to negative
                                    negativeCount = spamNumber.getNegativeCount() + 1;
                                    positiveCount = spamNumber.getPositiveCount();
                                    neutralCount = spamNumber.getNeutralCount();
                                } else {
                                    //if category is set to neutral
                                    negativeCount = spamNumber.getNegativeCount();
                                    positiveCount = spamNumber.getPositiveCount();
                                    neutralCount = spamNumber.getNeutralCount() + 1;
                                }
                                categoryRecalculation = true;
                            }
                        }
                    }
                    // When all three counts are zero, nothing is written, so the stored row keeps
                    // its old counts, rating and average.
                    if (negativeCount != 0 || positiveCount != 0 || neutralCount != 0) {
                        spamNumber.setNegativeCount(negativeCount);
                        spamNumber.setPositiveCount(positiveCount);
                        spamNumber.setNeutralCount(neutralCount);
                        if (categoryRecalculation) {
                            // Ties go to positive first, then negative. Example: positive 2,
                            // negative 2, neutral 1 gives rating 1. Rating 1 means positive leads,
                            // 2 means negative leads, 0 means neutral leads.
                            int categoryAverageType;
                            int rating;
                            //category recalculation
                            if (positiveCount >= negativeCount && positiveCount >= neutralCount) {
                                // Every branch that wins sets the category average from the report
                                // type, not from the category.
                                categoryAverageType = Integer.parseInt(reports.getReport_type());
                                rating = 1;
                            } else if (negativeCount >= positiveCount && negativeCount >= neutralCount) {
                                categoryAverageType = Integer.parseInt(reports.getReport_type());
                                rating = 2;
                            } else if (neutralCount >= positiveCount && neutralCount >= negativeCount) {
                                categoryAverageType = Integer.parseInt(reports.getReport_type());
                                rating = 0;
                            } else {
                                // The largest count always passes its own comparison, so one of
                                // the three branches above always wins.
                                categoryAverageType = -1;
                                rating = 0;
                            }
                            if (categoryAverageType > -1)
                                spamNumber.setCategoryAverage(categoryAverageType);
                            spamNumber.setRating(rating);
                        } else {
                            //set by UI
                            spamNumber.setCategoryAverage(Integer.parseInt(reports.getReport_type()));
                            //set by getter
                            spamNumber.setRating(spamNumber.getRating());
                        }
                        this.updateSpamNumber(spamNumber, false);
                    }
                } else {
                    int positiveCount;
                    int negativeCount;
                    int neutralCount;
                    int personRating;
                    if (Constants.isPositive(Integer.parseInt(reports.getReport_cat_type()))) {
                        positiveCount = 1;
                        negativeCount = 0;
                        neutralCount = 0;
                    } else if (Constants.isNegative(Integer.parseInt(reports.getReport_cat_type()))) {
                        positiveCount = 0;
                        negativeCount = 1;
                        neutralCount = 0;
                    } else {
                        positiveCount = 0;
                        negativeCount = 0;
                        neutralCount = 1;
                    }
                    SpamNumber spamNumbers = new SpamNumber();
                    // The phone is trimmed and all spaces are removed before storing. Example: "
                    // +1 555 1234 " becomes "+15551234".
                    spamNumbers.setPhone(reports.getPhone_number().trim().replace(" ", ""));
                    spamNumbers.setCount(1);
                    spamNumbers.setPositiveCount(positiveCount);
                    spamNumbers.setNegativeCount(negativeCount);
                    spamNumbers.setNeutralCount(neutralCount);
                    // With one vote in a single category, the rating follows that category:
                    // positive gives 1, negative gives 2, neutral gives 0.
                    if (positiveCount >= negativeCount && positiveCount >= neutralCount) {
                        personRating = 1;
                    } else if (negativeCount >= positiveCount && negativeCount >= neutralCount) {
                        personRating = 2;
                    } else {
                        personRating = 0;
                    }
                    spamNumbers.setCategoryAverage(Integer.parseInt(reports.getReport_type()));
                    spamNumbers.setRating(personRating);
                    spamNumbers.setCountryCode(String.valueOf(phoneNumber.getCountryCode()));
                    spamNumbers.setNationalNumber(String.valueOf(phoneNumber.getNationalNumber()));
                    this.addSpamNumber(spamNumbers);
                }
            }
        }

        db.close();
        return result;
    }

    public void updateSpamCount(Reports reports) {
        int currentCategoryType = -1;
        //open the database for writing
        SQLiteDatabase db = this.getWritableDatabase();
        //find the category type of the existing report
        Cursor cursor = db.rawQuery("select * from " + TABLE_REPORTS + " WHERE " + REPORT_PHONE_NUMBER + "=?",
                new String[]{String.valueOf(reports.getPhone_number())});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // This reads the category of the stored report. When no report row matches,
            // currentCategoryType stays -1. A non-numeric stored value throws
            // NumberFormatException.
            currentCategoryType = Integer.parseInt(cursor.getString(cursor.getColumnIndex(REPORT_CATEGORY_TYPE)));
        }
        if (cursor != null) {
            cursor.close();
        }
        SpamNumber spamNumber = this.getSpamNumberByPhone("", reports.getPhone_number(), false);
        if (spamNumber != null) {
            // If the stored category matches none of the three checks, all three counts are
            // written back as zero.
            int positiveCount = 0;
            int negativeCount = 0;
            int neutralCount = 0;
            //manage counts according to category type
            if (Constants.isPositive(currentCategoryType)) {
                //if user is unreporting a positive type report
                positiveCount = spamNumber.getPositiveCount() - 1;
                negativeCount = spamNumber.getNegativeCount();
                neutralCount = spamNumber.getNeutralCount();
            } else if (Constants.isNegative(currentCategoryType)) {
                //if user is unreporting a negative type report
                positiveCount = spamNumber.getPositiveCount();
                negativeCount = spamNumber.getNegativeCount() - 1;
                neutralCount = spamNumber.getNeutralCount();
            } else if (Constants.isNeutral(currentCategoryType)) {
                //if user is unreporting a neutral type report
                positiveCount = spamNumber.getPositiveCount();
                negativeCount = spamNumber.getNegativeCount();
                neutralCount = spamNumber.getNeutralCount() - 1;
            }
            spamNumber.setNegativeCount(negativeCount);
            spamNumber.setPositiveCount(positiveCount);
            spamNumber.setNeutralCount(neutralCount);
            this.updateSpamNumber(spamNumber, true);
        }
        db.close();
    }

    /**
     * checks if a record is already exist in reports table
     *
     * @param phoneNumber phone number to check
     * @return true if exist otherwise false
     */
    public boolean isReported(String phoneNumber) {
        boolean isBlocked = false;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "select * from " + TABLE_REPORTS + " WHERE " +
                REPORT_PHONE_NUMBER + "=?";
        // The match is on the exact stored phone_number string, with no normalization.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(phoneNumber)});
        if (cursor != null && cursor.getCount() > 0) {
            isBlocked = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close(); // Closing database connection
        Log.e(TAG, "isBlockByPhone: isBlocked = " + isBlocked);
        return isBlocked;
    }

    /**
     * delete row from reports table
     *
     * @param nationalNumber national number to be deleted
     */
    public void deleteReportByNumber(String countryCode, String phoneNumber, String nationalNumber) {

        SQLiteDatabase db = this.getWritableDatabase();
        // Only nationalNumber is used for the match; countryCode and phoneNumber do not affect it,
        // and rows with any country code are deleted.
        db.delete(TABLE_REPORTS, NATIONAL_NUMBER + " = ?",
                new String[]{nationalNumber});

        db.close(); // Closing database connection
    }

    /**
     * returns the report stored for a national number
     *
     * @param nationalNumber national number to look up
     * @return {@link Reports} if found otherwise null
     */
    public Reports getReport(String countryCode, String phoneNumber, String nationalNumber) {
        Reports reports = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "select * from " + TABLE_REPORTS + " WHERE " +
                NATIONAL_NUMBER + "=?";
        // Matching is on national number alone; the first row found is returned.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(nationalNumber)});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            reports = new Reports(
                    cursor.getString(cursor.getColumnIndex(REPORT_SERVER_ID)),
                    cursor.getString(cursor.getColumnIndex(PHONE_NUMBER)),
                    cursor.getString(cursor.getColumnIndex(REPORT_CATEGORY_TYPE)),
                    cursor.getString(cursor.getColumnIndex(REPORT_TYPE)),
                    cursor.getString(cursor.getColumnIndex(REPORT_COMMENTS)),
                    cursor.getString(cursor.getColumnIndex(REPORT_COMPANY))
            );
        }
        if (cursor != null) {
            cursor.close();
        }

        db.close(); // Closing database connection
        return reports;
    }

    /**
     * checks if a record is already exist in reports table with non normal category type
     *
     * @param nationalNumber national number to check
     * @return true if exist otherwise false
     */
    public boolean isReported(String countryCode, String nationalNumber) {
        boolean isReported = false;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "select * from " + TABLE_REPORTS + " WHERE " +
                NATIONAL_NUMBER + "=? AND " +
                COUNTRY_CODE + "=? AND " +
                "CAST(" + REPORT_TYPE + " AS INTEGER)>6";
        Timber.e("isReported: query-> " + selectQuery);
        Cursor cursor = db.rawQuery(selectQuery,
                new String[]{String.valueOf(nationalNumber), String.valueOf(countryCode)});
        if (cursor != null && cursor.getCount() > 0) {
            isReported = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close(); // Closing database connection
        Log.e(TAG, "isReported: isBlocked = " + isReported);
        return isReported;
    }
}
