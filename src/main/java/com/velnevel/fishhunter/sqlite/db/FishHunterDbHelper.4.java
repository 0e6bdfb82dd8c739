package com.velnevel.fishhunter.sqlite.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.text.TextUtils;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.PinInfoModel;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.google.android.gms.maps.model.LatLng;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Reads catch and pin rows through the db field into model objects. db must be open before any of
 * these methods run.
 */
public class FishHunterDbHelper extends SQLiteOpenHelper{
	private SQLiteDatabase db;

	/**
	 * Builds CatchData objects from the row columns read below: 1 fkCatch, 2 image blob, 3 pk, 4
	 * to 18 the catch fields. Every catch gets the current user's info.
	 */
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

						// Guards the single pass the do-while makes over an empty cursor.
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
								// Same float narrowing of coordinates as in the pin reader.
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
							// Unlike the pin reader, each blob name fills its own slot. A missing
							// file leaves that slot empty instead of shifting later images
							// forward.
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
									// A BlobMessages blob marks that all images for this catch
									// were deleted.
									catchData.isDeleteAllImages = true;

								}
							}

							// Image names are looked up only for catches with a server key above
							// 0. Names past the fourth are ignored.
							if(catchData.getFkCatch()>0){
								ArrayList<String> catchImageNameArray = getCatchImageNameArrayForFkPin(String.valueOf(catchData.getFkCatch()));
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
	 * Returns the user's pins with pinStatus 1, newest first. A submissionStatus of -1 matches
	 * every status below 2; any other value must match exactly. The filter text is placed as-is
	 * between the WHERE conditions and ORDER BY, so it must be empty or a clause fragment that
	 * continues the conditions. An empty or null myIndex gives an empty list without querying.
	 */
	public ArrayList<PinInfoModel> getPinsForUserWithMapFilter(String myIndex,int submissionStatus,String filter){
		String selectQuery = "";
		String[] selectArgs = null;
		if(CommonFunctions.checkForNonEmptyAndNonNullString(myIndex)) {
			if (submissionStatus == -1) {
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
					// moveToFirst() is not checked, so the do-while body runs once even on an
					// empty cursor; the getCount() check below is what keeps that pass from
					// reading a row that does not exist.
					myCursor.moveToFirst();
					do{


						PinInfoModel pinInfoModel = new PinInfoModel();
						pinInfoModel.setUserInfo(AppInstanceData.myUserInfo);
						if(myCursor.getCount()>0){
							// Column indexes follow the SELECT list order (0 userIDX, 1
							// pinLocationName ... 11 pinImageArrayBlob). Reordering that list
							// breaks every read below. Column 0 is never read.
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
								// Coordinates are read as float and then widened to double. Near
								// 45 degrees a float steps by about 0.0000038 degrees, so finer
								// precision stored in the column is lost.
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

							// Only image names whose upload file still exists are loaded, and the
							// loaded bitmaps are packed to the front. If the first name's file is
							// missing, slot 1 gets the second name's image.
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
							// Names from getPinImageNameArrayForFkPin overwrite the
							// "firstImage"... placeholders set above. Names past the fourth are
							// ignored.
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
							// idx stays 0 when fkPin is empty, which skips the share, rating and
							// like lookups.
							int idx =0;
							if(CommonFunctions.checkForNonEmptyAndNonNullString(pinInfoModel.getFkPin())) {
								idx = Integer.parseInt(pinInfoModel.getFkPin());
							}
							if(idx>0) {
								pinInfoModel.setIsShared(AppInstanceData.myFhDbHelper.checkIfShareExistsForUser(20, idx, AppInstanceData.myUserInfo.getUseridx()));
								pinInfoModel.setAverageRate(AppInstanceData.myFhDbHelper.getAverageRate(20, idx));
								pinInfoModel.setDidLike(AppInstanceData.myFhDbHelper.checkIfLikeExistsForUser(20, idx, AppInstanceData.myUserInfo.getUseridx()));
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
			// The cursor is closed here on both the normal and the exception path.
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

}
