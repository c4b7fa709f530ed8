/*
 * Declares the SQLite schema behind EntriesDBAdapter: five tables plus the table and column names
 * the adapter uses in its queries. SQLiteOpenHelper compares the stored schema version with
 * DATABASE_VERSION when the database is opened. On a fresh install it calls onCreate; on any
 * change of version it calls onUpgrade, which drops every table and recreates them, so all local
 * photos, cases, reports, logs and settings are lost.
 */
package org.hr.verc;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opened through getWritableDatabase in EntriesDBAdapter's constructor, which is when onCreate or
 * onUpgrade run.
 */
public class EntriesDatabaseHelper extends SQLiteOpenHelper {
	
    // Database Version
    public static int DATABASE_VERSION = 7;
    
    // Database Name
    private static final String DATABASE_NAME = "damageid";
    
    /**
     * These table names are also used literally in some adapter queries ("reports", "case_number",
     * "before_after"), so renaming them here alone would not update those.
     */
    static final String TABLE_PHOTOS = "photos";
    static final String TABLE_CASES = "cases";
    static final String TABLE_REPORTS = "reports";
    static final String TABLE_APPLOGS = "applogs";
    static final String TABLE_SETTINGS = "settings";

    // Photos Table fields names
    static final String COL_ID = "_id";
    /**
     * Null until assignLocalCaseToPhotos sets it to the _id of a cases row.
     */
    static final String COL_LOCAL_CASE_ID = "local_case_id";
    static final String COL_CAR_ID = "car_id";
    static final String COL_PHOTO_ID = "photo_id";
    static final String COL_FORMAT_DATE = "format_date";
    static final String COL_IS_DATED = "is_dated";
    static final String COL_SEE_SOMETHING = "see_something";
    static final String COL_FORMAT = "format";
    static final String COL_UUID = "uuid";
    static final String COL_JSON_DAMAGES = "json_damages";
    /**
     * Part of the key insertPhotoRow uses to tell photo rows apart.
     */
    static final String COL_TEMPLATE_ID = "template_id";

    // Cases Table fields names
    static final String COL_CASE_NUMBER = "case_number";
    /**
     * Shared by photos, cases and reports. case_number, photo_id, uuid, timestamp and the version
     * columns are likewise reused across tables.
     */
    static final String COL_BEFORE_AFTER = "before_after";
    static final String COL_LICENSE_PLATE = "license_plate";
    static final String COL_CAR_MODEL = "car_model";
    static final String COL_INSURANCE = "insurance";
    /**
     * Set to 0 by createCaseRow and to "1" after a whole-case upload.
     */
    static final String COL_IS_UPLOADED = "is_uploaded";
    static final String COL_ACCESS_KEY = "access_key";
    static final String COL_UPLOAD_COUNT = "upload_count";
    static final String COL_UPLOAD_TIMESTAMP = "upload_timestamp";

    // Reports Table fields names
    static final String COL_DESTINATION = "destination";
    static final String COL_SIZE = "size";
    static final String COL_TIMESTAMP = "timestamp";
    static final String COL_DETAILS = "details";
    static final String COL_HAS_CRASHED = "has_crashed";
    static final String COL_VERSION = "version";
    static final String COL_PLATFORM = "platform";
    static final String COL_APP_VERSION = "app_version";

    // Applogs table fields names
    static final String COL_MESSAGE = "message";
    static final String COL_STACKTRACE = "stacktrace";
    static final String COL_UNIT_NUMBER = "unit_number";

    // Settings table fields names
    static final String COL_TYPE = "type";
    static final String COL_NAME = "name";
    static final String COL_VALUE = "value";
    
