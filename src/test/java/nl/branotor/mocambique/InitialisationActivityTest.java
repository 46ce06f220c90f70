/*
 * Start-up tests. A first launch asks for consent in a dialog. Agree stores the consent, fetches
 * sources and settings from the test server and opens PrimaryActivity, while Cancel or Back closes
 * the app. A failing fetch shows an error dialog whose OK closes the app. Stored consent skips the
 * dialog, and stored sources open the main screen even when the server fails.
 */
package nl.branotor.mocambique;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import newsfeed.NewsFeedServer;

/** Start-up: consent, the first fetch of sources and settings, and later starts. */
@RunWith(RobolectricTestRunner.class)
public class InitialisationActivityTest {
    /**
     * Each test assigns the driver itself, because only some tests start the server; tearDown
     * closes whichever driver was made.
     */
    private AppDriver driver;

    @After
    public void tearDown() {
        driver.close();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(driver.app());
    }

    @Test
    public void firstStartAsksForConsent() {
        driver = new AppDriver();
        driver.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(driver.app().getString(R.string.consent_title), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void consentStoresItFetchesSourcesAndSettingsAndOpensTheMainScreen() throws Exception {
        driver = new AppDriver().withServer();
        driver.launch();
        driver.tap("Agree");
        driver.waitFor(() -> driver.current() instanceof PrimaryActivity);

        // Consent is stored as the int 1; the default of 0 means no consent.
        assertEquals(1, prefs().getInt("consent_ads_cookies", 0));
        assertEquals(NewsFeedServer.INTER_URL, prefs().getString("inter_url", null));
        assertEquals("redaccao@news-feed.example", prefs().getString("contact_url", null));
        GeneralDatabaseHelper database = new GeneralDatabaseHelper(driver.app());
        // The server's four app newspapers are stored, along with weather and event links for each
        // language.
        assertEquals(4, database.countNewsPosts("db_np_app_table"));
        assertEquals("http://news-feed.example/pages/weather_pt.html", database.getWeatherLink("pt"));
        assertEquals("http://news-feed.example/pages/events_en.html", database.getEventLink("en"));
        assertTrue(driver.texts().contains("Diário da Costa"));
    }

    @Test
    public void cancelOrBackOnTheConsentClosesTheApp() {
        driver = new AppDriver();
        driver.launch();
        driver.tap("Cancel");
        // An empty driver stack means no activity is left, so the app has closed.
        assertTrue(driver.stack.isEmpty());

        driver.launch();
        // On the second launch the back key acts like Cancel, and no consent is stored either way.
        driver.back();
        assertTrue(driver.stack.isEmpty());
        assertEquals(0, prefs().getInt("consent_ads_cookies", 0));
    }

    @Test
    public void failedFetchShowsTheErrorDialogWhoseOkCloses() throws Exception {
        driver = new AppDriver().withServer();
        NewsFeedServer.setFailing(true);
        driver.launch();
        driver.tap("Agree");
        String message = driver.app().getString(R.string.info_message_error_initialisation);
        driver.waitFor(() -> driver.texts().contains(message));

        driver.tap(driver.app().getString(R.string.label_dialog_button_ok));
        assertTrue(driver.stack.isEmpty());
    }

    @Test
    public void storedConsentFetchesWithoutAskingAndStoredSourcesOpenTheMainScreenAtOnce() throws Exception {
        driver = new AppDriver().withServer();
        // commit writes the value synchronously, so it is in place before launch reads it.
        prefs().edit().putInt("consent_ads_cookies", 1).commit();
        driver.launch();
        assertFalse(driver.texts().contains("Agree"));
        driver.waitFor(() -> driver.current() instanceof PrimaryActivity);

        // With sources already stored, a launch against a failing server still reaches
        // PrimaryActivity, and the driver stack holds two activities after the two launches.
        NewsFeedServer.setFailing(true);
        driver.launch();
        driver.settle();
        assertTrue(driver.current() instanceof PrimaryActivity);
        assertEquals(2, driver.stack.size());
    }
}
