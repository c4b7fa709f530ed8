/*
 * Stores and reads the app's photo, case, upload-report, app-log and settings rows in one local
 * SQLite database. It is reached through a single shared instance whose writable connection stays
 * open for the life of the process. Photos are first saved without a case (local_case_id stays
 * null). When a case row is inserted, assignLocalCaseToPhotos attaches those loose photos to the
 * new case id. Later queries read photos back through that id, and an upload either marks the
 * whole case uploaded and drops its photos, or deletes single photo rows by id. All table and
 * column names come from EntriesDatabaseHelper, so the schema and these queries must change
 * together.
 */
package org.hr.verc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.hr.model.CaseDataSet;
import org.hr.model.PhotoDataSet;
import org.hr.model.PhotoPositions;
import org.hr.model.ReportDataSet;

/**
 * Every method works on the one database handle opened in the constructor. Callers get this object
 * through getInstance rather than constructing it.
 */
public class EntriesDBAdapter {
	/**
	 * Kept only to open the database in the constructor; no other method uses it.
	 */
	private EntriesDatabaseHelper dbHelper = null;
    /**
     * Opened once and never closed here, so every call shares this connection.
     */
    private SQLiteDatabase database = null;

    /**
     * Holder idiom: the JVM runs this class's static initializer once, on the first getInstance
     * call, so the adapter and its database are created lazily and only once.
     */
    private static class SingletonHolder {
        private static final EntriesDBAdapter INSTANCE = new EntriesDBAdapter(ApplicationContext.getContext());
    }

