/*
 * Unit tests of GeneralDatabaseHelper on the Robolectric application context, without the driver.
 * One test checks that onUpgrade clears a stored setting and leaves the database writable. The
 * other checks that a list insert with an incomplete item throws IllegalArgumentException and
 * leaves no transaction open.
 */
package nl.branotor.mocambique;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The general database: its upgrade and its list inserts. */
@RunWith(RobolectricTestRunner.class)
public class GeneralDatabaseHelperTest {
    private final GeneralDatabaseHelper database = new GeneralDatabaseHelper(RuntimeEnvironment.getApplication());

    @Test
    public void anUpgradeEmptiesTheTablesAndTheDatabaseStaysUsable() {
        database.saveSetting(new SettingEntry("browser choice", 1));
        SQLiteDatabase db = database.getWritableDatabase();
        // onUpgrade from version 1 to 2 is called directly on the open handle. Afterwards the
        // saved setting reads back as 0.
        database.onUpgrade(db, 1, 2);
        db.close();
        assertEquals(0, database.getSettingValue("browser choice"));
        // A save and read after the handle is closed prove the helper opens the database again and
        // its tables exist.
        database.saveSetting(new SettingEntry("browser choice", 1));
        assertEquals(1, database.getSettingValue("browser choice"));
    }

    @Test
    public void aListWithAnIncompleteItemEndsItsTransaction() {
        // This EventLink has a link but no language, and the FeedSource below has only a name.
        // Both are rejected, and inTransaction being false shows the transaction was ended despite
        // the exception.
        EventLink link = new EventLink();
        link.setLink("http://news-feed.example/pages/events_en.html");
        assertThrows(IllegalArgumentException.class, () -> database.insertEventLinks(List.of(link), "db_events_table"));
        assertFalse(database.getWritableDatabase().inTransaction());

        FeedSource source = new FeedSource("Zona Norte");
        assertThrows(IllegalArgumentException.class, () -> database.insertNewsPosts(List.of(source), "db_np_app_table"));
        assertFalse(database.getWritableDatabase().inTransaction());
    }
}
