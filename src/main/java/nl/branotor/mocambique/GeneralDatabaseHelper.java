/*
 * Keeps the app's local data in one SQLite database: two news-post tables with the same schema, a
 * settings table mapping a title to an integer, a time keeper table mapping a category to a long,
 * and two language-to-link tables for events and weather. Each method opens the database through
 * SQLiteOpenHelper and closes it at the end, so no handle is held between calls. saveSetting and
 * saveTimeKeeper first count the rows with the key, then either update the last matching row by
 * _id or insert a new one. onCreate builds all six tables, onUpgrade drops and rebuilds them, and
 * recreateTable rebuilds one news table by name.
 */
package nl.branotor.mocambique;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class GeneralDatabaseHelper extends SQLiteOpenHelper {
    //Database Version
    private static final int DATABASE_VERSION = 1;
    // Database Name
    private static final String DATABASE_NAME = "DB_general_035";

    // Row id column name
    private static final String KEY_ID = "_id";

    /******************************************
     *  NEWSPAPER APP VARS
     ******************************************/
    // NEWS POST table name
    public static final String DB_NP_APP_TABLE = "db_np_app_table";
    /**
     * Public so callers can name which news table to use; recreateTable and countNewsPosts act
     * only on these two names, compared ignoring case.
     */
    public static final String DB_NP_USER_TABLE = "db_np_user_table";
    // News Post Table Columns names
    static final String NP_ID = "np_id";
    /**
     * Package-visible column names shared by both news tables; all are TEXT NOT NULL, so even
     * visibility is stored as a string.
     */
    static final String NP_TITLE = "np_title";
    static final String NP_LINK = "np_link";
    static final String NP_TYPE= "np_type";
    static final String NP_VISIBILITY = "np_visibility";

    /******************************************
     *  GENERAL VARS
     ******************************************/
    // Settings table name
    private static final String DB_SETTINGS_TABLE = "db_settings_table";
    // Time keeper table name
    private static final String DB_TIME_KEEPER_TABLE = "db_time_keeper_table";
    //Events table name
    private static final String DB_EVENTS_TABLE = "db_events_table";
    //Weather table name
    private static final String DB_WEATHER_TABLE = "db_weather_table";

    // Settings Table Columns names
    private static final String ST_TITLE = "st_title";
    /**
     * Declared INTEGER and read back with getInt by getSettingValue.
     */
    private static final String ST_VALUE = "st_value";

    // Time Keeper Table Columns names
    private static final String TK_CATEGORY = "tk_category";
    /**
     * Holds FileEntry.getSize() from the save methods and is read with getLong by
     * getTimeKeeperValue.
     */
    private static final String TK_TIME_STAMP = "tk_time";

    // Events Table Columns names
    private static final String EW_LANGUAGE = "ew_language";
    /**
     * Both columns are shared by the events and weather tables, which have the same schema.
     */
    private static final String EW_LINK = "ew_link";

    public GeneralDatabaseHelper(Context context) {
        // Version 1; raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade, which drops
        // every table and its data.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * update setting
     * */
    private int updateSetting(SettingEntry settingEntry) {
        // Reached only from saveSetting, once hasSetting has counted at least one row with this
        // title.
        String title = settingEntry.getTitle();
        String[] args = {title};

        String selectQuery = "SELECT * FROM " + DB_SETTINGS_TABLE + " WHERE " + ST_TITLE + " = ? ";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, args);

        // Stays 0 when no row matches; AUTOINCREMENT ids start at 1, so the update then changes
        // nothing and returns 0.
        int val_id = 0;
        int id_column_index = cursor.getColumnIndex(KEY_ID);
        // take the id of the last matching row
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                val_id = cursor.getInt(id_column_index);
                cursor.moveToNext();
            }
        }

        // Close cursor
        cursor.close();

        // updating row
        ContentValues values = new ContentValues();
        values.put(ST_TITLE, settingEntry.getTitle());
        values.put(ST_VALUE, settingEntry.getValue());

        // Built from an int, so no argument binding is needed; the column name is the same as
        // KEY_ID.
        String IdWhere = "_id = " + val_id;

        // Returns the number of rows changed, which is 1 when the id was found; the title is
        // rewritten with the same value.
        int updateStatus = db.update(DB_SETTINGS_TABLE, values, IdWhere, null);
        values.clear();

        // closing all connection
        db.close();

        return updateStatus;
    }

    /**
     * update time keeper
     * */
    private int updateTimeKeeper(FileEntry fileEntry) {
        // The entry's name is the category key and its size is the stored value, here and in
        // saveTimeKeeper.
        String category = fileEntry.getName();
        String[] args = {category};

        String selectQuery = "SELECT * FROM " + DB_TIME_KEEPER_TABLE + " WHERE " + TK_CATEGORY + " = ? ";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, args);

        // As in updateSetting, 0 is left when nothing matches, and the update then changes no row.
        int val_id = 0;
        int id_column_index = cursor.getColumnIndex(KEY_ID);
        // take the id of the last matching row
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                val_id = cursor.getInt(id_column_index);
                cursor.moveToNext();
            }
        }

        // Close cursor
        cursor.close();

        // updating row
        ContentValues values = new ContentValues();
        values.put(TK_CATEGORY, fileEntry.getName());
        values.put(TK_TIME_STAMP, fileEntry.getSize());

        String IdWhere = "_id = " + val_id;

        int updateStatus = db.update(DB_TIME_KEEPER_TABLE, values, IdWhere, null);
        values.clear();

        // closing all connection
        db.close();

        return updateStatus;
    }

    /**
     * Checking whether a time keeper category exists
     */
    private boolean hasTimeKeeperCategory (String category) {
        // COUNT(*) yields one row even when nothing matches, so the -1 branch covers only an empty
        // cursor; duplicate rows raise the count but still give true.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        int count;

        try {
            String sqlQuery = "SELECT COUNT(*) FROM " + DB_TIME_KEEPER_TABLE + " WHERE " +
                    TK_CATEGORY + " = ? ";

            String[] args = {category};

            cursor = db.rawQuery(sqlQuery, args);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            } else {
                count = -1;
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
            // The database is closed here too, so the following getWritableDatabase call in
            // saveTimeKeeper opens it again.
            db.close();
        }

        return (count > 0);
    }

    /**
     * Checking whether a setting exists
     */
    private boolean hasSetting (String title) {

        // Same counting check as hasTimeKeeperCategory, but on the settings table keyed by title.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        int count;

        try {
            String sqlQuery = "SELECT COUNT(*) FROM " + DB_SETTINGS_TABLE + " WHERE " +
                    ST_TITLE + " = ? ";

            String[] args = {title};

            cursor = db.rawQuery(sqlQuery, args);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            } else {
                count = -1;
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }

        return (count > 0);
    }

    /**
     * Getting event link
     */
    public String getEventLink(String language) {
        // Returned unchanged when no row has the requested language or English.
        String default_link = "default";
        // Matches the requested language or English, so English acts as a fallback; the rows of
        // the requested language are read last, so with both present its link wins.
        String selectQuery = "SELECT * FROM " + DB_EVENTS_TABLE + " WHERE " + EW_LANGUAGE + " = ? OR " + EW_LANGUAGE + " = " + "'" + "en" + "'" +
                " ORDER BY " + EW_LANGUAGE + " = ?, " + KEY_ID;
        // language is already a String, so String.valueOf only turns a null language into the text "null".
        String[] args = {String.valueOf(language), String.valueOf(language)};

        SQLiteDatabase db = this.getReadableDatabase();
        // Example: rows (en, A, _id 1) and (pt, B, _id 2); for "pt" the order is A then B and B is
        // returned, while for "fr" only A matches and A is returned.
        Cursor cursor = db.rawQuery(selectQuery, args);

        int link_column_index = cursor.getColumnIndex(EW_LINK);

        // keep the link of the last matching row
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                // Each row overwrites the value from the row before, so among rows of the same
                // language the highest _id wins.
                default_link =  cursor.getString(link_column_index);

                // next row
                cursor.moveToNext();
            }
        }

        // Close cursor
        cursor.close();

        // closing db connection
        db.close();

        // returning link
        return default_link;
    }

    /**
     * Inserting event links in database
     * */
    void insertEventLinks(List<EventLink> event_links, String table_name) {
        // table_name is concatenated, not bound, so it must be one of the link tables created in
        // onCreate.
        String createRecords = "INSERT INTO " + table_name + " (" + EW_LANGUAGE + ", " + EW_LINK + ") VALUES (?, ?);";

        SQLiteDatabase db = this.getWritableDatabase();
        // One transaction covers the whole batch: setTransactionSuccessful is reached only after
        // every insert, so an exception, such as bindString on a null value, rolls all rows back
        // in endTransaction.
        db.beginTransaction();

        try {
            SQLiteStatement stmt = db.compileStatement(createRecords);

            // Inserting event links In Db
            for (EventLink eventLink : event_links) {

                stmt.bindString(1, eventLink.getLanguage());
                stmt.bindString(2, eventLink.getLink());

                stmt.executeInsert();
                // Clears the bound values before the next row reuses the compiled statement.
                stmt.clearBindings();
            }

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();

            // Close database connection
            db.close();
        }
    }

    /**
     * Inserting a news post in the given table
     * */
    void insertNewsPost(FeedSource feedSource, String table_name) {
        // Get The current database
        SQLiteDatabase db = getWritableDatabase();

        // Writes a single post into the named table, so table_name must name one of the two news
        // tables.
        ContentValues values = new ContentValues();

        values.put(NP_ID, feedSource.getId());
        values.put(NP_TITLE, feedSource.getTitle());
        // The link object is stored as its toString text.
        values.put(NP_LINK,feedSource.getLink().toString());
        values.put(NP_TYPE, feedSource.getType());
        values.put(NP_VISIBILITY, feedSource.getVisibility());

        // No transaction here; SQLiteDatabase.insert returns -1 rather than throwing when a NOT
        // NULL column gets null.
        db.insert(table_name, null, values);
        values.clear();

        //closing db connection
        db.close();
    }

    /**
     * Inserting or updating a setting
     * */
    void saveSetting(SettingEntry settingEntry) {

        // The check and the write are separate database opens, not one transaction.
        if (hasSetting(settingEntry.getTitle())) {
            updateSetting(settingEntry );
        } else {
            // Get The current database
            SQLiteDatabase db = getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put(ST_TITLE, settingEntry.getTitle());
            values.put(ST_VALUE, settingEntry.getValue());

            db.insert(DB_SETTINGS_TABLE, null, values);
            values.clear();

            //closing db connection
            db.close();
        }
    }

    /**
     * Inserting or updating a time keeper entry
     * */
    void saveTimeKeeper(FileEntry fileEntry) {
        // Same check-then-update-or-insert as saveSetting, keyed by the entry's name.
        if (hasTimeKeeperCategory(fileEntry.getName())) {
            updateTimeKeeper(fileEntry);
        } else {
            // Get The current database
            SQLiteDatabase db = getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put(TK_CATEGORY, fileEntry.getName());
            values.put(TK_TIME_STAMP, fileEntry.getSize());

            db.insert(DB_TIME_KEEPER_TABLE, null, values);
            values.clear();

            //closing db connection
            db.close();
        }
    }

    /**
     * Getting weather link
     */
    public String getWeatherLink(String language) {
        // Same lookup as getEventLink on the weather table: the requested language's last row wins
        // over English, and "default" is returned when neither matches.
        String default_link = "default";
        String selectQuery = "SELECT * FROM " + DB_WEATHER_TABLE + " WHERE " + EW_LANGUAGE + " = ? OR " + EW_LANGUAGE + " = " + "'" + "en" + "'" +
                " ORDER BY " + EW_LANGUAGE + " = ?, " + KEY_ID;
        String[] args = {String.valueOf(language), String.valueOf(language)};

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, args);

        int link_column_index = cursor.getColumnIndex(EW_LINK);

        // keep the link of the last matching row
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                default_link =  cursor.getString(link_column_index);

                // next row
                cursor.moveToNext();
            }
        }

        // Close cursor
        cursor.close();

        // closing db connection
        db.close();

        // returning link
        return default_link;
    }

    /**
     * Inserting new news posts in database
     * */
    void insertNewsPosts(List<FeedSource> news_Posts, String table_name) {
        String createRecords = "INSERT INTO " + table_name + " (" + NP_ID + ", " + NP_TITLE + ", " + NP_LINK + ", " +
                        NP_TYPE + ", " + NP_VISIBILITY + ") VALUES (?, ?, ?, ?, ?);";

        SQLiteDatabase db = this.getWritableDatabase();
        // As in insertEventLinks, the whole list is written in one transaction that rolls back on
        // any exception.
        db.beginTransaction();

        try {
            SQLiteStatement stmt = db.compileStatement(createRecords);

            // Inserting News Posts In Db
            for (FeedSource newsPost : news_Posts) {

                // bindString needs non-null values, so every FeedSource field must be set, which
                // the NOT NULL columns also require.
                stmt.bindString(1, newsPost.getId());
                stmt.bindString(2, newsPost.getTitle());
                stmt.bindString(3, newsPost.getLink().toString());
                stmt.bindString(4, newsPost.getType());
                stmt.bindString(5, newsPost.getVisibility());

                stmt.executeInsert();
                stmt.clearBindings();
            }

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();

            // Close database connection
            db.close();
        }
    }

    /**
     * Recreating news post tables
     * */
    void recreateTable(String table_name) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // The comparison ignores case, and the DROP uses the name as passed, which SQLite also
            // matches ignoring case; any other name leaves the database untouched.
            if (table_name.equalsIgnoreCase(DB_NP_APP_TABLE)) {
                db.execSQL("DROP TABLE IF EXISTS " + table_name);
                String createTableNewsPost = "CREATE TABLE " + DB_NP_APP_TABLE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        NP_ID + " TEXT NOT NULL, " + NP_TITLE + " TEXT NOT NULL, " + NP_LINK + " TEXT NOT NULL, " +
                        NP_TYPE + " TEXT NOT NULL, " + NP_VISIBILITY + " TEXT NOT NULL);";
                db.execSQL(createTableNewsPost);
            }

            if (table_name.equalsIgnoreCase(DB_NP_USER_TABLE)) {
                db.execSQL("DROP TABLE IF EXISTS " + table_name);
                String createTableNewsPost = "CREATE TABLE " + DB_NP_USER_TABLE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        NP_ID + " TEXT NOT NULL, " + NP_TITLE + " TEXT NOT NULL, " + NP_LINK + " TEXT NOT NULL, " +
                        NP_TYPE + " TEXT NOT NULL, " + NP_VISIBILITY + " TEXT NOT NULL);";
                db.execSQL(createTableNewsPost);
            }
        } catch (SQLiteException e) {
            // A SQLiteException is only printed, so the caller cannot tell whether the table was
            // rebuilt; the database is still closed below.
            e.printStackTrace();
        }

        db.close();
    }

    /**
     * Getting all news posts
     * */
    public List<FeedSource> getNewsPosts(String table_name) {
        List<FeedSource> newsPosts = new ArrayList<>();
        // Select News Posts Query
        String selectQuery = "SELECT * FROM " + table_name + " ORDER BY LOWER(" + NP_TITLE + ") ASC";

        SQLiteDatabase db = this.getReadableDatabase();
        // table_name is concatenated into the query, so it must name an existing news table or
        // rawQuery throws.
        Cursor cursor = db.rawQuery(selectQuery, null);

        int np_id_column_index = cursor.getColumnIndex(NP_ID);
        int np_title_column_index = cursor.getColumnIndex(NP_TITLE);
        int np_link_column_index = cursor.getColumnIndex(NP_LINK);
        int np_type_column_index = cursor.getColumnIndex(NP_TYPE);
        int np_visibility_column_index = cursor.getColumnIndex(NP_VISIBILITY);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                // The title goes through the constructor and the other columns through setters.
                FeedSource newsPost = new FeedSource(cursor.getString(np_title_column_index));
                newsPost.setId(cursor.getString(np_id_column_index));
                newsPost.setLink(cursor.getString(np_link_column_index));
                newsPost.setType(cursor.getString(np_type_column_index));
                newsPost.setVisibility(cursor.getString(np_visibility_column_index));

                // Adding News Posts To List
                newsPosts.add(newsPost);

                // next row
                cursor.moveToNext();
            }
        }

        // Close cursor
        cursor.close();

        // closing db connection
        db.close();

        // returning Posts
        return newsPosts;
    }

    /**
     * Getting visible news posts
     * */
    public List<FeedSource> getVisibleNewsPosts(String table_name) {
        List<FeedSource> newsPosts = new ArrayList<>();
        // Select News Posts Query
        String selectQuery = "SELECT * FROM " + table_name + " WHERE " +
                NP_VISIBILITY + " = ? " + " ORDER BY LOWER(" + NP_TITLE + ") ASC";
        // Visibility is stored as text, so only rows whose value is exactly "true" are returned;
        // "True" or "1" is left out.
        String[] args = {"true"};

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, args);

        int np_id_column_index = cursor.getColumnIndex(NP_ID);
        int np_title_column_index = cursor.getColumnIndex(NP_TITLE);
        int np_link_column_index = cursor.getColumnIndex(NP_LINK);
        int np_type_column_index = cursor.getColumnIndex(NP_TYPE);
        int np_visibility_column_index = cursor.getColumnIndex(NP_VISIBILITY);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                FeedSource newsPost = new FeedSource(cursor.getString(np_title_column_index));
                newsPost.setId(cursor.getString(np_id_column_index));
                newsPost.setLink(cursor.getString(np_link_column_index));
                newsPost.setType(cursor.getString(np_type_column_index));
                newsPost.setVisibility(cursor.getString(np_visibility_column_index));

                // Adding News Posts To List
                newsPosts.add(newsPost);

                // next row
                cursor.moveToNext();
            }
        }

        // Close cursor
        cursor.close();

        // closing db connection
        db.close();

        // returning Posts
        return newsPosts;
    }

    /**
     * Getting news posts count
     * */
    public int countNewsPosts(String table_name) {
        // Only the two news tables are counted; any other name returns 0 without opening the
        // database.
        String selectQuery = "";

        if (table_name.equalsIgnoreCase(DB_NP_APP_TABLE)) {
            selectQuery = "SELECT * FROM " + table_name;
        } else if (table_name.equalsIgnoreCase(DB_NP_USER_TABLE)) {
            selectQuery = "SELECT * FROM " + table_name;
        } else {
            return 0;
        }

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        int count = cursor.getCount();
        cursor.close();
        db.close();

        // return count of Posts
        return count;
    }

    /**
     * Getting time keeper value
     */
    public long getTimeKeeperValue(String category) {
        // 0 when the category has no row; with duplicate rows, the last one read wins.
        long val = 0;
        String selectQuery = "SELECT * FROM " + DB_TIME_KEEPER_TABLE + " WHERE " + TK_CATEGORY + " = ? ";

        String[] args = {category};

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, args);

        int value_column_index = cursor.getColumnIndex(TK_TIME_STAMP);
        // keep the value of the last matching row
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                val = cursor.getLong(value_column_index);

                // next row
                cursor.moveToNext();
            }
        }

        // Close cursor
        cursor.close();

        // closing db connection
        db.close();

        // returning value
        return val;
    }

    /**
     * Getting setting value
     */
    public int getSettingValue(String title) {
        // 0 when the title has no row, which the caller cannot tell apart from a stored 0.
        int val = 0;

        String selectQuery = "SELECT * FROM " + DB_SETTINGS_TABLE + " WHERE " + ST_TITLE + " = ? ";

        String[] args = {title};

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, args);

        int value_column_index = cursor.getColumnIndex(ST_VALUE);
        // keep the value of the last matching row
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                val = cursor.getInt(value_column_index);

                // next row
                cursor.moveToNext();
            }
        }

        // Close cursor
        cursor.close();

        // closing db connection
        db.close();

        // returning value
        return val;
    }

    /**
     * Run by SQLiteOpenHelper only when the database file is first created. The settings, time
     * keeper and link tables put no unique constraint on their keys, so uniqueness rests on the
     * save methods checking before they insert.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //news post database table creation
        String createTableNewsPost = "CREATE TABLE " + DB_NP_APP_TABLE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                NP_ID + " TEXT NOT NULL, " + NP_TITLE + " TEXT NOT NULL, " + NP_LINK + " TEXT NOT NULL, " +
                NP_TYPE + " TEXT NOT NULL, " + NP_VISIBILITY + " TEXT NOT NULL);";
        db.execSQL(createTableNewsPost);

        // Both news tables share one schema, with an AUTOINCREMENT _id as key and every data
        // column TEXT NOT NULL.
        createTableNewsPost = "CREATE TABLE " + DB_NP_USER_TABLE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                NP_ID + " TEXT NOT NULL, " + NP_TITLE + " TEXT NOT NULL, " + NP_LINK + " TEXT NOT NULL, " +
                NP_TYPE + " TEXT NOT NULL, " + NP_VISIBILITY + " TEXT NOT NULL);";
        db.execSQL(createTableNewsPost);

        //settings table creation
        String createTableSettings = "CREATE TABLE " + DB_SETTINGS_TABLE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                ST_TITLE + " TEXT, " + ST_VALUE + " INTEGER);";
        // The values here are INTEGER; getSettingValue reads them as int and getTimeKeeperValue as
        // long.
        db.execSQL(createTableSettings);

        //time keeper table creation
        createTableSettings = "CREATE TABLE " + DB_TIME_KEEPER_TABLE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                TK_CATEGORY + " TEXT, " + TK_TIME_STAMP + " INTEGER);";
        db.execSQL(createTableSettings);

        //event links table
        String createTable = "CREATE TABLE " + DB_EVENTS_TABLE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                EW_LANGUAGE + " TEXT, " + EW_LINK + " TEXT);";
        db.execSQL(createTable);

        //weather links table
        createTable = "CREATE TABLE " +  DB_WEATHER_TABLE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                EW_LANGUAGE + " TEXT, " + EW_LINK + " TEXT);";
        db.execSQL(createTable);
    }

    /**
     * Drops all six tables, losing every stored row, before onCreate builds them again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + DB_NP_APP_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + DB_NP_USER_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + DB_SETTINGS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + DB_TIME_KEEPER_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + DB_EVENTS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + DB_WEATHER_TABLE );

        // Create tables again
        onCreate(db);
    }
}