    /**
     * The first call builds the adapter from ApplicationContext.getContext(), so that context must
     * already be set when this is first called.
     */
    public static EntriesDBAdapter getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Private so that the holder creates the only instance.
     */
    private EntriesDBAdapter(Context context) {
        this.dbHelper = new EntriesDatabaseHelper(context);
        // Opening the writable database is what makes SQLiteOpenHelper run onCreate or onUpgrade
        // when the stored schema version differs.
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Deletes every setting of the given type whose name starts with the prefix; "_" and "%"
     * inside the prefix still act as LIKE wildcards.
     */
    public void clearSettingsByPrefix(String type, String name_prefix) {
        database.delete(EntriesDatabaseHelper.TABLE_SETTINGS, EntriesDatabaseHelper.COL_TYPE + "=? and " + EntriesDatabaseHelper.COL_NAME + " LIKE ?", new String[]{ type, name_prefix + "%" });
    }

    /**
     * The settings table has no key or unique constraint, so an upsert is done as
     * delete-then-insert; this keeps at most one row per type and name, which getSetting relies
     * on.
     */
    public void saveSetting(String type, String name, String value) {
        database.delete(EntriesDatabaseHelper.TABLE_SETTINGS,
                EntriesDatabaseHelper.COL_TYPE + "=? and " + EntriesDatabaseHelper.COL_NAME + "=?",
                new String[]{ type, name });

        ContentValues values = new ContentValues();
        values.put(EntriesDatabaseHelper.COL_TYPE, type);
        values.put(EntriesDatabaseHelper.COL_NAME, name);
        values.put(EntriesDatabaseHelper.COL_VALUE, value);

        database.insert(EntriesDatabaseHelper.TABLE_SETTINGS, null, values);
    }

    /**
     * Returns the value of the first matching row, or null when the setting was never saved (or
     * was saved with a null value).
     */
    public String getSetting(String type, String name) {
        System.out.print("type = " + type + " and name = " + name + " database = " + database);
        Cursor cursor = database.query(EntriesDatabaseHelper.TABLE_SETTINGS, new String[] { EntriesDatabaseHelper.COL_VALUE },
                EntriesDatabaseHelper.COL_TYPE + "=? and " + EntriesDatabaseHelper.COL_NAME + "=?", new String[]{ type, name }, null, null, null);

        String value = null;
        if (cursor.moveToFirst())
            value = cursor.getString(0);

        cursor.close();
        return value;
    }

    /**
     * Builds a map from photo id to label out of setting names that contain the prefix anywhere,
     * because LIKE is given "%prefix%".
     */
    public HashMap<Integer, String> getOtherCustomLabels(String type, String name_prefix) {
        HashMap<Integer, String> labels = new HashMap<Integer, String>();

        Cursor cursor = database.query(EntriesDatabaseHelper.TABLE_SETTINGS, new String[] { EntriesDatabaseHelper.COL_VALUE, EntriesDatabaseHelper.COL_NAME },
                EntriesDatabaseHelper.COL_TYPE + "=? AND " + EntriesDatabaseHelper.COL_NAME + " LIKE ?",
                new String[]{ type, "%" + name_prefix + "%" }, null, null, null);

        while (cursor.moveToNext()) {
            String label = cursor.getString(0);
            // The name is expected to be in the form "<something>-<id>", for example "label-12"
            // splits to ["label", "12"]; a name without a dash throws
            // ArrayIndexOutOfBoundsException.
            String[] name = cursor.getString(1).split("-");
            // A non-numeric second part throws NumberFormatException and ends the whole call.
            int photoId = Integer.parseInt(name[1]);
            // Ids below the first "other" position are dropped, so only ids from
            // getFirstOther().photoId upward end up in the map.
            if (photoId >= PhotoPositions.getFirstOther().photoId) { // Wytnij zdjęcia build-in (standardowe)
                labels.put(photoId, label);
            }
        }

        cursor.close();
        return labels;
    }

	/**
	 * Upserts a photo keyed by car id, side, photo id and template id. It first counts matching
	 * rows to decide whether to insert or update.
	 */
	public void insertPhotoRow(int carId, String beforeAfter, String photoId, String timestamp,
                               boolean seriousDamage, int version, String uuid, String json_damages, int templateId) {
		int count = 0;
	    // count(_id) always returns exactly one row, so moveToFirst succeeds and getInt(0) reads
	    // the match count.
	    Cursor cursor = database.query(EntriesDatabaseHelper.TABLE_PHOTOS, new String[]{ "count(" + EntriesDatabaseHelper.COL_ID + ")" }, EntriesDatabaseHelper.COL_CAR_ID + " =? and " + EntriesDatabaseHelper.COL_BEFORE_AFTER + "=? and " + EntriesDatabaseHelper.COL_PHOTO_ID + "=? AND " + EntriesDatabaseHelper.COL_TEMPLATE_ID + "=?",
	                new String[]{String.valueOf(carId), beforeAfter, photoId, String.valueOf(templateId)}, null, null, null);
	        if (cursor != null) {
	            cursor.moveToFirst();
	            if (cursor.getInt(0) != 0)
	                count = 1;
	            cursor.close();
	        }

	    // A new row is created without local_case_id, which leaves it null until
	    // assignLocalCaseToPhotos attaches it to a case.
	    if (count == 0) {
	        ContentValues values = createPhotoRow(carId, beforeAfter, photoId, timestamp, seriousDamage?1:0, version, uuid, json_damages, templateId);
	        database.insert(EntriesDatabaseHelper.TABLE_PHOTOS, null, values);
	    } else {
	    	// On update, only the timestamp, damage flag, format version and damage JSON change;
	    	// uuid, is_dated, local_case_id and template keep their stored values.
	    	ContentValues values = new ContentValues();
            values.put(EntriesDatabaseHelper.COL_FORMAT_DATE, timestamp);
            values.put(EntriesDatabaseHelper.COL_SEE_SOMETHING, seriousDamage?1:0);
            values.put(EntriesDatabaseHelper.COL_FORMAT, version);
            values.put(EntriesDatabaseHelper.COL_JSON_DAMAGES, json_damages);
            database.update(EntriesDatabaseHelper.TABLE_PHOTOS, values, EntriesDatabaseHelper.COL_CAR_ID + "=? and " + EntriesDatabaseHelper.COL_BEFORE_AFTER + "=? and " + EntriesDatabaseHelper.COL_PHOTO_ID + "=? AND " + EntriesDatabaseHelper.COL_TEMPLATE_ID + "=?", new String[] { String.valueOf(carId), beforeAfter, photoId, String.valueOf(templateId) });
	    }
	}
	/**
	 * Builds the full insert row; the boolean damage flag has already been turned into 1 or 0 by
	 * the caller.
	 */
	private ContentValues createPhotoRow(int carId, String beforeAfter, String photoId, String timestamp, int seriousDamage, int version, String uuid, String json_damages, int templateId) {
        ContentValues values = new ContentValues();
        values.put(EntriesDatabaseHelper.COL_CAR_ID, carId);
        values.put(EntriesDatabaseHelper.COL_BEFORE_AFTER, beforeAfter);
        values.put(EntriesDatabaseHelper.COL_PHOTO_ID, photoId);
        values.put(EntriesDatabaseHelper.COL_FORMAT_DATE, timestamp);
        values.put(EntriesDatabaseHelper.COL_SEE_SOMETHING, seriousDamage);
        // New photos start as not dated; updateDatePut later sets this to "1".
        values.put(EntriesDatabaseHelper.COL_IS_DATED, "0");
        values.put(EntriesDatabaseHelper.COL_FORMAT, version);
        values.put(EntriesDatabaseHelper.COL_UUID, uuid);
        values.put(EntriesDatabaseHelper.COL_JSON_DAMAGES, json_damages);
        values.put(EntriesDatabaseHelper.COL_TEMPLATE_ID, templateId);
        return values;
    }
	    
	/**
	 * Does nothing: the shared connection stays open for the life of the process.
	 */
	public void close() {
    }

    /**
     * Looks up one photo that is already attached to a case. The row is identified by local case
     * id, side, photo id and template. It returns null when there is no match.
     */
    public PhotoDataSet getPhoto(long localCaseId, int beforeAfter, int photoId, int templateId) {
        Cursor cursor = database.query(EntriesDatabaseHelper.TABLE_PHOTOS,
                  new String[]{ EntriesDatabaseHelper.COL_ID, EntriesDatabaseHelper.COL_CAR_ID, EntriesDatabaseHelper.COL_PHOTO_ID, EntriesDatabaseHelper.COL_FORMAT_DATE, EntriesDatabaseHelper.COL_IS_DATED,
                          EntriesDatabaseHelper.COL_SEE_SOMETHING, EntriesDatabaseHelper.COL_FORMAT, EntriesDatabaseHelper.COL_UUID, EntriesDatabaseHelper.COL_JSON_DAMAGES},
                          EntriesDatabaseHelper.COL_LOCAL_CASE_ID + " =? and " + EntriesDatabaseHelper.COL_BEFORE_AFTER + "=? and " + EntriesDatabaseHelper.COL_PHOTO_ID + "=? AND " + EntriesDatabaseHelper.COL_TEMPLATE_ID + "=?",
                  new String[]{String.valueOf(localCaseId), String.valueOf(beforeAfter), String.valueOf(photoId), String.valueOf(templateId) }, null, null, null);

        PhotoDataSet photo = null;
          
          // Only the first matching row is used if several exist.
          if (cursor != null && cursor.moveToFirst()) {
              String idf = cursor.getString(0);
              int carId = cursor.getInt(1);
              String photoIdf = cursor.getString(2);
              String timestamp = cursor.getString(3);
              String isDated = cursor.getString(4);
              String seriousDamage = cursor.getString(5);
              int version = cursor.getInt(6);
              String uuid = cursor.getString(7);
              String jsonDamages = cursor.getString(8);

              photo = new PhotoDataSet(idf, localCaseId, carId, String.valueOf(beforeAfter), photoIdf, timestamp, isDated, seriousDamage, version, uuid, jsonDamages);
          }
          if (cursor != null) cursor.close();
          
          return photo;
    }

    /**
     * Resets the damage JSON to an empty JSON array for every photo row carrying this uuid.
     */
    public void clearDamagesForPhotoAfterRetake(String photoUuid) {
        database.execSQL("UPDATE " + EntriesDatabaseHelper.TABLE_PHOTOS + " SET " + EntriesDatabaseHelper.COL_JSON_DAMAGES + " = ? WHERE " + EntriesDatabaseHelper.COL_UUID + " = ?", new String[] { "[]", photoUuid });
    }

    /**
     * Lists photos that still have no case (local_case_id IS NULL) for one car, side and template.
     * These are the rows assignLocalCaseToPhotos will later claim.
     */
    public List<PhotoDataSet> getPhotosWithoutCase(int carId, int beforeAfter, int templateId) {
        List<PhotoDataSet> photos = new ArrayList<PhotoDataSet>();

        Cursor cursor = database.query(EntriesDatabaseHelper.TABLE_PHOTOS,
                new String[]{ EntriesDatabaseHelper.COL_ID, EntriesDatabaseHelper.COL_LOCAL_CASE_ID, EntriesDatabaseHelper.COL_PHOTO_ID, EntriesDatabaseHelper.COL_BEFORE_AFTER, EntriesDatabaseHelper.COL_FORMAT_DATE,
                        EntriesDatabaseHelper.COL_IS_DATED, EntriesDatabaseHelper.COL_SEE_SOMETHING, EntriesDatabaseHelper.COL_FORMAT, EntriesDatabaseHelper.COL_UUID, EntriesDatabaseHelper.COL_JSON_DAMAGES},
                EntriesDatabaseHelper.COL_CAR_ID + " =? and " + EntriesDatabaseHelper.COL_BEFORE_AFTER + "=? and " + EntriesDatabaseHelper.COL_LOCAL_CASE_ID + " is null AND " + EntriesDatabaseHelper.COL_TEMPLATE_ID + "=?",
                new String[]{ String.valueOf(carId), String.valueOf(beforeAfter), String.valueOf(templateId) }, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String idf = cursor.getString(0);
                // local_case_id is NULL for every row this query returns, so this value comes from
                // a null column.
                int localCaseId = cursor.getInt(1);
                String photoIdf = cursor.getString(2);
                String beforeAfterf = cursor.getString(3);
                String timestamp = cursor.getString(4);
                String isDated = cursor.getString(5);
                String seriousDamage = cursor.getString(6);
                int version = cursor.getInt(7);
                String uuid = cursor.getString(8);
                String jsonDamages = cursor.getString(9);

                photos.add(new PhotoDataSet(idf, (long)localCaseId, carId, beforeAfterf, photoIdf, timestamp, isDated, seriousDamage, version, uuid, jsonDamages));
            }
            cursor.close();
        }

        return photos;
    }

