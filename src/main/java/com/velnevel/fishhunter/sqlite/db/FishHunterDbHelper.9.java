package com.velnevel.fishhunter.sqlite.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.velnevel.fishhunter.data.AppDataModel;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.ConnectedSonarData;
import com.velnevel.fishhunter.data.ImageData;
import com.velnevel.fishhunter.data.LikeData;
import com.velnevel.fishhunter.utils.CommonFunctions;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import timber.log.Timber;

/**
 * Wraps the app's SQLite file. Only some methods call open() first; the others use db as it
 * stands, so it must already have been opened by an earlier call.
 */
public class FishHunterDbHelper extends SQLiteOpenHelper {

    /**
     * Incremented on every sychronizeImageTableDB call.
     */
    static int tempCount = 0;

    /**
     * The same name is used for the file inside the app's databases folder and for the backup copy
     * on external storage.
     */
    private static String DATABASE_NAME = "FishHunter1_0_v33.sqlite";

    private SQLiteDatabase db;

    /**
     * Upsert for one setting. It updates first and inserts only when no row matched, so an
     * existing key is not duplicated. It returns false only when an exception is thrown.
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
                // The sync runs after the write, so it sees the new or changed row.
                syncDataFromInternalDB("t_settings");
            } else if (numberOfRowUpdated == 1) {
                syncDataFromInternalDB("t_settings");
            } else {
                // When more than one row matches, it is only logged. The sync is skipped and
                // didSucceed still becomes true.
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
     * Upsert of the catch row keyed by catch primary key and user. The values are built again for
     * the insert.
     */
    private boolean updateCatchData(CatchData catchData, int imageType, int userIDX) {
        String where = "fk_catch=" + catchData.getPkMyCatches() + " AND userIDX=" + userIDX;
        boolean didSucceed;

        open();
        try {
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
     * Returns null when no row matches or the query throws. Because columns is null, all columns
     * come back in table order and the value is read from column 2 by position.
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
            // The result of moveToFirst is ignored; the count check guards the read instead.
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
     * Inserts one row per non-empty image slot, up to four. A catch with two names gives two rows,
     * and empty slots add nothing. It returns true on every path.
     */
    private boolean insertMyCatchDataImages(CatchData catchData, String tableName) {

        // Each slot gets its own ContentValues carrying the catch's primary key as fk_catch.
        ContentValues[] imageCv = new ContentValues[4];//There can be max 4 images in one catch.
        for (int i = 0; i < 4; i++) {
            imageCv[i] = new ContentValues();
            imageCv[i].put("fk_catch", catchData.getPkMyCatches());
            switch (i) {
                case 0:
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getFirstImageName())) {
                        // Names are stored in big-thumb form, the same form sychronizeImageTableDB
                        // builds for comparison, so unchanged images are not marked unused.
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
                        if (!CommonFunctions.checkIfBigThumbImage(catchData.getFirstImageName())) {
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
                        if (!CommonFunctions.checkIfBigThumbImage(catchData.getFirstImageName())) {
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
                        if (!CommonFunctions.checkIfBigThumbImage(catchData.getFirstImageName())) {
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
     * Replaces a catch's images and then upserts the catch row. The old image rows are fetched and
     * all of them are deleted. Images that are no longer used are marked in t_images, and the
     * current names are inserted again.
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

            //DELETE ALL CATCH IMAGES USING MY CATCH PRIMARY KEY
            db.delete("t_my_catch_images", where, null);//Delete all images of catch.

            //Mark t_images records that are not contained in catch data as unused
            sychronizeImageTableDB(cursorData, catchData);
            insertMyCatchDataImages(catchData, "t_my_catch_images");
        } catch (Exception e) {
            e.printStackTrace();
            didSucceed = false;
        } finally {
            if (cursorData != null && !cursorData.isClosed()) {
                cursorData.close();
            }
        }

        // This runs outside the try, so the catch row is still upserted when replacing the images
        // threw. Its own result is discarded, and the returned flag covers only the image steps.
        updateCatchData(catchData, imageType, userIDX);

        return didSucceed;
    }

    /**
     * Sets status "0" in t_images for each image name in the old rows that is missing from the
     * catch's current names. Both sides are compared in big-thumb form. A failure on one name is
     * caught inside the loop, so the remaining names are still handled.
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

        // On an empty cursor moveToFirst returns false, so the loop body never runs.
        for (boolean next = c.moveToFirst(); next; next = c.moveToNext()) {
            // Column 2 is read by position, so the column order of t_my_catch_images matters here.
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

                        // This query only checks that the name exists. No update is issued when
                        // t_images has no such row.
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
     * Upserts the speciesJsonString setting without calling open() or syncing afterwards. Failures
     * are only printed.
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
     * Same upsert as the species setting, keyed by baitsJsonString.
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
     * Upsert keyed by MAC address. An existing sonar gets the new name; an unknown address gets a
     * new row. It does not call open().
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
     * Returns every stored sonar. The list is empty when there are no rows or the query fails. A
     * null column leaves that field unset on the entry.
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
                    // The do/while body runs once before moveToNext is tested, even on an empty
                    // result. The getCount check keeps that pass from adding a blank entry.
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
     * Keeps t_app_data as a single row with pk_app_data 1. The sync runs on every path that does
     * not throw, including when several rows matched.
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
            syncDataFromInternalDB("t_app_data");
        } catch (Exception e) {
            e.printStackTrace();
            returnValue = false;
        }
        return returnValue;
    }

    private ContentValues buildContentValuesFromImageDataModel(ImageData imageData) {
        ContentValues cv = new ContentValues();
        cv.put("image_name", imageData.getImageName());
        cv.put("creation_timestamp", Double.valueOf(imageData.getCreationTimestamp()));
        cv.put("image_size", imageData.getImageSize());
        cv.put("status", imageData.getStatus());
        return cv;
    }

    /**
     * Upsert keyed by image_name with no sync afterwards. It returns true unless an exception is
     * thrown, even when several rows matched.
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
     * Copies the database file, under the same name, into the root of external storage and
     * overwrites any earlier copy. The source path depends on whether the pro or lite package is
     * running. Nothing is written when external storage is not writable or the file is missing.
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
                    FileInputStream fis = new FileInputStream(currentDB);
                    FileChannel inChannel = fis.getChannel();
                    FileOutputStream fos = new FileOutputStream(backupDB);
                    FileChannel dst = fos.getChannel();
                    // Copies inChannel.size() bytes starting at position 0 of the destination.
                    dst.transferFrom(inChannel, 0, inChannel.size());
                    inChannel.close();
                    dst.close();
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
     * Returns true when a matching row with a non-null primary key exists. Because of LIMIT 1 the
     * cursor holds at most one row. likedObjectIDX is matched against the likeIDX column.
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
     * Returns true on every path, including when building the values or the insert throws.
     */
    public boolean addToLikeTableForUser(LikeData likeData) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("fklike", likeData.fklike);
            cv.put("userIDX", likeData.userIDX);
            cv.put("likedObjectType", likeData.likedObjectType);
            cv.put("submissionStatus", likeData.submissionStatus);
            cv.put("likeIDX", likeData.likeIDX);
            // The timestamp passes through its string form before parsing, so 12345 is stored as
            // 12345.0.
            cv.put("creationTimestamp", Double.valueOf("" + CommonFunctions.getUnixTimestamp()));

            db.insert("t_my_likes", null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * True only when at least one row with this pk_my_like was updated. Only fklike and
     * submissionStatus change.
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
     * Returns the likes whose submissionStatus is 0. Columns are read by position in SELECT order,
     * and a null column leaves that LikeData field at its default. The same do/while and getCount
     * pattern as getConnectedSonars applies.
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
     * Always inserts a new row, never updates, so repeated calls for the same catch add more rows.
     * catchIDX is stored in likeIDX. It reports success whenever the insert does not throw.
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

}
