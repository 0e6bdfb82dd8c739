package com.velnevel.fishhunter.sqlite.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.PinInfoModel;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.google.android.gms.maps.model.LatLng;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

// DB helper class to handle all local DB
public class FishHunterDbHelper extends SQLiteOpenHelper {

    /**
     * Every query in these methods runs on this handle, so it must be open before any of them is
     * called.
     */
    private SQLiteDatabase db;

    // ====================
    // CATCHES and PINS
    // ====================

    // -------- CATCH ---------
    // return list of the user's catches, narrowed by the given map filters
    public ArrayList<CatchData> getCatchesForUserWithMapFilter(String userRequestUseridx, int limit, double customMaxDate, String queryStringForCatchesWithOwnDetailsRequest, Bundle mapFiltersBundle) {

        // Seconds since the epoch. This is the default upper date bound and is compared with
        // creationTimestamp.
        double currentTimeStamp = NewCommonFunctions.getUnixTimestampInSeconds();
        String queryStringForCatches = queryStringForCatchesWithOwnDetailsRequest;

        // The cap of 50 rows applies only in paging mode, where customMaxDate is zero or more.
        String limitString = "";
        if (customMaxDate >= 0) {
            limitString = " LIMIT 50";
        }

        // consider other map filters, such as Length and Weight
        if (mapFiltersBundle != null) {
            if (mapFiltersBundle.containsKey("minLength")) {
                float minLength = mapFiltersBundle.getFloat("minLength");
                // A strict comparison, so a catch exactly at the minimum is excluded. The float is
                // appended in its Java text form, for example 2.5 becomes "2.5".
                queryStringForCatches = queryStringForCatches + " AND catchLength > " + (float) minLength + " ";
            }
            if (mapFiltersBundle.containsKey("minWeight")) {
                float minWeight = mapFiltersBundle.getFloat("minWeight");
                queryStringForCatches = queryStringForCatches + " AND catchWeight > " + (float) minWeight + " ";
            }
            if (mapFiltersBundle.containsKey("speciesArray")) {
                ArrayList<String> statesArray = (ArrayList<String>) mapFiltersBundle.getSerializable("speciesArray");
                // The list items are joined as they are, so each must already be a valid SQL
                // value. An empty list produces "IN ()", which SQLite accepts and which matches no
                // row.
                queryStringForCatches = queryStringForCatches + " AND speciesidx IN (" + TextUtils.join(",", statesArray) + ") ";
            }
            if (mapFiltersBundle.containsKey("baitArray")) {
                ArrayList<String> statesArray = (ArrayList<String>) mapFiltersBundle.getSerializable("baitArray");
                queryStringForCatches = queryStringForCatches + " AND baitidx IN (" + TextUtils.join(",", statesArray) + ") ";
            }
        }

        // if we have filters for Date, then apply them here
        if (customMaxDate < 0) {
            double startDate = 0;
            double endDate = currentTimeStamp;
            if (mapFiltersBundle.containsKey("startDate")) {
                startDate = mapFiltersBundle.getDouble("startDate");
            }
            if (mapFiltersBundle.containsKey("endDate")) {
                endDate = mapFiltersBundle.getDouble("endDate");
            }

            queryStringForCatches = queryStringForCatches + " AND creationTimestamp >= " + (int) startDate + " ";
            queryStringForCatches = queryStringForCatches + " AND creationTimestamp <= " + (int) endDate + " ";

        } else {
            // Paging mode: the upper bound is the earlier of now and customMaxDate. For example,
            // with customMaxDate 1000 and now 5000, only rows created at or before 1000 are
            // returned, newest first, at most 50.
            if (customMaxDate < currentTimeStamp) {
                currentTimeStamp = customMaxDate;
            }
            double startDate = 0;
            double endDate = currentTimeStamp;
            startDate = mapFiltersBundle.getDouble("startDate");
            mapFiltersBundle.getDouble("endDate");

            queryStringForCatches = queryStringForCatches + " AND creationTimestamp >= " + (int) startDate + " ";
            queryStringForCatches = queryStringForCatches + " AND creationTimestamp <= " + (int) endDate + " ";
        }

        Cursor cursor = null;
        // create a list
        ArrayList<CatchData> tempCatchDataArray = new ArrayList<CatchData>();
        try {
            // The filters above were built as a suffix of AND clauses and are only now placed
            // after the WHERE. Any caller-supplied string must therefore start with AND (or be
            // empty), not with WHERE.
            queryStringForCatches = "select userIDX,fk_catch,catchImageArrayBlob,pk_my_catches,speciesIdx,speciesName, baitIdx,baitName," +
                    "catchLength,catchWeight,catchNotes,catchLocationLat,catchLocationLon, numberOfCatchImages," +
                    "isPrivateCatch,isPrivateLocation,creationTimestamp,submissionStatus, catchLocationName " +
                    "from t_my_catches where userIDX = " + userRequestUseridx + " " + queryStringForCatches;
            // Only rows with submissionStatus 0 or 1 (or below) are returned; status 2 and above
            // are left out.
            queryStringForCatches = queryStringForCatches + " and submissionStatus < 2";
            queryStringForCatches = queryStringForCatches + " order by creationTimestamp DESC" + limitString;

            if (CommonFunctions.checkForNonEmptyAndNonNullString(queryStringForCatches)) {
                cursor = db.rawQuery(queryStringForCatches, null);
                if (cursor != null) {
                    cursor.moveToFirst();

                    // moveToFirst is not checked, so this body runs once even when the query
                    // returns no rows; the getCount check below is what keeps an empty result from
                    // adding a blank catch.
                    do {

                        CatchData tempCatch = new CatchData();
                        tempCatch.setUserInfo(AppInstanceData.myUserInfo);
                        // Each column is read only when validateDBvalues accepts it, so a rejected
                        // column leaves the CatchData default in place.
                        if (cursor.getCount() > 0) {
                            // get all the data from the DB
                            if (validateDBvalues(cursor, 1)) {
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
                            // The location is set only when both latitude and longitude pass
                            // validation. The values are read as float, so they carry float
                            // precision.
                            if (validateDBvalues(cursor, 11) && validateDBvalues(cursor, 12)) {
                                float lat = cursor.getFloat(11);
                                float lon = cursor.getFloat(12);
                                LatLng latLng = new LatLng(lat, lon);
                                tempCatch.setCatchLocation(latLng);
                            }
                            if (validateDBvalues(cursor, 14)) {
                                // Only the stored value 1 means true; any other integer reads as
                                // false.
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
                            if (catchAtMyPinByteArray != null) {
                                Object genericObject = NewCommonFunctions.deserializeObject(catchAtMyPinByteArray);
                                if (genericObject.getClass().equals(NewCommonFunctions.ImageNameArrayBlob.class)) {
                                    NewCommonFunctions.ImageNameArrayBlob imageNameArrayBlob = (NewCommonFunctions.ImageNameArrayBlob) genericObject;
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
                                    tempCatch.isDeleteAllImages = true;
                                }
                            }

                            // fetch all image names for this catch
                            if ((tempCatch.getFkCatch() > 0)) {
                                ArrayList<String> imageNameArray = getCatchImageNameArrayForFkPin(String.valueOf(tempCatch.getFkCatch()));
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

                            // Social data is looked up only for catches that have a positive
                            // fkCatch. The same type code 10 is passed to every lookup, so these
                            // calls must stay in step.
                            if (tempCatch.getFkCatch() > 0) {
                                tempCatch.setIsShared(AppInstanceData.myFhDbHelper.checkIfShareExistsForUser(10, tempCatch.getFkCatch(), AppInstanceData.myUserInfo.getUseridx()));
                                tempCatch.setAverageRate(AppInstanceData.myFhDbHelper.getAverageRate(10, tempCatch.getFkCatch()));
                                tempCatch.setDidLike(AppInstanceData.myFhDbHelper.checkIfLikeExistsForUser(10, tempCatch.getFkCatch(), AppInstanceData.myUserInfo.getUseridx()));

                                // Counts are set only when a stored count exists; otherwise the
                                // CatchData default stays.
                                if (AppInstanceData.myFhDbHelper.checkIfNumberOfCommentsExistToDatabase(tempCatch.getFkCatch(), 10)) {
                                    tempCatch.setNumberOfComments(AppInstanceData.myFhDbHelper.getNumberOfCommentsFromDatabase(tempCatch.getFkCatch(), 10));
                                }

                                if (AppInstanceData.myFhDbHelper.checkIfNumberOfLikesExistToDatabase(tempCatch.getFkCatch(), 10)) {
                                    tempCatch.setNumberOfLikes(AppInstanceData.myFhDbHelper.getNumberOfLikesFromDatabase(tempCatch.getFkCatch(), 10));
                                }

                            }

                            // The time-of-day filter runs after the SQL LIMIT, so a page of up to
                            // 50 rows can come back with fewer catches. Both startTime and endTime
                            // must be present, or every row is kept.
                            if (!mapFiltersBundle.containsKey("startTime") || !mapFiltersBundle.containsKey("endTime")) {
                                tempCatchDataArray.add(tempCatch);
                            } else {
                                int userProvidedTimeStart = (int) mapFiltersBundle.getDouble("startTime", 0);
                                int userProvidedTimeEnd = (int) mapFiltersBundle.getDouble("endTime", 0);

                                Date dateAtCatch = NewCommonFunctions.getDateFromTimeStamp((long) tempCatch.getCreationTimestamp());
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(dateAtCatch);

                                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                                int minute = calendar.get(Calendar.MINUTE);
                                // Minutes since local midnight in the device's default time zone,
                                // for example 14:30 gives 870. The window is inclusive at both
                                // ends, and a start later than the end matches nothing.
                                int catchTime = (int) hour * 60 + (int) minute;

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
            // On any failure the rows read so far are still returned, so the caller can receive a
            // partial list.
            e.printStackTrace(); // to do handle corrupted database : exception might occur here
        } finally {
            try {
                // The cursor is closed on every path, including after an exception.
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
        PinInfoModel pinInfoModel = null;
        String queryStringForPins = "SELECT userIDX, pinLocationName,fkPin,pinType,isPrivate,pinNotes,pinLat,pinLon,creationTimestamp,pk_my_pins,submissionStatus,pinImageArrayBlob from t_my_pins " +
                "where pk_my_pins = " + pkMyPins;

        Cursor tempCursor = null;

        try {
            tempCursor = db.rawQuery(queryStringForPins, null);
            if (tempCursor != null) {
                tempCursor.moveToFirst();
                // The model is created before the row count is checked, so callers test the fields
                // rather than null to detect a missing pin.
                pinInfoModel = new PinInfoModel();
                pinInfoModel.setUserInfo(AppInstanceData.myUserInfo);
                if (tempCursor.getCount() > 0) {
                    // get all the data from the DB
                    if (validateDBvalues(tempCursor, 1)) {
                        pinInfoModel.setPinLocationName(tempCursor.getString(1));
                    }
                    if (validateDBvalues(tempCursor, 2)) {
                        // fkPin is kept as the decimal text of the stored integer, which the
                        // image-name lookup below relies on.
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
                        // Rounded to a whole number with no grouping, for example 12.6 becomes
                        // "13". Locale.ENGLISH keeps the digits ASCII on any device locale.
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
                    if (myPinByteArray != null) {
                        Object genericObject = NewCommonFunctions.deserializeObject(myPinByteArray);
                        if (genericObject.getClass().equals(NewCommonFunctions.ImageNameArrayBlob.class)) {
                            NewCommonFunctions.ImageNameArrayBlob imageNameArrayBlob = (NewCommonFunctions.ImageNameArrayBlob) genericObject;
                            // Unlike catches, pin images are compacted: files that are missing are
                            // skipped, so later images move into earlier slots.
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

                            if (imageArrayFromDisk.size() > 0) {
                                pinInfoModel.setPinImage1(imageArrayFromDisk.get(0));
                                // These placeholder names are replaced further down whenever fkPin
                                // is non-empty and the name lookup returns entries.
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
                            // A BlobMessages object marks that every image was removed; no image
                            // fields are set in that case.
                            pinInfoModel.setIsDeletedAllImages(true);
                        }
                    }

                    if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getFkPin())) {

                        // Only the first four names are used, overwriting the placeholders in
                        // order.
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
            // Errors are swallowed, and whatever part of the model was already filled is returned.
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


}