    /**
     * Matches on car, side, photo id and template only, with no condition on local_case_id. The
     * returned object always carries a null local case id.
     */
    public PhotoDataSet getPhotoWithoutCase(int carId, int beforeAfter, int photoId, int templateId) {
        Cursor cursor = database.query(EntriesDatabaseHelper.TABLE_PHOTOS,
                new String[]{ EntriesDatabaseHelper.COL_ID, EntriesDatabaseHelper.COL_CAR_ID, EntriesDatabaseHelper.COL_PHOTO_ID, EntriesDatabaseHelper.COL_FORMAT_DATE, EntriesDatabaseHelper.COL_IS_DATED,
                                EntriesDatabaseHelper.COL_SEE_SOMETHING, EntriesDatabaseHelper.COL_FORMAT, EntriesDatabaseHelper.COL_UUID, EntriesDatabaseHelper.COL_JSON_DAMAGES},
                EntriesDatabaseHelper.COL_CAR_ID + " =? and " + EntriesDatabaseHelper.COL_BEFORE_AFTER + "=? and " + EntriesDatabaseHelper.COL_PHOTO_ID + " = ? AND " + EntriesDatabaseHelper.COL_TEMPLATE_ID + "=?",
                new String[]{ String.valueOf(carId), String.valueOf(beforeAfter), String.valueOf(photoId), String.valueOf(templateId) }, null, null, null);
        
        PhotoDataSet dataSet = null;
        if(cursor != null && cursor.moveToFirst()) {
            String idf = cursor.getString(0);
            int carIdf = cursor.getInt(1);
            String photoIdf = cursor.getString(2);
            String time = cursor.getString(3);
            String isDated = cursor.getString(4);
            String seriousDamage = cursor.getString(5);
            int version = cursor.getInt(6);
            String uuid = cursor.getString(7);
            String jsonDamages = cursor.getString(8);

            dataSet = new PhotoDataSet(idf, null, carIdf, String.valueOf(beforeAfter), photoIdf, time, isDated, seriousDamage, version, uuid, jsonDamages);
        }
        if (cursor != null) cursor.close();

        return dataSet;
    }

