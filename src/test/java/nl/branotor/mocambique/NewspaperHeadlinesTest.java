/*
 * Tests the screen of a newspaper with several categories ("Revista Hoje"). Each block starts with
 * a header row naming its category, and tapping a header opens that category's list on its own.
 * The tests also cover the edit dialog that hides blocks, the report form, and a failed refresh
 * that keeps the cached list. setUp opens the newspaper screen and waits for "Capa", the first
 * header.
 */
package nl.branotor.mocambique;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import newsfeed.NewsFeedServer;

/** The newspaper screen of a "multi" newspaper (HeadlinesNewspaperActivity, HeadlinesFragment, SourcesTask). */
@RunWith(RobolectricTestRunner.class)
public class NewspaperHeadlinesTest {
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        driver.withServer().startToMainScreen();
        driver.tapAndWaitFor("Revista Hoje", "Capa");
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void headerRowPerCategoryOpensThatBlocksList() {
        // The first nine texts are header, headline, source and time for two blocks, then the
        // third header.
        assertEquals(Arrays.asList("Capa", "Entrevista: a vida no litoral", "Revista Hoje", "2024-04-28 09:00",
                "Saúde", "Campanha de vacinação alargada", "Revista Hoje", "2024-04-27 12:00", "Tecnologia"),
                driver.texts().subList(0, 9));

        driver.tapAndWaitFor("Saúde", "Campanha de vacinação alargada");

        assertTrue(driver.current() instanceof HeadlinesActivity);
        // The title joins the newspaper and category names with a space.
        assertEquals("Revista Hoje Saúde", ((HeadlinesActivity) driver.current()).getSupportActionBar().getTitle().toString());
        assertFalse(driver.texts().contains("Entrevista: a vida no litoral"));
        // The single-category list still ends with the report row.
        assertTrue(driver.texts().contains("Report a problem"));
    }

    @Test
    public void editCategoriesReloadsWithoutTheUncheckedBlock() {
        // The edit and report rows sit at the end of the list, and a ListView creates only the
        // rows in view, so the test scrolls there first.
        driver.scrollToEnd(R.id.lvHeadlinesList);

        driver.tap("Choose what to show");
        driver.tap("Saúde");
        driver.tap("OK");
        driver.waitFor(() -> !driver.texts().contains("Saúde"));

        assertTrue(driver.texts().contains("Capa"));
        // Two of the newspaper's three categories remain visible after "Saúde" is unticked.
        assertEquals(2, new CategoryDatabase(driver.app()).getVisibleCategories("sourcerevista").size());
    }

    @Test
    public void reportOpensTheReportForm() {
        driver.scrollToEnd(R.id.lvHeadlinesList);

        driver.tap("Report a problem");

        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(driver.texts().contains("Send"));
    }

    @Test
    public void failedRefreshKeepsTheCachedListAndReportsFailure() {
        NewsFeedServer.setFailing(true);

        // The refresh from the menu fails, so the failure message shows while the cached list and
        // its seven stored headlines stay as they were.
        shadowOf(driver.current()).clickMenuItem(R.id.action_refresh);
        driver.waitFor(() -> driver.texts().contains(driver.app().getString(R.string.info_message_error_newspaper_headlines_failed)));

        assertTrue(driver.texts().contains("Entrevista: a vida no litoral"));
        assertEquals(7, new HeadlinesDatabaseHelper(driver.app()).countHeadlines("sourcerevista"));
    }
}
