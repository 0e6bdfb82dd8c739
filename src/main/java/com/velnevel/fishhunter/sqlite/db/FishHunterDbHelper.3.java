package com.velnevel.fishhunter.sqlite.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.google.android.gms.maps.model.LatLng;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads locally stored catches from t_my_catches into CatchData objects. Every query selects the
 * same 19 columns in the same order, and the readers fetch them by position, so a column added to
 * or moved in a select list must also be changed in the index reads below.
 */
public class FishHunterDbHelper extends SQLiteOpenHelper {

    /**
     * Used by every query in this class and not checked for null, so it must be open before either
     * reader is called.
     */
    private SQLiteDatabase db;

    /**
     * Returns null only if the query throws before the CatchData is built. When no row matches, it
     * still returns a CatchData that holds only the current user info. Any exception is printed
     * and swallowed, so the result can be partly filled.
     */
    public CatchData getCatchForPkMyCatches(int pkMyCatches) {
        String select = "select userIDX,fk_catch,catchImageArrayBlob,pk_my_catches,speciesIdx,speciesName, baitIdx,baitName,catchLength,catchWeight,catchNotes,catchLocationLat,catchLocationLon,numberOfCatchImages, isPrivateCatch,isPrivateLocation,creationTimestamp,submissionStatus,catchLocationName from t_my_catches where pk_my_catches = " + pkMyCatches;

        CatchData cr = null;
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(select, null);
            if (cursor != null) {
                // The return value is not checked; the getCount() test below is what keeps an
                // empty result from being read.
                cursor.moveToFirst();
                cr = new CatchData();
                cr.setUserInfo(AppInstanceData.myUserInfo);
                if(cursor.getCount()>0){

                    // Each field is set only when validateDBvalues accepts its column, so rejected
                    // columns leave the CatchData default in place. Columns 0 (userIDX) and 13
                    // (numberOfCatchImages) are selected but never read here.
                    if(validateDBvalues(cursor,1)) { cr.setFkCatch(cursor.getInt(1)); }
                    if(validateDBvalues(cursor,3)) { cr.setPkMyCatches(cursor.getInt(3)); }
                    if(validateDBvalues(cursor,4)) { cr.setSpeciesIdx(cursor.getInt(4)); }
                    if(validateDBvalues(cursor,5)) { cr.setSpeciesName(cursor.getString(5)); }
                    if(validateDBvalues(cursor,6)) { cr.setBaitIdx(cursor.getInt(6)); }
                    if(validateDBvalues(cursor,7)) { cr.setBaitName(cursor.getString(7)); }
                    if(validateDBvalues(cursor,8)) { cr.setCatchLength(cursor.getFloat(8)); }
                    if(validateDBvalues(cursor,9)) { cr.setCatchWeight(cursor.getFloat(9)); }
                    if(validateDBvalues(cursor,10)) { cr.setCatchNotes(cursor.getString(10)); }
                    // The location is set only when both latitude and longitude pass, so a
                    // half-stored location is ignored rather than paired with a default.
                    if(validateDBvalues(cursor,11) && validateDBvalues(cursor,12)) {
                        float lat = cursor.getFloat(11);
                        float lon = cursor.getFloat(12);
                        cr.setCatchLocation(new LatLng(lat,lon));
                    }
                    // Flags are stored as integers and only 1 counts as true; any other value
                    // reads as false.
                    if(validateDBvalues(cursor,14)) { cr.setIsPrivateCatch(cursor.getInt(14)==1); }
                    if(validateDBvalues(cursor,15)) { cr.setIsPrivateLocation(cursor.getInt(15)==1); }
                    if(validateDBvalues(cursor,16)) { cr.setCreationTimestamp(cursor.getDouble(16)); }
                    if(validateDBvalues(cursor,17)) { cr.setSubmissionStatus(cursor.getInt(17)); }
                    if(validateDBvalues(cursor,18)) { cr.setCatchLocationName(cursor.getString(18)); }

                    // grab image blob and extract image list
                    byte[] blob = cursor.getBlob(2);

                    if (blob != null) {
                        // The blob is a serialized object of one of two types. ImageNameArrayBlob
                        // carries up to four image names, while BlobMessages only marks that all
                        // images are to be deleted. Any other type is ignored.
                        Object o = NewCommonFunctions.deserializeObject(blob);

                        if (o.getClass().equals(NewCommonFunctions.ImageNameArrayBlob.class)) {
                            NewCommonFunctions.ImageNameArrayBlob imageBlob = (NewCommonFunctions.ImageNameArrayBlob) o;

                            // Each name is decoded as UTF-8, and its image is loaded only if the
                            // file is still in the temp upload store. A missing file leaves that
                            // image slot unset without failing the read.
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
                        // Only the first four stored names are used, in list order. Extra names
                        // are ignored, and fewer leave the later slots unset.
                        ArrayList<String> catchImageNameArrayForFkPin = getCatchImageNameArrayForFkPin(String.valueOf(cr.getFkCatch()));
                        for (int x = 0; x < catchImageNameArrayForFkPin.size(); x++) {
                            String imageName = catchImageNameArrayForFkPin.get(x);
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
     * Pages through a user's catches, newest first. A negative lastQueryTime returns every
     * matching row. Any other value returns at most 50 rows created strictly before it, so passing
     * the creationTimestamp of the last row received fetches the next page. A submissionStatus of
     * -1 matches every status below 2, and any other value must match exactly. A null or empty
     * userIdx leaves the query empty, and an empty list is returned without touching the database.
     */
    public ArrayList<CatchData> getCatchesForUser(String userIdx, int submissionStatus, double lastQueryTime) {
        ArrayList<CatchData> listArray = new ArrayList<CatchData>();
        String select = "";
        Cursor cursor = null;

        if (lastQueryTime < 0) {
            // if submissionStatus == -1, then match any status below 2, otherwise, utilize it in query
            if (submissionStatus == -1) {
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
            // The user id is bound as the only ? parameter. The status and time are written into
            // the SQL text itself.
            if(CommonFunctions.checkForNonEmptyAndNonNullString(select)) {
                cursor = db.rawQuery(select, new String[]{userIdx});
                if (cursor != null) {
                    cursor.moveToFirst();
                    // On an empty cursor this body still runs once. The getCount() check below
                    // keeps that pass from reading columns or adding an entry.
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
                                // Same slot rule as the single-catch read: the first four names
                                // fill slots one to four in order.
                                ArrayList<String> catchImageNameArrayForFkPin = getCatchImageNameArrayForFkPin(String.valueOf(cr.getFkCatch()));
                                for (int x = 0; x < catchImageNameArrayForFkPin.size(); x++) {
                                    String fileString = catchImageNameArrayForFkPin.get(x);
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

                            // Share, rating, like and count data are only looked up for catches
                            // with a positive fk_catch. Every lookup passes the same type code 10
                            // with that fk_catch, so these calls must stay consistent with each
                            // other.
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


                            // Rows are added as they are read. If a later row throws, the catch
                            // below still returns the rows already added.
                            listArray.add(cr);
                        }
                    } while (cursor.moveToNext());

                }
            }
        }catch(Exception e) {
            // The exception is printed and swallowed, so callers cannot tell a failed read from an
            // empty or short result.
            e.printStackTrace();
        }
        finally{
            try {
                // The cursor is closed on every path, including after an exception. A failure
                // while closing is also only printed.
                if(cursor!=null&&!cursor.isClosed())
                    cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return listArray;
    }

}