    /**
     * Returns the photo_id values for the given case number and side, in the order the query
     * yields them.
     */
    public Integer[] getPhotoRowsForThumbnails(String case_numb, String before_after) {
          List<Integer> integers = new ArrayList<Integer>();
          
          Cursor cursor = database.query(EntriesDatabaseHelper.TABLE_PHOTOS, 
                  new String[]{ EntriesDatabaseHelper.COL_PHOTO_ID},
                  "case_number=? and before_after=?",
                  new String[]{ case_numb, before_after }, null, null, null);
          
          // An empty result gives an empty array rather than null.
          if (cursor != null && cursor.moveToFirst()) {
              do {
                  integers.add(cursor.getInt(0));
              } while (cursor.moveToNext());
          }
          
          cursor.close();
          return integers.toArray(new Integer[integers.size()]);
    }
    

    /**
     * Returns the new row id of the case, or -1 if SQLite rejects the insert. Callers pass this id
     * on to assignLocalCaseToPhotos.
     */
    public long insertCase(String number, String beforeAfter, String plate, String carModel, int insurance, String uniqueAccessKeyHash) {
        ContentValues row;
        long inserted_row_id = 0;

        row = createCaseRow(number, beforeAfter, plate, carModel, insurance, uniqueAccessKeyHash);
        inserted_row_id = database.insert(EntriesDatabaseHelper.TABLE_CASES, null, row);

        return inserted_row_id;
    }

    /**
     * Links every still-unassigned photo of this car, side and template to the new case row.
     * Photos that already have a case are left untouched, so calling it again only picks up photos
     * added since.
     */
    public void assignLocalCaseToPhotos(int carId, String beforeAfter, int lastInsertedCaseRowId, int templateId) {
        database.execSQL("UPDATE " + EntriesDatabaseHelper.TABLE_PHOTOS + " SET " + EntriesDatabaseHelper.COL_LOCAL_CASE_ID + " = ? WHERE " +
                EntriesDatabaseHelper.COL_CAR_ID + " = ? AND " + EntriesDatabaseHelper.COL_BEFORE_AFTER + " = ? AND " + EntriesDatabaseHelper.COL_TEMPLATE_ID + " = ? AND " + EntriesDatabaseHelper.COL_LOCAL_CASE_ID + " IS NULL",
                new String[] { String.valueOf(lastInsertedCaseRowId), String.valueOf(carId), beforeAfter, String.valueOf(templateId) });
    }

    /**
     * New cases start with is_uploaded 0. upload_count falls back to the schema default of 0, and
     * upload_timestamp stays null until updateUploadTimestamp sets it.
     */
    private ContentValues createCaseRow(String number, String beforeAfter, String plate, String carModel, int insurance, String uniqueAccessKeyHash) {
        ContentValues values = new ContentValues();
        values.put(EntriesDatabaseHelper.COL_CASE_NUMBER, number);
        values.put(EntriesDatabaseHelper.COL_BEFORE_AFTER, beforeAfter);
        values.put(EntriesDatabaseHelper.COL_LICENSE_PLATE, plate);
        values.put(EntriesDatabaseHelper.COL_CAR_MODEL, carModel);
        values.put(EntriesDatabaseHelper.COL_INSURANCE, insurance);
        values.put(EntriesDatabaseHelper.COL_IS_UPLOADED, 0);
        values.put(EntriesDatabaseHelper.COL_ACCESS_KEY, uniqueAccessKeyHash);
        return values;
    }

