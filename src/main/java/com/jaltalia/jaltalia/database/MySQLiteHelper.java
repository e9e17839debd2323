/*
 * Defines the single-table SQLite schema for the locally stored user record and lets
 * SQLiteOpenHelper create it on first open. The column-name constants are shared with the data
 * source, which queries them in a fixed order. Raising the version triggers onUpgrade, which drops
 * the table and recreates it empty, so stored rows do not survive a schema change.
 */
package com.jaltalia.jaltalia.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteHelper extends SQLiteOpenHelper {

    /**
     * Table and column names used both by the create statement and by the data source's queries; a
     * rename here only takes effect in databases created afterwards.
     */
    public static final String TABLE_INFORMATION = "users";
    public static final String COLUMN_ID = "id";
    public static final String USER_ID = "user_id";
    public static final String QUICKBLOX_ID = "quickblox_id";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String QUICKBLOX_SECRET = "quickblox_secret";
    public static final String FILTER_METRIC = "metric";
    public static final String FILTER_DISTANCE = "distance";
    public static final String FILTER_MIN_AGE = "min_age";
    public static final String FILTER_MAX_AGE = "max_age";
    public static final String FILTER_GENDER = "gender";
    public static final String BIRTHDATE = "birthdate";
    public static final String NOTIFICATION = "notification";

    private static final String DATABASE_NAME = "vegan_singles.db";

    // Database version
    private static final int DATABASE_VERSION = 1;

    // Database creation sql statement
    private static final String INFO_CREATE = "create table "
            + TABLE_INFORMATION+ "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + USER_ID + " int(10), "
            + QUICKBLOX_ID + " int(10),"
            + ACCESS_TOKEN + " text,"
            + QUICKBLOX_SECRET + " varchar(255),"
            + FILTER_METRIC + " varchar(255),"
            + FILTER_DISTANCE + " varchar(255),"
            + FILTER_MIN_AGE + " varchar(255),"
            + FILTER_MAX_AGE + " varchar(255),"
            + FILTER_GENDER + " varchar(255),"
            + BIRTHDATE + " varchar(255),"
            + NOTIFICATION + " int(10) DEFAULT 0"
            + " );";

    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Runs only when the database file does not exist yet, so edits to INFO_CREATE reach
        // existing installs only through a version increase.
        database.execSQL(INFO_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_INFORMATION);
        onCreate(db);
    }
}
