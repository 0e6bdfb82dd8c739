package com.velnevel.fishhunter.sqlite.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.PinInfoModel;
import com.velnevel.fishhunter.data.UserInfo;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import java.util.ArrayList;

import timber.log.Timber;

public class FishHunterDbHelper extends SQLiteOpenHelper {

    private String TAG = FishHunterDbHelper.class.getSimpleName();

    private SQLiteDatabase db;

	
/* ***      START OF INSERT/UPDATE FROM MODEL      *** */	


	private ContentValues buildContentValuesFromUserInfoModel(UserInfo userInfo) {
		// Maps each UserInfo field to its t_user_data column. Both the update and the insert path
		// use this, so a new column must be added here to be written either way.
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
	 * t_user_data is kept as a single row with key 1. When that row is missing, the same values
	 * are inserted instead.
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
		// False only when an exception is thrown. The result of the fallback insert is not checked
		// here.
		return returnValue;
	}



	/**
	 * Resets the shared app model to defaults and stores it as the app data row.
	 */
	private boolean insertDefaultAppDataRow() {
		boolean returnValue = true;
		// The model is reset first because the row written below is built from it.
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
		// Species and baits versions are also written as 0 through their own update methods before
		// the app data row is stored.
		if (!updateSpeciesVersionInDB(0)) Log.e(TAG, "error found in updateSpeciesVersionInDB");
		if (!updateBaitsVersionInDB(0)) Log.e(TAG, "error found in updateSpeciesVersionInDB");
		returnValue = updateAppDataFromCV(buildContentValuesFromAppDataModel(AppInstanceData.myAppData), "t_app_data");
		return returnValue;
	}
	

	
	
	/**
	 * Inserts a user row built from a fresh UserInfo, so every column holds that class's default
	 * values.
	 */
	private boolean insertDefaultUserDataRow() {
		boolean returnValue = true;
		UserInfo localUserInfo = new UserInfo();
		long rowInsertedID = insertData(buildContentValuesFromUserInfoModel(localUserInfo), "t_user_data");
		if (rowInsertedID == -1) returnValue = false;  //if insert fails then return
		return returnValue;
	}
	
	
	
	
	