    // Create Tables
    private static final String CREATE_TABLE_PHOTOS = "CREATE TABLE " + TABLE_PHOTOS + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
    												 + COL_LOCAL_CASE_ID + " INTEGER, " + COL_CAR_ID + " INTEGER, " + COL_BEFORE_AFTER + " INTEGER, " + COL_PHOTO_ID + " INTEGER, "
                                                     + COL_FORMAT_DATE + " TEXT, " + COL_IS_DATED + " INTEGER, " + COL_SEE_SOMETHING + " INTEGER, "
                                                     + COL_FORMAT + " integer default " + 1 + ", " + COL_UUID + " TEXT, " + COL_JSON_DAMAGES + " TEXT, " + COL_TEMPLATE_ID + " INTEGER" + ")";

    /**
     * case_number and before_after have INTEGER affinity, so numeric text passed in is stored as a
     * number.
     */
    private static final String CREATE_TABLE_CASES = "CREATE TABLE " + TABLE_CASES + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
    											+ COL_CASE_NUMBER + " INTEGER, " + COL_BEFORE_AFTER +  " INTEGER, " + COL_IS_UPLOADED + " INTEGER, "
    											+ COL_LICENSE_PLATE + " TEXT, " + COL_CAR_MODEL + " TEXT, " + COL_INSURANCE + " INTEGER, "
    											+ COL_ACCESS_KEY + " TEXT, "
                                                + COL_UPLOAD_COUNT + " INTEGER DEFAULT 0, " + COL_UPLOAD_TIMESTAMP + " TEXT" + ")";

    /**
     * Column order here fixes the positions getAllReportData reads with "select *".
     */
    private static final String CREATE_TABLE_REPORTS = "CREATE TABLE " + TABLE_REPORTS + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
							    				+ COL_CASE_NUMBER + " INTEGER, " + COL_PHOTO_ID + " INTEGER, " + COL_BEFORE_AFTER + " INTEGER, "  + COL_DESTINATION + " INTEGER, "
							    				+ COL_SIZE + " INTEGER, " + COL_TIMESTAMP + " TEXT, " + COL_DETAILS + " TEXT, "
							    				+ COL_HAS_CRASHED + " INTEGER, " + COL_VERSION + " TEXT, " + COL_PLATFORM + " TEXT, "
							    				+ COL_APP_VERSION + " TEXT, " + COL_UUID + " TEXT" 
							    				+ ")";

    /**
     * App log rows are only inserted by the adapter.
     */
    private static final String CREATE_TABLE_APPLOGS = "CREATE TABLE " + TABLE_APPLOGS + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                + COL_MESSAGE + " TEXT, " + COL_STACKTRACE + " TEXT, " + COL_TIMESTAMP + " TEXT, "
                                                + COL_VERSION + " TEXT, " + COL_PLATFORM + " TEXT, " + COL_APP_VERSION + " TEXT, "
                                                + COL_UUID + " TEXT, " + COL_UNIT_NUMBER + " TEXT" + ")";

    /**
     * No primary key or unique constraint, which is why saveSetting deletes before inserting.
     */
    private static final String CREATE_TABLE_SETTINGS = "CREATE TABLE " + TABLE_SETTINGS + " (" + COL_TYPE + " TEXT, "
                                                + COL_NAME + " TEXT, " + COL_VALUE + " TEXT" + ")";

    /**
     * The null argument selects the default cursor factory.
     */
    public EntriesDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
       
    /**
     * Runs only when no database file exists yet, and creates all five tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    	db.execSQL(CREATE_TABLE_PHOTOS);
    	db.execSQL(CREATE_TABLE_CASES);
    	db.execSQL(CREATE_TABLE_REPORTS);
    	db.execSQL(CREATE_TABLE_APPLOGS);
        db.execSQL(CREATE_TABLE_SETTINGS);
     }
    
    /**
     * Ignores both version numbers: any version change, up or down, leads here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// IF EXISTS lets the drop succeed even when a table was never created in the old schema.
    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHOTOS);
    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_CASES);
    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_REPORTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_APPLOGS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTINGS);

        // Rebuilds the current schema on the now empty database.
        onCreate(db);
    }
}