    /**
     * Loads cases, either all of them or only those with is_uploaded 0. Each case comes with its
     * photos, found through a second query per case on local_case_id and side.
     */
    public List<CaseDataSet> getCases(boolean only_not_uploaded) {
        List<CaseDataSet> cases = new ArrayList<CaseDataSet>(); 
        
        String columns[] = new String[] { EntriesDatabaseHelper.COL_ID, EntriesDatabaseHelper.COL_CASE_NUMBER, EntriesDatabaseHelper.COL_BEFORE_AFTER, EntriesDatabaseHelper.COL_LICENSE_PLATE, EntriesDatabaseHelper.COL_CAR_MODEL, EntriesDatabaseHelper.COL_INSURANCE, EntriesDatabaseHelper.COL_ACCESS_KEY, EntriesDatabaseHelper.COL_UPLOAD_COUNT, EntriesDatabaseHelper.COL_UPLOAD_TIMESTAMP };
        
        Cursor cursor_case = null;
        if (only_not_uploaded)
            cursor_case = database.query(EntriesDatabaseHelper.TABLE_CASES,
                    columns,
                    EntriesDatabaseHelper.COL_IS_UPLOADED + "=?",
                    new String[] { "0" }, null, null, null);
        else
            cursor_case = database.query(EntriesDatabaseHelper.TABLE_CASES, 
                                        columns,
                                        null, null, null, null, null);
        
        // An empty cases table skips the loop and returns an empty list.
        if (cursor_case.moveToFirst()) {
            do {
                String caseId = Integer.toString(cursor_case.getInt(0));
                // case_number and before_after are INTEGER columns. SQLite stores numeric text as
                // integers, so a case saved as "0042" comes back here as "42".
                String caseNumber = Integer.toString(cursor_case.getInt(1));
                String beforeAfter = Integer.toString(cursor_case.getInt(2));
                String licensePlate = cursor_case.getString(3);
                String carModel = cursor_case.getString(4);
                String insurance = cursor_case.getString(5);
                String accessKey = cursor_case.getString(6);
                String uploadCount = Integer.toString(cursor_case.getInt(7));
                String uploadTimestamp = cursor_case.getString(8);

                CaseDataSet dataSet = new CaseDataSet(caseId, caseNumber, beforeAfter, licensePlate, carModel, insurance, accessKey, uploadCount, uploadTimestamp);

                // Photos are matched by the case's row id and side, not by case number.
                Cursor cursor_photo = database.query(EntriesDatabaseHelper.TABLE_PHOTOS, 
                        new String[]{ EntriesDatabaseHelper.COL_ID, EntriesDatabaseHelper.COL_LOCAL_CASE_ID, EntriesDatabaseHelper.COL_CAR_ID, EntriesDatabaseHelper.COL_PHOTO_ID, EntriesDatabaseHelper.COL_FORMAT_DATE, EntriesDatabaseHelper.COL_IS_DATED,
                                        EntriesDatabaseHelper.COL_SEE_SOMETHING, EntriesDatabaseHelper.COL_FORMAT, EntriesDatabaseHelper.COL_UUID, EntriesDatabaseHelper.COL_JSON_DAMAGES },
                        EntriesDatabaseHelper.COL_LOCAL_CASE_ID + " =? and " + EntriesDatabaseHelper.COL_BEFORE_AFTER + "=?",
                        new String[]{ caseId, beforeAfter }, null, null, null);
                if (cursor_photo.moveToFirst() ) {
                    do {
                        String idf = cursor_photo.getString(0);
                        long localCaseId = cursor_photo.getInt(1);
                        int carId = cursor_photo.getInt(2);
                        String photoId = cursor_photo.getString(3);
                        String timestamp = cursor_photo.getString(4);
                        String isDated = cursor_photo.getString(5);
                        String seriousDamage = cursor_photo.getString(6);
                        int version = cursor_photo.getInt(7);
                        String uuid = cursor_photo.getString(8);
                        String jsonDamages = cursor_photo.getString(9);

                        PhotoDataSet photo = new PhotoDataSet(idf, localCaseId, carId, beforeAfter, photoId, timestamp, isDated, seriousDamage, version, uuid, jsonDamages);
                        dataSet.photos.add(photo);
                    } while (cursor_photo.moveToNext());
                }
                cursor_photo.close();
                cases.add(dataSet);
            } while (cursor_case.moveToNext());
        }
        
        cursor_case.close();
       
        return cases;
    }

    /**
     * Finds one case with this number and side that is not yet uploaded, together with its photos.
     * It returns null when none exists.
     */
    public CaseDataSet getNotYetUploadedCase(String number, String beforeAfter) {
        CaseDataSet dataSet = null;

        // The trailing "1" is a LIMIT, so the loop below runs at most once.
        Cursor cursor_case = database.query(EntriesDatabaseHelper.TABLE_CASES,
                new String[]{ EntriesDatabaseHelper.COL_ID, EntriesDatabaseHelper.COL_CASE_NUMBER, EntriesDatabaseHelper.COL_BEFORE_AFTER, EntriesDatabaseHelper.COL_LICENSE_PLATE, EntriesDatabaseHelper.COL_CAR_MODEL, EntriesDatabaseHelper.COL_INSURANCE, EntriesDatabaseHelper.COL_ACCESS_KEY, EntriesDatabaseHelper.COL_UPLOAD_COUNT, EntriesDatabaseHelper.COL_UPLOAD_TIMESTAMP },
                EntriesDatabaseHelper.COL_CASE_NUMBER + "=? AND " + EntriesDatabaseHelper.COL_BEFORE_AFTER + "=? AND " + EntriesDatabaseHelper.COL_IS_UPLOADED + "=?",
                new String[] { number, beforeAfter, "0" }, null, null, null, "1");

        if (cursor_case.moveToFirst()) {
            do {
                String caseId = Integer.toString(cursor_case.getInt(0));
                String caseNumber = Integer.toString(cursor_case.getInt(1));
                String beforeAfterf = Integer.toString(cursor_case.getInt(2));
                String licensePlate = cursor_case.getString(3);
                String carModel = cursor_case.getString(4);
                String insurance = cursor_case.getString(5);
                String accessKey = cursor_case.getString(6);
                String uploadCount = Integer.toString(cursor_case.getInt(7));
                String uploadTimestamp = cursor_case.getString(8);

                dataSet = new CaseDataSet(caseId, caseNumber, beforeAfterf, licensePlate, carModel, insurance, accessKey, uploadCount, uploadTimestamp);

                Cursor cursor_photo = database.query(EntriesDatabaseHelper.TABLE_PHOTOS,
                        new String[]{ EntriesDatabaseHelper.COL_ID, EntriesDatabaseHelper.COL_LOCAL_CASE_ID, EntriesDatabaseHelper.COL_CAR_ID, EntriesDatabaseHelper.COL_PHOTO_ID, EntriesDatabaseHelper.COL_FORMAT_DATE, EntriesDatabaseHelper.COL_IS_DATED,
                                EntriesDatabaseHelper.COL_SEE_SOMETHING, EntriesDatabaseHelper.COL_FORMAT, EntriesDatabaseHelper.COL_UUID, EntriesDatabaseHelper.COL_JSON_DAMAGES },
                        EntriesDatabaseHelper.COL_LOCAL_CASE_ID + "=? AND " + EntriesDatabaseHelper.COL_BEFORE_AFTER + "=?",
                        new String[]{ caseId, beforeAfterf }, null, null, null);

                if (cursor_photo.moveToFirst() ) {
                    do {
                        String idf = cursor_photo.getString(0);
                        // Boxed because the photo constructor here takes the local case id as a
                        // Long.
                        Long localCaseId = new Long(cursor_photo.getInt(1));
                        int carId = cursor_photo.getInt(2);
                        String photoId = cursor_photo.getString(3);
                        String timestamp = cursor_photo.getString(4);
                        String isDated = cursor_photo.getString(5);
                        String seriousDamage = cursor_photo.getString(6);
                        int version = cursor_photo.getInt(7);
                        String uuid = cursor_photo.getString(8);
                        String jsonDamages = cursor_photo.getString(9);

                        PhotoDataSet photo = new PhotoDataSet(idf, localCaseId, carId, beforeAfterf, photoId, timestamp, isDated, seriousDamage, version, uuid, jsonDamages);
                        dataSet.photos.add(photo);
                    } while (cursor_photo.moveToNext());
                }
                cursor_photo.close();
            } while (cursor_case.moveToNext());
        }

        cursor_case.close();
        return dataSet;
    }

