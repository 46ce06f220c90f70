/*
 * Checks the half-hour cache of headline lists. A list fetched less than 30 minutes ago is shown
 * again, an older one is fetched anew, and with no network the stored list is shown or, if there
 * is none, a no-internet message. The age comes from the timekeeper entries of
 * GeneralDatabaseHelper, which the tests backdate. Being offline is simulated by clearing the
 * active network on the shadow ConnectivityManager, and back finishes the current screen and
 * settles.
 */
package nl.branotor.mocambique;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The 30-minute cache of the headline lists, online and offline. */
@RunWith(RobolectricTestRunner.class)
public class HeadlineCachingTest {
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        driver.withServer().startToMainScreen();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    private void back() {
        driver.current().finish();
        driver.settle();
    }

    private void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) driver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the device counts as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    @Test
    public void listYoungerThanHalfAnHourIsShownWithoutFetchingAnOlderOneIsRefreshed() {
        GeneralDatabaseHelper settings = new GeneralDatabaseHelper(driver.app());
        driver.tapAndWaitFor("Sports", "Marathon record falls in the rain");
        back();
        // 29 minutes ago is inside the half hour, so opening the list again must leave this stamp
        // as it is.
        long youngEnough = System.currentTimeMillis() - 29 * 60 * 1000;
        settings.saveTimeKeeper(new FileEntry("sports", youngEnough));

        driver.tap("Navigate up");
        driver.tapAndWaitFor("Sports", "Marathon record falls in the rain");
        // settleAll gives any background fetch time to run, so an unwanted fetch would already
        // have rewritten the stamp before the check.
        driver.settleAll();
        assertEquals(youngEnough, settings.getTimeKeeperValue("sports"));

        back();
        // 31 minutes ago is past the half hour, so reopening fetches again and writes a newer
        // stamp.
        long tooOld = System.currentTimeMillis() - 31 * 60 * 1000;
        settings.saveTimeKeeper(new FileEntry("sports", tooOld));
        driver.tap("Navigate up");
        driver.tapAndWaitFor("Sports", "Marathon record falls in the rain");
        driver.waitFor(() -> settings.getTimeKeeperValue("sports") > tooOld);
    }

    @Test
    public void offlineTheCachedListIsShown() {
        driver.tapAndWaitFor("Diário da Costa", "Preço do caju sobe no mercado");
        back();
        goOffline();

        driver.tapAndWaitFor("Diário da Costa", "Preço do caju sobe no mercado");

        // Offline, the headline screen stays open and shows the cached list.
        assertTrue(driver.current() instanceof HeadlinesActivity);
    }

    @Test
    public void offlineWithoutCacheTheNoInternetMessageShows() {
        // The newspaper screen is opened online, but the "Saúde" block has never been fetched, so
        // going offline leaves it with no cached list.
        driver.tapAndWaitFor("Revista Hoje", "Capa");
        goOffline();

        driver.tap("Saúde");

        assertTrue(driver.texts().contains(driver.app().getString(R.string.info_message_error_no_internet_no_old_articles)));
    }
}