	/**
	 * Marks a pin row as submitted (status 1) and rewrites its fields from the model, matching by
	 * local pk.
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
		cv.put("pinLat", String.valueOf((float) pinInfoModel.getPinLocation().latitude));
		cv.put("pinLon", String.valueOf((float) pinInfoModel.getPinLocation().longitude));
		cv.put("pinStatus", "1");
		cv.put("userIDX", pinInfoModel.getUserInfo().getUseridx());
		// Parsed outside the try block, so a null or non-numeric timestamp throws to the caller.
		cv.put("creationTimestamp", Double.parseDouble(pinInfoModel.getCreationTimestamp()));
		String strFilter = "pk_my_pins = " + pinInfoModel.getPkMyPins();
		open();
	    try  {
	        int rowsUpdated = db.update("t_my_pins", cv, strFilter, null);
	        // Both zero and one updated rows trigger a resync of t_my_pins. Only the many-rows
	        // case skips it.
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
     * Marks a catch row as submitted (status 1) and rewrites its fields, matching by local pk.
     */
    public boolean updateNewlyUploadedCatch(CatchData catchData) {
        boolean returnValue = true;
        ContentValues cv = new ContentValues();
        // A null or empty location name is stored as an empty string.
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
        // Without a location, the lat/lon columns are left out of the update, so the stored
        // coordinates stay as they were.
        if (catchData.getCatchLocation() != null) {
            cv.put("catchLocationLat", String.valueOf((float) catchData.getCatchLocation().latitude));
            cv.put("catchLocationLon", String.valueOf((float) catchData.getCatchLocation().longitude));
        }
        // Booleans are stored as the strings "1" and "0".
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
     * Replaces all image-name rows for this catch with the names currently on the model, kept in
     * slot order.
     */
    public void updateCatchImagesForCatchData(CatchData catchDataPassed) {
        // A catch without a server id (0 or less) leaves any existing image rows untouched.
        if (catchDataPassed.getFkCatch() > 0) {
            deleteMyCatchImagesForFkCatch(catchDataPassed.getFkCatch());

            // Names are stored only up to the first empty slot. If the second name is empty, a
            // third or fourth name is dropped as well.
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


    public void updatePinImagesForPinInfoModel(PinInfoModel pinInfoModel) {
        // A pin with a null or empty fkPin leaves its image rows untouched. Otherwise the same
        // first-empty-slot rule as for catches applies.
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
     * Marks the catch through submissionStatus rather than removing the row. With a server id, the
     * caller's status is applied to every row with that fk_catch. Without one, status 2 is applied
     * to the local row by pk.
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
            // Image rows for the server id are deleted even when no catch row matched the filter.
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
     * Same marking scheme as deleteCatchFromDatabase, keyed on the string fkPin instead of a
     * numeric id.
     */
    public boolean deletePinFromDatabase(PinInfoModel pinInfoModel, int submissionStatus) {
        ContentValues cv = new ContentValues();

        String strFilter;
        String[] filterArgs;
        if (CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getFkPin())) {
            cv.put("submissionStatus", String.valueOf(submissionStatus));
            // The string fkPin is passed as a bound argument. The numeric pk in the other branch
            // is concatenated into the filter.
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
     * Writes a pin row and then always rebuilds its image-name rows. Returns false only when an
     * exception is thrown inside the try block; unmatched or multi-row updates are only logged.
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
            cv.put("pinLocationName", "COPIED PIN");
        }
        cv.put("fkPin", pinInfoModel.getFkPin());
        cv.put("pinType", pinInfoModel.getPinType());
        cv.put("isPrivate", pinInfoModel.getIsPrivate());
        cv.put("pinNotes", pinInfoModel.getPinNotes());
        // The float cast keeps about seven significant digits, so a coordinate like 45.12345678 is
        // stored with only about five decimal places.
        cv.put("pinLat", String.valueOf((float) pinInfoModel.getPinLocation().latitude));
        cv.put("pinLon", String.valueOf((float) pinInfoModel.getPinLocation().longitude));
        cv.put("pinStatus", "1");
        cv.put("userIDX", pinInfoModel.getUserInfo().getUseridx());
        // This parse runs before the try block, so a null or non-numeric timestamp throws to the
        // caller instead of producing false. The same holds for a null pin location.
        cv.put("creationTimestamp", Double.parseDouble(pinInfoModel.getCreationTimestamp()));
        boolean returnValue = true;
        open();
        try  {
            // A pk of -1 marks a pin with no local row yet. The model's pk becomes whatever
            // insertData returns.
            if (pinInfoModel.getPkMyPins() == -1) {  //NEW pin
                ArrayList arrayOfImages = new ArrayList();
                NewCommonFunctions.ImageArrayBlob imageArrayBlob = new NewCommonFunctions.ImageArrayBlob();
                if (pinInfoModel.getPinImage1() != null) {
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
                // The blob column is written only when at least one image is set; the list is used
                // only to count them.
                if (arrayOfImages.size() > 0) {
                    cv.put("pinImageArrayBlob", NewCommonFunctions.serializeObject(imageArrayBlob));
                }
                int newPin = insertData(cv, "t_my_pins");
                pinInfoModel.setPkMyPins(newPin);
            } else {  //pinInfoModel.getPkMyPins() is assigned a valid PKID 'int'
                // A result of 0 is treated as no local row carrying this fkPin, even though the
                // model already holds a pk other than -1.
                int pkOfPin = getPkMyPinsForFkPin(pinInfoModel.getFkPin());
                if (pkOfPin == 0) {  //pin does not currently exist in internal database
                    // A new sonar pin is updated in place under its local pk, which also stores
                    // its fkPin on that row. Any other pin not found by fkPin gets a fresh row and
                    // a new pk.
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
                            // The row was matched by fkPin, so the model takes the pk actually
                            // stored for it. A lookup result of 0 leaves the model's pk unchanged.
                            int newPK = getPkMyPinsForFkPin(pinInfoModel.getFkPin());
                            if (newPK > 0) pinInfoModel.setPkMyPins(newPK);
                        } else {
                            Log.e(TAG, "ERROR IN addOrUpdatePin didUpdatePinToServer(TRUE) db.update rowsUpdated > 1");
                        }
                    } else {
                        // Without a prior server update, an existing row is only overwritten when
                        // its stored submissionStatus is 1. A row in any other status keeps its
                        // local values, and the model keeps its current pk.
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
     * Same flow as addOrUpdatePin, except that new pin images are saved to the temp upload store
     * and only their names go into the blob.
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
        // Starts false and becomes true only after the row write and the image-name refresh both
        // finish without an exception.
        boolean returnValue = false;
        open();
        try  {
            if (pinInfoModel.getPkMyPins() == -1) {  //NEW pin
                ArrayList arrayOfImages = new ArrayList();
                NewCommonFunctions.ImageNameArrayBlob imageNameArrayBlob = new NewCommonFunctions.ImageNameArrayBlob();
                if (pinInfoModel.getPinImage1() != null) {  //must save Bitmap to disk and get String name to record in database
                    // Each bitmap is saved with its slot index, 0 to 3, and only the returned file
                    // name is kept, as bytes, in the blob.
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
     * Removes every image-name row for this fkPin. It uses db as already opened by the caller, and
     * errors are only printed, so callers carry on.
     */
    private void deleteMyPinImagesForFkPin(String fkPin) {
        try {
            db.delete("t_my_pin_images", "fkPin = ?", new String[]{fkPin});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
