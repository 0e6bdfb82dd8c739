package com.velnevel.fishhunter.sqlite.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.velnevel.fishhunter.data.SonarMetricsRow;
import com.velnevel.fishhunter.data.SonarUsageDataRow;
import com.velnevel.fishhunter.utils.CommonFunctions;
import java.util.ArrayList;

/**
 * Every query and update here goes through the db field, not the database handed to onCreate or
 * onUpgrade. All failures are caught and printed, so callers see only false, 0 or an empty list.
 */
public class FishHunterDbHelper extends SQLiteOpenHelper {

    private SQLiteDatabase db;

    private String TAG = "FishHunterDbHelper";

    
    /**
     * Returns true only when exactly one row matched. A miss or several matches return false,
     * though an update of several rows has already been applied by then.
     */
    public boolean setStopTimeForSonarUsage(int pk_sonar_usage, double sonarStopTimestamp, String sonar_status) {
        boolean returnResult = false;
        int numberOfRowsUpdated = 0;
        ContentValues cv = new ContentValues();
        cv.put("sonar_stop_timestamp", sonarStopTimestamp);
        // A null or empty status leaves the stored sonar_status as it was, so a stop can be
        // recorded without touching the status.
        if (CommonFunctions.checkForNonEmptyAndNonNullString(sonar_status)) {
            cv.put("sonar_status", sonar_status);
        }
        try {
            numberOfRowsUpdated = db.update(
                    "t_sonar_usage", cv, "pk_sonar_usage = " + (pk_sonar_usage), null);
            if (numberOfRowsUpdated == 1) {
                returnResult = true;
            } else {
                Log.e(TAG, "setStopTimeForSonarUsage ILLEGAL numberOfRowsUpdated " + numberOfRowsUpdated);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnResult;
    }

    /**
     * Gives a local row its fkSonarUsage, refusing any value already held by another row. This
     * keeps the value unique for the lookups done by fkSonarUsage below.
     */
    public boolean setFkSonarUsageForSonarUsage(int sonarUsagePK, int fkSonarUsage) {
        boolean returnResult = false;
        int numberOfRowsUpdated = 0;
        ContentValues cv = new ContentValues();
        cv.put("fkSonarUsage", fkSonarUsage);
        try {
            // The existence check and the update are two separate statements. String.valueOf never
            // yields an empty string, so the check always runs.
            if (!checkIfFkSonarUsageExists(String.valueOf(fkSonarUsage))) {
                numberOfRowsUpdated = db.update(
                        "t_sonar_usage", cv, "pk_sonar_usage = " + (sonarUsagePK), null);
                if (numberOfRowsUpdated == 1) {
                    returnResult = true;
                } else {
                    Log.e(TAG, "setFkSonarUsageForSonarUsage ILLEGAL numberOfRowsUpdated " + numberOfRowsUpdated);
                }
            } else {
                Log.e(TAG, "setFkSonarUsageForSonarUsage fkSonarUsage already exists ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnResult;
    }

    /**
     * Matches by fkSonarUsage rather than the local key. The exactly-one-row test holds only while
     * that value stays unique, as setFkSonarUsageForSonarUsage keeps it for the values it writes.
     */
    public boolean setSubmissionStatusForFkSonarUsage(int fkSonarUsage, boolean isTrue) {
        boolean returnResult = false;
        int numberOfRowsUpdated = 0;
        ContentValues cv = new ContentValues();
        // Status is stored as 1 for submitted and 0 for not submitted, the same values
        // getSonarUsage filters on.
        cv.put("submissionStatus", (isTrue) ? 1 : 0);
        try {
            numberOfRowsUpdated = db.update(
                    "t_sonar_usage", cv, "fkSonarUsage = " + (fkSonarUsage), null);
            if (numberOfRowsUpdated == 1) {
                returnResult = true;
            } else {
                Log.e(TAG, "setSubmissionStatusForFkSonarUsage ILLEGAL numberOfRowsUpdated " + numberOfRowsUpdated);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnResult;
    }

    public boolean setSubmissionStatusForSonarUsage(int sonarUsagePK, boolean isTrue) {
        boolean returnResult = false;
        int numberOfRowsUpdated = 0;
        ContentValues cv = new ContentValues();
        cv.put("submissionStatus", (isTrue) ? 1 : 0);
        try {
            numberOfRowsUpdated = db.update(
                    "t_sonar_usage", cv, "pk_sonar_usage = " + (sonarUsagePK), null);
            if (numberOfRowsUpdated == 1) {
                returnResult = true;
            } else {
                Log.e(TAG, "setSubmissionStatusForSonarUsage ILLEGAL numberOfRowsUpdated " + numberOfRowsUpdated);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnResult;
    }

    /**
     * Overwrites the row that carries the given fkSonarUsage with the fields of sonarUsageRow.
     * sonar_mode and sonar_status are not written here and keep their stored values.
     */
    public boolean updateRowForFkSonarUsage(SonarUsageDataRow sonarUsageRow) {
        boolean isOK = false;
        ContentValues cv = new ContentValues();
        cv.put("fk_user", sonarUsageRow.fkUser);
        cv.put("sonar_version", sonarUsageRow.sonarVersion);
        cv.put("sonar_mac_address", sonarUsageRow.sonarMacAddress);
        cv.put("sonar_start_timestamp", sonarUsageRow.sonarStartTimestamp);
        // A stop timestamp of 0 or less is not written, so an unfinished session keeps whatever
        // stop time is already stored.
        if (sonarUsageRow.sonarStopTimestamp > 0) {
            cv.put("sonar_stop_timestamp", sonarUsageRow.sonarStopTimestamp);
        }
        cv.put("submissionStatus", sonarUsageRow.submissionStatus);
        try {
            int numOfRowsUpdated = db.update(
                    "t_sonar_usage",
                    cv, "fkSonarUsage ='" + (sonarUsageRow.fkSonarUsage) + "'", null);
            // Unlike the setters above, any positive count counts as success.
            if (numOfRowsUpdated > 0) {
                isOK = true;
            } else {
                Log.e(TAG, "ERROR in updateRowForFkSonarUsage numOfRowsUpdated invalid");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isOK;
    }

    /**
     * Returns true only when a row matched and validateDBvalues accepts its first column. A null
     * or empty argument returns false without querying.
     */
    public boolean checkIfFkSonarUsageExists(String fkSonarUsage) {
        boolean returnValue = false;
        if (CommonFunctions.checkForNonEmptyAndNonNullString(fkSonarUsage)) {
            String query = "select pk_sonar_usage" +
                    " from t_sonar_usage" +
                    " where fkSonarUsage = " + fkSonarUsage;
            Cursor mCursor = null;
            try {
                mCursor = db.rawQuery(query, null);
                if (mCursor != null) {
                    mCursor.moveToFirst();
                    if (mCursor.getCount() > 0) {
                        if (validateDBvalues(mCursor, 0)) {
                            returnValue = true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (mCursor != null && (!mCursor.isClosed())) {
                        mCursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        return returnValue;
    }

    /**
     * isSubmitted 0 or 1 filters on submissionStatus; any other value, such as -1, returns rows of
     * both states. A null or empty fkUser returns an empty list without querying.
     */
    public ArrayList<SonarUsageDataRow> getSonarUsage(String fkUser, int isSubmitted, int fkSonarUsage) {
        ArrayList<SonarUsageDataRow> rowArray = new ArrayList<>();
        String query = "";
        String sumbissionString = "";
        if (isSubmitted == 0) {
            sumbissionString = " and submissionStatus = 0 ";
        } else if (isSubmitted == 1) {
            sumbissionString = " and submissionStatus = 1 ";
        }
        if (CommonFunctions.checkForNonEmptyAndNonNullString(fkUser)) {
            // A positive fkSonarUsage returns only rows whose key is larger. For example, 40
            // yields rows keyed 41 and up. Zero or less applies no such limit.
            if (fkSonarUsage > 0) {
                // The select order fixes the column indexes 0 to 9 read below; both query forms
                // must list the same columns in the same order.
                query = "select pk_sonar_usage, fkSonarUsage, fk_user, sonar_version, " +
                        "sonar_mac_address, sonar_start_timestamp, sonar_stop_timestamp, submissionStatus, sonar_mode" +
                        ", sonar_status" +
                        " from t_sonar_usage" +
                        " where fk_user = " + fkUser + sumbissionString +
                        " and fkSonarUsage > " + fkSonarUsage +
                        " order by pk_sonar_usage";
            } else {
                query = "select pk_sonar_usage, fkSonarUsage, fk_user, sonar_version, " +
                        "sonar_mac_address, sonar_start_timestamp, sonar_stop_timestamp, submissionStatus, sonar_mode, sonar_status" +
                        " from t_sonar_usage" +
                        " where fk_user = " + fkUser + sumbissionString +
                        " order by pk_sonar_usage";
            }
            Cursor mCursor = null;
            try {
                mCursor = db.rawQuery(query, null);
                if (mCursor != null) {
                    mCursor.moveToFirst();
                    do {
                        // This guard keeps an empty result from adding a blank row on the first
                        // pass of the do-while.
                        if (mCursor.getCount() > 0) {
                            // Fields whose column validateDBvalues rejects keep the defaults of a
                            // new SonarUsageDataRow.
                            SonarUsageDataRow row = new SonarUsageDataRow();

                            if (validateDBvalues(mCursor, 0)) {
                                row.pkSonarUsage = mCursor.getInt(0);
                            }

                            if (validateDBvalues(mCursor, 1)) {
                                row.fkSonarUsage = mCursor.getInt(1);
                            }

                            if (validateDBvalues(mCursor, 2)) {
                                row.fkUser = mCursor.getInt(2);
                            }

                            if (validateDBvalues(mCursor, 3)) {
                                row.sonarVersion = mCursor.getString(3);
                            }

                            if (validateDBvalues(mCursor, 4)) {
                                row.sonarMacAddress = mCursor.getString(4);
                            }

                            if (validateDBvalues(mCursor, 5)) {
                                row.sonarStartTimestamp = mCursor.getDouble(5);
                            }

                            if (validateDBvalues(mCursor, 6)) {
                                row.sonarStopTimestamp = mCursor.getDouble(6);
                            }

                            if (validateDBvalues(mCursor, 7)) {
                                row.submissionStatus = mCursor.getInt(7);
                            }

                            if (validateDBvalues(mCursor, 8)) {
                                row.sonarMode = mCursor.getString(8);
                            }

                            if (validateDBvalues(mCursor, 9)) {
                                row.sonarStatus = mCursor.getString(9);
                            }

                            rowArray.add(row);
                        }
                    } while (mCursor.moveToNext());
                }
            } catch (Exception e) {
                // Rows read before a failure stay in the returned list, so it may be partial.
                e.printStackTrace();
            } finally {
                try {
                    if (mCursor != null && (!mCursor.isClosed())) {
                        mCursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return rowArray;
    }

    
    /**
     * The fk is set first, and the && short-circuit means the row is marked submitted only if that
     * succeeded. The two updates are not one transaction: if the second fails, the fk stays set
     * and false is returned.
     */
    public boolean updateFkSonarUsageInSonarUsageTable(SonarUsageDataRow row) {
        boolean returnResult = false;

        if (
                setFkSonarUsageForSonarUsage(row.pkSonarUsage, row.fkSonarUsage) &&
                        setSubmissionStatusForSonarUsage(row.pkSonarUsage, true)
                ) {
            returnResult = true;
        }

        return returnResult;
    }

    /**
     * max() always yields one row, so moveToFirst has a row to read even when the user has no
     * metrics. In that case the column holds NULL. A null or empty fkUser returns 0.
     */
    public int getMaxSonarMetricsKey(String fkUser) {
        int returnValue = 0;
        if (CommonFunctions.checkForNonEmptyAndNonNullString(fkUser)) {
            String query = "select max(fkSonarMetrics)" +
                    " from t_sonar_metrics" +
                    " where fk_user = " + fkUser;
            Cursor mCursor = null;
            try {
                mCursor = db.rawQuery(query, null);
                if (mCursor != null) {
                    mCursor.moveToFirst();
                    returnValue = mCursor.getInt(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (mCursor != null && (!mCursor.isClosed())) {
                        mCursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return returnValue;
    }

    /**
     * Returns the new row id narrowed to int. SQLiteDatabase.insert gives -1 on failure and the
     * catch leaves 0, so callers should treat values of 0 or less as failure.
     */
    public int addNewSonarMetrics(SonarMetricsRow row) {
        int result = 0;

        try {
            ContentValues cv = new ContentValues();
            // fkSonarMetrics is not part of the insert; it is assigned later by
            // setFkSonarMetricsForSonarMetrics.
            cv.put("fk_user", row.fkUser);
            cv.put("sonar_version", row.sonarVersion);
            cv.put("sonar_mac_address", row.sonarMacAddress);
            cv.put("creation_timestamp", row.creationTimestamp);
            cv.put("submissionStatus", row.submissionStatus);

            cv.put("sonar_item", row.sonarItem);
            cv.put("sonar_value", row.sonarValue);
            // An empty or null status is left out of the insert.
            if (CommonFunctions.checkForNonEmptyAndNonNullString(row.sonarStatus)) {
                cv.put("sonar_status", row.sonarStatus);
            }
            result = (int) db.insert("t_sonar_metrics", null, cv);
        } catch (Exception e) {
            Log.e(TAG, "error in addNewSonarMetrics");
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Same rule as setFkSonarUsageForSonarUsage: a value already present on any metrics row is
     * refused, keeping fkSonarMetrics unique.
     */
    public boolean setFkSonarMetricsForSonarMetrics(int sonarMetricsPK, int fkSonarMetrics) {
        boolean returnResult = false;
        int numberOfRowsUpdated = 0;
        ContentValues cv = new ContentValues();
        cv.put("fkSonarMetrics", fkSonarMetrics);
        try {
            if (!checkIfFkSonarMetricsExists(String.valueOf(fkSonarMetrics))) {
                numberOfRowsUpdated = db.update(
                        "t_sonar_metrics", cv, "pk_sonar_metrics = " + (sonarMetricsPK), null);
                if (numberOfRowsUpdated == 1) {
                    returnResult = true;
                } else {
                    Log.e(TAG, "setFkSonarMetricsForSonarMetrics ILLEGAL numberOfRowsUpdated " + numberOfRowsUpdated);
                }
            } else {
                Log.e(TAG, "setFkSonarMetricsForSonarMetrics fkSonarMetrics already exists ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnResult;
    }

    /**
     * Matches by fkSonarMetrics, so exactly one row is expected only while that value stays
     * unique.
     */
    public boolean setSubmissionStatusForFkSonarMetrics(int fkSonarMetrics, boolean isTrue) {
        boolean returnResult = false;
        int numberOfRowsUpdated = 0;
        ContentValues cv = new ContentValues();
        cv.put("submissionStatus", (isTrue) ? 1 : 0);
        try {
            numberOfRowsUpdated = db.update(
                    "t_sonar_metrics", cv, "fkSonarMetrics = " + (fkSonarMetrics), null);
            if (numberOfRowsUpdated == 1) {
                returnResult = true;
            } else {
                Log.e(TAG, "setSubmissionStatusForFkSonarMetrics ILLEGAL numberOfRowsUpdated " + numberOfRowsUpdated);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnResult;
    }

    public boolean setSubmissionStatusForSonarMetrics(int sonarMetricsPK, boolean isTrue) {
        boolean returnResult = false;
        int numberOfRowsUpdated = 0;
        ContentValues cv = new ContentValues();
        cv.put("submissionStatus", (isTrue) ? 1 : 0);
        try {
            numberOfRowsUpdated = db.update(
                    "t_sonar_metrics", cv, "pk_sonar_metrics = " + (sonarMetricsPK), null);
            if (numberOfRowsUpdated == 1) {
                returnResult = true;
            } else {
                Log.e(TAG, "setSubmissionStatusForSonarMetrics ILLEGAL numberOfRowsUpdated " + numberOfRowsUpdated);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnResult;
    }

    /**
     * Returns true only when a row matched and validateDBvalues accepts its first column. A null
     * or empty argument returns false without querying.
     */
    public boolean checkIfFkSonarMetricsExists(String fkSonarMetrics) {
        boolean returnValue = false;
        if (CommonFunctions.checkForNonEmptyAndNonNullString(fkSonarMetrics)) {
            String query = "select pk_sonar_metrics" +
                    " from t_sonar_metrics" +
                    " where fkSonarMetrics = " + fkSonarMetrics;
            Cursor mCursor = null;
            try {
                mCursor = db.rawQuery(query, null);
                if (mCursor != null) {
                    mCursor.moveToFirst();
                    if (mCursor.getCount() > 0) {
                        if (validateDBvalues(mCursor, 0)) {
                            returnValue = true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (mCursor != null && (!mCursor.isClosed())) {
                        mCursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return returnValue;
    }

    /**
     * Same filtering rules as getSonarUsage: isSubmitted outside 0 and 1 means no status filter,
     * and fkSonarMetrics of 0 or less means no key limit.
     */
    public ArrayList<SonarMetricsRow> getSonarMetrics(String fkUser, int isSubmitted, int fkSonarMetrics) {
        ArrayList<SonarMetricsRow> rowArray = new ArrayList<>();
        String query = "";
        String sumbissionString = "";
        if (isSubmitted == 0) {
            sumbissionString = " and submissionStatus = 0 ";
        } else if (isSubmitted == 1) {
            sumbissionString = " and submissionStatus = 1 ";
        }
        if (CommonFunctions.checkForNonEmptyAndNonNullString(fkUser)) {
            if (fkSonarMetrics > 0) {
                // Column order here fixes indexes 0 to 9 below; sonar_value at index 8 is read as
                // a float.
                query = "select pk_sonar_metrics, fkSonarMetrics, fk_user, sonar_version, " +
                        "sonar_mac_address, creation_timestamp, submissionStatus, sonar_item, sonar_value, sonar_status" +
                        " from t_sonar_metrics" +
                        " where fk_user = " + fkUser + sumbissionString +
                        " and fkSonarMetrics > " + fkSonarMetrics +
                        " order by pk_sonar_metrics";
            } else {
                query = "select pk_sonar_metrics, fkSonarMetrics, fk_user, sonar_version, " +
                        "sonar_mac_address, creation_timestamp, submissionStatus, sonar_item, sonar_value, sonar_status" +
                        " from t_sonar_metrics" +
                        " where fk_user = " + fkUser + sumbissionString +
                        " order by pk_sonar_metrics";
            }
            Cursor mCursor = null;
            try {
                mCursor = db.rawQuery(query, null);
                if (mCursor != null) {
                    mCursor.moveToFirst();
                    do {
                        // Keeps an empty result from adding a blank row on the first pass.
                        if (mCursor.getCount() > 0) {
                            SonarMetricsRow row = new SonarMetricsRow();

                            if (validateDBvalues(mCursor, 0)) {
                                row.pkSonarMetrics = mCursor.getInt(0);
                            }

                            if (validateDBvalues(mCursor, 1)) {
                                row.fkSonarMetrics = mCursor.getInt(1);
                            }

                            if (validateDBvalues(mCursor, 2)) {
                                row.fkUser = mCursor.getInt(2);
                            }

                            if (validateDBvalues(mCursor, 3)) {
                                row.sonarVersion = mCursor.getString(3);
                            }

                            if (validateDBvalues(mCursor, 4)) {
                                row.sonarMacAddress = mCursor.getString(4);
                            }

                            if (validateDBvalues(mCursor, 5)) {
                                row.creationTimestamp = mCursor.getDouble(5);
                            }

                            if (validateDBvalues(mCursor, 6)) {
                                row.submissionStatus = mCursor.getInt(6);
                            }

                            if (validateDBvalues(mCursor, 7)) {
                                row.sonarItem = mCursor.getString(7);
                            }

                            if (validateDBvalues(mCursor, 8)) {
                                row.sonarValue = mCursor.getFloat(8);
                            }

                            if (validateDBvalues(mCursor, 9)) {
                                row.sonarStatus = mCursor.getString(9);
                            }

                            rowArray.add(row);
                        }
                    } while (mCursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (mCursor != null && (!mCursor.isClosed())) {
                        mCursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return rowArray;
    }

    /**
     * The fk is set before the status, and the status is set only if that succeeds. A failed
     * status update leaves the fk in place and returns false.
     */
    public boolean updateFkSonarMetricsInSonarMetricsTable(SonarMetricsRow row) {
        boolean returnResult = false;

        if (
                setFkSonarMetricsForSonarMetrics(row.pkSonarMetrics, row.fkSonarMetrics) &&
                        setSubmissionStatusForSonarMetrics(row.pkSonarMetrics, true)
                ) {
            returnResult = true;
        }
        return returnResult;
    }

    /**
     * false is passed as the fallback value for the setting lookup.
     */
    public boolean checkIfInstanceDidShowMapsControllerStreetViewPrompt() {
        String keyString = "didShowMapsControllerStreetViewPrompt";
        boolean returnValue = false;
        returnValue = getSettingTableValueAndInsertOnFail(keyString, returnValue);
        return returnValue;
    }

    /**
     * Only true is ever written for this key here; nothing in this class sets it back to false.
     */
    public void setInstanceDidShowMapsControllerStreetViewPrompt() {
        String keyString = "didShowMapsControllerStreetViewPrompt";
        inserSettingValueToSettingTableDB(keyString, true);
    }

    public boolean checkIfInstanceDidShowMapsControllerSatelliteViewPrompt() {
        String keyString = "didShowMapsControllerSatelliteViewPrompt";
        boolean returnValue = false;
        returnValue = getSettingTableValueAndInsertOnFail(keyString, returnValue);
        return returnValue;
    }

    public void setInstanceDidShowMapsControllerSatelliteViewPrompt() {
        String keyString = "didShowMapsControllerSatelliteViewPrompt";
        inserSettingValueToSettingTableDB(keyString, true);
    }

    public boolean checkIfInstanceDidShowMapsControllerBathymetryViewPrompt() {
        String keyString = "didShowMapsControllerBathymetryViewPrompt";
        boolean returnValue = false;
        returnValue = getSettingTableValueAndInsertOnFail(keyString, returnValue);
        return returnValue;
    }

    public void setInstanceDidShowMapsControllerBathymetryViewPrompt() {
        String keyString = "didShowMapsControllerBathymetryViewPrompt";
        inserSettingValueToSettingTableDB(keyString, true);
    }

    /**
     * Stores an empty string, so the next checkAndAddNewCountryCode starts a new list without a
     * leading comma.
     */
    public void resetCountryCodeEntry() {
        String countryCodeString = "";
        String keyString = "source_provider_country_codes";
        inserSettingValueToSettingTableDB(keyString, countryCodeString);
    }

    public String getCountryCodeEntry() {
        String returnString = "";
        String keyString = "source_provider_country_codes";
        returnString = getSettingTableValueAndInsertOnFail(keyString, returnString);
        return returnString;
    }

    private void setCountryCodeEntry(String returnString) {
        String keyString = "source_provider_country_codes";
        inserSettingValueToSettingTableDB(keyString, returnString);
    }

    /**
     * Keeps a comma-separated list under one setting key. For example, an empty entry plus "GB"
     * stores "GB"; then adding "NZ" gives "GB,NZ", and adding "GB" again changes nothing.
     */
    public void checkAndAddNewCountryCode(String countryCode) {
        String currentString = getCountryCodeEntry();
        if (currentString.isEmpty()) {
            setCountryCodeEntry(countryCode);
        } else if (!currentString.contains(countryCode)) {
            currentString = currentString + "," + countryCode;
            setCountryCodeEntry(currentString);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
