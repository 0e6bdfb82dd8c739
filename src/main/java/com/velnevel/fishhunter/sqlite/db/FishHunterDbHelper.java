package com.velnevel.fishhunter.sqlite.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.util.Log;

import com.velnevel.fishhunter.data.AppDataModel;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.UserInfo;
import com.velnevel.fishhunter.utils.CommonFunctions;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Helper for the app's local SQLite database: opens it, runs lookups and updates against
 * its tables and manages image blobs.
 */
public class FishHunterDbHelper extends SQLiteOpenHelper {
    /**
     * Static, so each constructor overwrites the path for every instance.
     */
    private static String DB_PATH;
    private static String DATABASE_NAME = "FishHunter1_0_v33.sqlite";
    private static String OLD_DB_PATH;
    private static String OLD_DATABASE_NAME = "FishHunter1_0_v30.sqlite";
    private static int DATABASE_VERSION = 1;
    private final Context context;
    private String TAG = "FishHunterDbHelper";
    private SQLiteDatabase db;

    public FishHunterDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;

        DB_PATH = this.context.getDatabasePath(DATABASE_NAME).getPath();
        OLD_DB_PATH = this.context.getDatabasePath(OLD_DATABASE_NAME).getPath();
        // Every construction replaces the shared in-memory user and app data with new empty
        // objects, so anything loaded earlier is dropped.
        AppInstanceData.myUserInfo = new UserInfo();
        AppInstanceData.myAppData = new AppDataModel();

    }

    /**
     * The factory and version arguments are not used: the helper always opens at DATABASE_VERSION.
     * Unlike the one-argument constructor, this one leaves AppInstanceData as it is and does not
     * set OLD_DB_PATH.
     */
    public FishHunterDbHelper(final Context context, final String name,
                              final Object factory, final int version) {
        super(context, name, null, DATABASE_VERSION);
        this.context = context;
        DB_PATH = this.context.getDatabasePath(DATABASE_NAME).getPath();
        // If the database file is missing it is copied in first, so the getWritableDatabase call
        // below opens the copied file.
        if (checkDataBase()) {

        } else {
            copyDataBase();
        }
        db = this.getWritableDatabase();
    }

    /**
     * This runs on every open, so each connection from this helper uses the rollback journal
     * instead of write-ahead logging.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.disableWriteAheadLogging();

    }
    /**
     * Always returns true. getWritableDatabase hands back the already-open database when there is
     * one, so calling this before each query is cheap.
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
     * Only the one-argument constructor sets OLD_DB_PATH, so call this only on instances built
     * that way.
     */
    private boolean checkForOldDatabase() {
        boolean returnBool = false;
        File dbOld = new File(OLD_DB_PATH);
        if (dbOld.exists()){
            return true;
        }
        return returnBool;
    }
    public boolean initDatabase() {
        // On an existing database, the app-data and user-data rows are reloaded into memory. On a
        // fresh copy, the default rows are inserted instead.
        if (checkDataBase()) {
            db = this.getWritableDatabase();
            syncDataFromInternalDB(T_APP_DATA);
            syncDataFromInternalDB(T_USER_DATA);


        } else {
            checkForOldDatabase();
            if(copyDataBase()) {
                // The copy leaves db unset, so it must be opened before the default rows can be
                // inserted.
                open();
                insertDefaultUserDataRow();
                if(!insertDefaultAppDataRow()){
                    Log.e("FishHunterDbHelper", "default row could not be inserted");
                }


            }else {
                Log.e("FishHunterDbHelper", "database could not be copied");
            }
        }
        // Returns true even when the copy or the default inserts fail. Those failures only show up
        // in the log.
        return true;
    }
    /**
     * Uses db as it stands and does not call open(), so the database must already be open. Any
     * failure, including a non-integer timestamp, is printed and not reported.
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
     * Returns true only if at least one t_my_pins row matched fkPin. If any bitmap fails to
     * compress, nothing is written.
     */
    public boolean addImageArrayBlobForFkPin(ArrayList<Bitmap> images, String fkPin) {
        boolean updateSuccessful = false;
        ContentValues values = new ContentValues();

        byte[] blob = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            // Each bitmap is written as a full PNG, back to back, with no count or length between
            // them. An empty list gives an empty, non-null blob, which is still stored. PNG is
            // lossless, so the quality of 100 has no effect.
            for (Bitmap image : images) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.PNG, 100, baos);
                dos.write(baos.toByteArray());
            }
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
            open();
            try {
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
     * Writes SQL NULL into the blob column. Returns false if no row matched or the update threw.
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
     * Behaves the same as removeImageArrayBlobForFkCatch: it matches on fk_catch in t_my_catches.
     */
    public boolean removeCatchImageArrayBlobForFkPin(String fkCatch) {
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
     * Fills at most four image-name slots from column 2, in the order the rows come back, since
     * there is no ORDER BY. A row that fails validation still uses up its slot, so that setter is
     * never called. Rows past the fourth are ignored. Always returns true, even on error.
     */
    public boolean getCatchDataFromInternalDB(CatchData myCatchData) {

        Cursor pCursor = null;
        open();
        String whereClause = "fk_catch=" + myCatchData.getFkCatch();
        try {
            pCursor = db.query(T_MY_CATCH_IMAGES,
                    null,
                    whereClause,
                    null, null, null, null, null);

            boolean rowsPresent = pCursor.moveToFirst();
            int pos = 0;
            while (rowsPresent) {
                boolean validated = validateDBvalues(pCursor, 2);
                if (validated) {
                    switch (pos) {
                        case 0:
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
     * whereClause is raw SQL with no bound arguments. Only the first row is read, and the column
     * index counts all table columns in order. Returns null when nothing matches or the query
     * fails.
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

            if (count == 0)
                return null;
            // For the user and app tables, the in-memory copy is refreshed before the value is
            // returned.
            if (table.equals(T_USER_DATA)) {
                syncDataFromInternalDB(T_USER_DATA);
            }else if (table.equals(T_APP_DATA)) {
                syncDataFromInternalDB(T_APP_DATA);
            }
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
     * Same contract as getStringFromDatabase, but returns an Integer.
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
     * Same contract as getStringFromDatabase, but returns a Double.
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
     * Acts as an upsert. If no row matches whereClause, contentValues is inserted as a new row.
     * The in-memory copy is refreshed only when exactly one row was updated, not after an insert.
     * Returns false only when an exception was thrown: a multi-row update or a failed insert still
     * returns true.
     */
    public boolean updateDatabase(String tableName, String whereClause, ContentValues contentValues){
        boolean success = true;
        try{
            int count = db.update(tableName, contentValues, whereClause, null);
            if (count == 0) {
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
     * Never returns null. It returns an empty list when there are no rows or on error, and rows
     * that fail validation are left out.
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
     * Same contract as the pin version, read from t_my_catch_images by fk_catch.
     */
    private ArrayList<String> getCatchImageNameArrayForFkPin(String fkCatch) {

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
     * Counts rows with submissionStatus 0 or 1 and returns 0 on error. count() always yields
     * exactly one row, so LIMIT 1 changes nothing.
     */
    public int getNumberOfUndeletedCatchesForUser(String userID){
        int numberOfUndeletedEntries = 0;
        Cursor pCursor = null;
        try {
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


    private static final String SOURCE_PROVIDER_COUNTRY_CODES = "source_provider_country_codes";
    /**
     * TABLE_IMAGES and T_IMAGES name the same table.
     */
    private static final String TABLE_IMAGES = "t_images";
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
    private static final String T_SONAR_SCAN = "t_sonar_scan";
    public static final String T_SONAR_USAGE = "t_sonar_usage";
    public static final String T_TEMP_PIN_IMAGES = "t_temp_pin_images";
    public static final String T_USER_DATA = "t_user_data";
    static int tempCount;

}
