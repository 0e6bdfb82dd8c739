package com.velnevel.fishhunter.sqlite.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.util.Log;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.PinInfoModel;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.google.android.gms.maps.model.LatLng;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

public class FishHunterDbHelper extends SQLiteOpenHelper {

    private SQLiteDatabase db;
    private String TAG = "FishHunterDbHelper";

    /**
     * Returns the pins stored locally for one user, newest first. A submissionStatus of -1 selects
     * every row whose status is below 2; any other value selects that exact status. A null or
     * empty userIdx leaves the query empty, so an empty list comes back.
     */
    public ArrayList<PinInfoModel> getPinsForUser(String userIdx, int submissionStatus) {
        ArrayList<PinInfoModel> myPins = new ArrayList<PinInfoModel>();
        Cursor cursor = null;
        try {
            String dbQueryString = "";
            if (submissionStatus == -1) {
                if (CommonFunctions.checkForNonEmptyAndNonNullString(userIdx)) {
                    // The column order in this SELECT fixes the cursor indices read below (1
                    // through 11). Adding, removing or reordering a column means every getX(index)
                    // call must change with it. Column 0, userIDX, is selected but never read.
                    dbQueryString = "SELECT userIDX, pinLocationName,fkPin,pinType,isPrivate,pinNotes,pinLat,pinLon,creationTimestamp,pk_my_pins,submissionStatus,pinImageArrayBlob from t_my_pins where userIDX = " + userIdx + " and submissionStatus < 2 order by creationTimestamp DESC";
                }

            } else {
                if (CommonFunctions.checkForNonEmptyAndNonNullString(userIdx)) {
                    dbQueryString = "SELECT userIDX, pinLocationName,fkPin,pinType,isPrivate,pinNotes,pinLat,pinLon,creationTimestamp,pk_my_pins,submissionStatus,pinImageArrayBlob from t_my_pins where userIDX = " + userIdx + " and submissionStatus = " + submissionStatus + " order by creationTimestamp DESC";
                }


            }

            // An empty query string means no usable user id was given, so no database work is
            // done.
            if (CommonFunctions.checkForNonEmptyAndNonNullString(dbQueryString)) {
                cursor = db.rawQuery(dbQueryString, null);


                if (cursor != null) {
                    // The loop runs once even on an empty result. The getCount() check inside then
                    // skips that pass, and moveToNext() ends the loop, so no empty pin is added.
                    cursor.moveToFirst();
                    do {
                        PinInfoModel newPin = new PinInfoModel();
                        // Every pin is tagged with the current app user, not with the userIDX
                        // stored in the row.
                        newPin.setUserInfo(AppInstanceData.myUserInfo);
                        if (cursor.getCount() > 0) {
                            if (validateDBvalues(cursor, 1)) {
                                newPin.setPinLocationName(cursor.getString(1));
                            }
                            if (validateDBvalues(cursor, 2)) {
                                // fkPin is read as an integer and kept as a string. It is parsed
                                // back to an int further down for the share lookup.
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
                            // Latitude and longitude must both be present. If either is missing,
                            // no location is set at all.
                            if (validateDBvalues(cursor, 6) && validateDBvalues(cursor, 7)) {
                                float pinLattitude = (float) cursor.getFloat(6);
                                float pinLongitude = (float) cursor.getFloat(7);

                                newPin.setPinLocation(new LatLng(pinLattitude, pinLongitude));
                            }
                            if (validateDBvalues(cursor, 8)) {
                                // Formats the stored number as a whole number with no exponent and
                                // no grouping. For example 1712345678.6 becomes "1712345679".
                                // Locale.ENGLISH keeps the digits ASCII whatever the device
                                // locale.
                                newPin.setCreationTimestamp(String.format(Locale.ENGLISH, "%.0f", cursor.getDouble(8)));
                            }
                            if (validateDBvalues(cursor, 9)) {
                                newPin.setPkMyPins(cursor.getInt(9));
                            }

                            if (validateDBvalues(cursor, 10)) {
                                newPin.setSubmissionStatus(cursor.getInt(10));
                            }


                            // The image blob is not run through validateDBvalues. A null blob
                            // means no image information, and the pin keeps its defaults.
                            byte[] imageBytesBlob = cursor.getBlob(11);
                            if (imageBytesBlob != null) {
                                Object fromBlob = NewCommonFunctions.deserializeObject(imageBytesBlob);
                                // The class must match exactly, so a subclass of either blob type
                                // is not recognised. A blob of any other type is ignored.
                                if (fromBlob.getClass().equals(NewCommonFunctions.ImageNameArrayBlob.class)) {
                                    ArrayList<Bitmap> fetchedBitmaps = new ArrayList<>();
                                    NewCommonFunctions.ImageNameArrayBlob imageNameBlob = (NewCommonFunctions.ImageNameArrayBlob) fromBlob;
                                    // Only image names whose files still exist in the temporary
                                    // upload store are loaded. Missing files are skipped, so later
                                    // images move up. If only name 2 and name 4 exist, they become
                                    // image 1 and image 2.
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

                                    // These placeholder names mark which image slots hold a loaded
                                    // bitmap. When the pin has an fkPin, they are overwritten
                                    // below by the names stored for that pin.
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
                                    // This blob type marks a pin whose images were all deleted, so
                                    // no bitmaps are loaded for it.
                                    newPin.setIsDeletedAllImages(true);
                                }
                            }


                            // Names come from the fkPin lookup in list order. Only the first four
                            // are used, and they replace any placeholder names set above.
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


                            // Share state is checked only for pins with a positive fkPin. A
                            // missing fkPin leaves the id at 0 and skips the lookup.
                            int fishPinIdToCheck = 0;
                            if (CommonFunctions.checkForNonEmptyAndNonNullString(newPin.getFkPin())) {
                                fishPinIdToCheck = Integer.parseInt(newPin.getFkPin());
                            }
                            if (fishPinIdToCheck > 0) {
                                // The lookup goes through the shared helper held in
                                // AppInstanceData rather than this instance. It uses the current
                                // app user's id.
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
            // Closing is guarded on its own so that a failure while closing cannot replace the
            // list being returned.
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
     * Runs the same query and builds pins in the same way as getPinsForUser. A change to either
     * method's column mapping has to be made in both.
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
                                float pinLattitude = (float) cursor.getFloat(6);
                                float pinLongitude = (float) cursor.getFloat(7);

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
     * Returns the stored baits JSON string, or "" when the row is missing, its value is null, or
     * the read fails.
     */
    public String getBaitsListFromDatabase() {
        String result = "";
        Cursor cursor = null;
        try {
            // All columns are selected, so index 2 depends on the physical column order of
            // t_settings.
            cursor = db.query("t_settings", null, "setting_name='baitsJsonString'", null, null, null, null, null);
            cursor.moveToFirst();
            cursor.getCount();
            // With no matching row, moveToFirst() leaves the cursor before the first row. isNull()
            // then throws, the exception is caught, and "" is returned.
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
     * Returns the stored species JSON string. A missing row makes getString throw, and the caught
     * exception leaves the result as "". Unlike the baits reader, a null column is not checked
     * first.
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
     * Returns the stored species version, or 0 when no row exists or the read fails. Callers
     * cannot tell a stored 0 from a missing setting.
     */
    public int getSpeciesVersionFromSettingTable() {
        int result = 0;

        Cursor cursor = null;
        try {
            cursor = db.query("t_settings", null, "setting_name='currentSpeciesVersion'", null, null, null, null, null);
            cursor.moveToFirst();
            // Checking the count avoids reading column 2 from a cursor that has no rows.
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
     * Returns the stored baits version, or 0 when no row exists or the read fails.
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
     * Upserts a setting by name: update first, and insert only when no row matched. If several
     * rows share the name, all of them are updated. Any exception is swallowed, leaving the stored
     * value unchanged.
     */
    public void inserSettingValueToSettingTableDB(String setting_name, String setting_value) {
        ContentValues cv = new ContentValues();
        cv.put("setting_name", setting_name);
        cv.put("setting_value", setting_value);
        try {
            // setting_name is passed as a bound argument here. The setting readers above embed
            // their fixed names directly in the selection.
            int noOfRowsUpdated = db.update("t_settings", cv, "setting_name=?", new String[]{setting_name});
            if (noOfRowsUpdated == 0) {
                insertData(cv, "t_settings");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Same upsert as the String overload. The value is stored through ContentValues' boolean form.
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
     * Same upsert as the String overload, storing an integer value.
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
     * Same upsert as the String overload, storing a float value. The version readers read column 2
     * with getInt, so a fractional value would not come back unchanged.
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
     * Same upsert as the String overload, storing a double value.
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
     * Same upsert as the String overload, storing a long value. getInt in the version readers
     * returns only an int, so larger values would not come back unchanged.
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


}
