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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

public class FishHunterDbHelper extends SQLiteOpenHelper {

    private static String DB_PATH;
    private static String DATABASE_NAME = "FishHunter1_0_v33.sqlite";
    private String TAG = "FishHunterDbHelper";

    private SQLiteDatabase db;
    private final Context context;

    public String getSettingTableValueAndInsertOnFail(String keyName, String defaultValue) {
        String value = defaultValue;
        Cursor c = null;
        try {
            c = db.query("t_settings", null, "setting_name=?", new String[]{keyName}, null, null, null, null);

            // The default is written only when a row for keyName exists but its value is NULL or
            // empty. When no row matches, nothing is written and defaultValue is returned. Column
            // 2 is taken by position from the full row, so it depends on the table's column order.
            // If the name occurs more than once, only the first row is read.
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
            // Any query or read error is swallowed and the caller gets defaultValue.
            e.printStackTrace();
        } finally {
            if (c != null) {
                if (!c.isClosed())
                    c.close();
            }
        }

        return value;
    }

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

    public boolean udpateSettingTableValue(String key, String value) {
        boolean successFlag = false;
        ContentValues cv = new ContentValues();
        // The value is always stored as text. The typed getters read it back with getInt, getLong
        // and so on.
        cv.put("setting_value", value);
        try {
            int numberOfRowsUpdated = db.update("t_settings", cv, "setting_name = ?", new String[]{key});
            // Success means exactly one row changed. A key with no row updates 0 rows and is not
            // inserted here. A duplicated key updates every match but is still reported as a
            // failure.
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

    public String getSettingTableValue(String keyName) {
        // Returns "" when the setting has no row, is NULL or empty, or the query fails. Unlike the
        // getters above, this method never writes a default.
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
     * Only the first row of the table is read, and columns are matched by position, so reordering
     * table columns changes which model field gets which value. A NULL or empty column leaves the
     * model's current value in place instead of clearing it. If an error occurs part way through,
     * the fields set before it stay changed and false is returned. A table name other than the
     * three handled here is queried but not read, and true is returned.
     */
    public boolean syncDataFromInternalDB(String TABLE_NAME) {
        boolean successFlag = true;
        try {
            Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null, null);
            c.moveToFirst();

            if (TABLE_NAME.equals("t_user_data")) {
                int count = c.getCount();
                // An empty t_user_data is not an error. The model is left as it is and true is
                // returned.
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

                    // Column 15 is not read into the model.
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
                int count = c.getCount();

                // An empty t_app_data is logged but still returns true.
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

            c.close();
        } catch (Exception e) {
            e.printStackTrace();
            timber.log.Timber.e("data could not be synced");
            successFlag = false;
            Timber.e("data could not be synced");
        }
        return successFlag;
    }

    /**
     * A value counts as missing when it is NULL or empty text. Numbers are read back as their text
     * form, so a stored 0 reads as "0" and counts as present, and a stored 0 or false is kept
     * rather than replaced by the caller's default.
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
        // DB_PATH must be set before this is called, because new File(null) throws
        // NullPointerException.
        File dbFile = new File(DB_PATH);
        return dbFile.exists();
    }

    /**
     * Copies the bundled database from the assets folder to DB_PATH.
     */
    private boolean copyDataBase() {
        boolean successFlag = false;
        try {
            open();

            // Open your local db as the input stream
            InputStream myInput = context.getAssets().open(FishHunterDbHelper.DATABASE_NAME);

            // Open the empty db as the output stream
            OutputStream myOutput = new FileOutputStream(FishHunterDbHelper.DB_PATH);

            // transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop. A short read copies only the
            // bytes actually read, for example 300 of the 1024.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            // Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();

            // close database
            close();
            successFlag = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("copyDataBase", "data base was not copied");
            successFlag = false;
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
        // db.insert returns -1 on failure. Row ids are returned correctly only while they fit in
        // an int.
        int insertedKey = -1;
        try {
            long returnedID = db.insert(DATA_BASE_TABLE, null, cv);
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
            // t_app_data is kept as a single row with pk_app_data = 1. The result of the fallback
            // insert is not checked, so true reflects only that no exception was thrown. A partial
            // cv, as sent by the version updaters, creates a row in which only those columns are
            // set.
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
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect. The blob holds only
            // the first image and is left out of cv when there is none.
            firstBitmapImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] imageInByte = stream.toByteArray();
            cv.put("catchImageArrayBlob", imageInByte);
        }

        return cv;
    }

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
        // Only speciesVersion is sent, so other t_app_data columns are left unchanged when the row
        // exists.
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
        // Only baitsVersion is sent, so other t_app_data columns are left unchanged when the row
        // exists.
        ContentValues cv = new ContentValues();

        cv.put("baitsVersion", baitVersion);
        return updateAppDataFromCV(cv, "t_app_data");
    }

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


}
