package nl.branotor.mocambique;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Headline tables are created on demand, one per name, from a template whose placeholder name is
 * swapped for the real one.
 */
public class HeadlinesDatabaseHelper extends SQLiteOpenHelper {
    //Database Version
    private static final int DATABASE_VERSION = 1;
    // Database Name
    private static final String DATABASE_NAME = "DB_headlines_newspaper_035";
    // News table name
    private static String tableName = "CrazyShit";

    // Headlines table Columns names
    static final String HD_ID = "hd_hd_id";
    static final String HD_TITLE = "hd_title";
    static final String HD_CONTENT = "hd_content";
    static final String HD_LINK = "hd_link";
    static final String HD_IMAGE = "hd_image";
    static final String HD_DATE = "hd_date";
    static final String HD_SOURCE = "hd_source";

    /**
     * IF NOT EXISTS makes createTable a no-op when the table already exists.
     */
    private static final String createTableSql = "CREATE TABLE IF NOT EXISTS " + tableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            HD_ID + " TEXT NOT NULL, " + HD_TITLE + " TEXT NOT NULL, " + HD_CONTENT + " TEXT NOT NULL, " +
            HD_LINK+ " TEXT NOT NULL, " + HD_IMAGE + " TEXT NOT NULL, " + HD_DATE + " TEXT NOT NULL, " +
            HD_SOURCE + " TEXT NOT NULL);";

    public HeadlinesDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creating Headlines table
     * */
    void createTable (String table_name) {
        SQLiteDatabase db = this.getWritableDatabase();

        //running query
        String sqlTableCreation = createTableSql.replace(tableName, table_name);
        db.execSQL(sqlTableCreation);
        //closing db connection
        db.close();
    }

    /**
     * Inserting new Headlines in database
     * */
    void insertHeadlines(List<Headline> headlines, String table_name) {
        String createRecords = "INSERT INTO " + table_name + " (" + HD_ID + ", " + HD_TITLE + ", " +
                HD_CONTENT + ", " + HD_LINK + ", " + HD_IMAGE + ", " + HD_DATE + ", " + HD_SOURCE + ") " +
                "VALUES (?, ?, ?, ?, ?, ?, ?);";

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            SQLiteStatement stmt = db.compileStatement(createRecords);

            // Inserting Headlines In Db
            for (Headline hd : headlines) {
                stmt.bindString(1, hd.getSourceId());
                stmt.bindString(2, hd.getTitle());
                // The type is stored in the content column, and getHeadlines reads it back into
                // setType, so both sides must stay paired.
                stmt.bindString(3, hd.getType());
                stmt.bindString(4, hd.getLink());
                stmt.bindString(5, hd.getImageUrl());
                stmt.bindString(6, hd.getDate());
                stmt.bindString(7, hd.getSourceName());
                stmt.executeInsert();
                stmt.clearBindings();
            }

            // Committing the transaction makes the whole headline batch appear at once, or not at all
            // if an insert throws.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();

            // Close database connection
            db.close();
        }
    }

    /**
     * Checking if table exists
     * */
    Boolean tableExists(String tableName) {

        boolean determineTable;
        // establish the connection to the database
        SQLiteDatabase db = this.getReadableDatabase();
        // check the connection is available (not null nor closed)
        if (tableName == null || db == null || !db.isOpen()) {
            determineTable = false;
        } else {
            // prepare the sql that will determine whether the table is created
            Cursor determineTableExistenceCursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", tableName});
            // check if there is a result and if so, whether we can find the table that we are After
            if (!determineTableExistenceCursor.moveToFirst()){
                determineTable = false;
                determineTableExistenceCursor.close();
                // Closing db connection
                db.close();

            } else {
                int count = determineTableExistenceCursor.getInt(0);
                determineTableExistenceCursor.close();
                // Closing db connection
                db.close();
                determineTable = count > 0;
            }
        }
        return determineTable;
    }

    /**
     * Recreating Headlines table
     * */
    void dropAndCreateTable(String table_name) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // The table name is concatenated into the SQL, so it must be a plain identifier from
            // the app's own code.
            db.execSQL("DROP TABLE IF EXISTS " + table_name);

            String sqlTableCreation = createTableSql.replace(tableName, table_name);
            db.execSQL(sqlTableCreation);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        db.close();
    }

    /**
     * Getting all Headlines from database
     * */
    public List<Headline> getHeadlines(String table_name) {
        List<Headline> headlines = new ArrayList<>();
        // Select Headlines Query
        String selectQuery = "SELECT * FROM " + table_name;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        int hd_id_column_index = cursor.getColumnIndex(HD_ID);
        int hd_title_column_index = cursor.getColumnIndex(HD_TITLE);
        int hd_content_column_index = cursor.getColumnIndex(HD_CONTENT);
        int hd_link_column_index = cursor.getColumnIndex(HD_LINK);
        int hd_image_column_index = cursor.getColumnIndex(HD_IMAGE);
        int hd_date_column_index = cursor.getColumnIndex(HD_DATE);
        int hd_source_column_index = cursor.getColumnIndex(HD_SOURCE);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Headline headline = new Headline();
                headline.setSourceId(cursor.getString(hd_id_column_index));
                headline.setTitle(cursor.getString(hd_title_column_index));
                headline.setType(cursor.getString(hd_content_column_index));
                headline.setLink(cursor.getString(hd_link_column_index));
                headline.setImageUrl(cursor.getString(hd_image_column_index));
                headline.setDate(cursor.getString(hd_date_column_index));
                headline.setSourceName(cursor.getString(hd_source_column_index));

                // Adding Headline To List
                headlines.add(headline);

                // next row
                cursor.moveToNext();
            }
        }

        // Close cursor
        cursor.close();

        // closing db connection
        db.close();

        // returning Headlines
        return headlines;
    }

    /**
     * Getting headlines count
     * */
    public int countHeadlines(String table_name) {
        String selectQuery = "SELECT * FROM " + table_name;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        int count = cursor.getCount();
        cursor.close();
        db.close();

        // return count
        return count;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Headlines tables are created by name through createTable
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + tableName);

        // Create tables again
        onCreate(db);
    }
}
