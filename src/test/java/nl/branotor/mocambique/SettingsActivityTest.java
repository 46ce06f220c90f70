/*
 * Drives the settings screen through AppDriver and checks what each row does. Choice dialogs save
 * a value in the general settings database and preselect it when reopened. The connect and share
 * rows fire outside intents, and the report form checks its text before mailing. The two reset
 * rows wipe the app data or the image cache. Every test opens SettingsActivity fresh in setUp and
 * closes the driver in tearDown. The helpers read whichever AlertDialog was shown last, so they
 * must be called right after the dialog they are meant to inspect appears.
 */
package nl.branotor.mocambique;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * JUnit makes a new instance for every test, so each test gets its own driver and shares no
     * driver state with the others.
     */
    private final AppDriver driver = new AppDriver();
    /**
     * Kept so tests can still reach the screen opened in setUp after other activities have been
     * pushed on top of it.
     */
    private SettingsActivity settings;

    @Before
    public void setUp() {
        settings = (SettingsActivity) driver.open(SettingsActivity.class);
    }

    @After
    public void tearDown() {
        driver.close();
    }

    /**
     * Reads what the screen saved under a setting key. The tests expect 0 after a reset and the
     * chosen list position after a choice.
     */
    private int stored(String setting) {
        return new GeneralDatabaseHelper(driver.app()).getSettingValue(setting);
    }

    /**
     * Position of the checked row in the latest dialog's list. It only means something while a
     * single-choice dialog opened by the last tap is the latest dialog.
     */
    private int checkedItem() {
        return ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition();
    }

    /**
     * Message of the latest dialog, used for the validation, busy and error notices.
     */
    private String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void showsTheVersion() {
        assertEquals("Settings", settings.getSupportActionBar().getTitle().toString());
        // The version text is looked for among all visible texts, not in one particular view.
        assertTrue(driver.texts().contains("v2.0.5 (b45)"));
    }

    @Test
    public void eachChoiceRowStoresItsChoiceUnderItsOwnNameAndPreselectsIt() {
        // Each row holds the row label to tap, the label of the dialog's second entry, and the
        // database key it must write. Picking that second entry must store 1, its list position.
        String[][] rows = {
                {"Block images", "Block images", "block images"},
                {"Browser for websites", "Open websites in the phone's browser", "browser choice"},
                {"Headlines or website", "Show website", "headlines vs website"}};
        for (String[] row : rows) {
            driver.tap(row[0]);
            // Nothing is stored yet, so the first entry is preselected.
            assertEquals(0, checkedItem());
            driver.tap(row[1]);
            // The key doubles as the failure message, so a failing row names itself.
            assertEquals(row[2], 1, stored(row[2]));
            driver.tap(row[0]);
            assertEquals(1, checkedItem());
            // Cancelling the reopened dialog must keep the earlier choice, which the next line
            // checks.
            driver.tap("Cancel");
            assertEquals(1, stored(row[2]));
        }
    }

    @Test
    public void featuredCountStoresTheCountShownAndPreselectsIt() {
        driver.tap("Number of featured headlines");
        assertEquals(4, checkedItem()); // "5" when nothing is stored
        // Scrolls the list so the entry labelled "15" is laid out and can be tapped by its text.
        ShadowAlertDialog.getLatestAlertDialog().getListView().setSelection(10);
        driver.settle();
        driver.tap("15");
        // Unlike the choice rows, the number shown is stored, not its position: "5" sits at
        // position 4 by default.
        assertEquals(15, stored("featured headlines count"));
        driver.tap("Number of featured headlines");
        // On reopening, the checked entry's label must equal the stored count.
        assertEquals("15", ShadowAlertDialog.getLatestAlertDialog().getListView()
                .getItemAtPosition(checkedItem()).toString());
    }

    @Test
    public void websiteChoicesDecideHowTheMainScreenOpensANewspaper() throws Exception {
        // The website choice is made before reaching the main screen, so the tap on the newspaper
        // follows it.
        driver.tap("Headlines or website");
        driver.tap("Show website");
        driver.withServer().startToMainScreen();
        driver.tap("Diário da Costa");
        assertEquals("Diário da Costa", ((WebViewActivity) driver.current()).getSupportActionBar().getTitle().toString());
        // Finishing the web view and settling returns to the main screen, from which settings are
        // opened again on top.
        driver.current().finish();
        driver.settle();
        driver.open(SettingsActivity.class);
        driver.tap("Browser for websites");
        driver.tap("Open websites in the phone's browser");
        // Closing settings brings back the main screen, now with browser choice 1 stored.
        driver.current().finish();
        driver.settle();
        driver.tap("Diário da Costa");
        // With the outside browser chosen, the same tap fires a view intent for the newspaper's
        // page instead of opening WebViewActivity.
        assertEquals("http://news-feed.example/pages/diario.html", driver.nextOutsideIntent().getDataString());
    }

    @Test
    public void connectRowsOpenTheStoreAndSocialPages() {
        driver.tap("Rate this app");
        assertEquals("market://details?id=nl.branotor.mocambique", driver.nextOutsideIntent().getDataString());
        // Icons and expected address prefixes are paired by index, so both arrays must keep the
        // same order and length.
        int[] icons = {R.id.rl_sv_connect_2_facebook, R.id.rl_sv_connect_2_twitter, R.id.rl_sv_connect_2_google};
        String[] pages = {"fb://page/", "https://twitter.com/", "https://plus.google.com/"};
        for (int i = 0; i < icons.length; i++) {
            settings.findViewById(icons[i]).performClick();
            Intent page = driver.nextOutsideIntent();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertTrue(page.getDataString(), page.getDataString().startsWith(pages[i]));
        }
    }

    @Test
    public void shareRowSharesTheAppWhenAnAppTakesText() {
        driver.tap("Share this app");
        // No app takes shared text yet, so the tap records no outside intent.
        assertNull(driver.nextOutsideIntent());
        // Once the driver accepts sharing, the same tap must produce a chooser.
        driver.acceptSharing();
        driver.tap("Share this app");
        Intent chooser = driver.nextOutsideIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share text is inside the intent wrapped by the chooser.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("I read the news with Mocambique Reader"));
    }

    @Test
    public void reportFormMailsALongReportAndRefusesAShortOne() {
        // The mail address is read from the default shared preferences under contact_url, so it is
        // set before the form opens.
        PreferenceManager.getDefaultSharedPreferences(driver.app()).edit()
                .putString("contact_url", "redaccao@news-feed.example").commit();
        driver.tap("Report a problem");
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.etWrite)).setText("too short");
        // "too short" has 9 characters, which is not more than 10, so the form refuses it with the
        // notice below and mails nothing.
        driver.tap("Send");
        assertEquals("Please describe the problem in more than 10 characters.", message());
        assertNull(driver.nextOutsideIntent());
        // Dismisses the notice before the form is opened again.
        driver.tap("OK");

        driver.tap("Report a problem");
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.etWrite))
                .setText("The images do not load");
        // "The images do not load" has 22 characters, above the limit, so a mailto intent follows.
        driver.tap("Send");
        Intent mail = driver.nextOutsideIntent();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:redaccao@news-feed.example", mail.getDataString());
        assertEquals("Mocambique Reader v2.0.5 (b45)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("The images do not load"));
    }

    @Test
    public void resetAppWipesTheDataAndRestartsAtStartUp() {
        // The dialog's second entry has the same label as the row, so these two taps open the
        // dialog and store 1 for block images, which the reset must bring back to 0.
        driver.tap("Block images");
        driver.tap("Block images");
        driver.tap("Reset app");
        // The reset completes later, so the test waits until the start-up activity is current.
        driver.waitFor(() -> driver.current() instanceof InitialisationActivity);
        // The settings screen opened in setUp must have been finished by the reset.
        assertTrue(settings.isFinishing());
        assertEquals(0, stored("block images"));
        // The start-up screen shows this dialog again, as it does when no data is stored.
        assertEquals("Ads and cookies", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void resetImagesEmptiesTheImageCacheAndSaysSo() throws Exception {
        // Creates an empty file at the path the cache uses for that image address, so the deletion
        // can be observed.
        File image = new FileCache(driver.app()).fileFor("http://news-feed.example/images/h101.png");
        assertTrue(image.createNewFile());
        driver.tap("Delete stored images");
        // Deletion completes later, so the test waits for the confirmation text before checking
        // the file.
        driver.waitFor(() -> driver.texts().contains("All stored images have been deleted."));
        assertFalse(image.exists());
    }

    @Test
    public void aSecondResetWhileOneRunsIsRefusedAsBusy() {
        // Clicks the reset-images row twice in a row without settling, so the second click arrives
        // while the first task is still running.
        settings.findViewById(R.id.rl_sv_reset_app_images).performClick();
        settings.findViewById(R.id.rl_sv_reset_app_images).performClick();
        assertEquals("The app is busy. Please wait until the current task has finished.", message());
        // Waiting for the first task's confirmation lets it finish before tearDown closes the
        // driver.
        driver.waitFor(() -> driver.texts().contains("All stored images have been deleted."));
    }
}
