/*
 * Checks that a headlines answer carrying a new sources version restarts the app. The old source
 * table must be dropped, the new version saved under local_sources, and a new main screen shown
 * listing the sources. A first visit to the newspaper creates its table before the server's
 * version is changed.
 */
package nl.branotor.mocambique;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import newsfeed.NewsFeedServer;

/** A changed sources version in a headlines answer wipes the data and starts the app over. */
@RunWith(RobolectricTestRunner.class)
public class SourcesUpdateTest {
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        driver.withServer().startToMainScreen();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void changedVersionWipesTheDataAndRestartsAtStartUp() {
        // Visiting the newspaper first fills its table, so that the wipe can be observed.
        driver.tapAndWaitFor("Diário da Costa", "Nova ponte liga os dois bairros");
        driver.current().finish();
        driver.settle();
        NewsFeedServer.setSourcesVersion("2");

        Activity main = driver.current();
        driver.tap("Sports");
        // Waits for a main screen that is a new instance, not the one the tap was made on.
        driver.waitFor(() -> driver.current() instanceof PrimaryActivity && driver.current() != main);
        driver.settle();

        // Once everything has settled, the updating notice must be gone.
        assertFalse(driver.texts().contains(driver.app().getString(R.string.info_message_updating_sources)));
        assertFalse(new HeadlinesDatabaseHelper(driver.app()).tableExists("sourcediario"));
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(driver.app()).getString("local_sources", ""));
        assertTrue(driver.texts().contains("Diário da Costa"));
    }
}
