package com.velnevel.fishhunter.sqlite.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.velnevel.fishhunter.data.RateData;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import java.util.ArrayList;

/**
 * Every method here reads and writes through the db field, and among these methods only deleteAll
 * assigns it, so it has to be set before any other call.
 */
public class FishHunterDbHelper extends SQLiteOpenHelper {

	private SQLiteDatabase db;

	/**
	 * A row counts only if validateDBvalues accepts its first column. Returns false when there are
	 * no rows or the query throws.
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
	 * Returns true only if at least one row changed, so false means no row exists yet for this
	 * likeIDX and likedObjectType pair.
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
	 * Returns 0 when no row matches or the query throws, which cannot be told apart from a stored
	 * count of 0.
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
	 * Returns true in every case, even when insert fails or throws, so the result cannot confirm
	 * that a row was added.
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
			
			// rateDate is stored as a numeric timestamp. getRateForUserFromDatabase turns it back
			// into a date by reading it as a double and truncating it to a long.
			double rateDateTimeStamp  = NewCommonFunctions.getTimeStampFromDate(data.rateDate);
			values.put("creationTimestamp", Double.valueOf(rateDateTimeStamp+""));


			db.insert("t_my_ratings", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * false is the value handed to the lookup for this key.
	 */
	public boolean checkIfInstanceHasConnectedToSonar() {
		return getSettingTableValueAndInsertOnFail("hasInstanceConnectedToSonar", false);
	}

	public void setInstanceHasConnectedToSonar() {
		inserSettingValueToSettingTableDB("hasInstanceConnectedToSonar", true);
		
	}

	public void setLastConnectedSonarMacAddress(String lastConnectedSonarMacAddressString) {
		inserSettingValueToSettingTableDB("lastConnectedSonarMacAddress", lastConnectedSonarMacAddressString);		
	}
	
	   /**
	    * A stored empty string and a missing value both come back as null.
	    */
	   public String getLastConnectedSonarMacAddress(){
	    	String reValue = getSettingTableValue("lastConnectedSonarMacAddress");
	    	if(!CommonFunctions.checkForNonEmptyAndNonNullString(reValue))
	    		return null;
	    	return reValue;
	    }


	/**
	 * Checks whether a rating row exists for this exact object type, object and user.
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
	 * When no row matches, the do-while body still runs once, so this returns an empty RateData
	 * rather than null. Null comes back only when the query throws or rawQuery yields no cursor.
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
						// The count check keeps the empty pass from reading columns of a cursor
						// that has no rows.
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

							// creationTimestamp is stored as a double, and it is truncated to a
							// long here before conversion, so any fractional part is dropped.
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
	 * Returns the rows whose submissionStatus is 0. An empty list comes back when none match,
	 * because the count check skips adding the placeholder object.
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
	 * Only fkRating and submissionStatus are written, to the row chosen by pk_rating. Other fields
	 * of data are ignored.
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
	 * Checks whether an average rating row exists for this object type and object.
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
	 * Returns 0 both when no row exists and when the stored value is 0. Use
	 * checkIfAverageRateExists to tell these apart.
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
	 * Returns true in every case, so a failed insert is not reported.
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
	 * Returns false when no row exists for the pair, which is the case where addToAverageRateTable
	 * is needed instead.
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
	 * Only t_user_data and t_my_catches are cleared, and every other table keeps its rows. This
	 * call also points db at the writable database.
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
	   * SQLiteDatabase.insert reports a failed insert by returning -1 rather than throwing, so
	   * true here only means no exception was raised.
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
	 * Returns true whenever delete does not throw, including when no rows matched the pin key.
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
	 * Returns null, not an empty list, when the pin has no image names or the query throws, so
	 * callers must check for null.
	 */
	public ArrayList<String> getTempPinImageNames(String fk_my_pins) {

		Cursor cursor = null;
		ArrayList<String> imageNames = null;
		try {

			// The pin key is bound as a parameter rather than concatenated into the SQL.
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
}
