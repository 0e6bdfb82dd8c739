/*
 * Wraps one SQLite file that initDatabase copies from the app's assets when it is missing, and
 * gives the rest of the app typed reads and writes for catches, pins, their image names and blobs,
 * settings, likes, ratings, shares, comment counts and sonar usage and metrics. Every method
 * shares the single db field, so open(), initDatabase() or the second constructor must assign it
 * before queries run. Most readers build SQL, walk a Cursor with validateDBvalues guarding each
 * column, and map rows into model objects. syncDataFromInternalDB copies the first rows of
 * t_user_data and t_app_data into AppInstanceData.myUserInfo and myAppData. The catch and pin
 * readers call back through AppInstanceData.myFhDbHelper for share, like, rating and comment data,
 * and most failures are printed and turned into default return values.
 */
package com.velnevel.fishhunter.sqlite.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import com.google.android.gms.maps.model.LatLng;

import com.velnevel.fishhunter.data.AppDataModel;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.ConnectedSonarData;
import com.velnevel.fishhunter.data.ImageData;
import com.velnevel.fishhunter.data.LikeData;
import com.velnevel.fishhunter.data.PinInfoModel;
import com.velnevel.fishhunter.data.RateData;
import com.velnevel.fishhunter.data.ShareData;
import com.velnevel.fishhunter.data.SonarMetricsRow;
import com.velnevel.fishhunter.data.SonarUsageDataRow;
import com.velnevel.fishhunter.data.UserInfo;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import timber.log.Timber;

/**
 * Helper for the app's local SQLite database: opens it, runs lookups and updates against
 * its tables and manages image blobs.
 */
public class FishHunterDbHelper extends SQLiteOpenHelper {
    /**
     * Full path of the database file, static so every instance shares it; each constructor
     * overwrites it from its Context before checkDataBase or copyDataBase read it.
     */
    private static String DB_PATH;
    /**
     * One name serves both the asset that copyDataBase opens and the on-device file, so the
     * bundled asset has to carry exactly this name.
     */
    private static String DATABASE_NAME = "FishHunter1_0_v33.sqlite";
    /**
     * Path of an older database file; only checkForOldDatabase reads it, and only the first
     * constructor assigns it.
     */
    private static String OLD_DB_PATH;
    private static String OLD_DATABASE_NAME = "FishHunter1_0_v30.sqlite";
    /**
     * Handed to SQLiteOpenHelper by both constructors; with onCreate and onUpgrade empty, the
     * helper itself never changes the schema.
     */
    private static int DATABASE_VERSION = 1;
    /**
     * Used to resolve database paths and to open the bundled asset in copyDataBase.
     */
    private final Context context;
    private String TAG = "FishHunterDbHelper";
    /**
     * The one connection every method uses; it stays null until open(), initDatabase() or the
     * second constructor assigns it, and most readers use it without opening it themselves.
     */
    private SQLiteDatabase db;

    /**
     * Records both paths and replaces the shared AppInstanceData user and app models with empty
     * ones, which syncDataFromInternalDB fills later. It neither copies nor opens the database, so
     * db stays null until initDatabase() or open() runs.
     */
    public FishHunterDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;

