/*
 * Reads and writes the user record through MySQLiteHelper. createUser, delete and getInfo each
 * open the database, do their work and close the helper again, so callers need not call open or
 * close themselves. Rows are read with allColumns and mapped by position in cursorToUser, so the
 * array order and the indices there must match. createUser turns any exception into a null result,
 * while delete and getInfo catch only the SQLException declared by open.
 */
package com.jaltalia.jaltalia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class UserDataSource {

    // Database fields
    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper;
    /**
     * This order fixes the cursor indices 0 to 11 that cursorToUser reads.
     */
    private String[] allColumns = {
            MySQLiteHelper.COLUMN_ID,
            MySQLiteHelper.USER_ID,
            MySQLiteHelper.QUICKBLOX_ID,
            MySQLiteHelper.ACCESS_TOKEN,
            MySQLiteHelper.QUICKBLOX_SECRET,
            MySQLiteHelper.FILTER_METRIC,
            MySQLiteHelper.FILTER_DISTANCE,
            MySQLiteHelper.FILTER_MIN_AGE,
            MySQLiteHelper.FILTER_MAX_AGE,
            MySQLiteHelper.FILTER_GENDER,
            MySQLiteHelper.BIRTHDATE,
            MySQLiteHelper.NOTIFICATION
    };

    public UserDataSource(Context context) {
        dbHelper = new MySQLiteHelper(context);
    }

    public void open() throws SQLException {
        // Each call replaces the field with the helper's writable database, and close() on the
        // helper closes it again.
        database = dbHelper.getWritableDatabase();

    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Inserts one row and reads it back by its generated id, so the returned object carries that
     * id and any column defaults. Returns null if opening, inserting or reading fails.
     */
    public UserInformation createUser(int userID, int quickbloxId, String accessToken, String quickBloxSecret, String metric, String distance, String minAge,  String maxAge, String gender, String birthdate, int notification){
        UserInformation info = null;
        try {
            open();
            ContentValues values = new ContentValues();
            values.put(MySQLiteHelper.USER_ID, userID);
            values.put(MySQLiteHelper.QUICKBLOX_ID, quickbloxId);
            values.put(MySQLiteHelper.ACCESS_TOKEN, accessToken);
            values.put(MySQLiteHelper.QUICKBLOX_SECRET, quickBloxSecret);
            values.put(MySQLiteHelper.FILTER_METRIC, metric);
            values.put(MySQLiteHelper.FILTER_DISTANCE, distance);
            values.put(MySQLiteHelper.FILTER_MIN_AGE, minAge);
            values.put(MySQLiteHelper.FILTER_MAX_AGE, maxAge);
            values.put(MySQLiteHelper.FILTER_GENDER, gender);
            values.put(MySQLiteHelper.BIRTHDATE, birthdate);
            values.put(MySQLiteHelper.NOTIFICATION, notification);
            long insertId = database.insertOrThrow(MySQLiteHelper.TABLE_INFORMATION, null, values);
            // insertOrThrow reports failure by throwing, so a non-negative value here is the new
            // row's key, e.g. 1 for the first insert into a fresh table.
            if (insertId >= 0) {
                Cursor cursor = database.query(MySQLiteHelper.TABLE_INFORMATION,
                        allColumns, MySQLiteHelper.COLUMN_ID + " = " + insertId, null, null, null, null);
                cursor.moveToFirst();
                info = cursorToUser(cursor);
                cursor.close();
            }
            close();
        } catch (SQLException sql){
            sql.printStackTrace();
            info = null;
        } catch (Exception e) {
            info = null;
        }
        return info;
    }

    public void delete(){
        try {
            open();
            // Clears every stored row so that a later getInfo finds none.
            String deleteQuery = "DELETE FROM "+ MySQLiteHelper.TABLE_INFORMATION +";" +
                    "VACUUM;";
            database.execSQL(deleteQuery);
            close();
        }catch (SQLException sql) {
            sql.printStackTrace();
        }
    }


    /**
     * Walks all rows and keeps the last one mapped. With an empty table it returns the blank
     * UserInformation created at the start, not null; null comes only when open throws
     * SQLException.
     */
    public UserInformation getInfo(){
        UserInformation information;
        try {
            information = new UserInformation();
            open();
            Cursor cursor = database.query(MySQLiteHelper.TABLE_INFORMATION,
                    allColumns, null, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                information = cursorToUser(cursor);
                cursor.moveToNext();
            }
            cursor.close();
            close();
        } catch (SQLException sql) {
            sql.printStackTrace();
            information = null;
        }
        return information;
    }


    /**
     * Expects the cursor on a valid row whose columns follow allColumns order; numeric columns are
     * read with getInt and the rest as strings.
     */
    private UserInformation cursorToUser(Cursor cursor) {
        UserInformation info = new UserInformation();
        info.setId(cursor.getInt(0));
        info.setUserId(cursor.getInt(1));
        info.setQuickbloxId(cursor.getInt(2));
        info.setAccessToken(cursor.getString(3));
        info.setQuickbloxSecret(cursor.getString(4));
        info.setMetric(cursor.getString(5));
        info.setDistance(cursor.getString(6));
        info.setMinAge(cursor.getString(7));
        info.setMaxAge(cursor.getString(8));
        info.setGender(cursor.getString(9));
        info.setBirthdate(cursor.getString(10));
        info.setNotification(cursor.getInt(11));
        return info;
    }
}
