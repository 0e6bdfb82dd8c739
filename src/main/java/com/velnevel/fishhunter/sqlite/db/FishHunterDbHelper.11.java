package com.velnevel.fishhunter.sqlite.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.velnevel.fishhunter.data.ShareData;
import com.velnevel.fishhunter.data.SonarUsageDataRow;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import java.util.ArrayList;

/**
 * Local SQLite store for shares, per-object comment counts, rating-prompt settings and sonar usage
 * rows. Every method catches its own exceptions and returns a default (false, 0, "0" or an empty
 * list) instead of throwing.
 */
public class FishHunterDbHelper extends SQLiteOpenHelper {
	private String TAG = "FishHunterDbHelper"; 
	/**
	 * Every method uses this without a null check, so it has to be open before any of them is
	 * called.
	 */
	private SQLiteDatabase db;

	// Share table
	public  boolean  addToShareTableForUser(ShareData shareData) {
		// creationTimestamp is always set here, in seconds, and is never taken from shareData.
		boolean success = false;
		try {
			ContentValues addShareValues = new ContentValues();
			addShareValues.put("userIDX", shareData.userIDX);
			addShareValues.put("fkShare", shareData.fkShare);
			addShareValues.put("sharedObjectType", shareData.sharedObjectType );
			addShareValues.put("shareType", shareData.shareType);
			addShareValues.put("shareIDX", shareData.shareIDX);
			addShareValues.put("submissionStatus", shareData.submissionStatus);
			addShareValues.put("creationTimestamp", NewCommonFunctions.getUnixTimestampInSeconds());
			
			db.insert("t_my_shares", null, addShareValues);
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;

	}
	
	public  boolean  updateShareInShareTable(ShareData shareData) {
		// Only fkShare and submissionStatus change. The row is found by pk_share, and false comes
		// back when no row matched.
		boolean success = false;
		ContentValues updateShareValues = new ContentValues();
		updateShareValues.put("fkShare", shareData.fkShare);
		updateShareValues.put("submissionStatus", shareData.submissionStatus);
		try {
			 int rowsAffected  = db.update("t_my_shares", updateShareValues, "pk_share="+"'"+shareData.pk_share+"'", null);
			 if (rowsAffected > 0) {
					success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;

	}
	
	public boolean checkIfShareExists(ShareData shareData) {
		boolean answer = false;
		Cursor cursor = null;
		try {
			String selectQuery = "";
			// IDs are joined into the SQL as bare numbers. LIMIT 1 means the loop below runs at
			// most once.
			selectQuery = "SELECT pk_share FROM t_my_shares WHERE " + "sharedObjectType = " + shareData.sharedObjectType + " and shareIDX = " + shareData.shareIDX +" and userIDX = "+ shareData.userIDX+ " LIMIT 1"; 
			if (shareData.sharedObjectType < 0) { // negative object type: match any object type
				selectQuery = "SELECT pk_share FROM t_my_shares WHERE " +  "shareIDX = " + shareData.shareIDX +" and userIDX = "+ shareData.userIDX+ " LIMIT 1"; 
			}
			cursor = db.rawQuery(selectQuery, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						if (validateDBvalues(cursor, 0) == true) {
							answer=true;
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
		return answer;
	}
	public boolean checkIfShareExistsForFkShare(ShareData shareData) {
		boolean answer = false;
		Cursor cursor = null;
		try {
			String selectQuery = "";
			// Same existence test, keyed on fkShare alone, with no user or object type filter.
			selectQuery = "SELECT pk_share FROM t_my_shares WHERE " + "fkShare =" + shareData.fkShare +	" LIMIT 1"; 
			cursor = db.rawQuery(selectQuery, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						if (validateDBvalues(cursor, 0) == true) {
							answer=true;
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
		return answer;
	}
	public boolean checkIfShareExistsForUser(int sharedObjectType,int shareIDX,int userIDX) {
		boolean answer = false;
		Cursor cursor = null;
		try {
			String selectQuery = "";
			selectQuery = "SELECT pk_share FROM t_my_shares WHERE " + "sharedObjectType = " + sharedObjectType + " and shareIDX = " + shareIDX +" and userIDX = "+ userIDX+ " LIMIT 1"; 
			if (sharedObjectType < 0) { // negative object type: match any object type
				selectQuery = "SELECT pk_share FROM t_my_shares WHERE " +  "shareIDX = " + shareIDX +" and userIDX = "+ userIDX+ " LIMIT 1"; 
			}
			cursor = db.rawQuery(selectQuery, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						if (validateDBvalues(cursor, 0) == true) {
							answer=true;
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
		return answer;
	}
	
	public ArrayList<ShareData> getSharesForUser(int userIDX,int submissionStatus) {
		ArrayList<ShareData> arr = new ArrayList<ShareData>();
		String selectQuery="";
		// -1 means any status, so no submissionStatus filter is applied.
		if (submissionStatus == -1) {
			selectQuery = "SELECT userIDX,fkShare, submissionStatus,pk_share,sharedObjectType,shareType,shareIDX,creationTimestamp"
		                                               +	" from t_my_shares where userIDX = "+ userIDX+" order by creationTimestamp DESC";
		}
		else {
			selectQuery = "SELECT userIDX, fkShare, submissionStatus,pk_share,sharedObjectType,shareType,shareIDX,creationTimestamp"
                   +" from t_my_shares where userIDX = "+ userIDX +" and submissionStatus = "+submissionStatus+" order by creationTimestamp DESC";
		}
		Cursor cursor = null;
		try {
			if (CommonFunctions.checkForNonEmptyAndNonNullString(selectQuery))  {
				cursor = db.rawQuery(selectQuery, null);
				if (cursor != null) {
					// The result of moveToFirst is ignored. On an empty result the body still runs
					// once, and the getCount check keeps it from reading a row or adding an empty
					// ShareData.
					cursor.moveToFirst();
					do {
						ShareData shareData = new ShareData();
						if (cursor.getCount() >= 1) {
							// Indexes follow the column order of the SELECT above. Reordering
							// those columns shifts every field without any error.
							int i = 0;
							if (validateDBvalues(cursor, i) == true)
								shareData.userIDX = cursor.getInt(i);
							i = 1;
							if (validateDBvalues(cursor, i) == true)
								shareData.fkShare = cursor.getInt(i);
							i = 2;
							if (validateDBvalues(cursor, i) == true)
								shareData.submissionStatus = cursor.getInt(i);
							i = 3;
							if (validateDBvalues(cursor, i) == true)
								shareData.pk_share = cursor.getInt(i);
							i = 4;
							if (validateDBvalues(cursor, i) == true)
								shareData.sharedObjectType = cursor.getInt(i);
							i = 5;
							if (validateDBvalues(cursor, i) == true)
								shareData.shareType = cursor.getInt(i);
							i = 6;
							if (validateDBvalues(cursor, i) == true)
								shareData.shareIDX = cursor.getInt(i);
							i = 7;
							validateDBvalues(cursor, i);
							arr.add(shareData);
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
		return arr;
	}
	public ArrayList<ShareData> getSharesForUserAndShareIDX(int sharedObjectType,int userIDX,int shareIDX) {
		ArrayList<ShareData> arr = new ArrayList<ShareData>();
		String selectQuery="";
		// Rows come newest first by creationTimestamp. An empty result gives an empty list,
		// through the same getCount guard as getSharesForUser.
		selectQuery = "SELECT userIDX,fkShare,submissionStatus,pk_share,sharedObjectType,shareType,shareIDX,creationTimestamp"
                 +" from t_my_shares where userIDX = "+ userIDX +" and sharedObjectType = "+sharedObjectType+" and shareIDX = "+shareIDX+" order by creationTimestamp DESC";
		Cursor cursor = null;
		try {
			if (CommonFunctions.checkForNonEmptyAndNonNullString(selectQuery))  {
				cursor = db.rawQuery(selectQuery, null);
				if (cursor != null) {
					cursor.moveToFirst();
					do {
						ShareData shareData = new ShareData();
						if (cursor.getCount() >= 1) {
							int i = 0;
							if (validateDBvalues(cursor, i) == true)
								shareData.userIDX = cursor.getInt(i);
							i = 1;
							if (validateDBvalues(cursor, i) == true)
								shareData.fkShare = cursor.getInt(i);
							i = 2;
							if (validateDBvalues(cursor, i) == true)
								shareData.submissionStatus = cursor.getInt(i);
							i = 3;
							if (validateDBvalues(cursor, i) == true)
								shareData.pk_share = cursor.getInt(i);
							i = 4;
							if (validateDBvalues(cursor, i) == true)
								shareData.sharedObjectType = cursor.getInt(i);
							i = 5;
							if (validateDBvalues(cursor, i) == true)
								shareData.shareType = cursor.getInt(i);
							i = 6;
							if (validateDBvalues(cursor, i) == true)
								shareData.shareIDX = cursor.getInt(i);
							i = 7;
							validateDBvalues(cursor, i);
							arr.add(shareData);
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
		return arr;
	}
	
	public  String getMaxShareIdxForUser(String userId) {
		// "0" is returned unchanged if the query throws or column 0 fails validateDBvalues. max()
		// over no rows still yields one row, holding NULL.
		String answer = "0";
		Cursor cursor = null;
		try {
			// userId goes into the SQL unquoted, so it has to be numeric text.
			String selectQuery = "select max(fkShare) from t_my_shares where userIDX = " + userId;	
			cursor = db.rawQuery(selectQuery, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						int i = 0;
						if (validateDBvalues(cursor, i) == true)
							answer = String.valueOf(cursor.getInt(i));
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
		return answer;
	}
	// end of share table	section
	
	// Comment table
	public boolean addToNumberOfCommentsTable(int commentIDX,int commentedObjectType,int numberOfComments) {
		boolean success = false;
		try {
			ContentValues addCommentsValues = new ContentValues();
			addCommentsValues.put("commentedObjectType", commentedObjectType);
			addCommentsValues.put("commentIDX", commentIDX);
			addCommentsValues.put("numberOfComments", numberOfComments);
			db.insert("t_number_of_comments", null, addCommentsValues);
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}
	public boolean checkIfNumberOfCommentsExistToDatabase(int commentIDX,int commentedObjectType) {
		boolean answer = false;
		Cursor cursor = null;
		try {
			// Any matching row makes this true. Duplicate rows are not counted.
			String selectQuery = "SELECT pk_number_of_comments FROM t_number_of_comments WHERE " + "commentIDX = " + commentIDX +" and commentedObjectType = "+ commentedObjectType;
			cursor = db.rawQuery(selectQuery, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						if (validateDBvalues(cursor, 0) == true) {
							answer=true;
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
		return answer;
	}
	public boolean updateNumberOfCommentsTable(int commentIDX,int commentedObjectType, int numberOfComments) {
		boolean success = false;
		ContentValues sizeContactsDatabaseContentValues = new ContentValues();
		sizeContactsDatabaseContentValues.put("numberOfComments", numberOfComments);
		try {

			// Both keys are written as quoted literals. When nothing matched this returns false
			// and creates no row.
			int rowsAffected  = db.update("t_number_of_comments", sizeContactsDatabaseContentValues, 
					"commentIDX"+"='"+commentIDX+"' AND "+"commentedObjectType"+" ='"+commentedObjectType+"'", null);
			if (rowsAffected > 0) {
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}
	public int getNumberOfCommentsFromDatabase(int commentIDX,int commentedObjectType) {
		int numberOfComments = 0;
		Cursor cursor = null;
		try {
			// There is no LIMIT: if several rows match, the last row read wins. The result is 0
			// when none match.
			String selectQuery = "SELECT numberOfComments FROM t_number_of_comments WHERE " + "commentIDX = " + commentIDX +" and commentedObjectType = "+ commentedObjectType;
			cursor = db.rawQuery(selectQuery, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						if (validateDBvalues(cursor, 0) == true) {
							numberOfComments = cursor.getInt(0);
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
		return numberOfComments;
	}
	// end of comment table	section
	
	
	public double checkIfInstanceDidShowAmazonRatePage() {
		// 0.0 is the default passed in. Once set, the value is the Unix time in seconds written by
		// setInstanceDidShowAmazonRatePage.
		return getSettingTableValueAndInsertValueOnFail("didShowAmazonRatePage",0.0);
	}
	public void setInstanceDidShowAmazonRatePage() {
		double time = NewCommonFunctions.getUnixTimestampInSeconds();
		inserSettingValueToSettingTableDB("didShowAmazonRatePage", time);
	}
	public boolean checkIfInstanceDidRateAmazonRatePage() {
		return getSettingTableValueAndInsertOnFail("didRateAmazonRatePage", false);
	}
	public void setInstanceDidRateAmazonRatePage() {
		inserSettingValueToSettingTableDB("didRateAmazonRatePage", true);
	}
	
	public int  getMaxSonarUsageKey(String userKey) 
    {
		// A null or empty key returns 0 without touching the database.
		if (CommonFunctions.checkForNonEmptyAndNonNullString(userKey)) {
			int maxKey = 0;
			
			// userKey is joined into the SQL unquoted, so it has to be numeric text.
			String SELECT_QUERY = "select max(fkSonarUsage) from t_sonar_usage where fk_user = "+userKey;  
			Cursor cursor = null;

			try
			{
				cursor = db.rawQuery(SELECT_QUERY, null);

				if (cursor != null) 
				{
					// max() always returns exactly one row, so moveToFirst has a row to land on.
					// When the user has no usage rows, that value is NULL.
					cursor.moveToFirst();
					maxKey = cursor.getInt(0);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally 
			{
				try
				{
					if(cursor != null && !cursor.isClosed())
					{
						cursor.close();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			return maxKey;
		}
		else {
			return 0;
		}
	}
	public int addNewSonarUsage(String userKey, String sonarVersion,String sonarMACAddress,String sonarMode) {
		// Returns the new row id narrowed to int, or 0 if an exception was thrown. insert reports
		// a failed insert as -1 without throwing.
		int addedUsageKey = 0;
		try {
			ContentValues addSonarUsageValues = new ContentValues();
			addSonarUsageValues.put("fk_user", userKey);
			addSonarUsageValues.put("sonar_version", sonarVersion);
			addSonarUsageValues.put("sonar_mac_address", sonarMACAddress);
			addSonarUsageValues.put("sonar_start_timestamp",CommonFunctions.getUnixTimestampInSeconds());
			// Stored as the string "0". No stop timestamp is written when a session starts.
			addSonarUsageValues.put("submissionStatus", "0");
			addSonarUsageValues.put("sonar_mode",sonarMode);
			addedUsageKey = (int)db.insert("t_sonar_usage", null, addSonarUsageValues);
		} catch (Exception e) {
			Log.e(TAG, "error in addNewSonarUsage");
			e.printStackTrace();
		} 
		return addedUsageKey;
	}
	
	public int addSonarUsage(SonarUsageDataRow sonarUsageDataRow) {
		int addedUsageKey = 0;
		try {
			ContentValues addSonarUsageValues = new ContentValues();
			
			addSonarUsageValues.put("fk_user", sonarUsageDataRow.fkUser);
			addSonarUsageValues.put("sonar_version", sonarUsageDataRow.sonarVersion);
			// fkSonarUsage is written only when it is positive. Otherwise the column is left out
			// of the insert.
			if (sonarUsageDataRow.fkSonarUsage > 0) {
				addSonarUsageValues.put("fkSonarUsage", sonarUsageDataRow.fkSonarUsage);
			}
			addSonarUsageValues.put("sonar_mac_address", sonarUsageDataRow.sonarMacAddress);
			addSonarUsageValues.put("sonar_start_timestamp", sonarUsageDataRow.sonarStartTimestamp);
			// A stop time of 0 or less is stored as an empty string rather than a number.
			if (sonarUsageDataRow.sonarStopTimestamp > 0) {
				addSonarUsageValues.put("sonar_stop_timestamp", sonarUsageDataRow.sonarStopTimestamp);
			}
			else {
				addSonarUsageValues.put("sonar_stop_timestamp","");
			}
			addSonarUsageValues.put("submissionStatus", sonarUsageDataRow.submissionStatus);
			addSonarUsageValues.put("sonar_mode",sonarUsageDataRow.sonarMode);
			// sonar_status is left out of the insert when it is null or empty.
			if (CommonFunctions.checkForNonEmptyAndNonNullString(sonarUsageDataRow.sonarStatus)) {
				addSonarUsageValues.put("sonar_status",sonarUsageDataRow.sonarStatus);
			}
			
			// Same return rule as addNewSonarUsage: the row id as int, -1 from a failed insert, or
			// 0 after an exception.
			addedUsageKey = (int)db.insert("t_sonar_usage", null, addSonarUsageValues);

		} catch (Exception e) {
			Log.e(TAG, "error in addSonarUsage");
			e.printStackTrace();
		} 
		return addedUsageKey;
	}
}