    /**
     * Removes only the case row; photos pointing at it through local_case_id are not deleted here.
     */
    public void deleteCaseNoPhotos(String caseId) {
        database.delete(EntriesDatabaseHelper.TABLE_CASES, EntriesDatabaseHelper.COL_ID + "=?", new String[] { caseId });
    }

	/**
	 * Handles two kinds of upload: a whole case, identified by case_id, or single photos listed in
	 * id_rest.
	 */
	public void deleteUploadedPhotos(boolean is_case_upload, String case_id, String case_number, String before_after, String id_rest) {
		// A case upload keeps the case row but flags it uploaded, which is what
		// checkIfCaseUploaded and getCases(true) look at, and then drops all of its photos.
		if (is_case_upload) {
			ContentValues values = new ContentValues();
	        values.put(EntriesDatabaseHelper.COL_IS_UPLOADED, "1");
	        database.update(EntriesDatabaseHelper.TABLE_CASES, values, EntriesDatabaseHelper.COL_ID + "=?", new String[] { case_id });
	        database.delete(EntriesDatabaseHelper.TABLE_PHOTOS, EntriesDatabaseHelper.COL_LOCAL_CASE_ID + " = ?", new String[] { case_id });
		} else {
            // id_rest is a comma-separated list of photo row ids; each one is bound as a parameter
            String[] ids = id_rest == null ? new String[0] : id_rest.split(",");
            // Builds one "?" per id, so "3, 7" becomes ids ["3", "7"] and the clause "_id IN
            // (?,?)".
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < ids.length; i++) {
                ids[i] = ids[i].trim();
                placeholders.append(i == 0 ? "?" : ",?");
            }
            database.execSQL("DELETE FROM " + EntriesDatabaseHelper.TABLE_PHOTOS + " WHERE " + EntriesDatabaseHelper.COL_ID + " IN (" + placeholders + ")", ids);
        }
	}

    /**
     * True if any case row, uploaded or not, exists with this number and side. The count query
     * always yields one row.
     */
    public boolean checkIfCaseTaken(String case_number, String before_after) {
        Cursor cursor = database.query(EntriesDatabaseHelper.TABLE_CASES,
				              new String[]{ "count(" + EntriesDatabaseHelper.COL_ID + ")" },
				              EntriesDatabaseHelper.COL_CASE_NUMBER + " =? and " + EntriesDatabaseHelper.COL_BEFORE_AFTER + "=?",
				              new String[]{ case_number, before_after }, null, null, null);
        cursor.moveToFirst();
        boolean result = (cursor != null && cursor.getInt(0) != 0);
        cursor.close();
          
        return result;
    }

    /**
     * Like checkIfCaseTaken, but counts only rows whose is_uploaded is 1.
     */
    public boolean checkIfCaseUploaded(String case_number, String before_after) {
        Cursor cursor = database.query(EntriesDatabaseHelper.TABLE_CASES,
                new String[] { "count(" + EntriesDatabaseHelper.COL_ID + ")" },
                EntriesDatabaseHelper.COL_CASE_NUMBER + "=? and " + EntriesDatabaseHelper.COL_BEFORE_AFTER + "=? and " + EntriesDatabaseHelper.COL_IS_UPLOADED + "=1",
                new String[] { case_number, before_after }, null, null, null);
        cursor.moveToFirst();
        boolean result = (cursor != null && cursor.getInt(0) != 0);
        cursor.close();

        return result;
    }

	/**
	 * Photos carry no case number; they belong to a case through local_case_id.
	 */
	private static final String CASE_PHOTOS = EntriesDatabaseHelper.COL_LOCAL_CASE_ID + " IN (SELECT " + EntriesDatabaseHelper.COL_ID + " FROM " + EntriesDatabaseHelper.TABLE_CASES
	        + " WHERE " + EntriesDatabaseHelper.COL_CASE_NUMBER + "=? AND " + EntriesDatabaseHelper.COL_BEFORE_AFTER + "=?) AND " + EntriesDatabaseHelper.COL_BEFORE_AFTER + "=?";

	/**
	 * Deletes every photo of the case or cases with this number and side, and returns their
	 * photo_id values. CASE_PHOTOS needs three arguments: number and side for the subquery, then
	 * the side again for the photo rows.
	 */
	public Integer[] deleteAllPhotos(String case_number, String before_after) {
	      List<Integer> photoIds = new ArrayList<Integer>();
	      
	      Cursor cursor = database.query(EntriesDatabaseHelper.TABLE_PHOTOS, 
	                                     new String[]{ EntriesDatabaseHelper.COL_PHOTO_ID},
	                                     CASE_PHOTOS,
	                                     new String[]{ case_number, before_after, before_after }, null, null, null);
	
	      if (cursor.moveToFirst() && cursor != null) {
	            do {
	                // Photo ids are collected before the delete so they can still be returned once
	                // the rows are gone.
	                photoIds.add(cursor.getInt(0));
	            } while (cursor.moveToNext());
	        }

	      cursor.close();
	      // Uses the same clause and arguments as the query above, so it removes exactly the rows
	      // whose ids were just collected.
	      database.delete(EntriesDatabaseHelper.TABLE_PHOTOS, CASE_PHOTOS, new String[]{ case_number, before_after, before_after });
	      
	      return photoIds.toArray(new Integer[photoIds.size()]);
    }

    /*
     * Marks the given photo as dated
     */
	public void updateDatePut(Long localCaseId, String beforeAfter, String photoId) {
		// Stored as text, and applied to every row matching local case id, side and photo id,
		// whatever the template.
		ContentValues values = new ContentValues();
        values.put(EntriesDatabaseHelper.COL_IS_DATED, "1");
		database.update(EntriesDatabaseHelper.TABLE_PHOTOS, values, EntriesDatabaseHelper.COL_LOCAL_CASE_ID + " =? and " + EntriesDatabaseHelper.COL_BEFORE_AFTER + "=? and " + EntriesDatabaseHelper.COL_PHOTO_ID + "=?", new String[] { String.valueOf(localCaseId), beforeAfter, photoId });
	}

	/**
	 * Adds one upload report row; createReportRow builds its values.
	 */
	public void insertReport(String caseNum, String photoID, String beforeAfter, Integer dest, Long size, String time, Boolean response, String details, String version, String platform, String app_version, String uuid) {
		ContentValues row;

        row = createReportRow(caseNum, photoID, beforeAfter, dest, size, time, response, details, version, platform, app_version, uuid);
        database.insert(EntriesDatabaseHelper.TABLE_REPORTS, null, row);
	}

	private ContentValues createReportRow(String caseNum, String photoID, String beforeAfter, Integer dest, Long size, String time, Boolean response, String details, String version, String platform, String app_version, String uuid) {
	    ContentValues values = new ContentValues();
	    values.put(EntriesDatabaseHelper.COL_CASE_NUMBER, caseNum);
	    values.put(EntriesDatabaseHelper.COL_PHOTO_ID, photoID);
	    values.put(EntriesDatabaseHelper.COL_BEFORE_AFTER, beforeAfter);
	    values.put(EntriesDatabaseHelper.COL_DESTINATION, dest);
	    values.put(EntriesDatabaseHelper.COL_SIZE, size);
	    values.put(EntriesDatabaseHelper.COL_TIMESTAMP, time);
	    // The Boolean is stored as 1 or 0, which getReports turns back into a flag by comparing
	    // with 1.
	    values.put(EntriesDatabaseHelper.COL_HAS_CRASHED, response);
	    values.put(EntriesDatabaseHelper.COL_DETAILS, details);
	    values.put(EntriesDatabaseHelper.COL_VERSION, version);
	    values.put(EntriesDatabaseHelper.COL_PLATFORM, platform);
	    values.put(EntriesDatabaseHelper.COL_APP_VERSION, app_version);
	    values.put(EntriesDatabaseHelper.COL_UUID, uuid);
	 
	    return values;
	}

    /**
     * Reads the reports for one case number, side and destination.
     */
    public List<ReportDataSet> getReports(String case_num, String before_after, Integer destination) {
    	List<ReportDataSet> dataSets = new ArrayList<ReportDataSet>();
    	Cursor cursor = database.query(EntriesDatabaseHelper.TABLE_REPORTS, 
                		    	  new String[] { EntriesDatabaseHelper.COL_ID, EntriesDatabaseHelper.COL_PHOTO_ID, EntriesDatabaseHelper.COL_SIZE, EntriesDatabaseHelper.COL_TIMESTAMP,
                		    			  	     EntriesDatabaseHelper.COL_HAS_CRASHED, EntriesDatabaseHelper.COL_DETAILS, EntriesDatabaseHelper.COL_VERSION, EntriesDatabaseHelper.COL_PLATFORM,
                		    			  	     EntriesDatabaseHelper.COL_APP_VERSION, EntriesDatabaseHelper.COL_UUID
                	}, 
                	EntriesDatabaseHelper.COL_CASE_NUMBER + " = ? AND " + EntriesDatabaseHelper.COL_BEFORE_AFTER + " = ? AND " + EntriesDatabaseHelper.COL_DESTINATION + " = ?",
                	new String[] { case_num, before_after, String.valueOf(destination) }, null, null, null);
    	
    	if (cursor != null && cursor.moveToFirst()) {
            do {
            	String id = Integer.toString(cursor.getInt(0)); 
            	String photoID = Integer.toString(cursor.getInt(1));
            	Long size = (long)cursor.getInt(2);
            	String timestamp = cursor.getString(3);
            	// Only a stored 1 counts as crashed; 0 or null read as false here.
            	boolean has_crashed = cursor.getInt(4) == 1;
            	String details = cursor.getString(5);
            	String version = cursor.getString(6);
                String platform = cursor.getString(7);
                String app_version = cursor.getString(8);
                String uuid = cursor.getString(9);

            	ReportDataSet dataSet = new ReportDataSet(id, case_num, photoID, before_after, destination, size, timestamp, details, has_crashed, version, platform, app_version, uuid);
            	dataSets.add(dataSet);
            } while (cursor.moveToNext());
        }
    	if (cursor != null)
    		cursor.close();
    	return dataSets;
    }

    /**
     * Removes every report for the case number and side, for all destinations.
     */
    public void deleteReports(String case_number, String before_after) {
          database.delete(EntriesDatabaseHelper.TABLE_REPORTS, EntriesDatabaseHelper.COL_CASE_NUMBER + "=? and " + EntriesDatabaseHelper.COL_BEFORE_AFTER + "=?", new String[]{ case_number, before_after });
    }

    /**
     * Adds one row to the app log table; createAppLogRow builds its values.
     */
    public void insertAppLog(String message, String stacktrace, String timestamp, String version, String platform, String app_version, String uuid, String unit_number) {
        ContentValues row;

        row = createAppLogRow(message, stacktrace, timestamp, version, platform, app_version, uuid, unit_number);
        database.insert(EntriesDatabaseHelper.TABLE_APPLOGS, null, row);
    }

    private ContentValues createAppLogRow(String message, String stacktrace, String timestamp, String version, String platform, String app_version, String uuid, String unit_number) {
        ContentValues values = new ContentValues();
        values.put(EntriesDatabaseHelper.COL_MESSAGE, message);
        values.put(EntriesDatabaseHelper.COL_STACKTRACE, stacktrace);
        values.put(EntriesDatabaseHelper.COL_TIMESTAMP, timestamp);
        values.put(EntriesDatabaseHelper.COL_VERSION, version);
        values.put(EntriesDatabaseHelper.COL_PLATFORM, platform);
        values.put(EntriesDatabaseHelper.COL_APP_VERSION, app_version);
        values.put(EntriesDatabaseHelper.COL_UUID, uuid);
        values.put(EntriesDatabaseHelper.COL_UNIT_NUMBER, unit_number);

        return values;
    }

	/**
	 * Reads every report row by column position from "select *". The positions follow the column
	 * order in CREATE_TABLE_REPORTS: 0 _id, 1 case_number, 2 photo_id, 3 before_after, 4
	 * destination, 5 size, 6 timestamp, 7 details, 8 has_crashed and 9 to 12 the version fields
	 * and uuid.
	 */
	public List<ReportDataSet> getAllReportData() {
        ArrayList<ReportDataSet> report_list = new ArrayList<ReportDataSet>();
        Cursor cursor = database.rawQuery("select * from reports", null);

        if (cursor.moveToFirst()){
            while(cursor.isAfterLast() == false){
            	// Column 8 (has_crashed) is not read; null is passed in its place. Reordering the
            	// table's columns would shift every index used here.
            	ReportDataSet report_data = new ReportDataSet(
            			cursor.getString(0), cursor.getString(1),
            			cursor.getString(2), cursor.getString(3),
            			cursor.getInt(4),
            			cursor.getLong(5),
            			cursor.getString(6), cursor.getString(7), null,
            			cursor.getString(9), cursor.getString(10), cursor.getString(11),
            			cursor.getString(12));
            	report_list.add(report_data);
            	cursor.moveToNext();
            }
        }
        cursor.close();
        return report_list;
    }

    /**
     * Overwrites the upload timestamp of the case row with this id.
     */
    public void updateUploadTimestamp(String caseId, String uploadTimestamp) {
        ContentValues values = new ContentValues();
        values.put(EntriesDatabaseHelper.COL_UPLOAD_TIMESTAMP, uploadTimestamp);
        database.update(EntriesDatabaseHelper.TABLE_CASES, values, EntriesDatabaseHelper.COL_ID + "=?", new String[] { caseId });
    }

    /**
     * Increments the case's upload counter by reading it, adding one and writing it back, for
     * example 2 becomes 3.
     */
    public void updateUploadCount(String caseId) {
        Cursor cursor = database.query(EntriesDatabaseHelper.TABLE_CASES,
                new String[] { EntriesDatabaseHelper.COL_UPLOAD_COUNT },
                EntriesDatabaseHelper.COL_ID + "=?",
                new String[] { caseId }, null, null, null);

        // A stored null in upload_count reads as 0 here, so the first increment writes 1.
        int uploadCount = 0;
        cursor.moveToFirst();
        if (cursor != null) {
            uploadCount = cursor.getInt(0);
        }
        cursor.close();

        uploadCount++;

        ContentValues values = new ContentValues();
        values.put(EntriesDatabaseHelper.COL_UPLOAD_COUNT, uploadCount);
        database.update(EntriesDatabaseHelper.TABLE_CASES, values, EntriesDatabaseHelper.COL_ID + "=?", new String[] { caseId });
    }
}
