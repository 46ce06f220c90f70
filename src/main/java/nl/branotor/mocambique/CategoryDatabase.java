/*
 * Keeps category rows in SQLite tables whose names the caller picks at run time, all sharing one
 * schema. createTable or recreateTable must run before the insert and read methods, because
 * onCreate makes no tables. A FeedItem's five string getters are written to the five ct_ columns
 * in order, and the read methods map those columns back through the matching setters. Each method
 * opens the database itself and closes it before returning.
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

public class CategoryDatabase extends SQLiteOpenHelper {

    // Placeholder name in the create statement, replaced by the real table name
    private static String tableName = "CrazyShit";

    /**
     * The placeholder appears only once in this text, so String.replace swaps just the table name:
     * createTable("news") runs "CREATE TABLE IF NOT EXISTS news(_id ...". IF NOT EXISTS makes a
     * repeat call on an existing table do nothing.
     */
    private static final String createTableQuery = "CREATE TABLE IF NOT EXISTS " +
            tableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "ct_id TEXT NOT NULL, " +
            "ct_title TEXT NOT NULL, " +
            "ct_category TEXT NOT NULL, " +
            "ct_source_visible TEXT NOT NULL, " +
            "ct_category_visibility TEXT NOT NULL);";

    /**
     * Every table lives in one database file, at schema version 1.
     */
    public CategoryDatabase(Context context) {
        super(context, "DB_category_035", null, 1);
    }

    void createTable(String someTableName) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(createTableQuery.replace(tableName, someTableName));
        db.close();
    }

    /**
     * The table name is joined straight into the SQL, so it must be a valid table name that
     * createTable has already made.
     */
    void insertCategories(List<FeedItem> categories, String dbName) {
        String sqlQuery = "INSERT INTO " + dbName + " (" +
                "ct_id, " +
                "ct_title, " +
                "ct_category, " +
                "ct_source_visible, " +
                "ct_category_visibility) " +
                "VALUES (?, ?, ?, ?, ?);";
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            SQLiteStatement stmt = db.compileStatement(sqlQuery);
            for (FeedItem category : categories) {
                // Each getter fills the column at the same position: title into ct_id, subtitle
                // into ct_title, image URL into ct_category, link into ct_source_visible and date
                // into ct_category_visibility.
                stmt.bindString(1, category.getTitle());
                stmt.bindString(2, category.getSubtitle());
                stmt.bindString(3, category.getImageUrl());
                stmt.bindString(4, category.getLink());
                stmt.bindString(5, category.getDate());
                stmt.executeInsert();
                // Clears the bindings after each row so the next item starts with no values left
                // over from this one.
                stmt.clearBindings();
            }
            // The rows are kept only if the loop ends normally. bindString throws on a null value,
            // so one null getter result leaves the transaction unmarked and every row from this
            // call is rolled back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Writes one item with the same column mapping as insertCategories, but without an explicit
     * transaction.
     */
    void insertCategory(FeedItem category, String dbName) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValue = new ContentValues();
        contentValue.put("ct_id", category.getTitle());
        contentValue.put("ct_title", category.getSubtitle());
        contentValue.put("ct_category", category.getImageUrl());
        contentValue.put("ct_source_visible", category.getLink());
        contentValue.put("ct_category_visibility", category.getDate());
        // insert does not throw on a constraint failure. A null getter value hitting a NOT NULL
        // column makes it return -1, and that result is not read here.
        db.insert(dbName, null, contentValue);
        contentValue.clear();
        db.close();
    }

    /**
     * Left empty because tables are made on demand, one per name, through createTable.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);

    }

    /**
     * Counts the sqlite_master entries of type table with the given name. For example, 1 gives
     * true and 0 gives false. A null name returns false without running a query.
     */
    Boolean tableExists(String someTableName) {

        Boolean exists = false;

        SQLiteDatabase db = this.getReadableDatabase();

        if (someTableName != null && db != null && db.isOpen()) {

            String sql = "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?";

            String[] selectionArgs = new String[]{"table", someTableName};

            Cursor c = db.rawQuery(sql, selectionArgs);

            // COUNT(*) always yields one row, so this branch only guards against an empty cursor.
            if (!c.moveToFirst()) {

                c.close();
                db.close();

                return false;

            } else {

                int count = c.getInt(0);

                if (count > 0) {

                    exists = true;

                }

                c.close();
                db.close();

            }

        }

        return exists;

    }


    /**
     * Drops and then recreates the table, leaving it empty with the current schema. If the CREATE
     * fails after the DROP succeeded, the table is gone.
     */
    void recreateTable(String someTableName) {

        SQLiteDatabase db = this.getWritableDatabase();

        try {

            db.execSQL("DROP TABLE IF EXISTS " + someTableName);

            db.execSQL(createTableQuery.replace(tableName, someTableName));

        } catch (SQLiteException e) {

            // The error is only printed, and the database is still closed below.
            e.printStackTrace();

        }

        db.close();

    }

    /**
     * Returns every row as a FeedItem, in the order the cursor gives them.
     */
    public List<FeedItem> getCategories(String dbName) {

        List<FeedItem> categoryList = new ArrayList<>();

        String selectQuery = "SELECT * FROM " + dbName;

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.rawQuery(selectQuery, null);

        // getColumnIndex returns -1 for a missing column, and getString(-1) then throws. The table
        // must therefore have been made from createTableQuery.
        int iId = c.getColumnIndex("ct_id");

        int iTitle = c.getColumnIndex("ct_title");

        int iCat = c.getColumnIndex("ct_category");

        int iSourceVisible = c.getColumnIndex("ct_source_visible");

        int iCategoryVisible = c.getColumnIndex("ct_category_visibility");

        // On an empty table, moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list comes back.
        c.moveToFirst();
        while (!c.isAfterLast()) {

            FeedItem category = new FeedItem();

            category.setTitle(c.getString(iId));
            category.setSubtitle(c.getString(iTitle));
            category.setImageUrl(c.getString(iCat));
            category.setLink(c.getString(iSourceVisible));
            category.setDate(c.getString(iCategoryVisible));

            categoryList.add(category);
            c.moveToNext();

        }
        
        c.close();
        db.close();

        return categoryList;

    }

    /**
     * Keeps only rows whose ct_source_visible holds exactly the text "true". Through the insert
     * mapping, that column stores the item's link value.
     */
    public List<FeedItem> getVisibleCategories(String dbName) {
		
		List<FeedItem> categoryList = new ArrayList<>();

        String[] selectArgs = { "true" }; 
        
        String selectQuery = "SELECT * FROM " + dbName + " WHERE ct_source_visible = ? ";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.rawQuery(selectQuery, selectArgs);

        int iId = c.getColumnIndex("ct_id");

        int iTitle = c.getColumnIndex("ct_title");

        int iCat = c.getColumnIndex("ct_category");

        int iSourceVisible = c.getColumnIndex("ct_source_visible");

        int iCategoryVisible = c.getColumnIndex("ct_category_visibility");

        c.moveToFirst();
        while (!c.isAfterLast()) {

            FeedItem category = new FeedItem();

            category.setTitle(c.getString(iId));
            category.setSubtitle(c.getString(iTitle));
            category.setImageUrl(c.getString(iCat));
            category.setLink(c.getString(iSourceVisible));
            category.setDate(c.getString(iCategoryVisible));

            categoryList.add(category);
            c.moveToNext();

        }
        
        c.close();
        db.close();

        return categoryList;

        
	}
    
    /**
     * Keeps only rows whose ct_category_visibility is exactly "true". Through the insert mapping,
     * that column stores the item's date value.
     */
    public List<FeedItem> getCategoriesByVisibility(String dbName) {
      
      List<FeedItem> categoryList = new ArrayList<>();

      String[] selectArgs = { "true" };  
      
      String selectQuery = "SELECT * FROM " + dbName + " WHERE ct_category_visibility = ? ";

      SQLiteDatabase db = this.getReadableDatabase();

      Cursor c = db.rawQuery(selectQuery, selectArgs);

      int iId = c.getColumnIndex("ct_id");

      int iTitle = c.getColumnIndex("ct_title");

      int iCat = c.getColumnIndex("ct_category");

      int iSourceVisible = c.getColumnIndex("ct_source_visible");

      int iCategoryVisible = c.getColumnIndex("ct_category_visibility");

      c.moveToFirst();
      while (!c.isAfterLast()) {

          FeedItem category = new FeedItem();

          category.setTitle(c.getString(iId));
          category.setSubtitle(c.getString(iTitle));
          category.setImageUrl(c.getString(iCat));
          category.setLink(c.getString(iSourceVisible));
          category.setDate(c.getString(iCategoryVisible));

          categoryList.add(category);
          c.moveToNext();

      }
      
      c.close();
      db.close();

      return categoryList;

      
  }

}
