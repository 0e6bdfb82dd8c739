package com.velnevel.fishhunter.sqlite.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

/**
 * Every query runs on the shared db field. Only the two addOrUpdateCatch variants call open()
 * before using it.
 */
public class FishHunterDbHelper extends SQLiteOpenHelper {

	private SQLiteDatabase db;
	private String TAG = "FishHunterDbHelper";
	
	/**
	 * The insert result is not returned, so callers get no sign of whether the row was added.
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
	 * Removes every image row for fkCatch, and any failure is only printed.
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
	 * The insert result is not returned, so callers get no sign of whether the row was added.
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
	 * Returns null when no pin row matches, when the column is null, or when the query fails, and
	 * callers cannot tell these cases apart.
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
	 * Returns null when no catch row matches, when the column is null, or when the query fails.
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
	 * fkPin goes unquoted into the where clause, so it has to be numeric text to match. Returns
	 * true only when exactly one row changed. Zero or more than one changed row is logged and
	 * returns false.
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
	 * This follows the same rules as setPinImageArrayBlob, with fkCatch matched against fk_catch.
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
	 * Returns 0 when no pin row matches or the query fails.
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
	 * Returns 0 when no row has this key or the query fails.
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
	 * Returns -1 when no pin row matches or the query fails.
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
	 * Returns -1 when no catch row matches or the query fails.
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
	 * Returns 0 when no row matches or the query fails, and addOrUpdateCatch treats 0 as meaning
	 * there is no local row.
	 */
	private int getPkMyCatchesForFkCatch(String fkCatch) {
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
	 * Saves catchData into t_my_catches. A local key of -1 inserts a new row with its images.
	 * Otherwise the row found by fk_catch is updated according to didUpdatePinToServer and its
	 * stored submissionStatus. The new or found local key is written back into catchData.
	 */
	public boolean addOrUpdateCatch(CatchData catchData, int submissionStatus, boolean didUpdatePinToServer){
		boolean addOrUpdateCatchSuccessStatus = false;

		int numberOfRowsUpdated = 0;
		int pkMyCatches = 0;
		ContentValues cv = new ContentValues();
		// A null or empty location name is stored as "" rather than null.
		cv.put("catchLocationName", CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getCatchLocationName())?catchData.getCatchLocationName():"");
		// getUserInfo() is dereferenced before the try block, so a null user info throws out of
		// this method instead of returning false.
		cv.put("userIDX", catchData.getUserInfo().getUseridx());
		cv.put("fk_catch", String.valueOf(catchData.getFkCatch()));
		cv.put("speciesIdx", String.valueOf(catchData.getSpeciesIdx()));
		cv.put("speciesName", catchData.getSpeciesName());
		cv.put("baitIdx", String.valueOf(catchData.getBaitIdx()));
		cv.put("baitName", catchData.getBaitName());
		cv.put("catchLength", String.valueOf(catchData.getCatchLength()));
		cv.put("catchWeight", String.valueOf(catchData.getCatchWeight()));
		cv.put("catchNotes", catchData.getCatchNotes());

		// With no location the two coordinate columns are left out of cv, so an update keeps the
		// stored coordinates and an insert leaves them at the column default.
		if(catchData.getCatchLocation()!=null)
		{
			// The cast to float keeps only about seven significant digits, so a latitude of
			// 47.6062095 is written as roughly 47.60621.
			cv.put("catchLocationLat", String.valueOf(((float)catchData.getCatchLocation().latitude)));
			cv.put("catchLocationLon", String.valueOf(((float)catchData.getCatchLocation().longitude)));
		}
		
		cv.put("creationTimestamp", String.valueOf(catchData.getCreationTimestamp()));
		// Booleans are stored as the text "1" or "0".
		cv.put("isPrivateCatch", catchData.getIsPrivateCatch()?"1":"0");
		cv.put("isPrivateLocation", catchData.getIsPrivateLocation()?"1":"0");
		cv.put("submissionStatus", String.valueOf(submissionStatus));
		

		open();
		
		try{
			// -1 marks a catch that has not been stored locally yet
			if(catchData.getPkMyCatches()== -1){
				// Images are serialized only when a new local row is created. The update paths
				// below never put catchImageArrayBlob, so an edit keeps the stored images.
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
				
				pkMyCatches = insertData(cv, "t_my_catches");	
				catchData.setPkMyCatches(pkMyCatches);
			}
			else{
				
				int pkMyCatchesFromTable = getPkMyCatchesForFkCatch(String.valueOf(catchData.getFkCatch()));
				
				// A known local key with no row for this fk_catch is inserted again from the same
				// values, without any image blob.
				if(pkMyCatchesFromTable == 0){
					pkMyCatches = insertData(cv, "t_my_catches");	
					catchData.setPkMyCatches(pkMyCatches);
				}
				else{
					// A server-confirmed update overwrites the row whatever its stored
					// submissionStatus is, and it also sets catchStatus to "1".
					if(didUpdatePinToServer){
			
							String whereClause  = "fk_catch = " + catchData.getFkCatch();
							cv.put("catchStatus", "1");
			
							numberOfRowsUpdated = db.update("t_my_catches", cv, whereClause, null);
			
							if(numberOfRowsUpdated == 0)
							{
								Log.e(TAG, "ERROR IN addOrUpdateCatch didUpdatePinToServer(TRUE) db.update rowsUpdated == 0");
							}
							else if(numberOfRowsUpdated == 1){
								// Reading the key again keeps catchData pointing at the row just
								// updated. A lookup result of 0 keeps the key catchData already
								// has.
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
			
						// This is -1 when the status cannot be read, and -1 falls to the default
						// branch.
						int currentCatchSubmissionStatus = getSubmissionStatusForFkCatch(catchData.getFkCatch());
			
						switch(currentCatchSubmissionStatus){
						// Only stored status 1 lets local edits overwrite the row.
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
						// Rows in status 2 or 3 keep their stored values, so the edits in cv are
						// dropped.
						case 2:
						case 3:
							
							// do not update the catch
							
							break;
						// Any other status, including -1, leaves the row unchanged and only
						// refreshes the local key.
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
			
			// This runs on every path, including the skipped status 2 and 3 cases.
			updateCatchImagesForCatchData(catchData);
			// An update that changed zero rows or several rows is only logged. True here means
			// only that no exception was thrown, not that a row changed.
			addOrUpdateCatchSuccessStatus = true;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return addOrUpdateCatchSuccessStatus;
	}
	
	
	/**
	 * This follows the same flow as addOrUpdateCatch, but the blob holds the strings returned by
	 * saveImagesToTempUploadStore instead of the image bytes.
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

				String imageNamesList = "";

				int numberOfImagesSelected = 0;

				if(catchData.getFirstImage()!=null){
					numberOfImagesSelected++;
					// The last argument is the slot index, 0 to 3. imageNamesList is reassigned
					// for each image, so each slot holds only the string for its own image.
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
	
}
