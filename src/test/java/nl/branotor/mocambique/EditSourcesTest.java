/*
 * Tests the Edit sources screen, which lets the user choose the visible sources of each category
 * or newspaper and add their own newspaper by name and web address. The helpers work as follows:
 * shown lists the subtitles of a table's visible rows, choose opens a row's dialog, unticks the
 * given entries and presses OK, addNewspaper fills and confirms the add dialog, and message reads
 * the latest alert's text. Every test except the input-validation one first reaches the main
 * screen. Results are checked on screen and in CategoryDatabase and GeneralDatabaseHelper.
 */
package nl.branotor.mocambique;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import newsfeed.NewsFeedServer;

@RunWith(RobolectricTestRunner.class)
public class EditSourcesTest {
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        // Only the server is started here. Each test decides for itself whether to go through to
        // the main screen, since the validation test does not need stored sources.
        driver.withServer();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    /**
     * Source names are kept in the subtitle of each row, so this yields names such as "Maputo
     * Hoje" in table order.
     */
    private List<String> shown(String table) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : new CategoryDatabase(driver.app()).getCategoriesByVisibility(table)) {
            titles.add(item.getSubtitle());
        }
        return titles;
    }

    /**
     * The dialog opens only after the row's sources are fetched, hence the wait. Tapping an entry
     * toggles it, and the tests pass only entries that start out ticked.
     */
    private void choose(String row, String... untick) {
        driver.tap(row);
        driver.waitFor(() -> driver.texts().contains("Choose what to show"));
        for (String text : untick) {
            driver.tap(text);
        }
        driver.tap("OK");
    }

    private void addNewspaper(String name, String link) {
        // The two fields are then set directly on the newest alert dialog rather than typed.
        driver.tap("Is a newspaper missing? Tap here to add it by name and web address.");
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.eTAddNewspaperName)).setText(name);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.eTAddNewspaperUrl)).setText(link);
        driver.tap("OK");
    }

    private String message() {
        // Validation and refusal texts of the screen appear as the message of the most recent
        // alert.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void categoryRowFetchesTheSourcesAndTheCategoryScreenShowsOnlyTheChosenOnes() {
        driver.startToMainScreen();
        driver.open(SettingsActivity.class);
        driver.tap("Edit sources");
        choose("National news", "Beira Notícias");
        // Unticking one of the two local sources is saved once a single visible row remains.
        driver.waitFor(() -> shown("local").size() == 1);
        assertEquals("Maputo Hoje", shown("local").get(0));
        // The edit touched only "local"; the international table still holds its two rows.
        assertEquals(2, new CategoryDatabase(driver.app()).getCategories("inter").size());

        // Opens the category screen directly with the three-element "appData" extra: title, table
        // name and the marker string that the drawer sends as well.
        Intent category = new Intent(driver.app(), HeadlinesActivity.class).putExtra("appData",
                new String[] {"National news", "local", "sentox_mpapula_biblia_categoria_specificus"});
        driver.launch(category);
        driver.waitFor(() -> driver.texts().contains("Mercado central renovado"));
        // Only the chosen source's headline appears; the headline of the unticked Beira Notícias
        // is filtered out.
        assertFalse(driver.texts().contains("Porto da Beira bate recorde"));
    }

    @Test
    public void mixedCategoryKeepsTheLocalAndInternationalChoicesApart() {
        driver.startToMainScreen();
        driver.open(EditSourcesActivity.class);
        choose("Sports", "Global Sport");
        // In a mixed category each side is saved separately. Unticking Global Sport empties the
        // visible international set, the local set keeps "Bola Local", and the international row
        // itself is still stored.
        driver.waitFor(() -> shown("intersports").isEmpty());
        assertEquals(List.of("Bola Local"), shown("localsports"));
        assertEquals(1, new CategoryDatabase(driver.app()).getCategories("intersports").size());
    }

    @Test
    public void nothingChosenIsRefusedAndChangesNothing() {
        driver.startToMainScreen();
        driver.open(EditSourcesActivity.class);
        choose("National news", "Maputo Hoje", "Beira Notícias");
        // With every entry unticked, OK is refused with this message and both rows stay visible.
        assertEquals("Please select at least one item.", message());
        assertEquals(2, shown("local").size());
    }

    @Test
    public void aFailedFetchSaysTheContentIsNotAvailable() {
        driver.startToMainScreen();
        NewsFeedServer.setFailing(true);
        driver.open(EditSourcesActivity.class);
        driver.tap("National news");
        // The row's sources cannot be fetched, so this text appears in place of the choice dialog.
        driver.waitFor(() -> driver.texts().contains("This content is not available at the moment. Please try again later."));
    }

    @Test
    public void newspapersRowHidesAnUntickedNewspaperFromTheMainScreen() {
        driver.startToMainScreen();
        driver.open(EditSourcesActivity.class);
        choose("Newspapers", "Rádio Cidade");
        // Four app newspapers minus the one unticked leaves three visible.
        driver.waitFor(() -> new GeneralDatabaseHelper(driver.app()).getVisibleNewsPosts("db_np_app_table").size() == 3);
        // Finishing the edit screen returns to the main screen, which then lists only the visible
        // newspapers.
        driver.current().finish();
        driver.settle();
        assertTrue(driver.texts().contains("Diário da Costa"));
        assertFalse(driver.texts().contains("Rádio Cidade"));
    }

    @Test
    public void addNewspaperRefusesAnEmptyNameAnEmptyLinkAndAnHttpLink() {
        driver.open(EditSourcesActivity.class);
        addNewspaper("", "jornal.example");
        assertEquals("Please enter the newspaper's name.", message());
        addNewspaper("Jornal Novo", "");
        assertEquals("Please enter the newspaper's web address.", message());
        addNewspaper("Jornal Novo", "http://jornal.example");
        assertEquals("Please enter the web address without \"http://\".", message());
        assertEquals(0, new GeneralDatabaseHelper(driver.app()).countNewsPosts("db_np_user_table"));
    }

    @Test
    public void anAddedNewspaperIsListedOnTheMainScreenAndOpensInTheWebView() {
        driver.startToMainScreen();
        driver.open(EditSourcesActivity.class);
        addNewspaper("Jornal Novo", "news-feed.example/pages/jornal.html");
        driver.waitFor(() -> driver.texts().contains("The newspaper has been added."));
        driver.current().finish();
        driver.settle();
        // Tapping the newly added newspaper on the main screen opens it in WebViewActivity, titled
        // with its name.
        driver.tap("Jornal Novo");
        WebViewActivity web = (WebViewActivity) driver.current();
        assertEquals("Jornal Novo", web.getSupportActionBar().getTitle().toString());
        assertEquals("http://news-feed.example/pages/jornal.html",
                shadowOf((SAWebView) web.findViewById(R.id.mWebView)).getLastLoadedUrl());
    }
}
