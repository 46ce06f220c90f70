/*
 * Stores headline rows in SQLite tables named at run time, each built from one seven-column
 * template. Callers make a table with createTable or empty it with recreateTable, fill it in one
 * transaction through insertHeadlines, then read it back with getHeadlines or size it with
 * countHeadlines. Headline getters and setters map one-to-one onto the hd_ columns. Each method
 * opens the database and closes it before returning.
 */
package nl.branotor.mocambique;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class HeadlinesDatabase extends SQLiteOpenHelper {

    // Placeholder name in the create statement, replaced by the real table name
    private static String tableName = "CrazyShit";

    /**
     * Apart from _id, every column is NOT NULL text, so each stored headline needs all seven
     * values.
     */
    private static final String createTableQuery = "CREATE TABLE IF NOT EXISTS " +
            tableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "hd_hd_id TEXT NOT NULL, " +
            "hd_title TEXT NOT NULL, " +
            "hd_content TEXT NOT NULL, " +
            "hd_link TEXT NOT NULL, " +
            "hd_image TEXT NOT NULL, " +
            "hd_date TEXT NOT NULL, " +
            "hd_source TEXT NOT NULL);";

    /**
     * All headline tables share this one database file, at version 1.
     */
    public HeadlinesDatabase(Context context) {
        super(context, "DB_headlines_category_035", null, 1);

    }

    /**
     * Only the placeholder in the template is swapped for the given name, and IF NOT EXISTS makes
     * repeat calls harmless.
     */
    void createTable(String someTableName) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(createTableQuery.replace(tableName, someTableName));
        db.close();
    }

    /**
     * dbName is joined into the SQL text, so it must name a table already made from the template.
     */
    void insertHeadlines(List<Headline> headlines, String dbName) {
        String sqlQuery = "INSERT INTO " + dbName + " (" +
                "hd_hd_id, " +
                "hd_title, " +
                "hd_content, " +
                "hd_link, " +
                "hd_image, " +
                "hd_date, " +
                "hd_source) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?);";
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            SQLiteStatement stmt = db.compileStatement(sqlQuery);
            for (Headline headline : headlines) {
                // The headline's type is written to hd_content, and the other getters go to their
                // like-named columns.
                stmt.bindString(1, headline.getSourceId());
                stmt.bindString(2, headline.getTitle());
                stmt.bindString(3, headline.getType());
                stmt.bindString(4, headline.getLink());
                stmt.bindString(5, headline.getImageUrl());
                stmt.bindString(6, headline.getDate());
                stmt.bindString(7, headline.getSourceName());
                stmt.executeInsert();
                stmt.clearBindings();
            }
            db.setTransactionSuccessful();
        } finally {
            // If any bind or insert throws, for example bindString on a null value, the
            // transaction ends unmarked and no row from this batch is kept.
            db.endTransaction();

            db.close();
        }

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);

    }

    /**
     * The sqlite_master name test is an exact text comparison, so the case must match the name
     * given to createTable. A null name or a closed database gives false.
     */
    Boolean tableExists(String someTableName) {

        SQLiteDatabase db = this.getReadableDatabase();

        if (someTableName != null && db != null && db.isOpen()) {

            String sql = "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?";

            String[] selectionArgs = new String[]{"table", someTableName};

            Cursor c = db.rawQuery(sql, selectionArgs);

            if (!c.moveToFirst()) {

                c.close();
                db.close();

                return false;

            } else {

                int count = c.getInt(0);

                c.close();
                db.close();

                if (count > 0) {

                    return true;

                } else {

                    return false;

                }

            }

        } else {

            return false;

        }

    }

    /**
     * Empties a table by dropping it and creating it again. An SQLiteException is printed rather
     * than passed on.
     */
    void recreateTable(String someTableName) {

        SQLiteDatabase db = this.getWritableDatabase();

        try {

            db.execSQL("DROP TABLE IF EXISTS " + someTableName);

            db.execSQL(createTableQuery.replace(tableName, someTableName));

        } catch (SQLiteException e) {

            e.printStackTrace();

        }

        db.close();

    }

    /**
     * Builds one Headline per row, reading columns by name so their order in the table does not
     * matter.
     */
    public List<Headline> getHeadlines(String dbName) {

        List<Headline> headlineList = new ArrayList<>();

        String selectQuery = "SELECT * FROM " + dbName;

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.rawQuery(selectQuery, null);

        int iHeadlineid = c.getColumnIndex("hd_hd_id");

        int iTitle = c.getColumnIndex("hd_title");

        int iType = c.getColumnIndex("hd_content");

        int iLink = c.getColumnIndex("hd_link");

        int iImage = c.getColumnIndex("hd_image");

        int iDate = c.getColumnIndex("hd_date");

        int iSource = c.getColumnIndex("hd_source");

        // On an empty table the loop never runs and an empty list is returned.
        c.moveToFirst();

        while (!c.isAfterLast()) {

            Headline headline = new Headline();

            headline.setSourceId(c.getString(iHeadlineid));

            headline.setTitle(c.getString(iTitle));

            headline.setType(c.getString(iType));

            headline.setLink(c.getString(iLink));

            headline.setImageUrl(c.getString(iImage));

            headline.setDate(c.getString(iDate));

            headline.setSourceName(c.getString(iSource));

            headlineList.add(headline);

            c.moveToNext();

        }

        c.close();

        db.close();

        return headlineList;

    }

    /**
     * Gets the row count from getCount on a full SELECT, so an empty table gives 0.
     */
    public int countHeadlines(String dbName) {

        String selectQuery = "SELECT * FROM " + dbName;

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.rawQuery(selectQuery, null);

        int numberOfHeadlines = c.getCount();

        c.close();

        db.close();

        return numberOfHeadlines;

    }

}