        DB_PATH = this.context.getDatabasePath(DATABASE_NAME).getPath();
        OLD_DB_PATH = this.context.getDatabasePath(OLD_DATABASE_NAME).getPath();
        // Any earlier user and app model in AppInstanceData is discarded here, so a helper built
        // later starts from empty models until the next sync.
        AppInstanceData.myUserInfo = new UserInfo();
        AppInstanceData.myAppData = new AppDataModel();

    }

    /**
     * Opens the database at once: when the file is absent it copies the asset, then keeps a
     * writable connection in db. Unlike the first constructor it leaves AppInstanceData's models
     * and OLD_DB_PATH as they were.
     */
    public FishHunterDbHelper(final Context context, final String name,
                              final Object factory, final int version) {
        super(context, name, null, DATABASE_VERSION);
        this.context = context;
        DB_PATH = this.context.getDatabasePath(DATABASE_NAME).getPath();
        if (checkDataBase()) {

        } else {
            // copyDataBase opens and then closes the helper itself, so the getWritableDatabase
            // call below gets a fresh connection on the copied file.
            copyDataBase();
        }
        db = this.getWritableDatabase();
    }

    /**
     * Runs each time SQLiteOpenHelper opens a connection. With write-ahead logging off, committed
     * data sits in the main database file, which is the only file
     * copyDatabaseFromInternalToExternal copies.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.disableWriteAheadLogging();

    }
    /**
     * Ends with getWritableDatabase() in every case; SQLiteOpenHelper hands back its cached
     * connection when one is already open, so calling this before a write reuses it. The result is
     * true on every path.
     */
    public boolean open() {
        if (db != null) {
            if (db.isOpen()) {
            }
        }
        db = this.getWritableDatabase();
        return true;
    }
    /**
     * Reports whether a file exists at OLD_DB_PATH; false when it does not.
     */
    private boolean checkForOldDatabase() {
        boolean returnBool = false;
        File dbOld = new File(OLD_DB_PATH);
        if (dbOld.exists()){
            return true;
        }
        return returnBool;
    }
    /**
     * Startup path after the first constructor. An existing file is opened and its app and user
     * rows are loaded into AppInstanceData; a missing file is copied from assets, reopened, and
     * seeded with a blank user row and a default app row. It returns true whether or not the copy
     * or the inserts worked, so failures only reach the log.
     */
    public boolean initDatabase() {
        if (checkDataBase()) {
            db = this.getWritableDatabase();
            // Loads the app model first and the user model second; each call reads only the first
            // row of its table.
            syncDataFromInternalDB(T_APP_DATA);
            syncDataFromInternalDB(T_USER_DATA);


        } else {
            checkForOldDatabase();
            // The reopen matters: copyDataBase closes the helper at its end, which leaves db
            // pointing at a closed connection until open() runs.
            if(copyDataBase()) {
                open();
                // Seeding order: the blank user row goes in first, then insertDefaultAppDataRow
                // resets myAppData and upserts the app row pk_app_data=1.
                insertDefaultUserDataRow();
                if(!insertDefaultAppDataRow()){
                    Log.e("FishHunterDbHelper", "default row could not be inserted");
                }


            }else {
                Log.e("FishHunterDbHelper", "database could not be copied");
            }
        }
        return true;
    }
    /**
     * Inserts one t_images row with status 1 and the current Unix time. The timestamp goes through
     * a String into Integer.valueOf, so it has to fit in an int; any exception is printed and the
     * row is simply not written.
     */
    public void addImage(String image, int size) {
        try {
            ContentValues values = new ContentValues();
            values.put("image_name", image);
            values.put("image_size", size);
            values.put("status", 1);
            values.put("creation_timestamp", Integer.valueOf(CommonFunctions.getUnixTimestamp()+""));
            // insert row
            db.insert(TABLE_IMAGES, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Compresses each bitmap to PNG, joins the results into one byte array and stores it on every
     * pin row with the given fkPin. Returns true only when at least one row was updated; an
     * encoding failure leaves blob null, skips the update and returns false.
     */
    public boolean addImageArrayBlobForFkPin(ArrayList<Bitmap> images, String fkPin) {
        boolean updateSuccessful = false;
        ContentValues values = new ContentValues();

        byte[] blob = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            // The PNG streams are written back to back with no length or separator, so the blob
            // keeps the bytes but not where each image ends.
            for (Bitmap image : images) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 does not change the output.
                image.compress(Bitmap.CompressFormat.PNG, 100, baos);
                dos.write(baos.toByteArray());
            }
            // Taken before the close: DataOutputStream.write passes its bytes straight on to bos
            // without holding any back, so the array is already complete.
            blob = bos.toByteArray();
            dos.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (blob != null) {
            values.put("pinImageArrayBlob ", blob);
            String whereClause = "fkPin =?";
            // Makes sure db refers to an open connection before the update.
            open();
            try {
                // fkPin is bound as a parameter, and every row sharing that fkPin receives the
                // same blob.
                int rowsUpdated = db.update(T_MY_PINS, values, whereClause, new String[]{fkPin});
                if (rowsUpdated > 0) {
                    updateSuccessful = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return updateSuccessful;
    }
    /**
     * Stores a null blob value on every pin row with the given fkPin; returns true when at least
     * one row changed and false when none matched or the update threw.
     */
    public boolean removeImageArrayBlobForFkPin(String fkPin) {
        boolean updateSuccessful = false;
        ContentValues values = new ContentValues();

        byte[] blob = null;

        values.put("pinImageArrayBlob ", blob);
        String whereClause = "fkPin =?";
        open();
        try {
            int rowsUpdated = db.update(T_MY_PINS, values, whereClause, new String[]{fkPin});
            if (rowsUpdated > 0) {
                updateSuccessful = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return updateSuccessful;
    }
    /**
     * Catch counterpart keyed on fk_catch in t_my_catches: stores a null blob value and returns
     * true when any row changed.
     */
    public boolean removeImageArrayBlobForFkCatch(String fkCatch) {
        boolean updateSuccessful = false;
        ContentValues values = new ContentValues();

        byte[] blob = null;

        values.put("catchImageArrayBlob ", blob);
        String whereClause = "fk_catch =?";
        open();
        try {
            int rowsUpdated = db.update(T_MY_CATCHES, values, whereClause, new String[]{fkCatch});
            if (rowsUpdated > 0) {
                updateSuccessful = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return updateSuccessful;
    }

    /**
     * Runs the same update as removeImageArrayBlobForFkCatch, keyed on fk_catch in t_my_catches,
     * with the same true-when-any-row-changed result.
     */
    public boolean removeCatchImageArrayBlobForFkCatch(String fkCatch) {
        boolean updateSuccessful = false;
        ContentValues values = new ContentValues();

        byte[] blob = null;

        values.put("catchImageArrayBlob ", blob);
        String whereClause = "fk_catch =?";
        open();
        try {
            int rowsUpdated = db.update(T_MY_CATCHES, values, whereClause, new String[]{fkCatch});
            if (rowsUpdated > 0) {
                updateSuccessful = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return updateSuccessful;
    }

    /**
     * Fills the first four image-name fields of myCatchData from the t_my_catch_images rows
     * carrying its fk_catch, in the order the query returns them. It returns true on every path,
     * including when the query throws, so the result says nothing about success.
     */
    public boolean getCatchDataFromInternalDB(CatchData myCatchData) {

        Cursor pCursor = null;
        open();
        // The catch's getFkCatch() value is concatenated into the SQL as a plain number.
        String whereClause = "fk_catch=" + myCatchData.getFkCatch();
        try {
            pCursor = db.query(T_MY_CATCH_IMAGES,
                    null,
                    whereClause,
                    null, null, null, null, null);

            boolean rowsPresent = pCursor.moveToFirst();
            // pos advances for every row, including rows whose name is NULL or empty, so an empty
            // third row leaves the third name unset instead of shifting the fourth row up; rows
            // after the fourth are read and ignored.
            int pos = 0;
            while (rowsPresent) {
                boolean validated = validateDBvalues(pCursor, 2);
                if (validated) {
                    switch (pos) {
                        case 0:
                            // Reads the name from column index 2, which relies on imageName being
                            // the table's third column.
                            myCatchData.setFirstImageName(pCursor.getString(2));
                            break;
                        case 1:
                            myCatchData.setSecondImageName(pCursor.getString(2));
                            break;
                        case 2:
                            myCatchData.setThirdImageName(pCursor.getString(2));
                            break;
                        case 3:
                            myCatchData.setFourthImageName(pCursor.getString(2));
                            break;
                        default:
                            break;
                    }
                }
                rowsPresent = pCursor.moveToNext();
                pos += 1;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (pCursor != null && !pCursor.isClosed())
                pCursor.close();
        }
        return true;
    }
    /**
     * Returns column columnNumber of the first row matching whereClause in table, or null when
     * nothing matches or the query fails. For t_user_data and t_app_data it also refreshes the
     * shared AppInstanceData models before reading. db has to be open already, because this method
     * does not call open().
     */
    public String getStringFromDatabase(String table, String whereClause, int columnNumber) {

        String resultString = null;

        Cursor pCursor = null;
        try {
            pCursor = db.query(table,
                    null,
                    whereClause,
                    null, null, null, null, null);
            pCursor.moveToFirst();
            int count = pCursor.getCount();

            // An empty result returns here; the finally block still closes the cursor.
            if (count == 0)
                return null;
            // The sync runs its own query on the same table while pCursor stays open; the value
            // returned still comes from pCursor, not from the refreshed model.
            if (table.equals(T_USER_DATA)) {
                syncDataFromInternalDB(T_USER_DATA);
            }else if (table.equals(T_APP_DATA)) {
                syncDataFromInternalDB(T_APP_DATA);
            }
            // A NULL column comes back as null from getString.
            resultString = pCursor.getString(columnNumber);

            return resultString;


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (pCursor != null && !pCursor.isClosed())
                pCursor.close();
        }
        return resultString;
    }


    /**
     * Integer form of getStringFromDatabase: null when no row matches or the query fails,
     * otherwise column columnNumber of the first row, where a NULL column reads as 0 through
     * getInt. The same model refresh happens for the user and app tables.
     */
    public Integer getIntFromDatabase(String table, String whereClause, int columnNumber) {

        Integer resultInt = null;

        Cursor pCursor = null;
        try {
            pCursor = db.query(table,
                    null,
                    whereClause,
                    null, null, null, null, null);

            if(pCursor != null) {


            pCursor.moveToFirst();
            int count = pCursor.getCount();

            if (count == 0)
                return null;
            if (table.equals(T_USER_DATA)) {
                syncDataFromInternalDB(T_USER_DATA);
            }else if (table.equals(T_APP_DATA)) {
                syncDataFromInternalDB(T_APP_DATA);
            }
            resultInt = pCursor.getInt(columnNumber);

            return resultInt;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (pCursor != null && !pCursor.isClosed())
                pCursor.close();
        }
        return resultInt;
    }

    /**
     * Double form of the same lookup: null on no match or failure, otherwise the first row's
     * column, with NULL reading as 0.0 and the same model refresh for the user and app tables.
     */
    public Double getDoubleFromDatabase(String table, String whereClause, int columnNumber) {

        Double resultDouble = null;

        Cursor pCursor = null;
        try {
            pCursor = db.query(table,
                    null,
                    whereClause,
                    null, null, null, null, null);

            pCursor.moveToFirst();
            int count = pCursor.getCount();

            if (count == 0)
                return null;
            if (table.equals(T_USER_DATA)) {
                syncDataFromInternalDB(T_USER_DATA);
            }else if (table.equals(T_APP_DATA)) {
                syncDataFromInternalDB(T_APP_DATA);
            }
            resultDouble = pCursor.getDouble(columnNumber);

            return resultDouble;


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (pCursor != null && !pCursor.isClosed())
                pCursor.close();
        }
        return resultDouble;
    }

    /**
     * Updates the rows matching whereClause and inserts contentValues as a new row when nothing
     * matched, so it behaves as an upsert. When exactly one row changed it resyncs the table,
     * which only alters memory for t_user_data and t_app_data. Returns false only when an
     * exception is thrown; a failed insert or a multi-row update still returns true.
     */
    public boolean updateDatabase(String tableName, String whereClause, ContentValues contentValues){
        boolean success = true;
        try{
            // No bind arguments are passed, so whereClause has to carry its own literal values.
            int count = db.update(tableName, contentValues, whereClause, null);
            if (count == 0) {
                // The insert uses the same values, so a column the where clause matches on has to
                // be among them for the new row to match that clause on the next call.
                int id = insertData(contentValues, tableName);
                if( id != -1){
                    Log.v(TAG,"insert successful");
                }else{
                    Log.v(TAG,"insert failed");
                }
            } else if (count == 1) {
                syncDataFromInternalDB(tableName);
            } else {
                Log.e(TAG,"More than one row was updated");
            }
        }catch (Exception e) {
            success = false;
            e.printStackTrace();
        }
        return success;
    }



    /**
     * Collects imageName values of the t_my_pin_images rows for fkPin, skipping NULL or empty
     * names. The query has no ORDER BY, so the order is whatever SQLite returns; the list is empty
     * when nothing matches or the query fails.
     */
    private ArrayList<String> getPinImageNameArrayForFkPin(String fkPin) {

        ArrayList<String> imageNames = new ArrayList<String>();

        Cursor pCursor = null;
        try {
            String query = "select imageName from t_my_pin_images where fkPin = ?";
            pCursor = db.rawQuery(query, new String[]{fkPin});

            if (pCursor != null  && (pCursor.moveToFirst())) {
                do {
                    boolean validated = validateDBvalues(pCursor, 0);
                    if (validated) {
                        imageNames.add(pCursor.getString(0));
                    }

                } while (pCursor.moveToNext());
            }

            return imageNames;


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (pCursor != null  && !pCursor.isClosed()) {
                    pCursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return imageNames;
    }

    /**
     * Catch counterpart: imageName values from t_my_catch_images for fk_catch, NULL or empty names
     * skipped, an empty list on no match or failure. The catch readers map list positions 0 to 3
     * onto the first to fourth image names.
     */
    private ArrayList<String> getCatchImageNameArrayForFkCatch(String fkCatch) {

        ArrayList<String> imageNames = new ArrayList<String>();

        Cursor pCursor = null;
        try {
            String query = "select imageName from t_my_catch_images where fk_catch = ?";
            pCursor = db.rawQuery(query, new String[]{fkCatch});

            if (pCursor != null  && (pCursor.moveToFirst())) {
                do {
                    boolean validated = validateDBvalues(pCursor, 0);
                    if (validated) {
                        imageNames.add(pCursor.getString(0));
                    }

                } while (pCursor.moveToNext());
            }

            return imageNames;


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (pCursor != null  && !pCursor.isClosed()) {
                    pCursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return imageNames;
    }



    /**
     * Counts the user's catches whose submissionStatus is at most 1, the same rows the
     * submissionStatus < 2 filter of the catch readers keeps for integer statuses. userID enters
     * the SQL unquoted, so it has to be a numeric string; 0 comes back when the query fails.
     */
    public int getNumberOfUndeletedCatchesForUser(String userID){
        int numberOfUndeletedEntries = 0;
        Cursor pCursor = null;
        try {
            // count() always yields a single row, so LIMIT 1 does not change the result.
            String query = "select count(pk_my_catches) from t_my_catches where userIDX = " + userID + " and submissionStatus <= 1 LIMIT 1";
            pCursor = db.rawQuery(query, null);

            if (pCursor != null  && (pCursor.moveToFirst())) {
                numberOfUndeletedEntries = pCursor.getInt(0);
            }

            return numberOfUndeletedEntries;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (pCursor != null  && !pCursor.isClosed()) {
                    pCursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return numberOfUndeletedEntries;
    }

    /**
     * Same count for t_my_pins, with the same numeric userID requirement and 0 on failure.
     */
    public int getNumberOfUndeletedPinsForUser(String userID){
        int numberOfUndeletedEntries = 0;
        Cursor pCursor = null;
        try {
            String query = "select count(pk_my_pins) from t_my_pins where userIDX = " + userID + " and submissionStatus <= 1 LIMIT 1";
            pCursor = db.rawQuery(query, null);

            if (pCursor != null  && (pCursor.moveToFirst())) {
                numberOfUndeletedEntries = pCursor.getInt(0);
            }

            return numberOfUndeletedEntries;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (pCursor != null  && !pCursor.isClosed()) {
                    pCursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return numberOfUndeletedEntries;
    }


    /**
     * Key of the comma-separated country code list; the country code methods near the end spell
     * the same key out as a literal.
     */
    private static final String SOURCE_PROVIDER_COUNTRY_CODES = "source_provider_country_codes";
    /**
     * Same table name as T_IMAGES; addImage writes through this private alias.
     */
    private static final String TABLE_IMAGES = "t_images";
    /**
     * Table names shared with callers; getStringFromDatabase and its siblings compare against
     * T_USER_DATA and T_APP_DATA to decide whether to refresh the shared models.
     */
    public static final String T_APP_DATA = "t_app_data";
    public static final String T_AVERAGE_RATINGS = "t_average_ratings";
    public static final String T_CATCH_COMMENTS = "t_catch_comments";
    public static final String T_HINTS = "t_hints";
    public static final String T_IMAGES = "t_images";
    public static final String T_INVITES = "t_invites";
    public static final String T_MY_CATCHES = "t_my_catches";
    public static final String T_MY_CATCH_IMAGES = "t_my_catch_images";
    public static final String T_MY_LIKES = "t_my_likes";
    public static final String T_MY_PINS = "t_my_pins";
    public static final String T_MY_PIN_IMAGES = "t_my_pin_images";
    public static final String T_MY_RATINGS = "t_my_ratings";
    public static final String T_MY_SHARES = "t_my_shares";
    public static final String T_NUMBER_OF_COMMENTS = "t_number_of_comments";
    public static final String T_NUMBER_OF_LIKES = "t_number_of_likes";
    public static final String T_SETTINGS = "t_settings";
    public static final String T_SONAR_METRICS = "t_sonar_metrics";
    /**
     * Private name of the scan table; addToSonarScanTable writes to the same table through a
     * literal string.
     */
    private static final String T_SONAR_SCAN = "t_sonar_scan";
    public static final String T_SONAR_USAGE = "t_sonar_usage";
    public static final String T_TEMP_PIN_IMAGES = "t_temp_pin_images";
    public static final String T_USER_DATA = "t_user_data";
    /**
     * Static counter raised on each sychronizeImageTableDB call and shared by all instances.
     */
    static int tempCount;

    // ====================
    // CATCHES and PINS
    // ====================

    // -------- CATCH ---------
    // return list of the user's catches, narrowed by the given map filters
    public ArrayList<CatchData> getCatchesForUserWithMapFilter(String userRequestUseridx, int limit, double customMaxDate, String queryStringForCatchesWithOwnDetailsRequest, Bundle mapFiltersBundle) {

        // Builds one SQL statement from the caller's condition text, optional length, weight,
        // species and bait filters and a creation-time window, then maps each matching catch of
        // userRequestUseridx, newest first, with images, names and social data. A negative
        // customMaxDate gives an unbounded list framed only by the bundle's startDate and endDate;
        // a value of 0 or more caps the window at that time and limits the result to 50 rows. An
        // optional time-of-day window then drops catches outside it.
        double currentTimeStamp = NewCommonFunctions.getUnixTimestampInSeconds();
        // The caller's text lands right after the userIDX condition, so it has to start with AND
        // or be empty; the filters below are appended after it.
        String queryStringForCatches = queryStringForCatchesWithOwnDetailsRequest;

        String limitString = "";
        // Paging mode: once a cutoff is given, at most 50 rows come back per call.
        if (customMaxDate >= 0) {
            limitString = " LIMIT 50";
        }

        // consider other map filters, such as Length and Weight
        if (mapFiltersBundle != null) {
            // The filters use strict greater-than: a minLength of 30 adds ' AND catchLength > 30.0
            // ', which drops a catch of exactly 30.
            if (mapFiltersBundle.containsKey("minLength")) {
                float minLength = mapFiltersBundle.getFloat("minLength");
                queryStringForCatches = queryStringForCatches + " AND catchLength > " + minLength + " ";
            }
            if (mapFiltersBundle.containsKey("minWeight")) {
                float minWeight = mapFiltersBundle.getFloat("minWeight");
                queryStringForCatches = queryStringForCatches + " AND catchWeight > " + minWeight + " ";
            }
            // The species values are joined unquoted into the IN list, so [3, 7] becomes ' AND
            // speciesidx IN (3,7) '; the entries therefore have to be numeric strings.
            if (mapFiltersBundle.containsKey("speciesArray")) {
                ArrayList<String> speciesArray = (ArrayList<String>) mapFiltersBundle.getSerializable("speciesArray");
                queryStringForCatches = queryStringForCatches + " AND speciesidx IN (" + TextUtils.join(",", speciesArray) + ") ";
            }
            // Bait indices are joined the same way into an unquoted IN list.
            if (mapFiltersBundle.containsKey("baitArray")) {
                ArrayList<String> baitArray = (ArrayList<String>) mapFiltersBundle.getSerializable("baitArray");
                queryStringForCatches = queryStringForCatches + " AND baitidx IN (" + TextUtils.join(",", baitArray) + ") ";
            }
        }

        // if we have filters for Date, then apply them here
        if (customMaxDate < 0) {
            // Unbounded mode: the window runs from the bundle's startDate, or 0 without one, to
            // its endDate, or the current time without one.
            double startDate = 0;
            double endDate = currentTimeStamp;
            if (mapFiltersBundle != null && mapFiltersBundle.containsKey("startDate")) {
                startDate = mapFiltersBundle.getDouble("startDate");
            }
            if (mapFiltersBundle != null && mapFiltersBundle.containsKey("endDate")) {
                endDate = mapFiltersBundle.getDouble("endDate");
            }

            // Both bounds are cut to int seconds before they enter the SQL, so 1700000000.9
            // becomes 1700000000 and the comparisons are inclusive at both ends.
            queryStringForCatches = queryStringForCatches + " AND creationTimestamp >= " + (int) startDate + " ";
            queryStringForCatches = queryStringForCatches + " AND creationTimestamp <= " + (int) endDate + " ";

        } else {
            // The cutoff only ever lowers the upper bound; a customMaxDate in the future is
            // replaced by the current time.
            if (customMaxDate < currentTimeStamp) {
                currentTimeStamp = customMaxDate;
            }
            // In paging mode the start comes from the bundle when there is one, and
            // Bundle.getDouble returns 0.0 for a missing key, so an absent startDate means no
            // lower bound. The upper bound stays the capped time.
            double startDate = 0;
            double endDate = currentTimeStamp;
            if (mapFiltersBundle != null) {
                startDate = mapFiltersBundle.getDouble("startDate");
                mapFiltersBundle.getDouble("endDate");
            }

            queryStringForCatches = queryStringForCatches + " AND creationTimestamp >= " + (int) startDate + " ";
            queryStringForCatches = queryStringForCatches + " AND creationTimestamp <= " + (int) endDate + " ";
        }

        Cursor cursor = null;
        // create a list
        ArrayList<CatchData> tempCatchDataArray = new ArrayList<CatchData>();
        try {
            // The statement is assembled in this order: column list, userIDX condition, caller
            // text and filters, status filter, ordering and optional LIMIT. The column positions 0
            // to 18 listed here are the indices the mapping below reads.
            queryStringForCatches = "select userIDX,fk_catch,catchImageArrayBlob,pk_my_catches,speciesIdx,speciesName, baitIdx,baitName," +
                    "catchLength,catchWeight,catchNotes,catchLocationLat,catchLocationLon, numberOfCatchImages," +
                    "isPrivateCatch,isPrivateLocation,creationTimestamp,submissionStatus, catchLocationName " +
                    "from t_my_catches where userIDX = " + userRequestUseridx + " " + queryStringForCatches;
            // Rows with submissionStatus 2 or above never come back from this reader.
            queryStringForCatches = queryStringForCatches + " and submissionStatus < 2";
            queryStringForCatches = queryStringForCatches + " order by creationTimestamp DESC" + limitString;

            if (CommonFunctions.checkForNonEmptyAndNonNullString(queryStringForCatches)) {
                cursor = db.rawQuery(queryStringForCatches, null);
                if (cursor != null) {
                    // When nothing matched, moveToFirst fails but the do-while still runs once;
                    // the getCount() > 0 test then skips the mapping and moveToNext ends the loop
                    // with an empty list.
                    cursor.moveToFirst();

                    do {

                        // Each catch gets AppInstanceData.myUserInfo as its user, whatever
                        // userRequestUseridx was.
                        CatchData tempCatch = new CatchData();
                        tempCatch.setUserInfo(AppInstanceData.myUserInfo);
                        if (cursor.getCount() > 0) {
                            // get all the data from the DB
                            if (validateDBvalues(cursor, 1)) {
                                // validateDBvalues skips NULL and empty columns, so those fields
                                // keep the CatchData defaults.
                                tempCatch.setFkCatch(cursor.getInt(1));
                            }
                            if (validateDBvalues(cursor, 3)) {
                                tempCatch.setPkMyCatches(cursor.getInt(3));
                            }
                            if (validateDBvalues(cursor, 4)) {
                                tempCatch.setSpeciesIdx(cursor.getInt(4));
                            }
                            if (validateDBvalues(cursor, 5)) {
                                tempCatch.setSpeciesName(cursor.getString(5));
                            }
                            if (validateDBvalues(cursor, 6)) {
                                tempCatch.setBaitIdx(cursor.getInt(6));
                            }
                            if (validateDBvalues(cursor, 7)) {
                                tempCatch.setBaitName(cursor.getString(7));
                            }
                            if (validateDBvalues(cursor, 8)) {
                                tempCatch.setCatchLength(cursor.getFloat(8));
                            }
                            if (validateDBvalues(cursor, 9)) {
                                tempCatch.setCatchWeight(cursor.getFloat(9));
                            }
                            if (validateDBvalues(cursor, 10)) {
                                tempCatch.setCatchNotes(cursor.getString(10));
                            }
                            // The location is set only when both coordinates are present; they are
                            // read as float, so only about seven significant digits of each
                            // survive.
                            if (validateDBvalues(cursor, 11) && validateDBvalues(cursor, 12)) {
                                float lat = cursor.getFloat(11);
                                float lon = cursor.getFloat(12);
                                LatLng latLng = new LatLng(lat, lon);
                                tempCatch.setCatchLocation(latLng);
                            }
                            if (validateDBvalues(cursor, 14)) {
                                // Flags are stored as integers and only 1 counts as true.
                                tempCatch.setIsPrivateCatch(cursor.getInt(14) == 1 ? true : false);
                            }
                            if (validateDBvalues(cursor, 15)) {
                                tempCatch.setIsPrivateLocation(cursor.getInt(15) == 1 ? true : false);
                            }
                            if (validateDBvalues(cursor, 16)) {
                                tempCatch.setCreationTimestamp(cursor.getDouble(16));
                            }
                            if (validateDBvalues(cursor, 17)) {
                                tempCatch.setSubmissionStatus(cursor.getInt(17));
                            }
                            if (validateDBvalues(cursor, 18)) {
                                tempCatch.setCatchLocationName(cursor.getString(18));
                            }

                            // now load the images from disk
                            byte[] catchAtMyPinByteArray = cursor.getBlob(2);
                            // Column 2 holds a serialized object: an ImageNameArrayBlob lists up
                            // to four file names in the temp upload store, while a BlobMessages
                            // object marks that all images were removed. Any other deserialized
                            // type, ImageArrayBlob included, leaves the images unset.
                            if (catchAtMyPinByteArray != null) {
                                Object genericObject = NewCommonFunctions.deserializeObject(catchAtMyPinByteArray);
                                if (genericObject.getClass().equals(NewCommonFunctions.ImageNameArrayBlob.class)) {
                                    NewCommonFunctions.ImageNameArrayBlob imageNameArrayBlob = (NewCommonFunctions.ImageNameArrayBlob) genericObject;
                                    // A slot is loaded only when its file still exists in the temp
                                    // upload store; a missing file leaves that slot empty and
                                    // later images stay in their own slots.
                                    if ((imageNameArrayBlob.byteArrayForImageName1 != null) &&
                                            (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName1, StandardCharsets.UTF_8)))) {
                                        tempCatch.setFirstImage(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageNameArrayBlob.byteArrayForImageName1, StandardCharsets.UTF_8)));
                                    }
                                    if ((imageNameArrayBlob.byteArrayForImageName2 != null) &&
                                            (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName2, StandardCharsets.UTF_8)))) {
                                        tempCatch.setSecondImage(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageNameArrayBlob.byteArrayForImageName2, StandardCharsets.UTF_8)));
                                    }
                                    if ((imageNameArrayBlob.byteArrayForImageName3 != null) &&
                                            (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName3, StandardCharsets.UTF_8)))) {
                                        tempCatch.setThirdImage(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageNameArrayBlob.byteArrayForImageName3, StandardCharsets.UTF_8)));
                                    }
                                    if ((imageNameArrayBlob.byteArrayForImageName4 != null) &&
                                            (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName4, StandardCharsets.UTF_8)))) {
                                        tempCatch.setFourthImage(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageNameArrayBlob.byteArrayForImageName4, StandardCharsets.UTF_8)));
                                    }

                                } else if (genericObject.getClass().equals(NewCommonFunctions.BlobMessages.class)) {
                                    // The BlobMessages case only raises the delete flag; no
                                    // bitmaps are loaded.
                                    tempCatch.isDeleteAllImages = true;
                                }
                            }

                            // fetch all image names for this catch
                            if ((tempCatch.getFkCatch() > 0)) {
                                // Stored names overwrite the name fields position by position; a
                                // catch without a positive fk_catch gets no stored names.
                                ArrayList<String> imageNameArray = getCatchImageNameArrayForFkCatch(String.valueOf(tempCatch.getFkCatch()));
                                for (int i = 0; i < imageNameArray.size(); i++) {
                                    String imageName = imageNameArray.get(i);
                                    if (i == 0) {
                                        tempCatch.setFirstImageName(imageName);
                                    } else if (i == 1) {
                                        tempCatch.setSecondImageName(imageName);
                                    } else if (i == 2) {
                                        tempCatch.setThirdImageName(imageName);
                                    } else if (i == 3) {
                                        tempCatch.setFourthImageName(imageName);
                                    }
                                }
                            }

                            // Share, rating and like data are fetched through the shared helper in
                            // AppInstanceData with object type 10, the value every catch lookup in
                            // this helper uses, and the current user's idx.
                            if (tempCatch.getFkCatch() > 0) {
                                tempCatch.setIsShared(AppInstanceData.myFhDbHelper.checkIfShareExistsForUser(10, tempCatch.getFkCatch(), AppInstanceData.myUserInfo.getUseridx()));
                                tempCatch.setAverageRate(AppInstanceData.myFhDbHelper.getAverageRate(10, tempCatch.getFkCatch()));
                                tempCatch.setDidLike(AppInstanceData.myFhDbHelper.checkIfLikeExistsForUser(10, tempCatch.getFkCatch(), AppInstanceData.myUserInfo.getUseridx()));

                                // Counts are set only when a count row exists, so a catch without
                                // one keeps the CatchData default.
                                if (AppInstanceData.myFhDbHelper.checkIfNumberOfCommentsExistToDatabase(tempCatch.getFkCatch(), 10)) {
                                    tempCatch.setNumberOfComments(AppInstanceData.myFhDbHelper.getNumberOfCommentsFromDatabase(tempCatch.getFkCatch(), 10));
                                }

                                if (AppInstanceData.myFhDbHelper.checkIfNumberOfLikesExistToDatabase(tempCatch.getFkCatch(), 10)) {
                                    tempCatch.setNumberOfLikes(AppInstanceData.myFhDbHelper.getNumberOfLikesFromDatabase(tempCatch.getFkCatch(), 10));
                                }

                            }

                            // The time-of-day filter needs both startTime and endTime; with either
                            // one missing every catch is kept.
                            if (mapFiltersBundle == null || !mapFiltersBundle.containsKey("startTime") || !mapFiltersBundle.containsKey("endTime")) {
                                tempCatchDataArray.add(tempCatch);
                            } else {
                                // startTime and endTime are minutes after midnight, read as
                                // doubles and cut to int. A catch at 14:30 gives 14 * 60 + 30 =
                                // 870 and passes a window of 600 to 900; the test includes both
                                // ends, and a window whose start lies after its end keeps no
                                // catch.
                                int userProvidedTimeStart = (int) mapFiltersBundle.getDouble("startTime", 0);
                                int userProvidedTimeEnd = (int) mapFiltersBundle.getDouble("endTime", 0);

                                // The timestamp becomes a Date that is split into hour and minute
                                // in the device's default time zone, since Calendar.getInstance()
                                // uses that zone.
                                Date dateAtCatch = NewCommonFunctions.getDateFromTimeStamp((long) tempCatch.getCreationTimestamp());
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(dateAtCatch);

                                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                                int minute = calendar.get(Calendar.MINUTE);
                                int catchTime = hour * 60 + minute;

                                // skip catches outside the chosen time of day
                                if ((catchTime >= userProvidedTimeStart) && (catchTime <= userProvidedTimeEnd)) {
                                    tempCatchDataArray.add(tempCatch);
                                }

                            }
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace(); // to do handle corrupted database : exception might occur here
        } finally {
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        return tempCatchDataArray;
    }

    // -------- PIN ---------
    public PinInfoModel getPinForPkMyPins(int pkMyPins) {
        // Loads one pin by its local key and maps it like the list readers. It returns null only
        // when the cursor is null or the query throws; when no row matches it still returns a
        // PinInfoModel holding just the current user.
        PinInfoModel pinInfoModel = null;
        // pkMyPins is concatenated as a number; the column order here defines the indices 1 to 11
        // read below, and column 0, userIDX, is never read.
        String queryStringForPins = "SELECT userIDX, pinLocationName,fkPin,pinType,isPrivate,pinNotes,pinLat,pinLon,creationTimestamp,pk_my_pins,submissionStatus,pinImageArrayBlob from t_my_pins " +
                "where pk_my_pins = " + pkMyPins;

        Cursor tempCursor = null;

        try {
            tempCursor = db.rawQuery(queryStringForPins, null);
            if (tempCursor != null) {
                tempCursor.moveToFirst();
                pinInfoModel = new PinInfoModel();
                pinInfoModel.setUserInfo(AppInstanceData.myUserInfo);
                if (tempCursor.getCount() > 0) {
                    // get all the data from the DB
                    if (validateDBvalues(tempCursor, 1)) {
                        pinInfoModel.setPinLocationName(tempCursor.getString(1));
                    }
                    if (validateDBvalues(tempCursor, 2)) {
                        // The server key is read as int and kept as a String, so a NULL fkPin
                        // stays unset while a stored 0 becomes "0".
                        pinInfoModel.setFkPin(String.valueOf(tempCursor.getInt(2)));
                    }
                    if (validateDBvalues(tempCursor, 3)) {
                        pinInfoModel.setPinType(tempCursor.getInt(3));
                    }
                    if (validateDBvalues(tempCursor, 4)) {
                        pinInfoModel.setIsPrivate(tempCursor.getInt(4) == 1 ? true : false);
                    }
                    if (validateDBvalues(tempCursor, 5)) {
                        pinInfoModel.setPinNotes(tempCursor.getString(5));
                    }
                    if (validateDBvalues(tempCursor, 6) && validateDBvalues(tempCursor, 7)) {
                        float lat = tempCursor.getFloat(6);
                        float lon = tempCursor.getFloat(7);
                        LatLng latLng = new LatLng(lat, lon);

                        pinInfoModel.setPinLocation(latLng);
                    }
                    if (validateDBvalues(tempCursor, 8)) {
                        // Timestamps are kept as whole-second strings: %.0f rounds, so
                        // 1700000000.6 becomes "1700000001", and Locale.ENGLISH keeps the digits
                        // ASCII.
                        pinInfoModel.setCreationTimestamp(String.format(Locale.ENGLISH, "%.0f", tempCursor.getDouble(8)));
                    }
                    if (validateDBvalues(tempCursor, 9)) {
                        pinInfoModel.setPkMyPins(tempCursor.getInt(9));
                    }
                    if (validateDBvalues(tempCursor, 10)) {
                        pinInfoModel.setSubmissionStatus(tempCursor.getInt(10));
                    }

                    // now load the images from disk
                    byte[] myPinByteArray = tempCursor.getBlob(11);
                    // Unlike the catch readers, pin bitmaps are packed: only existing files are
                    // added, so when the first named file is gone the second image becomes image
                    // 1.
                    if (myPinByteArray != null) {
                        Object genericObject = NewCommonFunctions.deserializeObject(myPinByteArray);
                        if (genericObject.getClass().equals(NewCommonFunctions.ImageNameArrayBlob.class)) {
                            NewCommonFunctions.ImageNameArrayBlob imageNameArrayBlob = (NewCommonFunctions.ImageNameArrayBlob) genericObject;
                            ArrayList<Bitmap> imageArrayFromDisk = new ArrayList<Bitmap>();
                            if ((imageNameArrayBlob.byteArrayForImageName1 != null) &&
                                    (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName1, StandardCharsets.UTF_8)))) {
                                imageArrayFromDisk.add(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageNameArrayBlob.byteArrayForImageName1, StandardCharsets.UTF_8)));
                            }
                            if ((imageNameArrayBlob.byteArrayForImageName2 != null) &&
                                    (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName2, StandardCharsets.UTF_8)))) {
                                imageArrayFromDisk.add(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageNameArrayBlob.byteArrayForImageName2, StandardCharsets.UTF_8)));
                            }
                            if ((imageNameArrayBlob.byteArrayForImageName3 != null) &&
                                    (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName3, StandardCharsets.UTF_8)))) {
                                imageArrayFromDisk.add(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageNameArrayBlob.byteArrayForImageName3, StandardCharsets.UTF_8)));
                            }
                            if ((imageNameArrayBlob.byteArrayForImageName4 != null) &&
                                    (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName4, StandardCharsets.UTF_8)))) {
                                imageArrayFromDisk.add(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageNameArrayBlob.byteArrayForImageName4, StandardCharsets.UTF_8)));
                            }

                            // Each filled slot gets a placeholder name such as "firstImage"; names
                            // read from t_my_pin_images below replace them where a row exists.
                            // With two bitmaps and one stored name, name 1 comes from the table
                            // and name 2 stays "secondImage".
                            if (imageArrayFromDisk.size() > 0) {
                                pinInfoModel.setPinImage1(imageArrayFromDisk.get(0));
                                pinInfoModel.setPinImageName1("firstImage");
                            }
                            if (imageArrayFromDisk.size() > 1) {
                                pinInfoModel.setPinImage2(imageArrayFromDisk.get(1));
                                pinInfoModel.setPinImageName2("secondImage");
                            }
                            if (imageArrayFromDisk.size() > 2) {
                                pinInfoModel.setPinImage3(imageArrayFromDisk.get(2));
                                pinInfoModel.setPinImageName3("thirdImage");
                            }
                            if (imageArrayFromDisk.size() > 3) {
                                pinInfoModel.setPinImage4(imageArrayFromDisk.get(3));
                                pinInfoModel.setPinImageName4("fourthImage");
                            }

                        } else if (genericObject.getClass().equals(NewCommonFunctions.BlobMessages.class)) {
                            pinInfoModel.setIsDeletedAllImages(true);
                        }
                    }

                    // Stored image names are fetched only when fkPin is a non-empty string.
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getFkPin())) {

                        ArrayList<String> imageNameArray = getPinImageNameArrayForFkPin(pinInfoModel.getFkPin());
                        for (int i = 0; i < imageNameArray.size(); i++) {
                            String imageName = imageNameArray.get(i);
                            if (i == 0) {
                                pinInfoModel.setPinImageName1(imageName);
                            } else if (i == 1) {
                                pinInfoModel.setPinImageName2(imageName);
                            } else if (i == 2) {
                                pinInfoModel.setPinImageName3(imageName);
                            } else if (i == 3) {
                                pinInfoModel.setPinImageName4(imageName);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace(); // to do handle corrupted database : exception might occur here
        } finally {
            try {
                if (tempCursor != null && !tempCursor.isClosed()) {
                    tempCursor.close();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        return pinInfoModel;
    }

    public CatchData getCatchForPkMyCatches(int pkMyCatches) {
        // Same column list as the catch list readers, filtered by the local key. The method
        // returns null only when the cursor is null or the query throws, and a CatchData holding
        // just the current user when no row matches.
        String select = "select userIDX,fk_catch,catchImageArrayBlob,pk_my_catches,speciesIdx,speciesName, baitIdx,baitName,catchLength,catchWeight,catchNotes,catchLocationLat,catchLocationLon,numberOfCatchImages, isPrivateCatch,isPrivateLocation,creationTimestamp,submissionStatus,catchLocationName from t_my_catches where pk_my_catches = " + pkMyCatches;

        CatchData cr = null;
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(select, null);
            if (cursor != null) {
                cursor.moveToFirst();
                cr = new CatchData();
                cr.setUserInfo(AppInstanceData.myUserInfo);
                if(cursor.getCount()>0){

                    // Same field mapping and NULL skipping as the list readers, column for column.
                    if(validateDBvalues(cursor,1)) { cr.setFkCatch(cursor.getInt(1)); }
                    if(validateDBvalues(cursor,3)) { cr.setPkMyCatches(cursor.getInt(3)); }
                    if(validateDBvalues(cursor,4)) { cr.setSpeciesIdx(cursor.getInt(4)); }
                    if(validateDBvalues(cursor,5)) { cr.setSpeciesName(cursor.getString(5)); }
                    if(validateDBvalues(cursor,6)) { cr.setBaitIdx(cursor.getInt(6)); }
                    if(validateDBvalues(cursor,7)) { cr.setBaitName(cursor.getString(7)); }
                    if(validateDBvalues(cursor,8)) { cr.setCatchLength(cursor.getFloat(8)); }
                    if(validateDBvalues(cursor,9)) { cr.setCatchWeight(cursor.getFloat(9)); }
                    if(validateDBvalues(cursor,10)) { cr.setCatchNotes(cursor.getString(10)); }
                    if(validateDBvalues(cursor,11) && validateDBvalues(cursor,12)) {
                        float lat = cursor.getFloat(11);
                        float lon = cursor.getFloat(12);
                        cr.setCatchLocation(new LatLng(lat,lon));
                    }
                    if(validateDBvalues(cursor,14)) { cr.setIsPrivateCatch(cursor.getInt(14)==1); }
                    if(validateDBvalues(cursor,15)) { cr.setIsPrivateLocation(cursor.getInt(15)==1); }
                    if(validateDBvalues(cursor,16)) { cr.setCreationTimestamp(cursor.getDouble(16)); }
                    if(validateDBvalues(cursor,17)) { cr.setSubmissionStatus(cursor.getInt(17)); }
                    if(validateDBvalues(cursor,18)) { cr.setCatchLocationName(cursor.getString(18)); }

                    // grab image blob and extract image list
                    byte[] blob = cursor.getBlob(2);

                    // Blob handling matches the list readers: positional image slots for an
                    // ImageNameArrayBlob and the delete flag for BlobMessages.
                    if (blob != null) {
                        Object o = NewCommonFunctions.deserializeObject(blob);

                        if (o.getClass().equals(NewCommonFunctions.ImageNameArrayBlob.class)) {
                            NewCommonFunctions.ImageNameArrayBlob imageBlob = (NewCommonFunctions.ImageNameArrayBlob) o;

                            if (imageBlob.byteArrayForImageName1 != null && NewCommonFunctions.checkIfUploadImageExists(new String(imageBlob.byteArrayForImageName1, StandardCharsets.UTF_8))) {
                                cr.setFirstImage(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageBlob.byteArrayForImageName1, StandardCharsets.UTF_8)));
                            }
                            if (imageBlob.byteArrayForImageName2 != null && NewCommonFunctions.checkIfUploadImageExists(new String(imageBlob.byteArrayForImageName2, StandardCharsets.UTF_8))) {
                                cr.setSecondImage(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageBlob.byteArrayForImageName2, StandardCharsets.UTF_8)));
                            }
                            if (imageBlob.byteArrayForImageName3 != null && NewCommonFunctions.checkIfUploadImageExists(new String(imageBlob.byteArrayForImageName3, StandardCharsets.UTF_8))) {
                                cr.setThirdImage(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageBlob.byteArrayForImageName3, StandardCharsets.UTF_8)));
                            }
                            if (imageBlob.byteArrayForImageName4 != null && NewCommonFunctions.checkIfUploadImageExists(new String(imageBlob.byteArrayForImageName4, StandardCharsets.UTF_8))) {
                                cr.setFourthImage(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageBlob.byteArrayForImageName4, StandardCharsets.UTF_8)));
                            }

                        } else if (o.getClass().equals(NewCommonFunctions.BlobMessages.class)) {
                            cr.isDeleteAllImages = true;
                        }
                    }

                    // set the stored image names of the catch
                    if (cr.getFkCatch() > 0) {
                        // Stored names replace the name fields in order; this single-catch reader
                        // does not fetch shares, ratings, likes or comment counts.
                        ArrayList<String> catchImageNameArrayForFkCatch = getCatchImageNameArrayForFkCatch(String.valueOf(cr.getFkCatch()));
                        for (int x = 0; x < catchImageNameArrayForFkCatch.size(); x++) {
                            String imageName = catchImageNameArrayForFkCatch.get(x);
                            if (x == 0) {
                                cr.setFirstImageName(imageName);
                            } else if (x == 1) {
                                cr.setSecondImageName(imageName);
                            } else if (x == 2) {
                                cr.setThirdImageName(imageName);
                            } else if (x == 3) {
                                cr.setFourthImageName(imageName);
                            }
                        }
                    }
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }finally{
            try {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cr;
    }

    /**
     * Lists a user's catches newest first with images, stored names and social data. A
     * submissionStatus of -1 selects every status below 2, any other value that exact status. A
     * negative lastQueryTime returns every row; otherwise only rows created strictly before it
     * come back, at most 50, so passing the oldest timestamp of one page fetches the next.
     */
    public ArrayList<CatchData> getCatchesForUser(String userIdx, int submissionStatus, double lastQueryTime) {
        ArrayList<CatchData> listArray = new ArrayList<CatchData>();
        String select = "";
        Cursor cursor = null;

        // Paging example: a lastQueryTime of 1700000000 is written by Java as 1.7E9, which SQLite
        // reads as the same number, so the query asks for rows with creationTimestamp below it.
        if (lastQueryTime < 0) {
            // if submissionStatus == -1, then match any status below 2, otherwise, utilize it in query
            if (submissionStatus == -1) {
                // With an empty userIdx, select stays empty and the same check below skips the
                // query, returning an empty list.
                if(CommonFunctions.checkForNonEmptyAndNonNullString(userIdx)) {
                    select = "select userIDX,fk_catch,catchImageArrayBlob,pk_my_catches,speciesIdx,speciesName, baitIdx,baitName,catchLength,catchWeight,catchNotes,catchLocationLat,catchLocationLon,numberOfCatchImages, isPrivateCatch,isPrivateLocation,creationTimestamp,submissionStatus,catchLocationName from t_my_catches where userIDX = ? and submissionStatus < 2 order by creationTimestamp DESC";
                }
            } else {
                if(CommonFunctions.checkForNonEmptyAndNonNullString(userIdx)) {
                    select = "select userIDX,fk_catch,catchImageArrayBlob,pk_my_catches,speciesIdx,speciesName, baitIdx,baitName,catchLength,catchWeight,catchNotes,catchLocationLat,catchLocationLon,numberOfCatchImages, isPrivateCatch,isPrivateLocation,creationTimestamp,submissionStatus,catchLocationName from t_my_catches where userIDX = ? and submissionStatus = " + submissionStatus + " order by creationTimestamp DESC";
                }
            }
        } else {
            // if submissionStatus == -1, then match any status below 2, otherwise, utilize it in query
            if (submissionStatus == -1) {
                if(CommonFunctions.checkForNonEmptyAndNonNullString(userIdx)) {
                    select = "select userIDX,fk_catch,catchImageArrayBlob,pk_my_catches,speciesIdx,speciesName,baitIdx,baitName,catchLength,catchWeight," +
                            " catchNotes,catchLocationLat,catchLocationLon,numberOfCatchImages,isPrivateCatch,isPrivateLocation,creationTimestamp,submissionStatus," +
                            " catchLocationName from t_my_catches where userIDX = ? and submissionStatus < 2 and creationTimestamp < " + lastQueryTime + " order by creationTimestamp DESC LIMIT 50";
                }
            } else {
                if(CommonFunctions.checkForNonEmptyAndNonNullString(userIdx)) {
                    select = "select userIDX,fk_catch,catchImageArrayBlob,pk_my_catches,speciesIdx,speciesName,baitIdx,baitName,catchLength,catchWeight," +
                            " catchNotes,catchLocationLat,catchLocationLon,numberOfCatchImages,isPrivateCatch,isPrivateLocation,creationTimestamp,submissionStatus," +
                            " catchLocationName from t_my_catches where userIDX = ? and submissionStatus = " + submissionStatus + " and creationTimestamp < " + lastQueryTime + " order by creationTimestamp DESC LIMIT 50";
                }
            }
        }
        try{
            if(CommonFunctions.checkForNonEmptyAndNonNullString(select)) {
                // userIdx is bound to the single ? placeholder, while status and time values are
                // concatenated as numbers.
                cursor = db.rawQuery(select, new String[]{userIdx});
                if (cursor != null) {
                    // An empty result still enters the do-while once; the getCount() > 0 test
                    // keeps that pass from adding a catch.
                    cursor.moveToFirst();
                    do {
                        CatchData cr = new CatchData();
                        cr.setUserInfo(AppInstanceData.myUserInfo);
                        if (cursor.getCount() > 0) {
                            if (validateDBvalues(cursor, 1)) {
                                cr.setFkCatch(cursor.getInt(1));
                            }
                            if (validateDBvalues(cursor, 3)) {
                                cr.setPkMyCatches(cursor.getInt(3));
                            }
                            if (validateDBvalues(cursor, 4)) {
                                cr.setSpeciesIdx(cursor.getInt(4));
                            }
                            if (validateDBvalues(cursor, 5)) {
                                cr.setSpeciesName(cursor.getString(5));
                            }
                            if (validateDBvalues(cursor, 6)) {
                                cr.setBaitIdx(cursor.getInt(6));
                            }
                            if (validateDBvalues(cursor, 7)) {
                                cr.setBaitName(cursor.getString(7));
                            }
                            if (validateDBvalues(cursor, 8)) {
                                cr.setCatchLength(cursor.getFloat(8));
                            }
                            if (validateDBvalues(cursor, 9)) {
                                cr.setCatchWeight(cursor.getFloat(9));
                            }
                            if (validateDBvalues(cursor, 10)) {
                                cr.setCatchNotes(cursor.getString(10));
                            }
                            if (validateDBvalues(cursor, 11) && validateDBvalues(cursor, 12)) {
                                float lat = cursor.getFloat(11);
                                float lon = cursor.getFloat(12);
                                cr.setCatchLocation(new LatLng(lat, lon));
                            }
                            if (validateDBvalues(cursor, 14)) {
                                cr.setIsPrivateCatch(cursor.getInt(14) == 1);
                            }
                            if (validateDBvalues(cursor, 15)) {
                                cr.setIsPrivateLocation(cursor.getInt(15) == 1);
                            }
                            if (validateDBvalues(cursor, 16)) {
                                cr.setCreationTimestamp(cursor.getDouble(16));
                            }
                            if (validateDBvalues(cursor, 17)) {
                                cr.setSubmissionStatus(cursor.getInt(17));
                            }
                            if (validateDBvalues(cursor, 18)) {
                                cr.setCatchLocationName(cursor.getString(18));
                            }

                            // grab image blob and extract image list
                            byte[] blob = cursor.getBlob(2);

                            if (blob != null) {
                                Object o = NewCommonFunctions.deserializeObject(blob);

                                if (o.getClass().equals(NewCommonFunctions.ImageNameArrayBlob.class)) {
                                    NewCommonFunctions.ImageNameArrayBlob imageBlob = (NewCommonFunctions.ImageNameArrayBlob) o;

                                    if (imageBlob.byteArrayForImageName1 != null && NewCommonFunctions.checkIfUploadImageExists(new String(imageBlob.byteArrayForImageName1, StandardCharsets.UTF_8))) {
                                        cr.setFirstImage(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageBlob.byteArrayForImageName1, StandardCharsets.UTF_8)));
                                    }
                                    if (imageBlob.byteArrayForImageName2 != null && NewCommonFunctions.checkIfUploadImageExists(new String(imageBlob.byteArrayForImageName2, StandardCharsets.UTF_8))) {
                                        cr.setSecondImage(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageBlob.byteArrayForImageName2, StandardCharsets.UTF_8)));
                                    }
                                    if (imageBlob.byteArrayForImageName3 != null && NewCommonFunctions.checkIfUploadImageExists(new String(imageBlob.byteArrayForImageName3, StandardCharsets.UTF_8))) {
                                        cr.setThirdImage(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageBlob.byteArrayForImageName3, StandardCharsets.UTF_8)));
                                    }
                                    if (imageBlob.byteArrayForImageName4 != null && NewCommonFunctions.checkIfUploadImageExists(new String(imageBlob.byteArrayForImageName4, StandardCharsets.UTF_8))) {
                                        cr.setFourthImage(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageBlob.byteArrayForImageName4, StandardCharsets.UTF_8)));
                                    }

                                } else if (o.getClass().equals(NewCommonFunctions.BlobMessages.class)) {
                                    cr.isDeleteAllImages = true;
                                }
                            }

                            // set the stored image names of the catch
                            if (cr.getFkCatch() > 0) {
                                ArrayList<String> catchImageNameArrayForFkCatch = getCatchImageNameArrayForFkCatch(String.valueOf(cr.getFkCatch()));
                                for (int x = 0; x < catchImageNameArrayForFkCatch.size(); x++) {
                                    String fileString = catchImageNameArrayForFkCatch.get(x);
                                    if (x == 0) {
                                        cr.setFirstImageName(fileString);
                                    } else if (x == 1) {
                                        cr.setSecondImageName(fileString);
                                    } else if (x == 2) {
                                        cr.setThirdImageName(fileString);
                                    } else if (x == 3) {
                                        cr.setFourthImageName(fileString);
                                    }
                                }
                            }

                            // Shares, average rate and the like flag use object type 10 and the
                            // current user's idx, as in the map-filter reader.
                            if (cr.getFkCatch() > 0) {
                                cr.setIsShared(AppInstanceData.myFhDbHelper.checkIfShareExistsForUser(10, cr.getFkCatch(),AppInstanceData.myUserInfo.getUseridx()));
                                cr.setAverageRate(AppInstanceData.myFhDbHelper.getAverageRate(10, cr.getFkCatch()));
                                cr.setDidLike(AppInstanceData.myFhDbHelper.checkIfLikeExistsForUser(10, cr.getFkCatch(),AppInstanceData.myUserInfo.getUseridx()));

                                // check if comments exist
                                if(AppInstanceData.myFhDbHelper.checkIfNumberOfCommentsExistToDatabase(cr.getFkCatch(), 10)) {
                                    cr.setNumberOfComments(AppInstanceData.myFhDbHelper.getNumberOfCommentsFromDatabase(cr.getFkCatch(), 10));
                                }
                                // check if likes exist
                                if(AppInstanceData.myFhDbHelper.checkIfNumberOfLikesExistToDatabase(cr.getFkCatch(),10)) {
                                    cr.setNumberOfLikes(AppInstanceData.myFhDbHelper.getNumberOfLikesFromDatabase(cr.getFkCatch(),10));
                                }
                            }


                            listArray.add(cr);
                        }
                    } while (cursor.moveToNext());

                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        finally{
            try {
                if(cursor!=null&&!cursor.isClosed())
                    cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return listArray;
    }

	public ArrayList<CatchData> getCatchDataArrayForUserWithFilters(String myIndex,int status,double beforeDate, float minLengthO, float maxLongO, ArrayList<String> postedBy, ArrayList<String> byFollowing, Date fromDate, Date toDate,  ArrayList<String>species){
		String selectQuery = "";

		ArrayList<CatchData> catchDatas = new ArrayList<CatchData>();
		Cursor myCursor = null;
		try{

			if(CommonFunctions.checkForNonEmptyAndNonNullString(selectQuery)){
				myCursor = db.rawQuery(selectQuery,null);
				if(myCursor!= null){
					myCursor.moveToFirst();
					do{
						double currentTime = NewCommonFunctions.getUnixTimestampInSeconds();
						if(beforeDate<0 ) {
							if(postedBy.size()>0 && byFollowing.size()==0){
								String queryIN = TextUtils.join(",", postedBy);

							}else if(postedBy.size()==0 && byFollowing.size()>0){
								String queryIN = TextUtils.join(",", byFollowing);

							}else if(postedBy.size()>0 && byFollowing.size()>0){
								String queryIN = TextUtils.join(",", postedBy);
								String queryIN1 = TextUtils.join(",", byFollowing);

							}
						}else{
							int result1;
							if (beforeDate < currentTime) {
								result1 = -1;
							} else if (beforeDate == currentTime) {
								result1 = 0;
							} else {
								result1 = 1;
							}
							if(postedBy.size()>0 && byFollowing.size()==0){
								String queryIN = TextUtils.join(",", postedBy);

							}else if(postedBy.size()==0 && byFollowing.size()>0){
								String queryIN = TextUtils.join(",", byFollowing);

							}else if(postedBy.size()>0 && byFollowing.size()>0){
								String queryIN = TextUtils.join(",", postedBy);
								String queryIN1 = TextUtils.join(",", byFollowing);

							}
						}
						CatchData catchData = new CatchData();

						catchData.setUserInfo(AppInstanceData.myUserInfo);

						if(myCursor.getCount()>0){
							if(validateDBvalues(myCursor,1))
								catchData.setFkCatch(myCursor.getInt(1));

							if(validateDBvalues(myCursor,3))
								catchData.setPkMyCatches(myCursor.getInt(3));
							if(validateDBvalues(myCursor,4))
								catchData.setSpeciesIdx(myCursor.getInt(4));

							if(validateDBvalues(myCursor,5))
								catchData.setSpeciesName(myCursor.getString(5));

							if(validateDBvalues(myCursor,6))
								catchData.setBaitIdx(myCursor.getInt(6));

							if(validateDBvalues(myCursor,7))
								catchData.setBaitName(myCursor.getString(7));

							if(validateDBvalues(myCursor,8))
								catchData.setCatchLength(myCursor.getFloat(8));

							if(validateDBvalues(myCursor,9))
								catchData.setCatchWeight(myCursor.getFloat(9));

							if(validateDBvalues(myCursor,10))
								catchData.setCatchNotes(myCursor.getString(10));

							if(validateDBvalues(myCursor,11)&&validateDBvalues(myCursor,12)) {
								double lat = myCursor.getFloat(11);
								double lon = myCursor.getFloat(12);
								catchData.setCatchLocation(new LatLng(lat,lon));
							}

							if(validateDBvalues(myCursor,14))
								catchData.setIsPrivateCatch(myCursor.getInt(14)==1);

							if(validateDBvalues(myCursor,15))
								catchData.setIsPrivateLocation(myCursor.getInt(15)==1);

							if(validateDBvalues(myCursor,16))
								catchData.setCreationTimestamp(myCursor.getDouble(16));


							if(validateDBvalues(myCursor,17))
								catchData.setSubmissionStatus(myCursor.getInt(17));

							if(validateDBvalues(myCursor,18))
								catchData.setCatchLocationName(myCursor.getString(18));
							byte[] imageArray = myCursor.getBlob(2);
							if(imageArray!=null) {
								Object result = NewCommonFunctions.deserializeObject(imageArray);
								if (result.getClass().equals(NewCommonFunctions.ImageNameArrayBlob.class)) {
									NewCommonFunctions.ImageNameArrayBlob imageNameArrayBlob = (NewCommonFunctions.ImageNameArrayBlob) result;
									if (imageNameArrayBlob.byteArrayForImageName1 != null && NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName1, StandardCharsets.UTF_8))) {
										catchData.setFirstImage(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageNameArrayBlob.byteArrayForImageName1, StandardCharsets.UTF_8)));
									}
									if (imageNameArrayBlob.byteArrayForImageName2 != null && NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName2, StandardCharsets.UTF_8))) {
										catchData.setSecondImage(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageNameArrayBlob.byteArrayForImageName2, StandardCharsets.UTF_8)));
									}
									if (imageNameArrayBlob.byteArrayForImageName3 != null && NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName3, StandardCharsets.UTF_8))) {
										catchData.setThirdImage(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageNameArrayBlob.byteArrayForImageName3, StandardCharsets.UTF_8)));
									}
									if (imageNameArrayBlob.byteArrayForImageName4 != null && NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName4, StandardCharsets.UTF_8))) {
										catchData.setFourthImage(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageNameArrayBlob.byteArrayForImageName4, StandardCharsets.UTF_8)));

									}
								} else if (result.getClass().equals(NewCommonFunctions.BlobMessages.class)) {
									catchData.isDeleteAllImages = true;

								}
							}

							if(catchData.getFkCatch()>0){
								ArrayList<String> catchImageNameArray = getCatchImageNameArrayForFkCatch(String.valueOf(catchData.getFkCatch()));
								for(int i=0;i<catchImageNameArray.size();i++){
									String imageName = catchImageNameArray.get(i);
									if(i==0){
										catchData.setFirstImageName(imageName);
									}else if(i==1){
										catchData.setSecondImageName(imageName);
									}else if(i==2){
										catchData.setThirdImageName(imageName);
									}else if(i==3){
										catchData.setFourthImageName(imageName);
									}
								}
							}
							if(catchData.getFkCatch()>0&&AppInstanceData.myFhDbHelper.checkIfNumberOfCommentsExistToDatabase(catchData.getFkCatch(), 10)){
								catchData.setNumberOfComments(AppInstanceData.myFhDbHelper.getNumberOfCommentsFromDatabase(catchData.getFkCatch(), 10));
							}
							if(catchData.getFkCatch()>0&&AppInstanceData.myFhDbHelper.checkIfShareExistsForUser(10,catchData.getFkCatch(),AppInstanceData.myUserInfo.getUseridx())){
								catchData.setIsShared(true);
							}
							catchDatas.add(catchData);
						}

					}while(myCursor.moveToNext());
				}
			}
		}catch( Exception e){
			e.printStackTrace();
		}finally {
			try {
				if (myCursor != null && !myCursor.isClosed()) {
					myCursor.close();
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		return catchDatas;
	}


	/**
	 * Lists a user's pins newest first, limited to pinStatus 1 and to every submissionStatus below
	 * 2 for -1 or the given status otherwise, with the caller's filter text placed before ORDER
	 * BY. Each pin gets packed bitmaps, stored image names, and share, rating, like and like-count
	 * data looked up with object type 20.
	 */
	public ArrayList<PinInfoModel> getPinsForUserWithMapFilter(String myIndex,int submissionStatus,String filter){
		String selectQuery = "";
		String[] selectArgs = null;
		// myIndex is bound as a parameter; without it no query is built and the list stays empty.
		if(CommonFunctions.checkForNonEmptyAndNonNullString(myIndex)) {
			if (submissionStatus == -1) {
				// filter is spliced in as raw text, so it has to begin with AND or be empty for
				// the statement to stay valid.
				selectQuery = "SELECT userIDX, pinLocationName,fkPin,pinType,isPrivate,pinNotes,pinLat,pinLon, creationTimestamp,pk_my_pins,submissionStatus,pinImageArrayBlob from t_my_pins where userIDX = ? and pinStatus = 1 and submissionStatus < 2 "+filter+" order by creationTimestamp DESC";
			}else{
				selectQuery = "SELECT userIDX, pinLocationName,fkPin,pinType,isPrivate,pinNotes,pinLat,pinLon, creationTimestamp,pk_my_pins,submissionStatus,pinImageArrayBlob from t_my_pins where userIDX = ? and pinStatus = 1 and submissionStatus = "+submissionStatus+" "+filter+" order by creationTimestamp DESC";
			}
			selectArgs = new String[]{myIndex};
		}

		ArrayList<PinInfoModel> pinInfoModels = new ArrayList<>();
		Cursor myCursor = null;
		try{
			if(CommonFunctions.checkForNonEmptyAndNonNullString(selectQuery)){
				myCursor = db.rawQuery(selectQuery,selectArgs);
				if(myCursor!= null){
					myCursor.moveToFirst();
					// As in the catch readers, an empty cursor still runs the body once and the
					// getCount() check keeps it from adding a pin.
					do{


						PinInfoModel pinInfoModel = new PinInfoModel();
						pinInfoModel.setUserInfo(AppInstanceData.myUserInfo);
						if(myCursor.getCount()>0){
							if(validateDBvalues(myCursor,1))
								pinInfoModel.setPinLocationName(myCursor.getString(1));


							if(validateDBvalues(myCursor,2))
								pinInfoModel.setFkPin(String.valueOf(myCursor.getInt(2)));

							if(validateDBvalues(myCursor,3))
								pinInfoModel.setPinType(myCursor.getInt(3));

							if(validateDBvalues(myCursor,4))
								pinInfoModel.setIsPrivate(myCursor.getInt(4)==1);

							if(validateDBvalues(myCursor,5))
								pinInfoModel.setPinNotes(myCursor.getString(5));

							if(validateDBvalues(myCursor,6)&&validateDBvalues(myCursor,7)) {
								// Coordinates are read through getFloat before being widened to
								// double, so the float rounding carries into the LatLng.
								double lat = myCursor.getFloat(6);
								double lon = myCursor.getFloat(7);
								pinInfoModel.setPinLocation(new LatLng(lat,lon));
							}

							if(validateDBvalues(myCursor,8))
								pinInfoModel.setCreationTimestamp(String.format(Locale.ENGLISH, "%.0f", myCursor.getDouble(8)));


							if(validateDBvalues(myCursor,9))
								pinInfoModel.setPkMyPins(myCursor.getInt(9));

							if(validateDBvalues(myCursor,10))
								pinInfoModel.setSubmissionStatus(myCursor.getInt(10));

							byte[] imageArray = myCursor.getBlob(11);
							if(imageArray!=null) {
								Object result = NewCommonFunctions.deserializeObject(imageArray);
								if (result.getClass().equals(NewCommonFunctions.ImageNameArrayBlob.class)) {
									NewCommonFunctions.ImageNameArrayBlob imageNameArrayBlob = (NewCommonFunctions.ImageNameArrayBlob) result;
									ArrayList<Bitmap> imageBitmapArray = new ArrayList<>();

									if (imageNameArrayBlob.byteArrayForImageName1 != null && NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName1, StandardCharsets.UTF_8))) {
										imageBitmapArray.add(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageNameArrayBlob.byteArrayForImageName1, StandardCharsets.UTF_8)));
									}
									if (imageNameArrayBlob.byteArrayForImageName2 != null && NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName2, StandardCharsets.UTF_8))) {
										imageBitmapArray.add(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageNameArrayBlob.byteArrayForImageName2, StandardCharsets.UTF_8)));
									}
									if (imageNameArrayBlob.byteArrayForImageName3 != null && NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName3, StandardCharsets.UTF_8))) {
										imageBitmapArray.add(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageNameArrayBlob.byteArrayForImageName3, StandardCharsets.UTF_8)));
									}
									if (imageNameArrayBlob.byteArrayForImageName4 != null && NewCommonFunctions.checkIfUploadImageExists(new String(imageNameArrayBlob.byteArrayForImageName4, StandardCharsets.UTF_8))) {
										imageBitmapArray.add(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageNameArrayBlob.byteArrayForImageName4, StandardCharsets.UTF_8)));

									}
									if (imageBitmapArray.size() > 0) {
										pinInfoModel.setPinImage1(imageBitmapArray.get(0));
										pinInfoModel.setPinImageName1("firstImage");
									}
									if (imageBitmapArray.size() > 1) {
										pinInfoModel.setPinImage2(imageBitmapArray.get(1));
										pinInfoModel.setPinImageName2("secondImage");
									}
									if (imageBitmapArray.size() > 2) {
										pinInfoModel.setPinImage3(imageBitmapArray.get(2));
										pinInfoModel.setPinImageName3("thirdImage");
									}
									if (imageBitmapArray.size() > 3) {
										pinInfoModel.setPinImage4(imageBitmapArray.get(3));
										pinInfoModel.setPinImageName4("fourthImage");
									}
								} else if (result.getClass().equals(NewCommonFunctions.BlobMessages.class)) {
									pinInfoModel.setIsDeletedAllImages(true);
								}
							}
							if(CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getFkPin())) {
								ArrayList<String> pinImageNameArray = getPinImageNameArrayForFkPin(pinInfoModel.getFkPin());
								for(int i=0;i<pinImageNameArray.size();i++){
									String imageName = pinImageNameArray.get(i);
									if(i==0){
										pinInfoModel.setPinImageName1(imageName);
									}else if(i==1){
										pinInfoModel.setPinImageName2(imageName);
									}else if(i==2){
										pinInfoModel.setPinImageName3(imageName);
									}else if(i==3){
										pinInfoModel.setPinImageName4(imageName);
									}
								}
							}
							// idx stays 0 when fkPin is absent, which skips all social lookups for
							// that pin.
							int idx =0;
							if(CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getFkPin())) {
								idx = Integer.parseInt(pinInfoModel.getFkPin());
							}
							if(idx>0) {
								pinInfoModel.setIsShared(AppInstanceData.myFhDbHelper.checkIfShareExistsForUser(20, idx, AppInstanceData.myUserInfo.getUseridx()));
								pinInfoModel.setAverageRate(AppInstanceData.myFhDbHelper.getAverageRate(20, idx));
								pinInfoModel.setDidLike(AppInstanceData.myFhDbHelper.checkIfLikeExistsForUser(20, idx, AppInstanceData.myUserInfo.getUseridx()));
								// The like count is attached only when a count row exists for this
								// pin and object type 20.
								if (AppInstanceData.myFhDbHelper.checkIfNumberOfLikesExistToDatabase(Integer.parseInt(pinInfoModel.getFkPin()), 20)) {
									pinInfoModel.setNumberOfLikes(AppInstanceData.myFhDbHelper.getNumberOfLikesFromDatabase(Integer.parseInt(pinInfoModel.getFkPin()), 20));
								}
							}
							pinInfoModels.add(pinInfoModel);
						}

					}while(myCursor.moveToNext());
				}
			}
		}catch( Exception e){
			e.printStackTrace();
		}finally {
			try {
				if (myCursor != null && !myCursor.isClosed()) {
					myCursor.close();
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		return pinInfoModels;
	}

    /**
     * Lists a user's pins newest first, every status below 2 for -1 or the exact status otherwise,
     * with no pinStatus condition and no extra filter. Each pin gets packed bitmaps, stored image
     * names and an isShared flag; rating and like data are not loaded here.
     */
    public ArrayList<PinInfoModel> getPinsForUser(String userIdx, int submissionStatus) {
        ArrayList<PinInfoModel> myPins = new ArrayList<PinInfoModel>();
        Cursor cursor = null;
        try {
            String dbQueryString = "";
            if (submissionStatus == -1) {
                if (CommonFunctions.checkForNonEmptyAndNonNullString(userIdx)) {
                    // userIdx is concatenated unquoted, so it has to be numeric.
                    dbQueryString = "SELECT userIDX, pinLocationName,fkPin,pinType,isPrivate,pinNotes,pinLat,pinLon,creationTimestamp,pk_my_pins,submissionStatus,pinImageArrayBlob from t_my_pins where userIDX = " + userIdx + " and submissionStatus < 2 order by creationTimestamp DESC";
                }

            } else {
                if (CommonFunctions.checkForNonEmptyAndNonNullString(userIdx)) {
                    dbQueryString = "SELECT userIDX, pinLocationName,fkPin,pinType,isPrivate,pinNotes,pinLat,pinLon,creationTimestamp,pk_my_pins,submissionStatus,pinImageArrayBlob from t_my_pins where userIDX = " + userIdx + " and submissionStatus = " + submissionStatus + " order by creationTimestamp DESC";
                }


            }

            if (CommonFunctions.checkForNonEmptyAndNonNullString(dbQueryString)) {
                cursor = db.rawQuery(dbQueryString, null);


                if (cursor != null) {
                    cursor.moveToFirst();
                    do {
                        PinInfoModel newPin = new PinInfoModel();
                        newPin.setUserInfo(AppInstanceData.myUserInfo);
                        if (cursor.getCount() > 0) {
                            if (validateDBvalues(cursor, 1)) {
                                newPin.setPinLocationName(cursor.getString(1));
                            }
                            if (validateDBvalues(cursor, 2)) {
                                newPin.setFkPin(String.valueOf(cursor.getInt(2)));
                            }
                            if (validateDBvalues(cursor, 3)) {
                                newPin.setPinType(cursor.getInt(3));
                            }
                            if (validateDBvalues(cursor, 4)) {
                                newPin.setIsPrivate(cursor.getInt(4) == 1);
                            }
                            if (validateDBvalues(cursor, 5)) {
                                newPin.setPinNotes(cursor.getString(5));
                            }
                            if (validateDBvalues(cursor, 6) && validateDBvalues(cursor, 7)) {
                                float pinLattitude = cursor.getFloat(6);
                                float pinLongitude = cursor.getFloat(7);

                                newPin.setPinLocation(new LatLng(pinLattitude, pinLongitude));
                            }
                            if (validateDBvalues(cursor, 8)) {
                                newPin.setCreationTimestamp(String.format(Locale.ENGLISH, "%.0f", cursor.getDouble(8)));
                            }
                            if (validateDBvalues(cursor, 9)) {
                                newPin.setPkMyPins(cursor.getInt(9));
                            }

                            if (validateDBvalues(cursor, 10)) {
                                newPin.setSubmissionStatus(cursor.getInt(10));
                            }


                            // Missing files are skipped and later bitmaps move forward, as in
                            // getPinForPkMyPins; an ImageArrayBlob or any other type leaves the
                            // pin without images.
                            byte[] imageBytesBlob = cursor.getBlob(11);
                            if (imageBytesBlob != null) {
                                Object fromBlob = NewCommonFunctions.deserializeObject(imageBytesBlob);
                                if (fromBlob.getClass().equals(NewCommonFunctions.ImageNameArrayBlob.class)) {
                                    ArrayList<Bitmap> fetchedBitmaps = new ArrayList<>();
                                    NewCommonFunctions.ImageNameArrayBlob imageNameBlob = (NewCommonFunctions.ImageNameArrayBlob) fromBlob;
                                    if (imageNameBlob.byteArrayForImageName1 != null) {
                                        if (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameBlob.byteArrayForImageName1, StandardCharsets.UTF_8))) {
                                            fetchedBitmaps.add(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageNameBlob.byteArrayForImageName1, StandardCharsets.UTF_8)));
                                        }
                                    }

                                    if (imageNameBlob.byteArrayForImageName2 != null) {
                                        if (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameBlob.byteArrayForImageName2, StandardCharsets.UTF_8))) {
                                            fetchedBitmaps.add(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageNameBlob.byteArrayForImageName2, StandardCharsets.UTF_8)));
                                        }
                                    }

                                    if (imageNameBlob.byteArrayForImageName3 != null) {
                                        if (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameBlob.byteArrayForImageName3, StandardCharsets.UTF_8))) {
                                            fetchedBitmaps.add(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageNameBlob.byteArrayForImageName3, StandardCharsets.UTF_8)));
                                        }
                                    }


                                    if (imageNameBlob.byteArrayForImageName4 != null) {
                                        if (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameBlob.byteArrayForImageName4, StandardCharsets.UTF_8))) {
                                            fetchedBitmaps.add(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageNameBlob.byteArrayForImageName4, StandardCharsets.UTF_8)));
                                        }
                                    }

                                    if (fetchedBitmaps.size() > 0) {
                                        newPin.setPinImage1(fetchedBitmaps.get(0));
                                        newPin.setPinImageName1("firstImage");
                                    }

                                    if (fetchedBitmaps.size() > 1) {
                                        newPin.setPinImage2(fetchedBitmaps.get(1));
                                        newPin.setPinImageName2("secondImage");
                                    }

                                    if (fetchedBitmaps.size() > 2) {
                                        newPin.setPinImage3(fetchedBitmaps.get(2));
                                        newPin.setPinImageName3("thirdImage");
                                    }

                                    if (fetchedBitmaps.size() > 3) {
                                        newPin.setPinImage4(fetchedBitmaps.get(3));
                                        newPin.setPinImageName4("fourthImage");
                                    }

                                } else if (fromBlob.getClass().equals(NewCommonFunctions.BlobMessages.class)) {
                                    newPin.setIsDeletedAllImages(true);
                                }
                            }


                            if (CommonFunctions.checkForNonEmptyAndNonNullString(newPin.getFkPin())) {
                                ArrayList<String> imageNamesArray = getPinImageNameArrayForFkPin(newPin.getFkPin());
                                for (int i = 0; i < imageNamesArray.size(); i++) {
                                    String imageName = imageNamesArray.get(i);
                                    if (i == 0) {
                                        newPin.setPinImageName1(imageName);
                                    } else if (i == 1) {
                                        newPin.setPinImageName2(imageName);
                                    } else if (i == 2) {
                                        newPin.setPinImageName3(imageName);
                                    } else if (i == 3) {
                                        newPin.setPinImageName4(imageName);
                                    }
                                }
                            }


                            // isShared is only ever switched on here; a pin without a share row
                            // keeps the model default.
                            int fishPinIdToCheck = 0;
                            if (CommonFunctions.checkForNonEmptyAndNonNullString(newPin.getFkPin())) {
                                fishPinIdToCheck = Integer.parseInt(newPin.getFkPin());
                            }
                            if (fishPinIdToCheck > 0) {
                                if (AppInstanceData.myFhDbHelper.checkIfShareExistsForUser(20, fishPinIdToCheck, AppInstanceData.myUserInfo.getUseridx())) {
                                    newPin.setIsShared(true);
                                }
                            }


                            myPins.add(newPin);
                        }
                    } while (cursor.moveToNext());
                }


            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return myPins;
    }

    /**
     * Runs the same query and builds the same pins as getPinsForUser, including the isShared
     * lookup with object type 20 and the packed bitmap slots.
     */
    public ArrayList<PinInfoModel> getPinsForUserV2(String userIdx, int submissionStatus) {
        ArrayList<PinInfoModel> myPins = new ArrayList<PinInfoModel>();
        Cursor cursor = null;
        try {
            String dbQueryString = "";
            if (submissionStatus == -1) {
                if (CommonFunctions.checkForNonEmptyAndNonNullString(userIdx)) {
                    dbQueryString = "SELECT userIDX, pinLocationName,fkPin,pinType,isPrivate,pinNotes,pinLat,pinLon,creationTimestamp,pk_my_pins,submissionStatus,pinImageArrayBlob from t_my_pins where userIDX = " + userIdx + " and submissionStatus < 2 order by creationTimestamp DESC";
                }

            } else {
                if (CommonFunctions.checkForNonEmptyAndNonNullString(userIdx)) {
                    dbQueryString = "SELECT userIDX, pinLocationName,fkPin,pinType,isPrivate,pinNotes,pinLat,pinLon,creationTimestamp,pk_my_pins,submissionStatus,pinImageArrayBlob from t_my_pins where userIDX = " + userIdx + " and submissionStatus = " + submissionStatus + " order by creationTimestamp DESC";
                }


            }

            if (CommonFunctions.checkForNonEmptyAndNonNullString(dbQueryString)) {
                cursor = db.rawQuery(dbQueryString, null);


                if (cursor != null) {
                    cursor.moveToFirst();
                    do {
                        PinInfoModel newPin = new PinInfoModel();
                        newPin.setUserInfo(AppInstanceData.myUserInfo);
                        if (cursor.getCount() > 0) {
                            if (validateDBvalues(cursor, 1)) {
                                newPin.setPinLocationName(cursor.getString(1));
                            }
                            if (validateDBvalues(cursor, 2)) {
                                newPin.setFkPin(String.valueOf(cursor.getInt(2)));
                            }
                            if (validateDBvalues(cursor, 3)) {
                                newPin.setPinType(cursor.getInt(3));
                            }
                            if (validateDBvalues(cursor, 4)) {
                                newPin.setIsPrivate(cursor.getInt(4) == 1);
                            }
                            if (validateDBvalues(cursor, 5)) {
                                newPin.setPinNotes(cursor.getString(5));
                            }
                            if (validateDBvalues(cursor, 6) && validateDBvalues(cursor, 7)) {
                                float pinLattitude = cursor.getFloat(6);
                                float pinLongitude = cursor.getFloat(7);

                                newPin.setPinLocation(new LatLng(pinLattitude, pinLongitude));
                            }
                            if (validateDBvalues(cursor, 8)) {
                                newPin.setCreationTimestamp(String.format(Locale.ENGLISH, "%.0f", cursor.getDouble(8)));
                            }
                            if (validateDBvalues(cursor, 9)) {
                                newPin.setPkMyPins(cursor.getInt(9));
                            }

                            if (validateDBvalues(cursor, 10)) {
                                newPin.setSubmissionStatus(cursor.getInt(10));
                            }


                            byte[] imageBytesBlob = cursor.getBlob(11);
                            if (imageBytesBlob != null) {
                                Object fromBlob = NewCommonFunctions.deserializeObject(imageBytesBlob);
                                if (fromBlob.getClass().equals(NewCommonFunctions.ImageNameArrayBlob.class)) {
                                    ArrayList<Bitmap> fetchedBitmaps = new ArrayList<>();
                                    NewCommonFunctions.ImageNameArrayBlob imageNameBlob = (NewCommonFunctions.ImageNameArrayBlob) fromBlob;
                                    if (imageNameBlob.byteArrayForImageName1 != null) {
                                        if (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameBlob.byteArrayForImageName1, StandardCharsets.UTF_8))) {
                                            fetchedBitmaps.add(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageNameBlob.byteArrayForImageName1, StandardCharsets.UTF_8)));
                                        }
                                    }

                                    if (imageNameBlob.byteArrayForImageName2 != null) {
                                        if (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameBlob.byteArrayForImageName2, StandardCharsets.UTF_8))) {
                                            fetchedBitmaps.add(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageNameBlob.byteArrayForImageName2, StandardCharsets.UTF_8)));
                                        }
                                    }

                                    if (imageNameBlob.byteArrayForImageName3 != null) {
                                        if (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameBlob.byteArrayForImageName3, StandardCharsets.UTF_8))) {
                                            fetchedBitmaps.add(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageNameBlob.byteArrayForImageName3, StandardCharsets.UTF_8)));
                                        }
                                    }


                                    if (imageNameBlob.byteArrayForImageName4 != null) {
                                        if (NewCommonFunctions.checkIfUploadImageExists(new String(imageNameBlob.byteArrayForImageName4, StandardCharsets.UTF_8))) {
                                            fetchedBitmaps.add(NewCommonFunctions.loadImagesFromTempUploadImagesStore(new String(imageNameBlob.byteArrayForImageName4, StandardCharsets.UTF_8)));
                                        }
                                    }

                                    if (fetchedBitmaps.size() > 0) {
                                        newPin.setPinImage1(fetchedBitmaps.get(0));
                                        newPin.setPinImageName1("firstImage");
                                    }

                                    if (fetchedBitmaps.size() > 1) {
                                        newPin.setPinImage2(fetchedBitmaps.get(1));
                                        newPin.setPinImageName2("secondImage");
                                    }

                                    if (fetchedBitmaps.size() > 2) {
                                        newPin.setPinImage3(fetchedBitmaps.get(2));
                                        newPin.setPinImageName3("thirdImage");
                                    }

                                    if (fetchedBitmaps.size() > 3) {
                                        newPin.setPinImage4(fetchedBitmaps.get(3));
                                        newPin.setPinImageName4("fourthImage");
                                    }

                                } else if (fromBlob.getClass().equals(NewCommonFunctions.BlobMessages.class)) {
                                    newPin.setIsDeletedAllImages(true);
                                }
                            }


                            if (CommonFunctions.checkForNonEmptyAndNonNullString(newPin.getFkPin())) {
                                ArrayList<String> imageNamesArray = getPinImageNameArrayForFkPin(newPin.getFkPin());
                                for (int i = 0; i < imageNamesArray.size(); i++) {
                                    String imageName = imageNamesArray.get(i);
                                    if (i == 0) {
                                        newPin.setPinImageName1(imageName);
                                    } else if (i == 1) {
                                        newPin.setPinImageName2(imageName);
                                    } else if (i == 2) {
                                        newPin.setPinImageName3(imageName);
                                    } else if (i == 3) {
                                        newPin.setPinImageName4(imageName);
                                    }
                                }
                            }


                            int fishPinIdToCheck = 0;
                            if (CommonFunctions.checkForNonEmptyAndNonNullString(newPin.getFkPin())) {
                                fishPinIdToCheck = Integer.parseInt(newPin.getFkPin());
                            }
                            if (fishPinIdToCheck > 0) {
                                if (AppInstanceData.myFhDbHelper.checkIfShareExistsForUser(20, fishPinIdToCheck, AppInstanceData.myUserInfo.getUseridx())) {
                                    newPin.setIsShared(true);
                                }
                            }


                            myPins.add(newPin);
                        }
                    } while (cursor.moveToNext());
                }


            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return myPins;
    }


    /**
     * Returns the value stored under 'baitsJsonString' in t_settings, read from column index 2
     * like every settings reader here, or an empty string when the row or its value is missing or
     * the query fails.
     */
    public String getBaitsListFromDatabase() {
        String result = "";
        Cursor cursor = null;
        try {
            cursor = db.query("t_settings", null, "setting_name='baitsJsonString'", null, null, null, null, null);
            // With no matching row the cursor sits before the first position and isNull throws;
            // the catch keeps the empty result.
            cursor.moveToFirst();
            cursor.getCount();
            if (!cursor.isNull(2)) {
                result = cursor.getString(2);
            } else {
                Log.e(TAG, "the collumn index 2 is null");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Species counterpart for 'speciesJsonString': an empty string when there is no row or the
     * query fails, and null when the row's value is NULL, since getString runs without a NULL
     * check.
     */
    public String getSpeciesListFromDatabase() {
        String result = "";

        Cursor cursor = null;
        try {
            cursor = db.query("t_settings", null, "setting_name='speciesJsonString'", null, null, null, null, null);
            cursor.moveToFirst();
            result = cursor.getString(2);


        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }


    /**
     * Reads 'currentSpeciesVersion' as an int, 0 when the row is missing or the query fails; a
     * NULL value also reads as 0.
     */
    public int getSpeciesVersionFromSettingTable() {
        int result = 0;

        Cursor cursor = null;
        try {
            cursor = db.query("t_settings", null, "setting_name='currentSpeciesVersion'", null, null, null, null, null);
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                result = cursor.getInt(2);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Same reader for 'currentBaitsVersion', with 0 for a missing row or failure.
     */
    public int getBaitsVersionFromSettingTable() {
        int result = 0;

        Cursor cursor = null;
        try {
            cursor = db.query("t_settings", null, "setting_name='currentBaitsVersion'", null, null, null, null, null);
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                result = cursor.getInt(2);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }


    /**
     * Upsert of one setting: updates every row whose setting_name equals the key and inserts a new
     * row when none matched; errors are only printed. The overloads below differ only in the value
     * type handed to ContentValues.
     */
    public void inserSettingValueToSettingTableDB(String setting_name, String setting_value) {
        ContentValues cv = new ContentValues();
        cv.put("setting_name", setting_name);
        cv.put("setting_value", setting_value);
        try {
            int noOfRowsUpdated = db.update("t_settings", cv, "setting_name=?", new String[]{setting_name});
            if (noOfRowsUpdated == 0) {
                insertData(cv, "t_settings");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * The boolean goes through ContentValues and SQLite keeps it as 1 or 0;
     * getSettingTableValueAndInsertOnFail reads it back with getInt(2) > 0.
     */
    public void inserSettingValueToSettingTableDB(String setting_name, boolean setting_value) {
        ContentValues cv = new ContentValues();
        cv.put("setting_name", setting_name);
        cv.put("setting_value", setting_value);

        try {
            int noOfRowsUpdated = db.update("t_settings", cv, "setting_name=?", new String[]{setting_name});
            if (noOfRowsUpdated == 0) {
                insertData(cv, "t_settings");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Stores the int unchanged; getSettingTableValueAndInsertValueOnFail(String, int) reads it
     * with getInt.
     */
    public void inserSettingValueToSettingTableDB(String setting_name, int setting_value) {
        ContentValues cv = new ContentValues();
        cv.put("setting_name", setting_name);
        cv.put("setting_value", setting_value);

        try {
            int noOfRowsUpdated = db.update("t_settings", cv, "setting_name=?", new String[]{setting_name});
            if (noOfRowsUpdated == 0) {
                insertData(cv, "t_settings");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }


    /**
     * Float form of the same upsert, read back by the float reader.
     */
    public void inserSettingValueToSettingTableDB(String setting_name, float setting_value) {
        ContentValues cv = new ContentValues();
        cv.put("setting_name", setting_name);
        cv.put("setting_value", setting_value);

        try {
            int noOfRowsUpdated = db.update("t_settings", cv, "setting_name=?", new String[]{setting_name});
            if (noOfRowsUpdated == 0) {
                insertData(cv, "t_settings");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }


    /**
     * Double form of the same upsert, used for the rate-page timestamp.
     */
    public void inserSettingValueToSettingTableDB(String setting_name, double setting_value) {
        ContentValues cv = new ContentValues();
        cv.put("setting_name", setting_name);
        cv.put("setting_value", setting_value);

        try {
            int noOfRowsUpdated = db.update("t_settings", cv, "setting_name=?", new String[]{setting_name});
            if (noOfRowsUpdated == 0) {
                insertData(cv, "t_settings");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Long form of the same upsert, read back with getLong.
     */
    public void inserSettingValueToSettingTableDB(String setting_name, long setting_value) {
        ContentValues cv = new ContentValues();
        cv.put("setting_name", setting_name);
        cv.put("setting_value", setting_value);
        try {
            int noOfRowsUpdated = db.update("t_settings", cv, "setting_name=?", new String[]{setting_name});
            if (noOfRowsUpdated == 0) {
                insertData(cv, "t_settings");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Reads a string setting and returns defaultValue when there is no row, the value is NULL or
     * empty, or the query fails. Only the case of a row with an empty value writes the default
     * back; a key with no row at all is returned as the default and not inserted.
     */
    public String getSettingTableValueAndInsertOnFail(String keyName, String defaultValue) {
        String value = defaultValue;
        Cursor c = null;
        try {
            c = db.query("t_settings", null, "setting_name=?", new String[]{keyName}, null, null, null, null);

            // moveToFirst is false for a missing key, which skips both the read and the
            // write-back.
            if (c.moveToFirst()) {
                if (validateDBvalues(c, 2)) {
                    // read value
                    value = c.getString(2);
                } else {
                    // write the default value for the missing setting
                    inserSettingValueToSettingTableDB(keyName, defaultValue);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                if (!c.isClosed())
                    c.close();
            }
        }

        return value;
    }

    /**
     * Boolean setting reader where any positive integer counts as true: a stored 1 returns true, a
     * stored 0 false, and an empty value writes defaultValue back and returns it. A missing key
     * returns defaultValue without writing.
     */
    public boolean getSettingTableValueAndInsertOnFail(String keyName, boolean defaultValue) {
        boolean returnValue = defaultValue;
        Cursor c = null;
        try {
            c = db.query("t_settings", null, "setting_name=?", new String[]{keyName}, null, null, null, null);

            if (c.moveToFirst()) {
                if (validateDBvalues(c, 2)) {
                    // read value
                    returnValue = c.getInt(2) > 0 ? true : false;
                    if(keyName.equals("isMetric")){
                    }
                } else {
                    // write the default value for the missing setting
                    inserSettingValueToSettingTableDB(keyName, defaultValue);
                    if(keyName.equals("isMetric")) {
                        Log.e(TAG,"failed inserting default value " + defaultValue + " for keyName " + keyName );
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                if (!c.isClosed())
                    c.close();
            }
        }

        return returnValue;
    }

    /**
     * Updates an existing setting only; it returns true when exactly one row changed, so a missing
     * key returns false and is never inserted.
     */
    public boolean udpateSettingTableValue(String key, String value) {
        boolean successFlag = false;
        ContentValues cv = new ContentValues();
        cv.put("setting_value", value);
        try {
            int numberOfRowsUpdated = db.update("t_settings", cv, "setting_name = ?", new String[]{key});
            if (numberOfRowsUpdated == 1) {
                successFlag = true;
            } else {
                Log.e(TAG, "udpateSettingTableValue ILLEGAL numberOfRowsUpdated " + numberOfRowsUpdated);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return successFlag;
    }

    /**
     * Int setting reader with the same rules: default on a missing row, a NULL or empty value, or
     * an error, and a write-back only when the row exists with an empty value.
     */
    public int getSettingTableValueAndInsertValueOnFail(String keyName, int defaultValue) {
        int value = defaultValue;
        Cursor c = null;
        try {
            c = db.query("t_settings", null, "setting_name=?", new String[]{keyName}, null, null, null, null);

            if (c.moveToFirst()) {
                if (validateDBvalues(c, 2)) {
                    // read value
                    value = c.getInt(2);
                } else {
                    // write the default value for the missing setting
                    inserSettingValueToSettingTableDB(keyName, defaultValue);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                if (!c.isClosed())
                    c.close();
            }
        }

        return value;
    }

    /**
     * Long form of the same reader, using getLong for the stored value.
     */
    public long getSettingTableValueAndInsertValueOnFail(String keyName, long defaultValue) {
        long value = defaultValue;
        Cursor c = null;
        try {
            c = db.query("t_settings", null, "setting_name=?", new String[]{keyName}, null, null, null, null);

            if (c.moveToFirst()) {
                if (validateDBvalues(c, 2)) {
                    // read value
                    value = c.getLong(2);
                } else {
                    // write the default value for the missing setting
                    inserSettingValueToSettingTableDB(keyName, defaultValue);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                if (!c.isClosed())
                    c.close();
            }
        }

        return value;
    }

    /**
     * Float form of the same reader, using getFloat for the stored value.
     */
    public float getSettingTableValueAndInsertValueOnFail(String keyName, float defaultValue) {
        float value = defaultValue;
        Cursor c = null;
        try {
            c = db.query("t_settings", null, "setting_name=?", new String[]{keyName}, null, null, null, null);

            if (c.moveToFirst()) {
                if (validateDBvalues(c, 2)) {
                    // read value
                    value = c.getFloat(2);
                } else {
                    // write the default value for the missing setting
                    inserSettingValueToSettingTableDB(keyName, defaultValue);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                if (!c.isClosed())
                    c.close();
            }
        }

        return value;
    }

    /**
     * Double form of the same reader; the rate-page check calls it with 0.0 as the default.
     */
    public double getSettingTableValueAndInsertValueOnFail(String keyName, double defaultValue) {
        double value = defaultValue;
        Cursor c = null;
        try {
            c = db.query("t_settings", null, "setting_name=?", new String[]{keyName}, null, null, null, null);

            if (c.moveToFirst()) {
                if (validateDBvalues(c, 2)) {
                    // read value
                    value = c.getDouble(2);
                } else {
                    // write the default value for the missing setting
                    inserSettingValueToSettingTableDB(keyName, defaultValue);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                if (!c.isClosed())
                    c.close();
            }
        }

        return value;
    }

    /**
     * Plain text read of a setting; it returns an empty string, never null, when the key is
     * missing, its value is NULL or empty, or the query fails. Nothing is written.
     */
    public String getSettingTableValue(String keyName) {
        String value = "";
        Cursor c = null;
        try {
            c = db.query("t_settings", null, "setting_name=?", new String[]{keyName}, null, null, null, null);

            if (c.moveToFirst()) {
                if (validateDBvalues(c, 2)) {
                    // read value
                    value = c.getString(2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                if (!c.isClosed())
                    c.close();
            }
        }

        return value;
    }

    /**
     * Copies the first row of t_user_data into AppInstanceData.myUserInfo, or the first row of
     * t_app_data into AppInstanceData.myAppData, mapping columns by position. For any other table
     * it only runs and closes a query, so calls with t_my_pins, t_my_catches or t_settings change
     * nothing in memory. Returns false only when an exception occurs, as when db was never opened.
     */
    public boolean syncDataFromInternalDB(String TABLE_NAME) {
        boolean successFlag = true;
        Cursor c = null;
        try {
            c = db.query(TABLE_NAME, null, null, null, null, null, null, null);
            c.moveToFirst();

            // Columns are read by index, so the t_user_data column order has to match this list,
            // and index 15 is not read. A NULL or empty column leaves the model's current value in
            // place instead of clearing it.
            if (TABLE_NAME.equals("t_user_data")) {
                int count = c.getCount();
                if (count != 0) {
                    // get first row and add property and stuff to user_info
                    // model
                    if (validateDBvalues(c, 0))
                        AppInstanceData.myUserInfo.setHomeCity(c.getString(0));
                    if (validateDBvalues(c, 1))
                        AppInstanceData.myUserInfo.setIsPrivateAccount(c.getInt(1) == 1);

                    if (validateDBvalues(c, 2))
                        AppInstanceData.myUserInfo.setNumberOfPublicPins(c.getInt(2));

                    if (validateDBvalues(c, 3))
                        AppInstanceData.myUserInfo.setNumberOfPrivatePins(c.getInt(3));

                    if (validateDBvalues(c, 4))
                        AppInstanceData.myUserInfo.setNumberOfPrivateCatches(c.getInt(4));

                    if (validateDBvalues(c, 5))
                        AppInstanceData.myUserInfo.setUserLastLocationTimestamp(c.getDouble(5));

                    if (validateDBvalues(c, 6))
                        AppInstanceData.myUserInfo.setUserLastLocationLon(c.getFloat(6));

                    if (validateDBvalues(c, 7))
                        AppInstanceData.myUserInfo.setUserLastLocationLat(c.getFloat(7));

                    if (validateDBvalues(c, 8))
                        AppInstanceData.myUserInfo.setSonarSerialNumber(c.getString(8));

                    if (validateDBvalues(c, 9))
                        AppInstanceData.myUserInfo.setUserDictionary(c.getString(9));

                    if (validateDBvalues(c, 10))
                        AppInstanceData.myUserInfo.setHasSonar(c.getInt(10) == 1);

                    if (validateDBvalues(c, 11))
                        AppInstanceData.myUserInfo.setNumberOfFollowings(c.getInt(11));

                    if (validateDBvalues(c, 12))
                        AppInstanceData.myUserInfo.setNumberOfFollowers(c.getInt(12));

                    if (validateDBvalues(c, 13))
                        AppInstanceData.myUserInfo.setUserType(c.getInt(13));

                    if (validateDBvalues(c, 14))
                        AppInstanceData.myUserInfo.setCreationTimestamp(c.getDouble(14));

                    if (validateDBvalues(c, 16))
                        AppInstanceData.myUserInfo.setUseridx(c.getInt(16));

                    if (validateDBvalues(c, 17))
                        AppInstanceData.myUserInfo.setEmail(c.getString(17));

                    if (validateDBvalues(c, 18))
                        AppInstanceData.myUserInfo.setUserDobTimestamp(c.getDouble(18));

                    if (validateDBvalues(c, 19))
                        AppInstanceData.myUserInfo.setFacebookID(c.getString(19));

                    if (validateDBvalues(c, 20))
                        AppInstanceData.myUserInfo.setUserGenderidx(c.getInt(20));

                    if (validateDBvalues(c, 21))
                        AppInstanceData.myUserInfo.setUserLastLoginTimestamp(c.getDouble(21));

                    if (validateDBvalues(c, 22))
                        AppInstanceData.myUserInfo.setUserStatusMessage(c.getString(22));

                    if (validateDBvalues(c, 23))
                        AppInstanceData.myUserInfo.setUserProfileImage(c.getString(23));

                    if (validateDBvalues(c, 24))
                        AppInstanceData.myUserInfo.setUserProfileImageThumb(c.getString(24));

                    if (validateDBvalues(c, 25))
                        AppInstanceData.myUserInfo.setUserScreenName(c.getString(25));

                    if (validateDBvalues(c, 26))
                        AppInstanceData.myUserInfo.setUserSessionID(c.getString(26));

                    if (validateDBvalues(c, 27))
                        AppInstanceData.myUserInfo.setNumberOfPublicCatches(c.getInt(27));
                }
            } else if (TABLE_NAME.equals("t_app_data")) {
                // t_app_data is expected to hold a row; with none the model stays as it was and
                // only a log line is written.
                int count = c.getCount();

                if (count == 0) {
                    Log.e("FishUnterDbHelper", "There should be at least one row availabe in t_app_data");
                } else {
                    if (validateDBvalues(c, 0))
                        AppInstanceData.myAppData.setLastLoginType(c.getInt(0));

                    if (validateDBvalues(c, 1))
                        AppInstanceData.myAppData.setIsUserLoggedIn(c.getInt(1) == 1);

                    if (validateDBvalues(c, 2))
                        AppInstanceData.myAppData.setWeatherLocationName(c.getString(2));

                    if (validateDBvalues(c, 3))
                        AppInstanceData.myAppData.setWeatherLocationLon(c.getFloat(3));

                    if (validateDBvalues(c, 4))
                        AppInstanceData.myAppData.setWeatherLocationLat(c.getFloat(4));

                    if (validateDBvalues(c, 5))
                        AppInstanceData.myAppData.setBaitsVersion(c.getInt(5));

                    if (validateDBvalues(c, 6))
                        AppInstanceData.myAppData.setSpeciesVersion(c.getInt(6));

                    if (validateDBvalues(c, 7))
                        AppInstanceData.myAppData.setImageHostingUrl(c.getString(7));

                    if (validateDBvalues(c, 8))
                        AppInstanceData.myAppData.setApnsTokenID(c.getString(8));

                    if (validateDBvalues(c, 9))
                        AppInstanceData.myAppData.setLatestVersion(c.getString(9));
                }
            } else if (TABLE_NAME.equals("t_images")) {
                int count = c.getCount();
            }

            // Closing here and again in finally does no harm, because the finally checks isClosed
            // first.
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
            timber.log.Timber.e("data could not be synced");
            successFlag = false;
            Timber.e("data could not be synced");
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return successFlag;
    }

    /**
     * A column counts as usable only when it is not NULL and its text form is not empty, so a
     * numeric 0 passes as "0" while '' fails. Every mapper in this helper guards its reads with
     * it, leaving model defaults for the columns it skips.
     */
    private boolean validateDBvalues(Cursor c, int index) {
        boolean returnFlag = true;

        if (c.isNull(index)) {
            returnFlag = false;
        } else {
            String val = c.getString(index);
            if (val.isEmpty()) {
                returnFlag = false;
            }
        }

        return returnFlag;
    }

    /**
     * Checks whether the database file exists.
     *
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase() {
        // Only presence is checked; a file of any size counts as an existing database.
        File dbFile = new File(DB_PATH);
        return dbFile.exists();
    }

    /**
     * Copies the bundled database from the assets folder to DB_PATH.
     */
    private boolean copyDataBase() {
        boolean successFlag = false;
        InputStream myInput = null;
        OutputStream myOutput = null;
        try {
            // Opening first lets SQLiteOpenHelper create the databases directory and the file, so
            // the FileOutputStream below has a place to write; the file's contents are then
            // replaced by the asset's bytes.
            open();

            // Open your local db as the input stream
            myInput = context.getAssets().open(FishHunterDbHelper.DATABASE_NAME);

            // Open the empty db as the output stream
            myOutput = new FileOutputStream(FishHunterDbHelper.DB_PATH);

            // transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            // Copies in 1024-byte chunks until read reports no more bytes.
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            // Close the streams
            myOutput.flush();
            // After the streams are closed the helper itself is closed, so the next
            // getWritableDatabase opens the copied file rather than the connection made before the
            // copy; db keeps referring to that closed connection until open() runs.
            myOutput.close();
            myInput.close();

            // close database
            close();
            successFlag = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("copyDataBase", "data base was not copied");
            successFlag = false;
        } finally {
            // The finally closes the streams again to cover the exception path; closing an already
            // closed stream is allowed.
            try {
                if (myOutput != null) myOutput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (myInput != null) myInput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return successFlag;
    }

    public UserInfo getUserData() {
        Cursor cursor = null;

        String selectQuery = "SELECT * FROM t_user_data WHERE pk_user_data = 1 LIMIT 1";
        try {

            cursor = db.rawQuery(selectQuery, null);

            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (cursor != null) {
                    if (!cursor.isClosed())
                        cursor.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Inserts the given values into a table.
     *
     * @return the id of the new row, or -1 if the insert failed
     */
    public int insertData(ContentValues cv, String DATA_BASE_TABLE) {
        int insertedKey = -1;
        try {
            long returnedID = db.insert(DATA_BASE_TABLE, null, cv);
            // The long row id is narrowed to int; SQLiteDatabase.insert returns -1 on failure, and
            // an exception also leaves -1.
            insertedKey = (int) returnedID;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("FishHunterDbHelper", "Insert error");
        }
        return insertedKey;
    }

    /**
     * Updates appdata table, inserting a row if none exists.
     */
    public boolean updateAppDataFromCV(ContentValues cv, String DATA_BASE_TABLE) {
        boolean successFlag = true;
        try {
            // Always targets pk_app_data=1, so after an insert later calls find the row only if
            // the table gave it key 1.
            int noleOfAffectedRows = db.update(DATA_BASE_TABLE, cv, "pk_app_data=1", null);

            if (noleOfAffectedRows == 0) {
                // try and insert a new value as no row does exist in
                // DATA_BASE_TABLE
                insertData(cv, DATA_BASE_TABLE);
            } else if (noleOfAffectedRows > 1) {
                // DATA_BASE_TABLE should only contain a single row
                Log.e(TAG, "found more than one row in t_app_data");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("FishHunterDbHelper", "Insert error");
            successFlag = false;
        }

        return successFlag;
    }

    /**
     * Maps a CatchData into t_my_catches columns, with the catchStatus value supplied by the
     * caller. Location columns are left out when there is no location, and numberOfCatchImages
     * counts non-empty image names, not bitmaps.
     */
    private ContentValues buildContentValuesFromCatchDataModel(CatchData _catchDataObject, int catchStatus) {

        ContentValues cv = new ContentValues();

        // Set Catch status
        cv.put("catchStatus", catchStatus);

        // Catch Information

        // Catch locaiton name
        cv.put("catchLocationName", _catchDataObject.getCatchLocationName());

        // User idx
        cv.put("userIDX", _catchDataObject.getUserInfo().getUseridx());

        // set fk_catch
        cv.put("fk_catch", _catchDataObject.getFkCatch());

        // Species
        cv.put("speciesIdx", _catchDataObject.getSpeciesIdx());
        cv.put("speciesName", _catchDataObject.getSpeciesName());

        // Catch Bait
        cv.put("baitIdx", _catchDataObject.getBaitIdx());
        cv.put("baitName", _catchDataObject.getBaitName());

        // Catch Length
        cv.put("catchLength", _catchDataObject.getCatchLength());

        // Catch Weight
        cv.put("catchWeight", _catchDataObject.getCatchWeight());

        // Catch Notes
        cv.put("catchNotes", _catchDataObject.getCatchNotes());

        // catch location
        if (_catchDataObject.getCatchLocation() != null) {
            cv.put("catchLocationLat", _catchDataObject.getCatchLocation().latitude);
            cv.put("catchLocationLon", _catchDataObject.getCatchLocation().longitude);
        }

        // get the number of catch images
        int numberOfCatchImages = countNumberOfCatchImages(_catchDataObject);

        // Ensure that you know if catch Media is added
        cv.put("numberOfCatchImages", numberOfCatchImages);

        // Private catch or private Location
        cv.put("isPrivateCatch", _catchDataObject.getIsPrivateCatch());
        cv.put("isPrivateLocation", _catchDataObject.getIsPrivateLocation());

        // catch creation date
        cv.put("creationTimestamp", _catchDataObject.getCreationTimestamp());

        // catch submisison status
        cv.put("submissionStatus", _catchDataObject.getSubmissionStatus());

        // first catch image
        Bitmap firstBitmapImage = _catchDataObject.getFirstImage();
        if (firstBitmapImage != null) {
            // The first image is saved to the temp upload store and the blob holds only its name.
            // The blob is left out of cv when there is no first image.
            try {
                NewCommonFunctions.ImageNameArrayBlob imageNameArrayBlob = new NewCommonFunctions.ImageNameArrayBlob();
                // Each call saves the bitmap again under slot index 0 and records the name
                // returned for this save.
                String nameOfImageSaved = NewCommonFunctions.saveImagesToTempUploadStore(_catchDataObject.getUserInfo().getUseridx(), firstBitmapImage, 0);
                imageNameArrayBlob.byteArrayForImageName1 = NewCommonFunctions.convertStringToByteArray(nameOfImageSaved);
                cv.put("catchImageArrayBlob", NewCommonFunctions.serializeObject(imageNameArrayBlob));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return cv;
    }

    /**
     * Counts non-empty image names whatever their position: first and third set with the second
     * empty gives 2.
     */
    private int countNumberOfCatchImages(CatchData _catchObject) {
        int imageCount = 0;
        if (_catchObject.getFirstImageName() != null && !_catchObject.getFirstImageName().isEmpty()) {
            imageCount = imageCount + 1;
        }

        if (_catchObject.getSecondImageName() != null && !_catchObject.getSecondImageName().isEmpty()) {
            imageCount = imageCount + 1;
        }

        if (_catchObject.getThirdImageName() != null && !_catchObject.getThirdImageName().isEmpty()) {
            imageCount = imageCount + 1;
        }

        if (_catchObject.getFourthImageName() != null && !_catchObject.getFourthImageName().isEmpty()) {
            imageCount = imageCount + 1;
        }

        return imageCount;
    }

    /**
     * Updates species version in the database.
     *
     * @param speiceVersion Specieversion
     * @return true on sucess
     */
    public boolean updateSpeciesVersionInDB(int speiceVersion) {
        // Goes through updateAppDataFromCV, so on an empty t_app_data it inserts a row holding
        // only speciesVersion.
        ContentValues cv = new ContentValues();

        cv.put("speciesVersion", speiceVersion);
        return updateAppDataFromCV(cv, "t_app_data");
    }

    /**
     * Updates bait version in the database.
     *
     * @param baitVersion Baitsversion
     * @return true on sucess
     */
    public boolean updateBaitsVersionInDB(int baitVersion) {
        // Same path as the species version: an empty t_app_data gets a row holding only
        // baitsVersion.
        ContentValues cv = new ContentValues();

        cv.put("baitsVersion", baitVersion);
        return updateAppDataFromCV(cv, "t_app_data");
    }

    /**
     * Maps every AppDataModel field to its t_app_data column by name; syncDataFromInternalDB reads
     * the same columns back by index 0 to 9, so both have to agree on the table layout.
     */
    private ContentValues buildContentValuesFromAppDataModel(AppDataModel _appdataObject) {

        ContentValues cv = new ContentValues();

        // last login type
        cv.put("lastLoginType", _appdataObject.getLastLoginType());

        // logged in flag
        cv.put("isUserLoggedIn", _appdataObject.getIsUserLoggedIn());

        // weather location name
        cv.put("weatherLocationName", _appdataObject.getWeatherLocationName());

        // weather location lon
        cv.put("weatherLocationLon", _appdataObject.getWeatherLocationLon());

        // weather location lat
        cv.put("weatherLocationLat", _appdataObject.getWeatherLocationLat());

        // BAits version
        cv.put("baitsVersion", _appdataObject.getBaitsVersion());

        // Species version
        cv.put("speciesVersion", _appdataObject.getSpeciesVersion());

        // imagehosting server
        cv.put("imageHostingUrl", _appdataObject.getImageHostingUrl());

        // push token
        cv.put("apnsTokenID", _appdataObject.getApnsTokenID());

        // latest app version
        cv.put("latestVersion", _appdataObject.getLatestVersion());

        return cv;

    }

	
/* ***      START OF INSERT/UPDATE FROM MODEL      *** */	


	private ContentValues buildContentValuesFromUserInfoModel(UserInfo userInfo) {
		// Builds t_user_data values by column name, while syncDataFromInternalDB reads them back
		// by index, so a new column has to be added in both places at the right position.
		ContentValues cv = new ContentValues();
		cv.put("userHomeCity", userInfo.getHomeCity());
		cv.put("isPrivateAccount", userInfo.getIsPrivateAccount());
		cv.put("numberOfPublicPins", userInfo.getNumberOfPublicPins());
		cv.put("numberOfPrivatePins", userInfo.getNumberOfPrivatePins());
		cv.put("numberOfPrivateCatches", userInfo.getNumberOfPrivateCatches());
		cv.put("numberOfPublicCatches", userInfo.getNumberOfPublicCatches());
		cv.put("userLastLocationTimestamp", userInfo.getUserLastLocationTimestamp());
		cv.put("userLastLocationLon", userInfo.getUserLastLocationLon());
		cv.put("userLastLocationLat", userInfo.getUserLastLocationLat());
		cv.put("sonarSerialNumber", userInfo.getSonarSerialNumber());
		cv.put("userDictionaryString", userInfo.getUserDictionary());
		cv.put("hasSonar", userInfo.getHasSonar());
		cv.put("numberFollowing",userInfo.getNumberOfFollowings());
		cv.put("numberOfFollowers",userInfo.getNumberOfFollowers());
		cv.put("userType", userInfo.getUserType());
		cv.put("userCreationTimestamp", userInfo.getCreationTimestamp());
		cv.put("userIDX", userInfo.getUseridx());
		cv.put("userEmail", userInfo.getEmail());
		cv.put("userDobTimestamp", userInfo.getUserDobTimestamp());
		cv.put("userFacebookId", userInfo.getFacebookID());
		cv.put("userGenderIdx", userInfo.getUserGenderidx());
		cv.put("userLastLoginTimestamp", userInfo.getUserLastLoginTimestamp());
		cv.put("userStatusMessage", userInfo.getUserStatusMessage());
		cv.put("userProfileImageName", userInfo.getUserProfileImage());
		cv.put("userProfileImageThumbName", userInfo.getUserProfileImageThumb());
		cv.put("userScreenName", userInfo.getUserScreenName());
		cv.put("userSessionID", userInfo.getUserSessionID());		
		return cv;
	}


	
	/**
	 * Upsert of the single user row pk_user_data = 1, building the values a second time for the
	 * insert. Returns false only on an exception, and the in-memory model is not refreshed here.
	 */
	public boolean updateUserData(UserInfo userInfo) {
		open();
		boolean returnValue = true;
	    try  {
	        int rowsUpdated = db.update("t_user_data", buildContentValuesFromUserInfoModel(userInfo), "pk_user_data = 1", null);
	        if (rowsUpdated == 0) {
	            insertData(buildContentValuesFromUserInfoModel(userInfo), "t_user_data");
	        } else if (rowsUpdated == 1) {
	        } else {
	            Log.e("updateUserData", "More than one row was updated by matching an PRIMARY KEY");
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
			returnValue = false;
	    }
		return returnValue;
	}



	/**
	 * Resets AppInstanceData.myAppData to defaults and writes them to t_app_data. The two version
	 * updates run first; on an empty table the species update inserts the row, and the final full
	 * upsert overwrites every column of row 1. Only the last call's result is returned.
	 */
	private boolean insertDefaultAppDataRow() {
		boolean returnValue = true;
		AppInstanceData.myAppData.setLastLoginType(0);
		AppInstanceData.myAppData.setIsUserLoggedIn(false);
		AppInstanceData.myAppData.setWeatherLocationName("");
		AppInstanceData.myAppData.setWeatherLocationLon(0);
		AppInstanceData.myAppData.setWeatherLocationLat(0);
		AppInstanceData.myAppData.setSpeciesVersion(0);
		AppInstanceData.myAppData.setBaitsVersion(0);
		AppInstanceData.myAppData.setImageHostingUrl("");
		AppInstanceData.myAppData.setApnsTokenID("");
		AppInstanceData.myAppData.setLatestVersion("");
		if (!updateSpeciesVersionInDB(0)) Log.e(TAG, "error found in updateSpeciesVersionInDB");
		if (!updateBaitsVersionInDB(0)) Log.e(TAG, "error found in updateSpeciesVersionInDB");
		returnValue = updateAppDataFromCV(buildContentValuesFromAppDataModel(AppInstanceData.myAppData), "t_app_data");
		return returnValue;
	}
	

	
	
	/**
	 * Inserts t_user_data values built from a fresh UserInfo, so the row holds that class's
	 * defaults; returns false when insert reports -1.
	 */
	private boolean insertDefaultUserDataRow() {
		boolean returnValue = true;
		UserInfo localUserInfo = new UserInfo();
		long rowInsertedID = insertData(buildContentValuesFromUserInfoModel(localUserInfo), "t_user_data");
		if (rowInsertedID == -1) returnValue = false;  //if insert fails then return
		return returnValue;
	}
	
	
	
	
	
	/**
	 * Marks a pin with status 1 and rewrites its fields on the row matching pkMyPins. The location
	 * and timestamp are read before the try, so a null location or an unparsable timestamp throws
	 * to the caller instead of returning false.
	 */
	public boolean updateNewlyUploadedPin(PinInfoModel pinInfoModel) {
		boolean returnValue = true;
		ContentValues cv = new ContentValues();
		cv.put("submissionStatus", String.valueOf(1));
		cv.put("pinLocationName", pinInfoModel.getPinLocationName());
		cv.put("fkPin", pinInfoModel.getFkPin());
		cv.put("pinType", pinInfoModel.getPinType());
		cv.put("isPrivate", pinInfoModel.getIsPrivate());
		cv.put("pinNotes", pinInfoModel.getPinNotes());
		// Coordinates go through float and are stored as text, so only about seven significant
		// digits survive.
		cv.put("pinLat", String.valueOf((float) pinInfoModel.getPinLocation().latitude));
		cv.put("pinLon", String.valueOf((float) pinInfoModel.getPinLocation().longitude));
		cv.put("pinStatus", "1");
		cv.put("userIDX", pinInfoModel.getUserInfo().getUseridx());
		// The timestamp string is parsed to a double before it is stored.
		cv.put("creationTimestamp", Double.parseDouble(pinInfoModel.getCreationTimestamp()));
		String strFilter = "pk_my_pins = " + pinInfoModel.getPkMyPins();
		open();
	    try  {
	        int rowsUpdated = db.update("t_my_pins", cv, strFilter, null);
	        // A miss and a hit both resync t_my_pins, which touches nothing in memory; only an
	        // exception makes the result false.
	        if (rowsUpdated == 0) {
                syncDataFromInternalDB("t_my_pins");
	        } else if (rowsUpdated == 1) {
                syncDataFromInternalDB("t_my_pins");
	        } else {
	            Log.e("updateNewlyUploadedPin", "More than one row was updated by matching an PRIMARY KEY");
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
			returnValue = false;
	    }
		return returnValue;
	}

	
	
    /**
     * Marks a catch with status 1 and rewrites its fields on the row matching pkMyCatches, storing
     * numbers as strings. getUserInfo() is dereferenced before the try, so a catch without a user
     * throws to the caller.
     */
    public boolean updateNewlyUploadedCatch(CatchData catchData) {
        boolean returnValue = true;
        ContentValues cv = new ContentValues();
        // A null or empty location name is stored as ''.
        cv.put("catchLocationName", CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getCatchLocationName()) ? catchData.getCatchLocationName() : "");
        cv.put("userIDX", catchData.getUserInfo().getUseridx());
        cv.put("fk_catch", String.valueOf(catchData.getFkCatch()));
        cv.put("speciesIdx", String.valueOf(catchData.getSpeciesIdx()));
        cv.put("speciesName", catchData.getSpeciesName());
        cv.put("baitIdx", String.valueOf(catchData.getBaitIdx()));
        cv.put("baitName", catchData.getBaitName());
        cv.put("catchLength", String.valueOf(catchData.getCatchLength()));
        cv.put("catchWeight", String.valueOf(catchData.getCatchWeight()));
        cv.put("catchNotes", catchData.getCatchNotes());
        if (catchData.getCatchLocation() != null) {
            cv.put("catchLocationLat", String.valueOf((float) catchData.getCatchLocation().latitude));
            cv.put("catchLocationLon", String.valueOf((float) catchData.getCatchLocation().longitude));
        }
        cv.put("isPrivateCatch", catchData.getIsPrivateCatch() ? "1" : "0");
        cv.put("isPrivateLocation", catchData.getIsPrivateLocation() ? "1" : "0");
        cv.put("creationTimestamp", String.valueOf(catchData.getCreationTimestamp()));
        cv.put("submissionStatus", String.valueOf(1));
        String strFilter = "pk_my_catches = " + catchData.getPkMyCatches();
        open();
        try  {
            int rowsUpdated = db.update("t_my_catches", cv, strFilter, null);
            if (rowsUpdated == 0) {
                syncDataFromInternalDB("t_my_catches");
            } else if (rowsUpdated == 1) {
                syncDataFromInternalDB("t_my_catches");
            } else {
                Timber.e("More than one row was updated by matching an PRIMARY KEY");
            }
        } catch (Exception e) {
            e.printStackTrace();
            returnValue = false;
        }
        return returnValue;
    }


    /**
     * Replaces the t_my_catch_images rows for fkCatch with the catch's names. Names go in order
     * and stop at the first empty one: names 1 and 3 set with 2 empty store only name 1. A catch
     * without a positive fkCatch is left untouched.
     */
    public void updateCatchImagesForCatchData(CatchData catchDataPassed) {
        if (catchDataPassed.getFkCatch() > 0) {
            deleteMyCatchImagesForFkCatch(catchDataPassed.getFkCatch());

            if (CommonFunctions.checkForNonEmptyAndNonNullString(catchDataPassed.getFirstImageName())) {
                addCatchImageName(catchDataPassed.getFirstImageName(), catchDataPassed.getFkCatch());
                if (CommonFunctions.checkForNonEmptyAndNonNullString(catchDataPassed.getSecondImageName())) {
                    addCatchImageName(catchDataPassed.getSecondImageName(), catchDataPassed.getFkCatch());
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(catchDataPassed.getThirdImageName())) {
                        addCatchImageName(catchDataPassed.getThirdImageName(), catchDataPassed.getFkCatch());
                        if (CommonFunctions.checkForNonEmptyAndNonNullString(catchDataPassed.getFourthImageName())) {
                            addCatchImageName(catchDataPassed.getFourthImageName(), catchDataPassed.getFkCatch());
                        }
                    }
                }
            }
        } else {  //fkCatch not assigned yet
        }
    }


    /**
     * Pin counterpart: deletes the pin's t_my_pin_images rows and reinserts names 1 to 4 up to the
     * first empty one, only when fkPin is set.
     */
    public void updatePinImagesForPinInfoModel(PinInfoModel pinInfoModel) {
        if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getFkPin())) {
            deleteMyPinImagesForFkPin(pinInfoModel.getFkPin());

            if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName1())) {
                addPinImageName(pinInfoModel.getPinImageName1(), pinInfoModel.getFkPin());
                if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName2())) {
                    addPinImageName(pinInfoModel.getPinImageName2(), pinInfoModel.getFkPin());
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName3())) {
                        addPinImageName(pinInfoModel.getPinImageName3(), pinInfoModel.getFkPin());
                        if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinImageName4())) {
                            addPinImageName(pinInfoModel.getPinImageName4(), pinInfoModel.getFkPin());
                        }
                    }
                }
            }
        } else {  //fkPin not assigned yet
        }
    }


    /**
     * Changes a catch's submissionStatus instead of deleting the row. With a server key the
     * caller's status goes to every row with that fk_catch and its image-name rows are removed;
     * without one the row with the local key gets status 2, which the readers' submissionStatus <
     * 2 filter hides. Returns false only on an exception.
     */
    public boolean deleteCatchFromDatabase(CatchData catchDataPassed, int submissionStatus) {
        ContentValues cv = new ContentValues();

        String strFilter;
        if (catchDataPassed.getFkCatch() > 0) {
            cv.put("submissionStatus", String.valueOf(submissionStatus));
            strFilter = "fk_catch = " + catchDataPassed.getFkCatch();
        } else {
            cv.put("submissionStatus", String.valueOf(2));
            strFilter = "pk_my_catches = " + catchDataPassed.getPkMyCatches();
        }
        open();
        boolean returnValue = true;
        try  {
            int rowsUpdated = db.update("t_my_catches", cv, strFilter, null);
            if (rowsUpdated == 0) {
                Log.e("deleteCatchFromDatabase", "a matching row not found");
                syncDataFromInternalDB("t_my_catches");
            } else if (rowsUpdated == 1) {
                syncDataFromInternalDB("t_my_catches");
            } else {
                Log.e("deleteCatchFromDatabase", "More than one row was updated by matching an PRIMARY KEY");
            }
            if (catchDataPassed.getFkCatch() > 0) {
                deleteMyCatchImagesForFkCatch(catchDataPassed.getFkCatch());
            }
        } catch (Exception e) {
            e.printStackTrace();
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Pin counterpart: rows with the fkPin get the caller's status and lose their image-name rows,
     * while a pin without fkPin gets status 2 on its local key. Returns false only on an
     * exception.
     */
    public boolean deletePinFromDatabase(PinInfoModel pinInfoModel, int submissionStatus) {
        ContentValues cv = new ContentValues();

        String strFilter;
        String[] filterArgs;
        if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getFkPin())) {
            cv.put("submissionStatus", String.valueOf(submissionStatus));
            strFilter = "fkPin = ?";
            filterArgs = new String[]{pinInfoModel.getFkPin()};
        } else {
            cv.put("submissionStatus", String.valueOf(2));
            strFilter = "pk_my_pins = " + pinInfoModel.getPkMyPins();
            filterArgs = null;
        }
        open();
        boolean returnValue = true;
        try  {
            int rowsUpdated = db.update("t_my_pins", cv, strFilter, filterArgs);
            if (rowsUpdated == 0) {
                Log.e("deletePinFromDatabase", "a matching row not found");
                syncDataFromInternalDB("t_my_pins");
            } else if (rowsUpdated == 1) {
                syncDataFromInternalDB("t_my_pins");
            } else {
                Log.e("deletePinFromDatabase", "More than one row was updated by matching an PRIMARY KEY");
            }
            if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getFkPin())) {
                deleteMyPinImagesForFkPin(pinInfoModel.getFkPin());
            }
        } catch (Exception e) {
            e.printStackTrace();
            returnValue = false;
        }
        return returnValue;
    }



    /**
     * Saves a pin locally and then refreshes its image-name rows. A local key of -1 means a new
     * row: bitmaps go into an ImageArrayBlob and the new key is stored back on the model.
     * Otherwise the row is found by fkPin: when absent, a new sonar pin updates its local row and
     * any other pin is inserted; when present, it is overwritten if didUpdatePinToServerFirst is
     * true or its stored status is 1, and left alone otherwise.
     */
    public boolean addOrUpdatePin(PinInfoModel pinInfoModel, int submissionStatus, boolean didUpdatePinToServerFirst, boolean isNewSonarPinBool) {
        ContentValues cv = new ContentValues();
        cv.put("submissionStatus", String.valueOf(submissionStatus));
        if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinLocationName()))
        {
            cv.put("pinLocationName", pinInfoModel.getPinLocationName());
        }
        else
        {
            // A missing or empty location name is saved as 'COPIED PIN'.
            cv.put("pinLocationName", "COPIED PIN");
        }
        cv.put("fkPin", pinInfoModel.getFkPin());
        cv.put("pinType", pinInfoModel.getPinType());
        cv.put("isPrivate", pinInfoModel.getIsPrivate());
        cv.put("pinNotes", pinInfoModel.getPinNotes());
        // The location and timestamp are dereferenced before the try, so a null location or an
        // unparsable timestamp throws to the caller.
        cv.put("pinLat", String.valueOf((float) pinInfoModel.getPinLocation().latitude));
        cv.put("pinLon", String.valueOf((float) pinInfoModel.getPinLocation().longitude));
        cv.put("pinStatus", "1");
        cv.put("userIDX", pinInfoModel.getUserInfo().getUseridx());
        cv.put("creationTimestamp", Double.parseDouble(pinInfoModel.getCreationTimestamp()));
        boolean returnValue = true;
        open();
        try  {
            if (pinInfoModel.getPkMyPins() == -1) {  //NEW pin
                ArrayList arrayOfImages = new ArrayList();
                NewCommonFunctions.ImageArrayBlob imageArrayBlob = new NewCommonFunctions.ImageArrayBlob();
                if (pinInfoModel.getPinImage1() != null) {
                    // The blob stores bitmap bytes rather than file names; the pin readers only
                    // load images from an ImageNameArrayBlob, so they return no images for it.
                    imageArrayBlob.byteArrayForImage1 = NewCommonFunctions.convertBitmapToByteArray(pinInfoModel.getPinImage1());
                    arrayOfImages.add(pinInfoModel.getPinImage1());
                }
                if (pinInfoModel.getPinImage2() != null) {
                    imageArrayBlob.byteArrayForImage2 = NewCommonFunctions.convertBitmapToByteArray(pinInfoModel.getPinImage2());
                    arrayOfImages.add(pinInfoModel.getPinImage2());
                }
                if (pinInfoModel.getPinImage3() != null) {
                    imageArrayBlob.byteArrayForImage3 = NewCommonFunctions.convertBitmapToByteArray(pinInfoModel.getPinImage3());
                    arrayOfImages.add(pinInfoModel.getPinImage3());
                }
                if (pinInfoModel.getPinImage4() != null) {
                    imageArrayBlob.byteArrayForImage4 = NewCommonFunctions.convertBitmapToByteArray(pinInfoModel.getPinImage4());
                    arrayOfImages.add(pinInfoModel.getPinImage4());
                }
                // Without any bitmap no blob value is put, so the column takes its default on
                // insert.
                if (arrayOfImages.size() > 0) {
                    cv.put("pinImageArrayBlob", NewCommonFunctions.serializeObject(imageArrayBlob));
                }
                // insertData returns -1 on failure, and that value becomes the model's local key.
                int newPin = insertData(cv, "t_my_pins");
                pinInfoModel.setPkMyPins(newPin);
            } else {  //pinInfoModel.getPkMyPins() is assigned a valid PKID 'int'
                // getPkMyPinsForFkPin returns 0 when no row has this fkPin, which selects the
                // not-stored branch.
                int pkOfPin = getPkMyPinsForFkPin(pinInfoModel.getFkPin());
                if (pkOfPin == 0) {  //pin does not currently exist in internal database
                    if (isNewSonarPinBool) {
                        int rowsUpdated = db.update("t_my_pins", cv, "pk_my_pins = " + pinInfoModel.getPkMyPins(), null);
                        if (rowsUpdated == 0) {
                            Log.e(TAG, "ERROR IN addOrUpdatePin NEW SONAR PIN didUpdatePinToServer(FALSE) db.update rowsUpdated == 0");
                        } else if (rowsUpdated == 1) {
                        } else {
                            Log.e(TAG, "ERROR IN addOrUpdatePin NEW SONAR PIN didUpdatePinToServer(FALSE) db.update rowsUpdated > 1");
                        }
                    } else {
                        int newPin = insertData(cv, "t_my_pins");
                        pinInfoModel.setPkMyPins(newPin);
                    }
                } else {  //pin already exists in internal database
                    if (didUpdatePinToServerFirst) {
                        int rowsUpdated = db.update("t_my_pins", cv, "fkPin = ?", new String[]{pinInfoModel.getFkPin()});
                        if (rowsUpdated == 0) {
                            Log.e(TAG, "ERROR IN addOrUpdatePin didUpdatePinToServer(TRUE) db.update rowsUpdated == 0");
                        } else if (rowsUpdated == 1) {
                            // The key is read again after the update so the model carries the
                            // local key of the fkPin row.
                            int newPK = getPkMyPinsForFkPin(pinInfoModel.getFkPin());
                            if (newPK > 0) pinInfoModel.setPkMyPins(newPK);
                        } else {
                            Log.e(TAG, "ERROR IN addOrUpdatePin didUpdatePinToServer(TRUE) db.update rowsUpdated > 1");
                        }
                    } else {
                        // Without a prior server update the local row is overwritten only when its
                        // stored status is 1; any other status keeps the local copy.
                        int submissionStatusInDB = getSubmissionStatusForFkPin(pinInfoModel.getFkPin());
                        if (submissionStatusInDB == 1) {
                            int rowsUpdated = db.update("t_my_pins", cv, "fkPin = ?", new String[]{pinInfoModel.getFkPin()});
                            if (rowsUpdated == 0) {
                                Log.e(TAG, "ERROR IN addOrUpdatePin didUpdatePinToServer(FALSE) db.update rowsUpdated == 0");
                            } else if (rowsUpdated == 1) {
                                int newPK = getPkMyPinsForFkPin(pinInfoModel.getFkPin());
                                if (newPK > 0) pinInfoModel.setPkMyPins(newPK);
                            } else {
                                Log.e(TAG, "ERROR IN FALSE didUpdatePinToServer(FALSE) db.update rowsUpdated > 1");
                            }
                        }
                    }
                }
            }


            //refresh the image name rows for this pin

            updatePinImagesForPinInfoModel(pinInfoModel);


        } catch (Exception e) {
            e.printStackTrace();
            returnValue = false;
        }
        return returnValue;
    }


    /**
     * Same branching as addOrUpdatePin, but a new pin's bitmaps are saved as files in the temp
     * upload store and the blob lists their names in an ImageNameArrayBlob, which the pin readers
     * can load. Returns true only when every step ran without an exception.
     */
    public boolean addOrUpdatePinV2(PinInfoModel pinInfoModel, int submissionStatus, boolean didUpdatePinToServerFirst, boolean isNewSonarPinBool) {
        ContentValues cv = new ContentValues();
        cv.put("submissionStatus", String.valueOf(submissionStatus));
        if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getPinLocationName()))
        {
            cv.put("pinLocationName", pinInfoModel.getPinLocationName());
        }
        else
        {
            cv.put("pinLocationName", "COPIED PIN");
        }
        cv.put("fkPin", pinInfoModel.getFkPin());
        cv.put("pinType", pinInfoModel.getPinType());
        cv.put("isPrivate", pinInfoModel.getIsPrivate());
        cv.put("pinNotes", pinInfoModel.getPinNotes());
        cv.put("pinLat", String.valueOf((float) pinInfoModel.getPinLocation().latitude));
        cv.put("pinLon", String.valueOf((float) pinInfoModel.getPinLocation().longitude));
        cv.put("pinStatus", "1");
        cv.put("userIDX", pinInfoModel.getUserInfo().getUseridx());
        cv.put("creationTimestamp", Double.parseDouble(pinInfoModel.getCreationTimestamp()));
        boolean returnValue = false;
        open();
        try  {
            if (pinInfoModel.getPkMyPins() == -1) {  //NEW pin
                ArrayList arrayOfImages = new ArrayList();
                NewCommonFunctions.ImageNameArrayBlob imageNameArrayBlob = new NewCommonFunctions.ImageNameArrayBlob();
                if (pinInfoModel.getPinImage1() != null) {  //must save Bitmap to disk and get String name to record in database
                    // Each bitmap is saved with its slot index 0 to 3, and the returned file name
                    // is what the blob records.
                    String nameOfImageSaved = NewCommonFunctions.saveImagesToTempUploadStore(pinInfoModel.getUserInfo().getUseridx(), pinInfoModel.getPinImage1(), 0);
                    imageNameArrayBlob.byteArrayForImageName1 = NewCommonFunctions.convertStringToByteArray(nameOfImageSaved);
                    arrayOfImages.add(nameOfImageSaved);
                }
                if (pinInfoModel.getPinImage2() != null) {  //must save Bitmap to disk and get String name to record in database
                    String nameOfImageSaved = NewCommonFunctions.saveImagesToTempUploadStore(pinInfoModel.getUserInfo().getUseridx(), pinInfoModel.getPinImage2(), 1);
                    imageNameArrayBlob.byteArrayForImageName2 = NewCommonFunctions.convertStringToByteArray(nameOfImageSaved);
                    arrayOfImages.add(nameOfImageSaved);
                }
                if (pinInfoModel.getPinImage3() != null) {  //must save Bitmap to disk and get String name to record in database
                    String nameOfImageSaved = NewCommonFunctions.saveImagesToTempUploadStore(pinInfoModel.getUserInfo().getUseridx(), pinInfoModel.getPinImage3(), 2);
                    imageNameArrayBlob.byteArrayForImageName3 = NewCommonFunctions.convertStringToByteArray(nameOfImageSaved);
                    arrayOfImages.add(nameOfImageSaved);
                }
                if (pinInfoModel.getPinImage4() != null) {  //must save Bitmap to disk and get String name to record in database
                    String nameOfImageSaved = NewCommonFunctions.saveImagesToTempUploadStore(pinInfoModel.getUserInfo().getUseridx(), pinInfoModel.getPinImage4(), 3);
                    imageNameArrayBlob.byteArrayForImageName4 = NewCommonFunctions.convertStringToByteArray(nameOfImageSaved);
                    arrayOfImages.add(nameOfImageSaved);
                }
                if (arrayOfImages.size() > 0) {
                    cv.put("pinImageArrayBlob", NewCommonFunctions.serializeObject(imageNameArrayBlob));
                }
                int newPin = insertData(cv, "t_my_pins");
                pinInfoModel.setPkMyPins(newPin);
            } else {  //pinInfoModel.getPkMyPins() is assigned a valid PKID 'int'
                int pkOfPin = getPkMyPinsForFkPin(pinInfoModel.getFkPin());
                if (pkOfPin == 0) {  //pin does not currently exist in internal database
                    if (isNewSonarPinBool) {
                        int rowsUpdated = db.update("t_my_pins", cv, "pk_my_pins = " + pinInfoModel.getPkMyPins(), null);
                        if (rowsUpdated == 0) {
                            Log.e(TAG, "ERROR IN addOrUpdatePin NEW SONAR PIN didUpdatePinToServer(FALSE) db.update rowsUpdated == 0");
                        } else if (rowsUpdated == 1) {
                        } else {
                            Log.e(TAG, "ERROR IN addOrUpdatePin NEW SONAR PIN didUpdatePinToServer(FALSE) db.update rowsUpdated > 1");
                        }
                    } else {
                        int newPin = insertData(cv, "t_my_pins");
                        pinInfoModel.setPkMyPins(newPin);
                    }
                } else {  //pin already exists in internal database
                    if (didUpdatePinToServerFirst) {
                        int rowsUpdated = db.update("t_my_pins", cv, "fkPin = ?", new String[]{pinInfoModel.getFkPin()});
                        if (rowsUpdated == 0) {
                            Log.e(TAG, "ERROR IN addOrUpdatePin didUpdatePinToServer(TRUE) db.update rowsUpdated == 0");
                        } else if (rowsUpdated == 1) {
                            int newPK = getPkMyPinsForFkPin(pinInfoModel.getFkPin());
                            if (newPK > 0) pinInfoModel.setPkMyPins(newPK);
                        } else {
                            Log.e(TAG, "ERROR IN addOrUpdatePin didUpdatePinToServer(TRUE) db.update rowsUpdated > 1");
                        }
                    } else {
                        int submissionStatusInDB = getSubmissionStatusForFkPin(pinInfoModel.getFkPin());
                        if (submissionStatusInDB == 1) {
                            int rowsUpdated = db.update("t_my_pins", cv, "fkPin = ?", new String[]{pinInfoModel.getFkPin()});
                            if (rowsUpdated == 0) {
                                Log.e(TAG, "ERROR IN addOrUpdatePin didUpdatePinToServer(FALSE) db.update rowsUpdated == 0");
                            } else if (rowsUpdated == 1) {
                                int newPK = getPkMyPinsForFkPin(pinInfoModel.getFkPin());
                                if (newPK > 0) pinInfoModel.setPkMyPins(newPK);
                            } else {
                                Log.e(TAG, "ERROR IN FALSE didUpdatePinToServer(FALSE) db.update rowsUpdated > 1");
                            }
                        }
                    }
                }
            }


            //refresh the image name rows for this pin

            updatePinImagesForPinInfoModel(pinInfoModel);


            returnValue = true;


        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Removes every image-name row for fkPin; errors are only printed.
     */
    private void deleteMyPinImagesForFkPin(String fkPin) {
        try {
            db.delete("t_my_pin_images", "fkPin = ?", new String[]{fkPin});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	
	/**
	 * Adds one name row; the update methods delete the old rows first so names are not stored
	 * twice.
	 */
	private void addPinImageName(String imageName, String fkPin){
		try{
			ContentValues cv = new ContentValues();
			cv.put("fkPin", fkPin);
			cv.put("imageName", imageName);
			db.insert("t_my_pin_images", null, cv);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * fkCatch is concatenated as a number into the delete condition.
	 */
	private void deleteMyCatchImagesForFkCatch(int fkCatch)
	{
		try{

		    db.delete("t_my_catch_images", "fk_catch =" + fkCatch, null);

		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds one name row keyed by fk_catch, following a delete of the catch's old rows in
	 * updateCatchImagesForCatchData.
	 */
	private void addCatchImageName(String imageName, int fkCatch)
	{
		try{
			ContentValues cv = new ContentValues();
			cv.put("fk_catch", fkCatch);
			cv.put("imageName", imageName);
			db.insert("t_my_catch_images", null, cv);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the raw pinImageArrayBlob of the first pin row with fkPin, or null when there is no
	 * row, the value is NULL, or the query fails.
	 */
	public byte[] getImageArrayBlob(String fkPin) {
		byte[] ImageArrayBlob = null;
		Cursor cursor = null;
		try {
			String selectQuery = "select pinImageArrayBlob from t_my_pins where fkPin = ? LIMIT 1";
			
			cursor = db.rawQuery(selectQuery, new String[] { fkPin });
			if (cursor != null && cursor.moveToFirst()) {
				ImageArrayBlob = cursor.getBlob(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			try{
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		return ImageArrayBlob;
	}
	
	/**
	 * Catch counterpart reading catchImageArrayBlob by fk_catch, with the same null cases.
	 */
	public byte[] getCatchImageArrayBlob(String fkCatch) {
		byte[] ImageArrayBlob = null;
		Cursor cursor = null;
		try {
			String selectQuery = "select catchImageArrayBlob from t_my_catches where fk_catch = ? LIMIT 1";
			
			cursor = db.rawQuery(selectQuery, new String[] { fkCatch });
			if (cursor != null && cursor.moveToFirst()) {
				ImageArrayBlob = cursor.getBlob(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			try{
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		return ImageArrayBlob;
	}

	/**
	 * Stores serializedImages on the pin row whose fkPin equals the concatenated value; true only
	 * when exactly one row changed, so a missing row or several matching rows return false after a
	 * log line.
	 */
	public boolean setPinImageArrayBlob(String fkPin, byte[] serializedImages){
		boolean successStatus = false;
		int numberOfRowsUpdated = -1;
		try{
			ContentValues cv = new ContentValues();
			cv.put("pinImageArrayBlob",serializedImages);
			numberOfRowsUpdated = db.update("t_my_pins", cv, 
					   "fkPin = " + fkPin, null);
			if(numberOfRowsUpdated == 1){
				successStatus = true;
			}
			else{
				Log.e(TAG, "ERROR IN setImageArrayBlob numberOfRowsUpdated = " + numberOfRowsUpdated);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return successStatus;
	}
	
	/**
	 * Catch counterpart keyed on fk_catch, also requiring exactly one changed row.
	 */
	public boolean setCatchImageArrayBlob(String fkCatch, byte[] serializedImages){
		boolean successStatus = false;
		int numberOfRowsUpdated = -1;
		try{
			ContentValues cv = new ContentValues();
			cv.put("catchImageArrayBlob",serializedImages);
			numberOfRowsUpdated = db.update("t_my_catches", cv, 
					   "fk_catch = " + fkCatch, null);
			if(numberOfRowsUpdated == 1){
				successStatus = true;
			}
			else{
				Log.e(TAG, "ERROR IN setImageArrayBlob numberOfRowsUpdated = " + numberOfRowsUpdated);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return successStatus;
	}
	
	/**
	 * Returns the local key of the first pin row with fkPin, or 0 when none exists; addOrUpdatePin
	 * treats 0 as not stored locally.
	 */
	private int getPkMyPinsForFkPin(String fkPin) {
		int pkMyPin = 0;
		Cursor cursor = null;
		try {
			String selectQuery = "select pk_my_pins from t_my_pins where fkPin = ? LIMIT 1";

			cursor = db.rawQuery(selectQuery, new String[] { fkPin });
			if (cursor != null && cursor.moveToFirst()) {
				pkMyPin = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			try {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return pkMyPin;
	}


	/**
	 * Reverse lookup: the fkPin of the row with the given local key, 0 when there is no row or the
	 * value is NULL.
	 */
	public int getFkPinForPkMyPins(int pkMyPin) {
		int fkPin = 0;
		Cursor cursor = null;
		try {
			String selectQuery = "select fkPin from t_my_pins where pk_my_pins = '" + pkMyPin + "' LIMIT 1";

			cursor = db.rawQuery(selectQuery, null);
			if (cursor != null && cursor.moveToFirst()) {
				fkPin = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			try {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return fkPin;
	}

	/**
	 * Returns the stored submissionStatus of the first row with fkPin, -1 when there is no row; a
	 * NULL status reads as 0.
	 */
	public int getSubmissionStatusForFkPin(String fkPin){
		int submissionStatus = -1;
		Cursor cursor = null;
		try {
			String selectQuery = "select submissionStatus from t_my_pins where fkPin = ? LIMIT 1";

			cursor = db.rawQuery(selectQuery, new String[] { fkPin });
			if (cursor != null && cursor.moveToFirst()) {
				submissionStatus = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			try {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return submissionStatus;
	}
	
	/**
	 * Catch counterpart keyed on fk_catch, -1 when there is no row; addOrUpdateCatch switches on
	 * this value.
	 */
	public int getSubmissionStatusForFkCatch(int fkCatch){
		int submissionStatus = -1;
		Cursor cursor = null;
		try {
			String selectQuery = "select submissionStatus from t_my_catches where fk_catch = '" + fkCatch + "' LIMIT 1";

			cursor = db.rawQuery(selectQuery, null);
			if (cursor != null && cursor.moveToFirst()) {
				submissionStatus = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			try {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return submissionStatus;
	}
	
	/**
	 * Returns the local key of the first catch row with fk_catch, or 0 when none exists.
	 */
	public int getPkMyCatchesForFkCatch(String fkCatch) {
		int pkMyCatches = 0;
		Cursor cursor = null;
		try {
			String selectQuery = "select pk_my_catches from t_my_catches where fk_catch = ? LIMIT 1";

			cursor = db.rawQuery(selectQuery, new String[] { fkCatch });
			if (cursor != null && cursor.moveToFirst()) {
				pkMyCatches = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			try {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return pkMyCatches;
	}

	/**
	 * Saves a catch locally and then rewrites its image-name rows. Local key -1 means a new catch
	 * whose bitmaps go into an ImageArrayBlob. Otherwise the row is found by fk_catch and inserted
	 * when missing, overwritten with catchStatus 1 when didUpdatePinToServer is true, or handled
	 * by its stored status: 1 is overwritten, 2 and 3 are kept, anything else only refreshes the
	 * model's key. Returns true unless an exception is thrown.
	 */
	public boolean addOrUpdateCatch(CatchData catchData, int submissionStatus, boolean didUpdatePinToServer){
		boolean addOrUpdateCatchSuccessStatus = false;

		int numberOfRowsUpdated = 0;
		int pkMyCatches = 0;
		ContentValues cv = new ContentValues();
		cv.put("catchLocationName", CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getCatchLocationName())?catchData.getCatchLocationName():"");
		// getUserInfo() is called before the try, so a catch without a user throws to the caller.
		cv.put("userIDX", catchData.getUserInfo().getUseridx());
		cv.put("fk_catch", String.valueOf(catchData.getFkCatch()));
		cv.put("speciesIdx", String.valueOf(catchData.getSpeciesIdx()));
		cv.put("speciesName", catchData.getSpeciesName());
		cv.put("baitIdx", String.valueOf(catchData.getBaitIdx()));
		cv.put("baitName", catchData.getBaitName());
		cv.put("catchLength", String.valueOf(catchData.getCatchLength()));
		cv.put("catchWeight", String.valueOf(catchData.getCatchWeight()));
		cv.put("catchNotes", catchData.getCatchNotes());

		if(catchData.getCatchLocation()!=null)
		{
			cv.put("catchLocationLat", String.valueOf(((float)catchData.getCatchLocation().latitude)));
			cv.put("catchLocationLon", String.valueOf(((float)catchData.getCatchLocation().longitude)));
		}
		
		cv.put("creationTimestamp", String.valueOf(catchData.getCreationTimestamp()));
		cv.put("isPrivateCatch", catchData.getIsPrivateCatch()?"1":"0");
		cv.put("isPrivateLocation", catchData.getIsPrivateLocation()?"1":"0");
		cv.put("submissionStatus", String.valueOf(submissionStatus));
		

		open();
		
		try{
			// -1 marks a catch that has not been stored locally yet
			if(catchData.getPkMyCatches()== -1){
				// New catches keep bitmap bytes in an ImageArrayBlob; the catch readers only load
				// images from an ImageNameArrayBlob, so they show none for this blob.
				NewCommonFunctions.ImageArrayBlob imageArrayBlobObject = new NewCommonFunctions.ImageArrayBlob();
				
				int numberOfImagesSelected = 0;
				
				if(catchData.getFirstImage()!=null){
					numberOfImagesSelected++;
					imageArrayBlobObject.byteArrayForImage1 = NewCommonFunctions.convertBitmapToByteArray(catchData.getFirstImage());
				}
				if(catchData.getSecondImage()!=null){
					numberOfImagesSelected++;
					imageArrayBlobObject.byteArrayForImage2 = NewCommonFunctions.convertBitmapToByteArray(catchData.getSecondImage());
				}
				if(catchData.getThirdImage()!=null){
					numberOfImagesSelected++;
					imageArrayBlobObject.byteArrayForImage3 = NewCommonFunctions.convertBitmapToByteArray(catchData.getThirdImage());
				}
				if(catchData.getFourthImage()!=null){
					numberOfImagesSelected++;
					imageArrayBlobObject.byteArrayForImage4 = NewCommonFunctions.convertBitmapToByteArray(catchData.getFourthImage());
				}
				
				if(numberOfImagesSelected > 0){
					cv.put("catchImageArrayBlob", NewCommonFunctions.serializeObject(imageArrayBlobObject));
				}
				
				// A failed insert stores -1 back as the local key.
				pkMyCatches = insertData(cv, "t_my_catches");	
				catchData.setPkMyCatches(pkMyCatches);
			}
			else{
				
				int pkMyCatchesFromTable = getPkMyCatchesForFkCatch(String.valueOf(catchData.getFkCatch()));
				
				if(pkMyCatchesFromTable == 0){
					pkMyCatches = insertData(cv, "t_my_catches");	
					catchData.setPkMyCatches(pkMyCatches);
				}
				else{
					if(didUpdatePinToServer){
			
							String whereClause  = "fk_catch = " + catchData.getFkCatch();
							// Only this branch writes catchStatus; the other update paths leave
							// the column as it was.
							cv.put("catchStatus", "1");
			
							numberOfRowsUpdated = db.update("t_my_catches", cv, whereClause, null);
			
							if(numberOfRowsUpdated == 0)
							{
								Log.e(TAG, "ERROR IN addOrUpdateCatch didUpdatePinToServer(TRUE) db.update rowsUpdated == 0");
							}
							else if(numberOfRowsUpdated == 1){
								int pk_my_catches = getPkMyCatchesForFkCatch(String.valueOf(catchData.getFkCatch()));
		
								if(pk_my_catches > 0){
									catchData.setPkMyCatches(pk_my_catches);
								}
							}
							else{
								Log.e(TAG, "ERROR IN addOrUpdateCatch didUpdatePinToServer(TRUE) db.update rowsUpdated > 1");
							}
					}
					else{
			
						int currentCatchSubmissionStatus = getSubmissionStatusForFkCatch(catchData.getFkCatch());
			
						switch(currentCatchSubmissionStatus){
						case 1:
							String whereClause  = "fk_catch = " + catchData.getFkCatch();
							
							numberOfRowsUpdated = db.update("t_my_catches", cv, whereClause, null);
			
							if(numberOfRowsUpdated == 0)
							{
								Log.e(TAG, "ERROR IN addOrUpdateCatchdidUpdatePinToServer(FALSE) db.update rowsUpdated == 0");
							}
							else if(numberOfRowsUpdated == 1){
								
								int pk_my_catches = getPkMyCatchesForFkCatch(String.valueOf(catchData.getFkCatch()));
		
								if(pk_my_catches > 0){
									catchData.setPkMyCatches(pk_my_catches);
								}
							}
							else{
								Log.e(TAG, "ERROR IN addOrUpdateCatch didUpdatePinToServer(FALSE) db.update rowsUpdated > 1");
							}
			
							break;
						case 2:
						case 3:
							
							// do not update the catch
							
							break;
						// Covers 0 and every other status: the row stays unchanged and only the
						// model's local key is refreshed.
						default:
							
							int pk_my_catches = getPkMyCatchesForFkCatch(String.valueOf(catchData.getFkCatch()));
							
							if(pk_my_catches > 0){
								catchData.setPkMyCatches(pk_my_catches);
							}
							
							break;
						}
					}
				}
			}
			
			// Runs on every path, so the image-name rows follow the model even when the catch row
			// itself was not updated.
			updateCatchImagesForCatchData(catchData);
			addOrUpdateCatchSuccessStatus = true;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return addOrUpdateCatchSuccessStatus;
	}
	
	
	/**
	 * Same flow as addOrUpdateCatch, except that a new catch's bitmaps are saved as files in the
	 * temp upload store and the blob lists their names in an ImageNameArrayBlob, which the catch
	 * readers load.
	 */
	public boolean addOrUpdateCatchV2(CatchData catchData, int submissionStatus, boolean didUpdatePinToServer){
		boolean addOrUpdateCatchSuccessStatus = false;

		int numberOfRowsUpdated = 0;
		int pkMyCatches = 0;
		ContentValues cv = new ContentValues();
		cv.put("catchLocationName", CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getCatchLocationName())?catchData.getCatchLocationName():"");
		cv.put("userIDX", catchData.getUserInfo().getUseridx());
		cv.put("fk_catch", String.valueOf(catchData.getFkCatch()));
		cv.put("speciesIdx", String.valueOf(catchData.getSpeciesIdx()));
		cv.put("speciesName", catchData.getSpeciesName());
		cv.put("baitIdx", String.valueOf(catchData.getBaitIdx()));
		cv.put("baitName", catchData.getBaitName());
		cv.put("catchLength", String.valueOf(catchData.getCatchLength()));
		cv.put("catchWeight", String.valueOf(catchData.getCatchWeight()));
		cv.put("catchNotes", catchData.getCatchNotes());

		if(catchData.getCatchLocation()!=null)
		{
			cv.put("catchLocationLat", String.valueOf(((float)catchData.getCatchLocation().latitude)));
			cv.put("catchLocationLon", String.valueOf(((float)catchData.getCatchLocation().longitude)));
		}

		cv.put("creationTimestamp", String.valueOf(catchData.getCreationTimestamp()));
		cv.put("isPrivateCatch", catchData.getIsPrivateCatch()?"1":"0");
		cv.put("isPrivateLocation", catchData.getIsPrivateLocation()?"1":"0");
		cv.put("submissionStatus", String.valueOf(submissionStatus));


		open();

		try{
			// -1 marks a catch that has not been stored locally yet
			if(catchData.getPkMyCatches()== -1){
				NewCommonFunctions.ImageNameArrayBlob  imageArrayBlobObject = new NewCommonFunctions.ImageNameArrayBlob ();

				// Holds the file name just saved for the current slot; each slot overwrites it
				// before its bytes are stored.
				String imageNamesList = "";

				int numberOfImagesSelected = 0;

				if(catchData.getFirstImage()!=null){
					numberOfImagesSelected++;
					// Slots are saved with indices 0 to 3, matching the first to fourth image.
					imageNamesList = NewCommonFunctions.saveImagesToTempUploadStore(catchData.getUserInfo().getUseridx(), catchData.getFirstImage(), 0);
					imageArrayBlobObject.byteArrayForImageName1 = NewCommonFunctions.convertStringToByteArray(imageNamesList);
					
				}
				if(catchData.getSecondImage()!=null){
					numberOfImagesSelected++;
					imageNamesList = NewCommonFunctions.saveImagesToTempUploadStore(catchData.getUserInfo().getUseridx(), catchData.getSecondImage(), 1);
					imageArrayBlobObject.byteArrayForImageName2 = NewCommonFunctions.convertStringToByteArray(imageNamesList);
				}
				
				if(catchData.getThirdImage()!=null){
					numberOfImagesSelected++;
					imageNamesList = NewCommonFunctions.saveImagesToTempUploadStore(catchData.getUserInfo().getUseridx(), catchData.getThirdImage(), 2);
					imageArrayBlobObject.byteArrayForImageName3 = NewCommonFunctions.convertStringToByteArray(imageNamesList);
				}
				if(catchData.getFourthImage()!=null){
					numberOfImagesSelected++;
					imageNamesList = NewCommonFunctions.saveImagesToTempUploadStore(catchData.getUserInfo().getUseridx(), catchData.getFourthImage(), 3);
					imageArrayBlobObject.byteArrayForImageName4 = NewCommonFunctions.convertStringToByteArray(imageNamesList);
				}

				if(numberOfImagesSelected > 0){
					cv.put("catchImageArrayBlob", NewCommonFunctions.serializeObject(imageArrayBlobObject));
				}

				pkMyCatches = insertData(cv, "t_my_catches");
				catchData.setPkMyCatches(pkMyCatches);
			}
			else{

				int pkMyCatchesFromTable = getPkMyCatchesForFkCatch(String.valueOf(catchData.getFkCatch()));

				if(pkMyCatchesFromTable == 0){
					pkMyCatches = insertData(cv, "t_my_catches");
					catchData.setPkMyCatches(pkMyCatches);
				}
				else{
					if(didUpdatePinToServer){

						String whereClause  = "fk_catch = " + catchData.getFkCatch();
						cv.put("catchStatus", "1");

						numberOfRowsUpdated = db.update("t_my_catches", cv, whereClause, null);

						if(numberOfRowsUpdated == 0)
						{
							Log.e(TAG, "ERROR IN addOrUpdateCatch didUpdatePinToServer(TRUE) db.update rowsUpdated == 0");
						}
						else if(numberOfRowsUpdated == 1){
							int pk_my_catches = getPkMyCatchesForFkCatch(String.valueOf(catchData.getFkCatch()));

							if(pk_my_catches > 0){
								catchData.setPkMyCatches(pk_my_catches);
							}
						}
						else{
							Log.e(TAG, "ERROR IN addOrUpdateCatch didUpdatePinToServer(TRUE) db.update rowsUpdated > 1");
						}
					}
					else{

						int currentCatchSubmissionStatus = getSubmissionStatusForFkCatch(catchData.getFkCatch());

						switch(currentCatchSubmissionStatus){
						case 1:
							String whereClause  = "fk_catch = " + catchData.getFkCatch();

							numberOfRowsUpdated = db.update("t_my_catches", cv, whereClause, null);

							if(numberOfRowsUpdated == 0)
							{
								Log.e(TAG, "ERROR IN addOrUpdateCatchdidUpdatePinToServer(FALSE) db.update rowsUpdated == 0");
							}
							else if(numberOfRowsUpdated == 1){

								int pk_my_catches = getPkMyCatchesForFkCatch(String.valueOf(catchData.getFkCatch()));

								if(pk_my_catches > 0){
									catchData.setPkMyCatches(pk_my_catches);
								}
							}
							else{
								Log.e(TAG, "ERROR IN addOrUpdateCatch didUpdatePinToServer(FALSE) db.update rowsUpdated > 1");
							}

							break;
						case 2:
						case 3:

							// do not update the catch

							break;
						default:

							int pk_my_catches = getPkMyCatchesForFkCatch(String.valueOf(catchData.getFkCatch()));

							if(pk_my_catches > 0){
								catchData.setPkMyCatches(pk_my_catches);
							}

							break;
						}
					}
				}
			}

			updateCatchImagesForCatchData(catchData);
			addOrUpdateCatchSuccessStatus = true;
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return addOrUpdateCatchSuccessStatus;
	}
	

    /**
     * Upsert of a setting by name followed by a t_settings resync, which changes nothing in
     * memory. Returns true unless an exception is thrown, even when the insert fails.
     */
    public boolean addOrUpdateSettingValueForKey(String settingName, String settingValue) {
        ContentValues cv = new ContentValues();
        cv.put("setting_name ", settingName);
        cv.put("setting_value", settingValue);
        String where = "setting_name =?";
        String[] whereArgs = new String[]{settingName};
        boolean didSucceed;

        open();
        try {
            int numberOfRowUpdated = db.update("t_settings", cv, where, whereArgs);
            if (numberOfRowUpdated == 0) {
                //user want to do first insert.
                insertData(cv, "t_settings");
                syncDataFromInternalDB("t_settings");
            } else if (numberOfRowUpdated == 1) {
                syncDataFromInternalDB("t_settings");
            } else {
                Log.e("updateAppData", "More than one row was updated by matching an PRIMARY KEY");
            }
            didSucceed = true;
        } catch (Exception ex) {
            didSucceed = false;
            ex.printStackTrace();
        }
        return didSucceed;
    }

    /**
     * Upsert of the catch row keyed by the catch's local key and user. The values are built again
     * for the insert.
     */
    private boolean updateCatchData(CatchData catchData, int imageType, int userIDX) {
        // The row has to match both the local key and the user, so a catch stored under another
        // userIDX is inserted as a new row instead.
        String where = "pk_my_catches=" + catchData.getPkMyCatches() + " AND userIDX=" + userIDX;
        boolean didSucceed;

        open();
        try {
            // buildContentValuesFromCatchDataModel saves the first image to the temp upload store
            // on every call, so an update that matches nothing followed by the insert saves it
            // twice.
            int numberOfRowUpdated = db.update("t_my_catches", buildContentValuesFromCatchDataModel(catchData, imageType), where, null);
            if (numberOfRowUpdated == 0) {
                //user want to do first insert.
                insertData(buildContentValuesFromCatchDataModel(catchData, imageType), "t_my_catches");
                syncDataFromInternalDB("t_my_catches");
            } else if (numberOfRowUpdated == 1) {
                syncDataFromInternalDB("t_my_catches");
            } else {
                Log.e("updateAppData", "More than one row was updated by matching an PRIMARY KEY");
            }
            didSucceed = true;
        } catch (Exception ex) {
            didSucceed = false;
            ex.printStackTrace();
        }
        return didSucceed;
    }

    /**
     * Returns the value column of the key's first row, or null when the key is missing or the
     * query fails.
     */
    public String getSettingValueForKeyDatabase(String settingName) {
        String result = null;
        Cursor c = null;
        try {
            String orderBy = null;
            String selection = "setting_name=?";
            String[] columns = null;
            String[] selectionArgs = new String[]{settingName};
            String groupBy = null;
            String having = null;
            c = db.query("t_settings", columns, selection, selectionArgs, groupBy, having, orderBy, null);
            c.moveToFirst();
            if (c.getCount() > 0) {
                result = c.getString(2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Inserts up to four t_my_catch_images rows, one per non-empty name, using the big-thumb form
     * of each name unless CommonFunctions reports it already is one. Unlike
     * updateCatchImagesForCatchData an empty slot does not stop later names, and fk_catch is
     * filled with the catch's local key. Always returns true.
     */
    private boolean insertMyCatchDataImages(CatchData catchData, String tableName) {

        ContentValues[] imageCv = new ContentValues[4];//There can be max 4 images in one catch.
        for (int i = 0; i < 4; i++) {
            imageCv[i] = new ContentValues();
            imageCv[i].put("fk_catch", catchData.getPkMyCatches());
            switch (i) {
                case 0:
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getFirstImageName())) {
                        if (!CommonFunctions.checkIfBigThumbImage(catchData.getFirstImageName())) {
                            String bigThumbImageName = CommonFunctions.getBigThumbImageName(catchData.getFirstImageName());
                            imageCv[i].put("imageName", bigThumbImageName);
                        } else {
                            imageCv[i].put("imageName", catchData.getFirstImageName());
                        }
                        insertData(imageCv[i], tableName);
                    }
                    break;
                case 1:
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getSecondImageName())) {
                        if (!CommonFunctions.checkIfBigThumbImage(catchData.getSecondImageName())) {
                            String bigThumbImageName = CommonFunctions.getBigThumbImageName(catchData.getSecondImageName());
                            imageCv[i].put("imageName", bigThumbImageName);
                        } else {
                            imageCv[i].put("imageName", catchData.getSecondImageName());
                        }
                        insertData(imageCv[i], tableName);
                    }
                    break;
                case 2:
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getThirdImageName())) {
                        if (!CommonFunctions.checkIfBigThumbImage(catchData.getThirdImageName())) {
                            String bigThumbImageName = CommonFunctions.getBigThumbImageName(catchData.getThirdImageName());
                            imageCv[i].put("imageName", bigThumbImageName);
                        } else {
                            imageCv[i].put("imageName", catchData.getThirdImageName());
                        }
                        insertData(imageCv[i], tableName);
                    }
                    break;
                case 3:
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getFourthImageName())) {
                        if (!CommonFunctions.checkIfBigThumbImage(catchData.getFourthImageName())) {
                            String bigThumbImageName = CommonFunctions.getBigThumbImageName(catchData.getFourthImageName());
                            imageCv[i].put("imageName", bigThumbImageName);
                        } else {
                            imageCv[i].put("imageName", catchData.getFourthImageName());
                        }
                        insertData(imageCv[i], tableName);
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Replaces a catch's image rows, keyed by its local key, after marking t_images entries the
     * catch no longer uses, and then upserts the catch row through updateCatchData. The return
     * value covers only the image steps; the row upsert's result is not part of it.
     */
    public boolean updateMyCatchData(CatchData catchData, int imageType, int userIDX) {
        //delete old catch data
        String where = "fk_catch=" + catchData.getPkMyCatches();

        open();

        Cursor cursorData = null;
        boolean didSucceed = true;

        try {
            String orderBy = null;
            String[] columns = null;
            String groupBy = null;
            String having = null;

            //Images might be modified so delete them first and then create new ones.
            cursorData = db.query("t_my_catch_images", columns, where, null, groupBy, having, orderBy);

            //Mark t_images records that are not contained in catch data as unused
            sychronizeImageTableDB(cursorData, catchData);

            //DELETE ALL CATCH IMAGES USING MY CATCH PRIMARY KEY
            db.delete("t_my_catch_images", where, null);//Delete all images of catch.
            // The new rows go in only after the old names were compared against t_images and
            // deleted, since the comparison reads the rows being replaced.
            insertMyCatchDataImages(catchData, "t_my_catch_images");
        } catch (Exception e) {
            e.printStackTrace();
            didSucceed = false;
        } finally {
            if (cursorData != null && !cursorData.isClosed()) {
                cursorData.close();
            }
        }

        // Runs after the finally, so the catch row is upserted even when the image steps failed.
        updateCatchData(catchData, imageType, userIDX);

        return didSucceed;
    }

    /**
     * Sets status '0' in t_images for each name stored for the catch, column index 2 of c, that is
     * not among the catch's current names in big-thumb form. Example: stored A and B with current
     * names mapping to A, so only B is marked. Names absent from t_images are skipped, and the
     * caller owns and closes c.
     */
    private void sychronizeImageTableDB(Cursor c, CatchData catchData) {
        Cursor cursorNext = null;
        tempCount++;
        ArrayList<String> currentImages = new ArrayList<>();
        if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getFirstImageName())) {
            currentImages.add(CommonFunctions.getBigThumbImageName(catchData.getFirstImageName()));

        }
        if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getSecondImageName())) {
            currentImages.add(CommonFunctions.getBigThumbImageName(catchData.getSecondImageName()));
        }
        if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getThirdImageName())) {
            currentImages.add(CommonFunctions.getBigThumbImageName(catchData.getThirdImageName()));
        }
        if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getFourthImageName())) {
            currentImages.add(CommonFunctions.getBigThumbImageName(catchData.getFourthImageName()));
        }

        for (boolean next = c.moveToFirst(); next; next = c.moveToNext()) {
            if (validateDBvalues(c, 2)) {
                String imageName = c.getString(2);
                if (!currentImages.contains(imageName)) {
                    String where = "image_name=?";
                    String[] whereArgs = new String[]{imageName};

                    try {
                        String orderBy = null;
                        String[] columns = null;
                        String groupBy = null;
                        String having = null;
                        String selection = where;
                        String[] selectionArgs = whereArgs;

                        // The lookup only decides whether an update is needed; the update then
                        // uses the same condition.
                        cursorNext = db.query("t_images", columns, selection, selectionArgs, groupBy, having, orderBy);
                        ContentValues cv = new ContentValues();
                        cv.put("status", "0");
                        if (cursorNext.getCount() > 0) {
                            // Mark the image as no longer used by this catch.
                            db.update("t_images", cv, where, whereArgs);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursorNext != null && !cursorNext.isClosed()) {
                            cursorNext.close();
                        }
                    }
                }
            }
        }
    }

    /**
     * Upserts the species JSON under 'speciesJsonString', the key getSpeciesListFromDatabase
     * reads.
     */
    public void updateSpeciesJSONSortSetting(String speciesJsonString) {
        String valueString = speciesJsonString;
        String settingName = "speciesJsonString";
        ContentValues cv = new ContentValues();
        cv.put("setting_name", settingName);
        cv.put("setting_value", valueString);
        try {
            String where = "setting_name='" + settingName + "'";
            //Update will return number of rows that was updated.
            int numberOfRowUpdated = db.update("t_settings", cv, where, null);
            if (numberOfRowUpdated == 0) {
                //user want to do first insert.
                insertData(cv, "t_settings");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Upserts the bait JSON under 'baitsJsonString', the key getBaitsListFromDatabase reads.
     */
    public void updateBaitJSONSortSetting(String baitJsonString) {
        String valueString = baitJsonString;
        String settingName = "baitsJsonString";
        ContentValues cv = new ContentValues();
        cv.put("setting_name", settingName);
        cv.put("setting_value", valueString);
        try {
            String where = "setting_name='" + settingName + "'";
            //Update will return number of rows that was updated.
            int numberOfRowUpdated = db.update("t_settings", cv, where, null);
            if (numberOfRowUpdated == 0) {
                //user want to do first insert.
                insertData(cv, "t_settings");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Upserts a t_connected_sonars row keyed by MAC address, renaming a known sonar or adding a
     * new one.
     */
    public void updateSonarName(String sonarName, String sonarMacAddress) {
        ContentValues cv = new ContentValues();
        cv.put("sonar_name", sonarName);
        cv.put("sonar_mac_address", sonarMacAddress);

        try {
            String where = "sonar_mac_address=?";
            //Update will return number of rows that was updated.
            int numberOfRowUpdated = db.update("t_connected_sonars", cv, where, new String[]{sonarMacAddress});
            if (numberOfRowUpdated == 0) {
                insertData(cv, "t_connected_sonars");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lists every stored sonar with name and MAC address; an empty table still passes the do-while
     * once and the getCount() test keeps it from adding an entry.
     */
    public ArrayList<ConnectedSonarData> getConnectedSonars() {
        ArrayList<ConnectedSonarData> sonarNameAndMacAddressArrayList = new ArrayList<ConnectedSonarData>();
        Cursor cursor = null;
        try {
            String query = "SELECT sonar_name, sonar_mac_address from t_connected_sonars";
            if (CommonFunctions.checkForNonEmptyAndNonNullString(query)) {
                cursor = db.rawQuery(query, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    do {
                        ConnectedSonarData connectedSonarData = new ConnectedSonarData();
                        if (cursor.getCount() > 0) {
                            if (validateDBvalues(cursor, 0)) {
                                connectedSonarData.setSonarName(cursor.getString(0));
                            }
                            if (validateDBvalues(cursor, 1)) {
                                connectedSonarData.setSonarMacAddress(cursor.getString(1));
                            }
                            sonarNameAndMacAddressArrayList.add(connectedSonarData);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sonarNameAndMacAddressArrayList;
    }

    /**
     * Upserts the single app row pk_app_data = 1 from the model and then reloads
     * AppInstanceData.myAppData from the table, so the in-memory copy matches what is stored.
     * Returns false only on an exception.
     */
    public boolean updateAppDataFromModel(AppDataModel appData) {
        open();
        boolean returnValue = true;
        try {
            ContentValues cv = buildContentValuesFromAppDataModel(appData);
            String where = "pk_app_data = 1";
            int numberUpdated = db.update("t_app_data", cv, where, null);
            if (numberUpdated == 0) {
                insertData(cv, "t_app_data");
            } else if (numberUpdated == 1) {
                //Success.
            } else {
                Log.e("updateAppData", "More than one row was updated by matching an PRIMARY KEY");
            }
            // Runs after an insert as well, so the model is refilled from whichever row the table
            // returns first.
            syncDataFromInternalDB("t_app_data");
        } catch (Exception e) {
            e.printStackTrace();
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Maps ImageData onto the t_images columns by name.
     */
    private ContentValues buildContentValuesFromImageDataModel(ImageData imageData) {
        ContentValues cv = new ContentValues();
        cv.put("image_name", imageData.getImageName());
        cv.put("creation_timestamp", Double.valueOf(imageData.getCreationTimestamp()));
        cv.put("image_size", imageData.getImageSize());
        cv.put("status", imageData.getStatus());
        return cv;
    }

    /**
     * Upserts a t_images row keyed by image_name; a name matching several rows updates all of them
     * and logs it.
     */
    public boolean updateImageData(ImageData imageData) {
        boolean returnValue = true;
        String imageName = imageData.getImageName();
        String where = "image_name=?";
        String[] whereArgs = new String[]{imageName};

        open();

        try {
            int updateNumber = db.update("t_images", buildContentValuesFromImageDataModel(imageData), where, whereArgs);
            if (updateNumber == 0) {
                insertData(buildContentValuesFromImageDataModel(imageData), "t_images");
            } else if (updateNumber == 1) {
                //Success.
            } else {
                Log.e("updateImageData", "More than one image name was updated");
            }
        } catch (Exception e) {
            e.printStackTrace();
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Copies the database file to the root of external storage under the same file name, picking
     * the internal path by AppInstanceData.isProVersion. When storage is not writable or the file
     * is missing it only logs, and any exception is logged as a warning.
     */
    public void copyDatabaseFromInternalToExternal() {
        try {
            File externalDir = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            if (externalDir.canWrite()) {
                String DBpath;
                if (AppInstanceData.isProVersion) {
                    DBpath = "/data/com.velnevel.fishhunter/databases/" + DATABASE_NAME;
                } else {
                    DBpath = "/data/com.velnevel.fishhunterlite/databases/" + DATABASE_NAME;
                }
                String DBbackupPath = DATABASE_NAME;
                File currentDB = new File(data, DBpath);
                File backupDB = new File(externalDir, DBbackupPath);

                if (currentDB.exists()) {
                    FileInputStream fis = null;
                    FileOutputStream fos = null;
                    try {
                        fis = new FileInputStream(currentDB);
                        FileChannel inChannel = fis.getChannel();
                        fos = new FileOutputStream(backupDB);
                        FileChannel dst = fos.getChannel();
                        // transferFrom copies the whole file, from position 0 through its current
                        // size, in one call.
                        dst.transferFrom(inChannel, 0, inChannel.size());
                        inChannel.close();
                        dst.close();
                    } finally {
                        try {
                            if (fis != null) fis.close();
                        } finally {
                            if (fos != null) fos.close();
                        }
                    }
                } else {
                    Timber.e("sql could not be found in internal path:DBpath=%s", DBpath);
                }

            } else {
                Timber.e("write permission is needed");
            }
        } catch (Exception e) {
            Timber.w(e);
        }
    }

    /**
     * True when t_my_likes holds a row for this object type, object id and user; the catch readers
     * pass type 10 and the pin readers type 20.
     */
    public boolean checkIfLikeExistsForUser(int likedObjectType, int likedObjectIDX, int likedByUserIDX) {
        Cursor cursor = null;
        boolean likeExistenceResult = false;
        try {
            String query = "SELECT pk_my_like FROM t_my_likes WHERE likedObjectType = " + likedObjectType + " and likeIDX = " + likedObjectIDX + " and userIDX = " + likedByUserIDX + " LIMIT 1";
            cursor = db.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        if (validateDBvalues(cursor, 0)) {
                            likeExistenceResult = true;
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return likeExistenceResult;
    }

    /**
     * Inserts a like row stamped with the current Unix time; always returns true, even when the
     * insert fails.
     */
    public boolean addToLikeTableForUser(LikeData likeData) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("fklike", likeData.fklike);
            cv.put("userIDX", likeData.userIDX);
            cv.put("likedObjectType", likeData.likedObjectType);
            cv.put("submissionStatus", likeData.submissionStatus);
            cv.put("likeIDX", likeData.likeIDX);
            cv.put("creationTimestamp", Double.valueOf("" + CommonFunctions.getUnixTimestamp()));

            db.insert("t_my_likes", null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Stores the server key and status on the like row with pkMyLike; true when any row changed.
     */
    public boolean updateLikeInLikeTable(LikeData likeData) {
        boolean result = false;

        ContentValues cv = new ContentValues();
        cv.put("fklike", likeData.fklike);
        cv.put("submissionStatus", likeData.submissionStatus);

        try {
            String where = "pk_my_like='" + likeData.pkMyLike + "'";
            int affectedRows = db.update("t_my_likes", cv, where, null);
            if (affectedRows > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns every like row with submissionStatus 0, columns mapped by position; skipped columns
     * keep the LikeData defaults.
     */
    public ArrayList<LikeData> getLikeForSubmissionFromDatabase() {
        ArrayList<LikeData> likeDataArrayList = new ArrayList<>();
        Cursor cursor = null;
        try {
            String query = "SELECT pk_my_like,fklike,userIDX,likedObjectType,submissionStatus,likeIDX,creationTimestamp FROM t_my_likes WHERE submissionStatus=0";
            if (CommonFunctions.checkForNonEmptyAndNonNullString(query)) {
                cursor = db.rawQuery(query, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    do {
                        LikeData likeData = new LikeData();
                        if (cursor.getCount() > 0) {
                            if (validateDBvalues(cursor, 0)) {
                                likeData.pkMyLike = cursor.getInt(0);
                            }
                            if (validateDBvalues(cursor, 1)) {
                                likeData.fklike = cursor.getInt(1);
                            }
                            if (validateDBvalues(cursor, 2)) {
                                likeData.userIDX = cursor.getInt(2);
                            }
                            if (validateDBvalues(cursor, 3)) {
                                likeData.likedObjectType = cursor.getInt(3);
                            }
                            if (validateDBvalues(cursor, 4)) {
                                likeData.submissionStatus = cursor.getInt(4);
                            }
                            if (validateDBvalues(cursor, 5)) {
                                likeData.likeIDX = cursor.getInt(5);
                            }
                            if (validateDBvalues(cursor, 6)) {
                                likeData.likeDate = cursor.getDouble(6);
                            }
                            likeDataArrayList.add(likeData);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return likeDataArrayList;
    }

    /**
     * Inserts a count row without checking for an existing one;
     * checkIfNumberOfLikesExistToDatabase and updateNumberOfLikesTable cover the existing case.
     * Returns true unless an exception is thrown.
     */
    public boolean addToNumberOfLikesTable(int catchIDX, int likedObjectType, int numberOfLikes) {
        boolean wasInsertSuccessful = false;
        try {
            ContentValues numberOfLikesContentValues = new ContentValues();
            numberOfLikesContentValues.put("likedObjectType", likedObjectType);
            numberOfLikesContentValues.put("likeIDX", catchIDX);
            numberOfLikesContentValues.put("numberOfLikes", numberOfLikes);
            db.insert("t_number_of_likes", null, numberOfLikesContentValues);
            wasInsertSuccessful = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return wasInsertSuccessful;
    }

	/**
	 * True when a like-count row exists for the object id and type.
	 */
	public boolean checkIfNumberOfLikesExistToDatabase(int likeIDX, int likedObjectType){

		boolean hasFound = false;
		Cursor cursor = null;

		try {

			String query = "SELECT pk_number_of_likes FROM t_number_of_likes WHERE likeIDX = " + likeIDX + " and likedObjectType = '"+likedObjectType+"'" ;

			cursor = db.rawQuery(query, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						if(validateDBvalues(cursor, 0))
							hasFound = true;
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return hasFound;
	}

	/**
	 * Overwrites numberOfLikes for the id and type; true when any row changed.
	 */
	public boolean updateNumberOfLikesTable(int likeIDX, int likedObjectType, int numberOfLikes) {

		ContentValues values = new ContentValues();
		values.put("numberOfLikes", numberOfLikes);

		boolean hasUpdated = false;
		try {
			if(db.update("t_number_of_likes", values,
					"likeIDX='" + likeIDX
					+"' and likedObjectType = '"+likedObjectType+"'",
					null) > 0)
				hasUpdated = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hasUpdated;
	}

	/**
	 * Returns the stored like count for the id and type, or 0 when there is none.
	 */
	public int getNumberOfLikesFromDatabase(int likeIDX, int likedObjectType){
		int numberOfLikes = 0;

		Cursor cursor = null;

		try {

			String query = "SELECT numberOfLikes FROM t_number_of_likes WHERE likeIDX = " + likeIDX +
					" and likedObjectType = '"+likedObjectType+"' LIMIT 1" ;

			cursor = db.rawQuery(query, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						if(validateDBvalues(cursor, 0))
							numberOfLikes = cursor.getInt(0);
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return numberOfLikes;
	}

	/**
	 * Inserts a rating row whose rateDate is turned into a timestamp before storing; always
	 * returns true.
	 */
	public boolean addToRateTableForUser(RateData data){

		try {
			ContentValues values = new ContentValues();
			values.put("fkRating", data.fk_rating);
			values.put("ratedObjectType", data.ratedObjectType);
			values.put("rateIDX", data.rateIDX);
			values.put("userIDX", data.userIDX);
			values.put("submissionStatus", data.submissionStatus);
			values.put("rateValue", data.rateValue);
			
			double rateDateTimeStamp  = NewCommonFunctions.getTimeStampFromDate(data.rateDate);
			values.put("creationTimestamp", Double.valueOf(rateDateTimeStamp+""));


			db.insert("t_my_ratings", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Boolean setting 'hasInstanceConnectedToSonar', false by default and never written back when
	 * its row is missing.
	 */
	public boolean checkIfInstanceHasConnectedToSonar() {
		return getSettingTableValueAndInsertOnFail("hasInstanceConnectedToSonar", false);
	}

	/**
	 * Stores true under the same key, inserting the row when it does not exist yet.
	 */
	public void setInstanceHasConnectedToSonar() {
		inserSettingValueToSettingTableDB("hasInstanceConnectedToSonar", true);
		
	}

	public void setLastConnectedSonarMacAddress(String lastConnectedSonarMacAddressString) {
		inserSettingValueToSettingTableDB("lastConnectedSonarMacAddress", lastConnectedSonarMacAddressString);		
	}
	
	   /**
	    * Returns null instead of an empty string when no address is stored, since
	    * getSettingTableValue yields '' for a missing key.
	    */
	   public String getLastConnectedSonarMacAddress(){
	    	String reValue = getSettingTableValue("lastConnectedSonarMacAddress");
	    	if(!CommonFunctions.checkForNonEmptyAndNonNullString(reValue))
	    		return null;
	    	return reValue;
	    }


	/**
	 * True when a rating row exists for the type, id and user.
	 */
	public boolean checkIfRateExistsForUser( int ratedObjectType, int rateIDX, int userIDX) {
		boolean hasFound = false;
		Cursor cursor = null;

		try {
			String query = "SELECT pk_rating FROM t_my_ratings WHERE ratedObjectType = "+ratedObjectType
					+" and rateIDX = "+rateIDX+ " and userIDX = "+userIDX+" LIMIT 1" ;


			cursor = db.rawQuery(query, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						if(validateDBvalues(cursor, 0))
							hasFound = true;
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return hasFound;
	}

	/**
	 * Returns the user's rating for an object, where a negative ratedObjectType ignores the type.
	 * It returns null only when the cursor is null or the query fails; with no matching row it
	 * returns an empty RateData, because one is created before the row-count check.
	 */
	public RateData getRateForUserFromDatabase( int ratedObjectType, int rateIDX, int userIDX) {
		RateData data = null;
		Cursor cursor = null;
		try {

			String query = "SELECT pk_rating,fkRating,ratedObjectType,rateIDX,userIDX,submissionStatus,rateValue,creationTimestamp"
					+" FROM t_my_ratings WHERE "
					+"ratedObjectType = "+ratedObjectType+" and "
					+"rateIDX = "+rateIDX+ " and "
					+"userIDX = "+userIDX+" LIMIT 1" ;
			// a negative object type matches ratings of any type
			if(ratedObjectType < 0)
				query = "SELECT pk_rating,fkRating,ratedObjectType,rateIDX,userIDX,submissionStatus,rateValue,creationTimestamp"
						+" FROM t_my_ratings WHERE "
						+"rateIDX = "+rateIDX+ " and "
						+"userIDX = "+userIDX+" LIMIT 1" ;


			if(CommonFunctions.checkForNonEmptyAndNonNullString(query)){
				cursor = db.rawQuery(query, null);
				if (cursor != null) {
					cursor.moveToFirst(); 
					do {
						data = new RateData();
						if(cursor.getCount()>0){

							if(validateDBvalues(cursor, 0))
								data.pk_rating = cursor.getInt(0);

							if(validateDBvalues(cursor, 1))
								data.fk_rating = cursor.getInt(1);

							if(validateDBvalues(cursor, 2))
								data.ratedObjectType = cursor.getInt(2);
							
							if(validateDBvalues(cursor, 3))
								data.rateIDX = cursor.getInt(3);

							if(validateDBvalues(cursor, 4))
								data.userIDX = cursor.getInt(4);

							if(validateDBvalues(cursor, 5))
								data.submissionStatus = cursor.getInt(5);

							if(validateDBvalues(cursor, 6))
								data.rateValue = cursor.getInt(6);

							// The stored seconds are cut to long before they become a Date.
							if(validateDBvalues(cursor, 7))
								data.rateDate = NewCommonFunctions.getDateFromTimeStamp((long)cursor.getDouble(7));

						}
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return data;
	}
	
	/**
	 * Returns every rating row with submissionStatus 0; with none the list is empty.
	 */
	public ArrayList<RateData> getRateForSubmissionFromDatabase() {
		ArrayList<RateData> rateDataArray = new ArrayList<RateData>();
		Cursor cursor = null;
		try {

			String query = "SELECT pk_rating,fkRating,ratedObjectType,rateIDX,userIDX,submissionStatus,rateValue,creationTimestamp"
					+" FROM t_my_ratings WHERE "
					+"submissionStatus=0";

			if(CommonFunctions.checkForNonEmptyAndNonNullString(query)){
				cursor = db.rawQuery(query, null);
				if (cursor != null) {
					cursor.moveToFirst(); 
					do {
						RateData data = new RateData();
						
						if(cursor.getCount()>0){

							if(validateDBvalues(cursor, 0))
								data.pk_rating = cursor.getInt(0);

							if(validateDBvalues(cursor, 1))
								data.fk_rating = cursor.getInt(1);

							if(validateDBvalues(cursor, 2))
								data.ratedObjectType = cursor.getInt(2);							

							if(validateDBvalues(cursor, 3))
								data.rateIDX = cursor.getInt(3);

							if(validateDBvalues(cursor, 4))
								data.userIDX = cursor.getInt(4);

							if(validateDBvalues(cursor, 5))
								data.submissionStatus = cursor.getInt(5);

							if(validateDBvalues(cursor, 6))
								data.rateValue = cursor.getInt(6);

							if(validateDBvalues(cursor, 7))
								data.rateDate = NewCommonFunctions.getDateFromTimeStamp((long)cursor.getDouble(7));

							rateDataArray.add(data);
						}
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return rateDataArray;
	}
	
	/**
	 * Stores the server key and status on the rating with pk_rating; true when any row changed.
	 */
	public boolean updateRateInRateTable(RateData data) {

		ContentValues values = new ContentValues();
		values.put("fkRating", data.fk_rating);
		values.put("submissionStatus", data.submissionStatus);
		boolean hasUpdated = false;
		try {
			if(db.update("t_my_ratings", values, "pk_rating='" + data.pk_rating+"'", null) > 0)
				hasUpdated = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hasUpdated;
	}

	/**
	 * True when an average-rating row exists for the type and id.
	 */
	public boolean checkIfAverageRateExists(int ratedObjectType, int rateIDX) {
		boolean hasFound = false;
		Cursor cursor = null;

		try {
			String query = "SELECT pk_average_rating FROM t_average_ratings"
					+ " WHERE ratedObjectType = "+ratedObjectType+
					" and rateIDX = "+rateIDX+ 
				    "  LIMIT 1" ;


			cursor = db.rawQuery(query, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						if(validateDBvalues(cursor, 0))
							hasFound = true;
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return hasFound;
	}

	/**
	 * Returns the stored average for the type and id, 0 when there is none; the catch and pin
	 * readers attach it to each row.
	 */
	public float getAverageRate(int ratedObjectType, int rateIDX) {

		float rateValue = 0;
		Cursor cursor = null;

		try {

			String query = "SELECT rateValue FROM t_average_ratings"
					+ " WHERE ratedObjectType = "+ratedObjectType
					+" and rateIDX = "+rateIDX+ 
					"  LIMIT 1" ;

			cursor = db.rawQuery(query, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						if(validateDBvalues(cursor, 0))
							rateValue = cursor.getFloat(0);
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return rateValue;
	}

	/**
	 * Inserts an average-rating row without checking for an existing one; always returns true.
	 */
	public boolean addToAverageRateTable(int ratedObjectType, int rateIDX, float rateValue) {

		try {
			ContentValues values = new ContentValues();
			values.put("ratedObjectType", ratedObjectType);
			values.put("rateIDX", rateIDX);
			values.put("rateValue", rateValue);
			
			db.insert("t_average_ratings", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Overwrites the average for the type and id; true when any row changed.
	 */
	public boolean updateAverageRate(int ratedObjectType, int rateIDX,  float rateValue) {

		ContentValues values = new ContentValues();
		values.put("rateValue", rateValue);
		boolean hasUpdated = false;
		try {
			if(db.update("t_average_ratings", values, 
					"ratedObjectType='" + ratedObjectType
					+ "' AND rateIDX ='"+rateIDX+ "'", null) > 0)
				hasUpdated = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hasUpdated;
	}
	
	/**
	 * Reopens a writable connection into db and deletes every row of t_user_data and t_my_catches;
	 * other tables keep their rows.
	 */
	public void deleteAll() {

		try {

			db = getWritableDatabase();
			db.delete("t_user_data", null, null);

			db.delete("t_my_catches", null, null);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	  
	  /**
	   * Inserts one scan row; ContentValues stores didStart as 1 or 0. True unless an exception is
	   * thrown.
	   */
	  public boolean addToSonarScanTable(boolean didStart, double creation_timestamp, String single_scan) {

			boolean hasInsertSuccess = false;
			try {
				ContentValues values = new ContentValues();
				values.put("didStart", didStart);
				values.put("creation_timestamp", creation_timestamp);
				values.put("single_scan", single_scan);


				db.insert("t_sonar_scan", null, values);
				hasInsertSuccess = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return hasInsertSuccess;
	  }

	/**
	 * Adds a temp image name keyed by the pin's local key in column fkMyPins; true unless an
	 * exception is thrown.
	 */
	public boolean addSingleImageToTempPinImagesByPkMyPins(String imageName, String pk_my_pins) {
		boolean hasInsertSuccess = false;
		try {
			ContentValues values = new ContentValues();
			values.put("fkMyPins", pk_my_pins);
			values.put("imageName", imageName);


			db.insert("t_temp_pin_images", null, values);
			hasInsertSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hasInsertSuccess;
	}
	
	/**
	 * Deletes every temp image name for the local key; true unless an exception is thrown.
	 */
	public boolean deleteTempPinImageNames(String pk_my_pins) {
		boolean hasDeleted = false;
		try {
			db.delete("t_temp_pin_images", "fkMyPins = ?", new String[] { pk_my_pins });
			hasDeleted = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hasDeleted;
	}
	
	/**
	 * Returns the temp image names for a local key, or null, not an empty list, when none exist or
	 * the query fails.
	 */
	public ArrayList<String> getTempPinImageNames(String fk_my_pins) {

		Cursor cursor = null;
		ArrayList<String> imageNames = null;
		try {

			String query = "select imageName from t_temp_pin_images where fkMyPins=?";
			if(CommonFunctions.checkForNonEmptyAndNonNullString(query)){
				cursor = db.rawQuery(query, new String[] { fk_my_pins });

				if (cursor != null && cursor.moveToFirst()) {
					imageNames = new ArrayList<String>();
					do {
						if(validateDBvalues(cursor, 0))
							imageNames.add(cursor.getString(0));
					} while (cursor.moveToNext());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return imageNames;
	}

	// Share table
	public  boolean  addToShareTableForUser(ShareData shareData) {
		// Inserts a share row stamped with the current time in seconds; true unless an exception
		// is thrown.
		boolean success = false;
		try {
			ContentValues addShareValues = new ContentValues();
			addShareValues.put("userIDX", shareData.userIDX);
			addShareValues.put("fkShare", shareData.fkShare);
			addShareValues.put("sharedObjectType", shareData.sharedObjectType );
			addShareValues.put("shareType", shareData.shareType);
			addShareValues.put("shareIDX", shareData.shareIDX);
			addShareValues.put("submissionStatus", shareData.submissionStatus);
			addShareValues.put("creationTimestamp", NewCommonFunctions.getUnixTimestampInSeconds());
			
			db.insert("t_my_shares", null, addShareValues);
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;

	}
	
	/**
	 * Stores the server key and status on the share with pk_share; true when any row changed.
	 */
	public  boolean  updateShareInShareTable(ShareData shareData) {
		boolean success = false;
		ContentValues updateShareValues = new ContentValues();
		updateShareValues.put("fkShare", shareData.fkShare);
		updateShareValues.put("submissionStatus", shareData.submissionStatus);
		try {
			 int rowsAffected  = db.update("t_my_shares", updateShareValues, "pk_share="+"'"+shareData.pk_share+"'", null);
			 if (rowsAffected > 0) {
					success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;

	}
	
	/**
	 * True when a share row exists for the type, id and user in shareData; a negative type ignores
	 * the type.
	 */
	public boolean checkIfShareExists(ShareData shareData) {
		boolean answer = false;
		Cursor cursor = null;
		try {
			String selectQuery = "";
			selectQuery = "SELECT pk_share FROM t_my_shares WHERE " + "sharedObjectType = " + shareData.sharedObjectType + " and shareIDX = " + shareData.shareIDX +" and userIDX = "+ shareData.userIDX+ " LIMIT 1"; 
			if (shareData.sharedObjectType < 0) { // negative object type: match any object type
				selectQuery = "SELECT pk_share FROM t_my_shares WHERE " +  "shareIDX = " + shareData.shareIDX +" and userIDX = "+ shareData.userIDX+ " LIMIT 1"; 
			}
			cursor = db.rawQuery(selectQuery, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						if (validateDBvalues(cursor, 0) == true) {
							answer=true;
						}
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return answer;
	}
	/**
	 * True when any share row carries the given fkShare.
	 */
	public boolean checkIfShareExistsForFkShare(ShareData shareData) {
		boolean answer = false;
		Cursor cursor = null;
		try {
			String selectQuery = "";
			selectQuery = "SELECT pk_share FROM t_my_shares WHERE " + "fkShare =" + shareData.fkShare +	" LIMIT 1"; 
			cursor = db.rawQuery(selectQuery, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						if (validateDBvalues(cursor, 0) == true) {
							answer=true;
						}
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return answer;
	}
	/**
	 * Parameter form of checkIfShareExists; the catch readers pass type 10 and the pin readers
	 * type 20 with the current user's idx.
	 */
	public boolean checkIfShareExistsForUser(int sharedObjectType,int shareIDX,int userIDX) {
		boolean answer = false;
		Cursor cursor = null;
		try {
			String selectQuery = "";
			selectQuery = "SELECT pk_share FROM t_my_shares WHERE " + "sharedObjectType = " + sharedObjectType + " and shareIDX = " + shareIDX +" and userIDX = "+ userIDX+ " LIMIT 1"; 
			if (sharedObjectType < 0) { // negative object type: match any object type
				selectQuery = "SELECT pk_share FROM t_my_shares WHERE " +  "shareIDX = " + shareIDX +" and userIDX = "+ userIDX+ " LIMIT 1"; 
			}
			cursor = db.rawQuery(selectQuery, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						if (validateDBvalues(cursor, 0) == true) {
							answer=true;
						}
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return answer;
	}
	
	/**
	 * Returns the user's shares newest first, all statuses for -1 or the exact one otherwise, with
	 * columns 0 to 6 copied when present.
	 */
	public ArrayList<ShareData> getSharesForUser(int userIDX,int submissionStatus) {
		ArrayList<ShareData> arr = new ArrayList<ShareData>();
		String selectQuery="";
		if (submissionStatus == -1) {
			selectQuery = "SELECT userIDX,fkShare, submissionStatus,pk_share,sharedObjectType,shareType,shareIDX,creationTimestamp"
		                                               +	" from t_my_shares where userIDX = "+ userIDX+" order by creationTimestamp DESC";
		}
		else {
			selectQuery = "SELECT userIDX, fkShare, submissionStatus,pk_share,sharedObjectType,shareType,shareIDX,creationTimestamp"
                   +" from t_my_shares where userIDX = "+ userIDX +" and submissionStatus = "+submissionStatus+" order by creationTimestamp DESC";
		}
		Cursor cursor = null;
		try {
			if (CommonFunctions.checkForNonEmptyAndNonNullString(selectQuery))  {
				cursor = db.rawQuery(selectQuery, null);
				if (cursor != null) {
					cursor.moveToFirst();
					do {
						ShareData shareData = new ShareData();
						if (cursor.getCount() >= 1) {
							int i = 0;
							if (validateDBvalues(cursor, i) == true)
								shareData.userIDX = cursor.getInt(i);
							i = 1;
							if (validateDBvalues(cursor, i) == true)
								shareData.fkShare = cursor.getInt(i);
							i = 2;
							if (validateDBvalues(cursor, i) == true)
								shareData.submissionStatus = cursor.getInt(i);
							i = 3;
							if (validateDBvalues(cursor, i) == true)
								shareData.pk_share = cursor.getInt(i);
							i = 4;
							if (validateDBvalues(cursor, i) == true)
								shareData.sharedObjectType = cursor.getInt(i);
							i = 5;
							if (validateDBvalues(cursor, i) == true)
								shareData.shareType = cursor.getInt(i);
							i = 6;
							if (validateDBvalues(cursor, i) == true)
								shareData.shareIDX = cursor.getInt(i);
							i = 7;
							validateDBvalues(cursor, i);
							arr.add(shareData);
						}
					} while (cursor.moveToNext());
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return arr;
	}
	/**
	 * Returns the user's shares for one object type and id, newest first, mapped the same way as
	 * getSharesForUser.
	 */
	public ArrayList<ShareData> getSharesForUserAndShareIDX(int sharedObjectType,int userIDX,int shareIDX) {
		ArrayList<ShareData> arr = new ArrayList<ShareData>();
		String selectQuery="";
		selectQuery = "SELECT userIDX,fkShare,submissionStatus,pk_share,sharedObjectType,shareType,shareIDX,creationTimestamp"
                 +" from t_my_shares where userIDX = "+ userIDX +" and sharedObjectType = "+sharedObjectType+" and shareIDX = "+shareIDX+" order by creationTimestamp DESC";
		Cursor cursor = null;
		try {
			if (CommonFunctions.checkForNonEmptyAndNonNullString(selectQuery))  {
				cursor = db.rawQuery(selectQuery, null);
				if (cursor != null) {
					cursor.moveToFirst();
					do {
						ShareData shareData = new ShareData();
						if (cursor.getCount() >= 1) {
							int i = 0;
							if (validateDBvalues(cursor, i) == true)
								shareData.userIDX = cursor.getInt(i);
							i = 1;
							if (validateDBvalues(cursor, i) == true)
								shareData.fkShare = cursor.getInt(i);
							i = 2;
							if (validateDBvalues(cursor, i) == true)
								shareData.submissionStatus = cursor.getInt(i);
							i = 3;
							if (validateDBvalues(cursor, i) == true)
								shareData.pk_share = cursor.getInt(i);
							i = 4;
							if (validateDBvalues(cursor, i) == true)
								shareData.sharedObjectType = cursor.getInt(i);
							i = 5;
							if (validateDBvalues(cursor, i) == true)
								shareData.shareType = cursor.getInt(i);
							i = 6;
							if (validateDBvalues(cursor, i) == true)
								shareData.shareIDX = cursor.getInt(i);
							i = 7;
							validateDBvalues(cursor, i);
							arr.add(shareData);
						}
					} while (cursor.moveToNext());
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return arr;
	}
	
	/**
	 * Returns the user's highest fkShare as a string, or '0' when the user has none: max() then
	 * yields NULL, which validateDBvalues rejects.
	 */
	public  String getMaxShareIdxForUser(String userId) {
		String answer = "0";
		Cursor cursor = null;
		try {
			String selectQuery = "select max(fkShare) from t_my_shares where userIDX = " + userId;	
			cursor = db.rawQuery(selectQuery, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						int i = 0;
						if (validateDBvalues(cursor, i) == true)
							answer = String.valueOf(cursor.getInt(i));
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return answer;
	}
	// end of share table	section
	
	// Comment table
	public boolean addToNumberOfCommentsTable(int commentIDX,int commentedObjectType,int numberOfComments) {
		// Inserts a comment-count row without checking for an existing one; true unless an
		// exception is thrown.
		boolean success = false;
		try {
			ContentValues addCommentsValues = new ContentValues();
			addCommentsValues.put("commentedObjectType", commentedObjectType);
			addCommentsValues.put("commentIDX", commentIDX);
			addCommentsValues.put("numberOfComments", numberOfComments);
			db.insert("t_number_of_comments", null, addCommentsValues);
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}
	/**
	 * True when a comment-count row exists for the id and type; the catch readers check this
	 * before reading the count.
	 */
	public boolean checkIfNumberOfCommentsExistToDatabase(int commentIDX,int commentedObjectType) {
		boolean answer = false;
		Cursor cursor = null;
		try {
			String selectQuery = "SELECT pk_number_of_comments FROM t_number_of_comments WHERE " + "commentIDX = " + commentIDX +" and commentedObjectType = "+ commentedObjectType;
			cursor = db.rawQuery(selectQuery, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						if (validateDBvalues(cursor, 0) == true) {
							answer=true;
						}
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return answer;
	}
	/**
	 * Overwrites numberOfComments for the id and type; true when any row changed.
	 */
	public boolean updateNumberOfCommentsTable(int commentIDX,int commentedObjectType, int numberOfComments) {
		boolean success = false;
		ContentValues sizeContactsDatabaseContentValues = new ContentValues();
		sizeContactsDatabaseContentValues.put("numberOfComments", numberOfComments);
		try {

			int rowsAffected  = db.update("t_number_of_comments", sizeContactsDatabaseContentValues, 
					"commentIDX"+"='"+commentIDX+"' AND "+"commentedObjectType"+" ='"+commentedObjectType+"'", null);
			if (rowsAffected > 0) {
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}
	/**
	 * Returns the stored comment count, 0 when there is none; with several matching rows the last
	 * one read wins.
	 */
	public int getNumberOfCommentsFromDatabase(int commentIDX,int commentedObjectType) {
		int numberOfComments = 0;
		Cursor cursor = null;
		try {
			String selectQuery = "SELECT numberOfComments FROM t_number_of_comments WHERE " + "commentIDX = " + commentIDX +" and commentedObjectType = "+ commentedObjectType;
			cursor = db.rawQuery(selectQuery, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						if (validateDBvalues(cursor, 0) == true) {
							numberOfComments = cursor.getInt(0);
						}
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return numberOfComments;
	}
	// end of comment table	section
	
	
	public double checkIfInstanceDidShowAmazonRatePage() {
		// Returns the stored time in seconds at which the rate page was shown, 0.0 when it was
		// never set.
		return getSettingTableValueAndInsertValueOnFail("didShowAmazonRatePage",0.0);
	}
	/**
	 * Records the current time in seconds as that timestamp.
	 */
	public void setInstanceDidShowAmazonRatePage() {
		double time = NewCommonFunctions.getUnixTimestampInSeconds();
		inserSettingValueToSettingTableDB("didShowAmazonRatePage", time);
	}
	/**
	 * Boolean rate-page flag, false by default.
	 */
	public boolean checkIfInstanceDidRateAmazonRatePage() {
		return getSettingTableValueAndInsertOnFail("didRateAmazonRatePage", false);
	}
	public void setInstanceDidRateAmazonRatePage() {
		inserSettingValueToSettingTableDB("didRateAmazonRatePage", true);
	}
	
	/**
	 * Returns the highest fkSonarUsage of the user; 0 when the key is empty, the user has no rows
	 * (max() gives NULL, read as 0) or the query fails.
	 */
	public int  getMaxSonarUsageKey(String userKey) 
    {
		if (CommonFunctions.checkForNonEmptyAndNonNullString(userKey)) {
			int maxKey = 0;
			
			String SELECT_QUERY = "select max(fkSonarUsage) from t_sonar_usage where fk_user = "+userKey;  
			Cursor cursor = null;

			try
			{
				cursor = db.rawQuery(SELECT_QUERY, null);

				if (cursor != null) 
				{
					cursor.moveToFirst();
					maxKey = cursor.getInt(0);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally 
			{
				try
				{
					if(cursor != null && !cursor.isClosed())
					{
						cursor.close();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			return maxKey;
		}
		else {
			return 0;
		}
	}
	/**
	 * Starts a usage record with the current time as start, status '0' and no stop time. Returns
	 * the new row id, -1 when the insert fails and 0 when an exception is thrown.
	 */
	public int addNewSonarUsage(String userKey, String sonarVersion,String sonarMACAddress,String sonarMode) {
		int addedUsageKey = 0;
		try {
			ContentValues addSonarUsageValues = new ContentValues();
			addSonarUsageValues.put("fk_user", userKey);
			addSonarUsageValues.put("sonar_version", sonarVersion);
			addSonarUsageValues.put("sonar_mac_address", sonarMACAddress);
			addSonarUsageValues.put("sonar_start_timestamp",CommonFunctions.getUnixTimestampInSeconds());
			addSonarUsageValues.put("submissionStatus", "0");
			addSonarUsageValues.put("sonar_mode",sonarMode);
			addedUsageKey = (int)db.insert("t_sonar_usage", null, addSonarUsageValues);
		} catch (Exception e) {
			Log.e(TAG, "error in addNewSonarUsage");
			e.printStackTrace();
		} 
		return addedUsageKey;
	}
	
	/**
	 * Inserts a usage row copied from sonarUsageDataRow. fkSonarUsage is written only when
	 * positive, and a stop time that is not positive is stored as an empty string. Returns the row
	 * id, -1 on a failed insert and 0 on an exception.
	 */
	public int addSonarUsage(SonarUsageDataRow sonarUsageDataRow) {
		int addedUsageKey = 0;
		try {
			ContentValues addSonarUsageValues = new ContentValues();
			
			addSonarUsageValues.put("fk_user", sonarUsageDataRow.fkUser);
			addSonarUsageValues.put("sonar_version", sonarUsageDataRow.sonarVersion);
			// A server key of 0 or below leaves the column out of the insert.
			if (sonarUsageDataRow.fkSonarUsage > 0) {
				addSonarUsageValues.put("fkSonarUsage", sonarUsageDataRow.fkSonarUsage);
			}
			addSonarUsageValues.put("sonar_mac_address", sonarUsageDataRow.sonarMacAddress);
			addSonarUsageValues.put("sonar_start_timestamp", sonarUsageDataRow.sonarStartTimestamp);
			if (sonarUsageDataRow.sonarStopTimestamp > 0) {
				addSonarUsageValues.put("sonar_stop_timestamp", sonarUsageDataRow.sonarStopTimestamp);
			}
			else {
				addSonarUsageValues.put("sonar_stop_timestamp","");
			}
			addSonarUsageValues.put("submissionStatus", sonarUsageDataRow.submissionStatus);
			addSonarUsageValues.put("sonar_mode",sonarUsageDataRow.sonarMode);
			if (CommonFunctions.checkForNonEmptyAndNonNullString(sonarUsageDataRow.sonarStatus)) {
				addSonarUsageValues.put("sonar_status",sonarUsageDataRow.sonarStatus);
			}
			
			addedUsageKey = (int)db.insert("t_sonar_usage", null, addSonarUsageValues);

		} catch (Exception e) {
			Log.e(TAG, "error in addSonarUsage");
			e.printStackTrace();
		} 
		return addedUsageKey;
	}

    
    /**
     * Sets the stop time, and the status when it is non-empty, on the row with the local key; true
     * only when exactly one row changed.
     */
    public boolean setStopTimeForSonarUsage(int pk_sonar_usage, double sonarStopTimestamp, String sonar_status) {
        boolean returnResult = false;
        int numberOfRowsUpdated = 0;
        ContentValues cv = new ContentValues();
        cv.put("sonar_stop_timestamp", sonarStopTimestamp);
        if (CommonFunctions.checkForNonEmptyAndNonNullString(sonar_status)) {
            cv.put("sonar_status", sonar_status);
        }
        try {
            numberOfRowsUpdated = db.update(
                    "t_sonar_usage", cv, "pk_sonar_usage = " + (pk_sonar_usage), null);
            if (numberOfRowsUpdated == 1) {
                returnResult = true;
            } else {
                Log.e(TAG, "setStopTimeForSonarUsage ILLEGAL numberOfRowsUpdated " + numberOfRowsUpdated);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnResult;
    }

    /**
     * Assigns a server key to a local usage row unless some row already has it, so each
     * fkSonarUsage stays on at most one row; true only when exactly one row changed.
     */
    public boolean setFkSonarUsageForSonarUsage(int sonarUsagePK, int fkSonarUsage) {
        boolean returnResult = false;
        int numberOfRowsUpdated = 0;
        ContentValues cv = new ContentValues();
        cv.put("fkSonarUsage", fkSonarUsage);
        try {
            if (!checkIfFkSonarUsageExists(String.valueOf(fkSonarUsage))) {
                numberOfRowsUpdated = db.update(
                        "t_sonar_usage", cv, "pk_sonar_usage = " + (sonarUsagePK), null);
                if (numberOfRowsUpdated == 1) {
                    returnResult = true;
                } else {
                    Log.e(TAG, "setFkSonarUsageForSonarUsage ILLEGAL numberOfRowsUpdated " + numberOfRowsUpdated);
                }
            } else {
                Log.e(TAG, "setFkSonarUsageForSonarUsage fkSonarUsage already exists ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnResult;
    }

    /**
     * Sets status 1 or 0 on the row with fkSonarUsage; true only when exactly one row changed.
     */
    public boolean setSubmissionStatusForFkSonarUsage(int fkSonarUsage, boolean isTrue) {
        boolean returnResult = false;
        int numberOfRowsUpdated = 0;
        ContentValues cv = new ContentValues();
        cv.put("submissionStatus", (isTrue) ? 1 : 0);
        try {
            numberOfRowsUpdated = db.update(
                    "t_sonar_usage", cv, "fkSonarUsage = " + (fkSonarUsage), null);
            if (numberOfRowsUpdated == 1) {
                returnResult = true;
            } else {
                Log.e(TAG, "setSubmissionStatusForFkSonarUsage ILLEGAL numberOfRowsUpdated " + numberOfRowsUpdated);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnResult;
    }

    /**
     * Same status change keyed on the local pk_sonar_usage.
     */
    public boolean setSubmissionStatusForSonarUsage(int sonarUsagePK, boolean isTrue) {
        boolean returnResult = false;
        int numberOfRowsUpdated = 0;
        ContentValues cv = new ContentValues();
        cv.put("submissionStatus", (isTrue) ? 1 : 0);
        try {
            numberOfRowsUpdated = db.update(
                    "t_sonar_usage", cv, "pk_sonar_usage = " + (sonarUsagePK), null);
            if (numberOfRowsUpdated == 1) {
                returnResult = true;
            } else {
                Log.e(TAG, "setSubmissionStatusForSonarUsage ILLEGAL numberOfRowsUpdated " + numberOfRowsUpdated);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnResult;
    }

    /**
     * Overwrites every row with fkSonarUsage from the row object; the stop time is written only
     * when positive, so an earlier stop time stays otherwise. True when any row changed.
     */
    public boolean updateRowForFkSonarUsage(SonarUsageDataRow sonarUsageRow) {
        boolean isOK = false;
        ContentValues cv = new ContentValues();
        cv.put("fk_user", sonarUsageRow.fkUser);
        cv.put("sonar_version", sonarUsageRow.sonarVersion);
        cv.put("sonar_mac_address", sonarUsageRow.sonarMacAddress);
        cv.put("sonar_start_timestamp", sonarUsageRow.sonarStartTimestamp);
        if (sonarUsageRow.sonarStopTimestamp > 0) {
            cv.put("sonar_stop_timestamp", sonarUsageRow.sonarStopTimestamp);
        }
        cv.put("submissionStatus", sonarUsageRow.submissionStatus);
        try {
            int numOfRowsUpdated = db.update(
                    "t_sonar_usage",
                    cv, "fkSonarUsage ='" + (sonarUsageRow.fkSonarUsage) + "'", null);
            if (numOfRowsUpdated > 0) {
                isOK = true;
            } else {
                Log.e(TAG, "ERROR in updateRowForFkSonarUsage numOfRowsUpdated invalid");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isOK;
    }

    /**
     * True when some usage row carries this fkSonarUsage; an empty key returns false without a
     * query.
     */
    public boolean checkIfFkSonarUsageExists(String fkSonarUsage) {
        boolean returnValue = false;
        if (CommonFunctions.checkForNonEmptyAndNonNullString(fkSonarUsage)) {
            String query = "select pk_sonar_usage" +
                    " from t_sonar_usage" +
                    " where fkSonarUsage = " + fkSonarUsage;
            Cursor mCursor = null;
            try {
                mCursor = db.rawQuery(query, null);
                if (mCursor != null) {
                    mCursor.moveToFirst();
                    if (mCursor.getCount() > 0) {
                        if (validateDBvalues(mCursor, 0)) {
                            returnValue = true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (mCursor != null && (!mCursor.isClosed())) {
                        mCursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        return returnValue;
    }

    /**
     * Returns the user's usage rows ordered by local key. isSubmitted 0 or 1 filters by that
     * status and any other value returns both; fkSonarUsage above 0 keeps only rows with a larger
     * server key. Example: fkUser '5', isSubmitted 0, fkSonarUsage 12 selects unsent rows of user
     * 5 whose key is above 12.
     */
    public ArrayList<SonarUsageDataRow> getSonarUsage(String fkUser, int isSubmitted, int fkSonarUsage) {
        ArrayList<SonarUsageDataRow> rowArray = new ArrayList<>();
        String query = "";
        String sumbissionString = "";
        if (isSubmitted == 0) {
            sumbissionString = " and submissionStatus = 0 ";
        } else if (isSubmitted == 1) {
            sumbissionString = " and submissionStatus = 1 ";
        }
        if (CommonFunctions.checkForNonEmptyAndNonNullString(fkUser)) {
            if (fkSonarUsage > 0) {
                query = "select pk_sonar_usage, fkSonarUsage, fk_user, sonar_version, " +
                        "sonar_mac_address, sonar_start_timestamp, sonar_stop_timestamp, submissionStatus, sonar_mode" +
                        ", sonar_status" +
                        " from t_sonar_usage" +
                        " where fk_user = " + fkUser + sumbissionString +
                        " and fkSonarUsage > " + fkSonarUsage +
                        " order by pk_sonar_usage";
            } else {
                query = "select pk_sonar_usage, fkSonarUsage, fk_user, sonar_version, " +
                        "sonar_mac_address, sonar_start_timestamp, sonar_stop_timestamp, submissionStatus, sonar_mode, sonar_status" +
                        " from t_sonar_usage" +
                        " where fk_user = " + fkUser + sumbissionString +
                        " order by pk_sonar_usage";
            }
            Cursor mCursor = null;
            try {
                mCursor = db.rawQuery(query, null);
                if (mCursor != null) {
                    mCursor.moveToFirst();
                    do {
                        if (mCursor.getCount() > 0) {
                            SonarUsageDataRow row = new SonarUsageDataRow();

                            // Each column is copied only when present, so skipped columns keep the
                            // SonarUsageDataRow defaults.
                            if (validateDBvalues(mCursor, 0)) {
                                row.pkSonarUsage = mCursor.getInt(0);
                            }

                            if (validateDBvalues(mCursor, 1)) {
                                row.fkSonarUsage = mCursor.getInt(1);
                            }

                            if (validateDBvalues(mCursor, 2)) {
                                row.fkUser = mCursor.getInt(2);
                            }

                            if (validateDBvalues(mCursor, 3)) {
                                row.sonarVersion = mCursor.getString(3);
                            }

                            if (validateDBvalues(mCursor, 4)) {
                                row.sonarMacAddress = mCursor.getString(4);
                            }

                            if (validateDBvalues(mCursor, 5)) {
                                row.sonarStartTimestamp = mCursor.getDouble(5);
                            }

                            if (validateDBvalues(mCursor, 6)) {
                                row.sonarStopTimestamp = mCursor.getDouble(6);
                            }

                            if (validateDBvalues(mCursor, 7)) {
                                row.submissionStatus = mCursor.getInt(7);
                            }

                            if (validateDBvalues(mCursor, 8)) {
                                row.sonarMode = mCursor.getString(8);
                            }

                            if (validateDBvalues(mCursor, 9)) {
                                row.sonarStatus = mCursor.getString(9);
                            }

                            rowArray.add(row);
                        }
                    } while (mCursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (mCursor != null && (!mCursor.isClosed())) {
                        mCursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return rowArray;
    }

    
    /**
     * Sets the server key first and status 1 second; && stops after a failed key assignment, so
     * the status changes only once the key is stored.
     */
    public boolean updateFkSonarUsageInSonarUsageTable(SonarUsageDataRow row) {
        boolean returnResult = false;

        if (
                setFkSonarUsageForSonarUsage(row.pkSonarUsage, row.fkSonarUsage) &&
                        setSubmissionStatusForSonarUsage(row.pkSonarUsage, true)
                ) {
            returnResult = true;
        }

        return returnResult;
    }

    /**
     * Returns the highest fkSonarMetrics for the user, 0 when there is none, the key is empty, or
     * the query fails.
     */
    public int getMaxSonarMetricsKey(String fkUser) {
        int returnValue = 0;
        if (CommonFunctions.checkForNonEmptyAndNonNullString(fkUser)) {
            String query = "select max(fkSonarMetrics)" +
                    " from t_sonar_metrics" +
                    " where fk_user = " + fkUser;
            Cursor mCursor = null;
            try {
                mCursor = db.rawQuery(query, null);
                if (mCursor != null) {
                    mCursor.moveToFirst();
                    returnValue = mCursor.getInt(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (mCursor != null && (!mCursor.isClosed())) {
                        mCursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return returnValue;
    }

    /**
     * Inserts one metrics row, adding sonar_status only when it is non-empty. Returns the row id,
     * -1 on a failed insert and 0 on an exception.
     */
    public int addNewSonarMetrics(SonarMetricsRow row) {
        int result = 0;

        try {
            ContentValues cv = new ContentValues();
            cv.put("fk_user", row.fkUser);
            cv.put("sonar_version", row.sonarVersion);
            cv.put("sonar_mac_address", row.sonarMacAddress);
            cv.put("creation_timestamp", row.creationTimestamp);
            cv.put("submissionStatus", row.submissionStatus);

            cv.put("sonar_item", row.sonarItem);
            cv.put("sonar_value", row.sonarValue);
            if (CommonFunctions.checkForNonEmptyAndNonNullString(row.sonarStatus)) {
                cv.put("sonar_status", row.sonarStatus);
            }
            result = (int) db.insert("t_sonar_metrics", null, cv);
        } catch (Exception e) {
            Log.e(TAG, "error in addNewSonarMetrics");
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Assigns a server key to a metrics row unless some row already has it; true only when exactly
     * one row changed.
     */
    public boolean setFkSonarMetricsForSonarMetrics(int sonarMetricsPK, int fkSonarMetrics) {
        boolean returnResult = false;
        int numberOfRowsUpdated = 0;
        ContentValues cv = new ContentValues();
        cv.put("fkSonarMetrics", fkSonarMetrics);
        try {
            if (!checkIfFkSonarMetricsExists(String.valueOf(fkSonarMetrics))) {
                numberOfRowsUpdated = db.update(
                        "t_sonar_metrics", cv, "pk_sonar_metrics = " + (sonarMetricsPK), null);
                if (numberOfRowsUpdated == 1) {
                    returnResult = true;
                } else {
                    Log.e(TAG, "setFkSonarMetricsForSonarMetrics ILLEGAL numberOfRowsUpdated " + numberOfRowsUpdated);
                }
            } else {
                Log.e(TAG, "setFkSonarMetricsForSonarMetrics fkSonarMetrics already exists ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnResult;
    }

    /**
     * Sets status 1 or 0 on the metrics row with fkSonarMetrics; true only for exactly one changed
     * row.
     */
    public boolean setSubmissionStatusForFkSonarMetrics(int fkSonarMetrics, boolean isTrue) {
        boolean returnResult = false;
        int numberOfRowsUpdated = 0;
        ContentValues cv = new ContentValues();
        cv.put("submissionStatus", (isTrue) ? 1 : 0);
        try {
            numberOfRowsUpdated = db.update(
                    "t_sonar_metrics", cv, "fkSonarMetrics = " + (fkSonarMetrics), null);
            if (numberOfRowsUpdated == 1) {
                returnResult = true;
            } else {
                Log.e(TAG, "setSubmissionStatusForFkSonarMetrics ILLEGAL numberOfRowsUpdated " + numberOfRowsUpdated);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnResult;
    }

    /**
     * Same status change keyed on the local pk_sonar_metrics.
     */
    public boolean setSubmissionStatusForSonarMetrics(int sonarMetricsPK, boolean isTrue) {
        boolean returnResult = false;
        int numberOfRowsUpdated = 0;
        ContentValues cv = new ContentValues();
        cv.put("submissionStatus", (isTrue) ? 1 : 0);
        try {
            numberOfRowsUpdated = db.update(
                    "t_sonar_metrics", cv, "pk_sonar_metrics = " + (sonarMetricsPK), null);
            if (numberOfRowsUpdated == 1) {
                returnResult = true;
            } else {
                Log.e(TAG, "setSubmissionStatusForSonarMetrics ILLEGAL numberOfRowsUpdated " + numberOfRowsUpdated);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnResult;
    }

    /**
     * True when some metrics row carries this fkSonarMetrics; an empty key returns false without a
     * query.
     */
    public boolean checkIfFkSonarMetricsExists(String fkSonarMetrics) {
        boolean returnValue = false;
        if (CommonFunctions.checkForNonEmptyAndNonNullString(fkSonarMetrics)) {
            String query = "select pk_sonar_metrics" +
                    " from t_sonar_metrics" +
                    " where fkSonarMetrics = " + fkSonarMetrics;
            Cursor mCursor = null;
            try {
                mCursor = db.rawQuery(query, null);
                if (mCursor != null) {
                    mCursor.moveToFirst();
                    if (mCursor.getCount() > 0) {
                        if (validateDBvalues(mCursor, 0)) {
                            returnValue = true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (mCursor != null && (!mCursor.isClosed())) {
                        mCursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return returnValue;
    }

    /**
     * Returns the user's metrics rows ordered by local key, with the same status and key-threshold
     * filters as getSonarUsage.
     */
    public ArrayList<SonarMetricsRow> getSonarMetrics(String fkUser, int isSubmitted, int fkSonarMetrics) {
        ArrayList<SonarMetricsRow> rowArray = new ArrayList<>();
        String query = "";
        String sumbissionString = "";
        if (isSubmitted == 0) {
            sumbissionString = " and submissionStatus = 0 ";
        } else if (isSubmitted == 1) {
            sumbissionString = " and submissionStatus = 1 ";
        }
        if (CommonFunctions.checkForNonEmptyAndNonNullString(fkUser)) {
            if (fkSonarMetrics > 0) {
                query = "select pk_sonar_metrics, fkSonarMetrics, fk_user, sonar_version, " +
                        "sonar_mac_address, creation_timestamp, submissionStatus, sonar_item, sonar_value, sonar_status" +
                        " from t_sonar_metrics" +
                        " where fk_user = " + fkUser + sumbissionString +
                        " and fkSonarMetrics > " + fkSonarMetrics +
                        " order by pk_sonar_metrics";
            } else {
                query = "select pk_sonar_metrics, fkSonarMetrics, fk_user, sonar_version, " +
                        "sonar_mac_address, creation_timestamp, submissionStatus, sonar_item, sonar_value, sonar_status" +
                        " from t_sonar_metrics" +
                        " where fk_user = " + fkUser + sumbissionString +
                        " order by pk_sonar_metrics";
            }
            Cursor mCursor = null;
            try {
                mCursor = db.rawQuery(query, null);
                if (mCursor != null) {
                    mCursor.moveToFirst();
                    do {
                        if (mCursor.getCount() > 0) {
                            SonarMetricsRow row = new SonarMetricsRow();

                            if (validateDBvalues(mCursor, 0)) {
                                row.pkSonarMetrics = mCursor.getInt(0);
                            }

                            if (validateDBvalues(mCursor, 1)) {
                                row.fkSonarMetrics = mCursor.getInt(1);
                            }

                            if (validateDBvalues(mCursor, 2)) {
                                row.fkUser = mCursor.getInt(2);
                            }

                            if (validateDBvalues(mCursor, 3)) {
                                row.sonarVersion = mCursor.getString(3);
                            }

                            if (validateDBvalues(mCursor, 4)) {
                                row.sonarMacAddress = mCursor.getString(4);
                            }

                            if (validateDBvalues(mCursor, 5)) {
                                row.creationTimestamp = mCursor.getDouble(5);
                            }

                            if (validateDBvalues(mCursor, 6)) {
                                row.submissionStatus = mCursor.getInt(6);
                            }

                            if (validateDBvalues(mCursor, 7)) {
                                row.sonarItem = mCursor.getString(7);
                            }

                            if (validateDBvalues(mCursor, 8)) {
                                row.sonarValue = mCursor.getFloat(8);
                            }

                            if (validateDBvalues(mCursor, 9)) {
                                row.sonarStatus = mCursor.getString(9);
                            }

                            rowArray.add(row);
                        }
                    } while (mCursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (mCursor != null && (!mCursor.isClosed())) {
                        mCursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return rowArray;
    }

    /**
     * Sets the server key, then status 1 only when the key assignment worked.
     */
    public boolean updateFkSonarMetricsInSonarMetricsTable(SonarMetricsRow row) {
        boolean returnResult = false;

        if (
                setFkSonarMetricsForSonarMetrics(row.pkSonarMetrics, row.fkSonarMetrics) &&
                        setSubmissionStatusForSonarMetrics(row.pkSonarMetrics, true)
                ) {
            returnResult = true;
        }
        return returnResult;
    }

    /**
     * Boolean prompt flag, false until set; the two prompt pairs below follow the same
     * read-with-default and store-true pattern under their own keys.
     */
    public boolean checkIfInstanceDidShowMapsControllerStreetViewPrompt() {
        String keyString = "didShowMapsControllerStreetViewPrompt";
        boolean returnValue = false;
        returnValue = getSettingTableValueAndInsertOnFail(keyString, returnValue);
        return returnValue;
    }

    /**
     * Stores true under the street view prompt key, inserting the row when it is missing.
     */
    public void setInstanceDidShowMapsControllerStreetViewPrompt() {
        String keyString = "didShowMapsControllerStreetViewPrompt";
        inserSettingValueToSettingTableDB(keyString, true);
    }

    public boolean checkIfInstanceDidShowMapsControllerSatelliteViewPrompt() {
        String keyString = "didShowMapsControllerSatelliteViewPrompt";
        boolean returnValue = false;
        returnValue = getSettingTableValueAndInsertOnFail(keyString, returnValue);
        return returnValue;
    }

    public void setInstanceDidShowMapsControllerSatelliteViewPrompt() {
        String keyString = "didShowMapsControllerSatelliteViewPrompt";
        inserSettingValueToSettingTableDB(keyString, true);
    }

    public boolean checkIfInstanceDidShowMapsControllerBathymetryViewPrompt() {
        String keyString = "didShowMapsControllerBathymetryViewPrompt";
        boolean returnValue = false;
        returnValue = getSettingTableValueAndInsertOnFail(keyString, returnValue);
        return returnValue;
    }

    public void setInstanceDidShowMapsControllerBathymetryViewPrompt() {
        String keyString = "didShowMapsControllerBathymetryViewPrompt";
        inserSettingValueToSettingTableDB(keyString, true);
    }

    /**
     * Clears the stored country code list by writing an empty string.
     */
    public void resetCountryCodeEntry() {
        String countryCodeString = "";
        String keyString = "source_provider_country_codes";
        inserSettingValueToSettingTableDB(keyString, countryCodeString);
    }

    /**
     * Returns the comma-separated country code list, '' when it is unset.
     */
    public String getCountryCodeEntry() {
        String returnString = "";
        String keyString = "source_provider_country_codes";
        returnString = getSettingTableValueAndInsertOnFail(keyString, returnString);
        return returnString;
    }

    private void setCountryCodeEntry(String returnString) {
        String keyString = "source_provider_country_codes";
        inserSettingValueToSettingTableDB(keyString, returnString);
    }

    /**
     * Appends countryCode unless it already occurs in the list. The test is a substring match:
     * with 'US,GB' stored, 'G' counts as present and is not added, while 'DE' gives 'US,GB,DE'.
     */
    public void checkAndAddNewCountryCode(String countryCode) {
        String currentString = getCountryCodeEntry();
        if (currentString.isEmpty()) {
            setCountryCodeEntry(countryCode);
        } else if (!currentString.contains(countryCode)) {
            currentString = currentString + "," + countryCode;
            setCountryCodeEntry(currentString);
        }
    }

    /**
     * Empty: the schema comes from the asset file that copyDataBase writes, so the helper creates
     * no tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Empty; with DATABASE_VERSION fixed at 1 the helper has no upgrade step.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
