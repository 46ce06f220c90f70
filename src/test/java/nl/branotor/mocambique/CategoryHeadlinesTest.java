/*
 * Drives the category screens opened from the main screen, using an AppDriver backed by the test
 * news feed server, and checks both what they list and what they store. Each test starts on the
 * main screen and closes the driver afterwards. Results are read from the visible texts and from
 * the CategoryDatabase and GeneralDatabaseHelper tables. The tests cover how the local and
 * international blocks are merged, the edit dialog, the featured count setting, refresh from the
 * menu, and the failing server that NewsFeedServer.setFailing switches on.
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

import java.util.Arrays;

import newsfeed.NewsFeedServer;

/** The category screens of the drawer (HeadlinesActivity with CategoryHeadlinesFragment). */
@RunWith(RobolectricTestRunner.class)
public class CategoryHeadlinesTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own driver.
     */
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
    public void categoryScreenMergesLocalAndInternationalBlocks() {
        // tapAndWaitFor returns only once the given headline shows, so the fetch behind the tap
        // has finished before anything is asserted.
        driver.tapAndWaitFor("Sports", "Marathon record falls in the rain");

        // The first nine texts are the local block header, its one headline with source and time,
        // then the international block laid out the same way, then the edit row. Local must come
        // before international.
        assertEquals(Arrays.asList("Local sources", "Seleção convoca três estreantes", "Bola Local", "2024-05-01 22:30",
                "International sources", "Marathon record falls in the rain", "Global Sport", "2024-05-01 23:00",
                "Choose what to show"), driver.texts().subList(0, 9));
        // The empty category tables were filled first, local then international.
        assertEquals(1, new CategoryDatabase(driver.app()).getCategories("localsports").size());
        assertEquals(1, new CategoryDatabase(driver.app()).getCategories("intersports").size());
    }

    @Test
    public void editRowChoiceIsSavedAndReloadsTheList() {
        driver.tapAndWaitFor("Sports", "Marathon record falls in the rain");

        driver.tap("Choose what to show");
        driver.tap("Bola Local");
        driver.tap("OK");
        // The reload after OK runs in the background, so the test waits for the old local headline
        // to disappear. Asserting straight after the tap could still see the old list.
        driver.waitFor(() -> !driver.texts().contains("Seleção convoca três estreantes"));

        assertTrue(driver.texts().contains("Marathon record falls in the rain"));
        // Unticking the only local source leaves "localsports" with no visible row, so the whole
        // local block, header included, is dropped.
        assertFalse(driver.texts().contains("Local sources"));
        assertTrue(new CategoryDatabase(driver.app()).getCategoriesByVisibility("localsports").isEmpty());
    }

    @Test
    public void editWithNothingCheckedSavesNothing() {
        driver.tapAndWaitFor("National news", "Porto da Beira bate recorde");

        driver.tap("Choose what to show");
        driver.tap("Maputo Hoje");
        driver.tap("Beira Notícias");
        driver.tap("OK");

        // Unticking both sources of "local" and pressing OK shows the edit-is-zero message instead
        // of saving, so both rows stay visible.
        assertTrue(driver.texts().contains(driver.app().getString(R.string.info_message_edit_is_zero)));
        assertEquals(2, new CategoryDatabase(driver.app()).getCategoriesByVisibility("local").size());
    }

    @Test
    public void featuredCountCapsEachSourceBlock() {
        // The setting is saved before the screen opens, so the list is built with a count of 1.
        // Each source block then keeps only its first headline: "Mercado central renovado" stays
        // and its neighbour goes.
        new GeneralDatabaseHelper(driver.app()).saveSetting(new SettingEntry("featured headlines count", 1));

        driver.tapAndWaitFor("National news", "Porto da Beira bate recorde");

        assertTrue(driver.texts().contains("Mercado central renovado"));
        assertFalse(driver.texts().contains("Trânsito condicionado na avenida marginal"));
    }

    @Test
    public void refreshFetchesAgainAndAFailedRefreshSaysSo() {
        driver.tapAndWaitFor("International", "Summit ends with climate pledge");
        GeneralDatabaseHelper settings = new GeneralDatabaseHelper(driver.app());
        // The "inter" stamp is backdated to 1, so a successful refresh must overwrite it with a
        // larger time. The wait that follows detects exactly that.
        settings.saveTimeKeeper(new FileEntry("inter", 1));

        shadowOf(driver.current()).clickMenuItem(R.id.action_refresh);
        driver.waitFor(() -> settings.getTimeKeeperValue("inter") > 1);
        // settleAll lets the first refresh finish completely before the server starts failing, so
        // the two refreshes do not overlap.
        driver.settleAll();

        // From here every fetch fails, so the second refresh has to end in the content-unavailable
        // message.
        NewsFeedServer.setFailing(true);
        shadowOf(driver.current()).clickMenuItem(R.id.action_refresh);
        driver.waitFor(() -> driver.texts().contains(driver.app().getString(R.string.info_message_content_unavailable)));
    }

    @Test
    public void failedFetchesEndInTheContentUnavailableMessage() {
        NewsFeedServer.setFailing(true);

        driver.tap("Sports");
        driver.waitFor(() -> driver.texts().contains(driver.app().getString(R.string.info_message_content_unavailable)));

        // After a failed fetch no block header is drawn.
        assertFalse(driver.texts().contains("Local sources"));
    }
}
