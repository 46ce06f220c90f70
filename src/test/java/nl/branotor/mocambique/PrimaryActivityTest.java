/*
 * Tests the main screen. It checks the order of newspapers (the user's before the server's), the
 * grid on tablets, and how each newspaper type opens. A single newspaper fetches its categories
 * and opens HeadlinesActivity, a multi newspaper opens HeadlinesNewspaperActivity, and a failed
 * fetch or "no rss" type opens WebViewActivity. The tests also cover the drawer's first-start
 * behaviour, greeting and entries, language-specific event and weather links, the edit menu, and
 * the reset message when nothing is stored. setUp only starts the server; start stores consent and
 * launches so that sources are fetched before the main screen appears.
 */
package nl.branotor.mocambique;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.List;

import newsfeed.NewsFeedServer;

/** The main screen: its newspapers, how each type opens, the drawer and the edit menu. */
@RunWith(RobolectricTestRunner.class)
public class PrimaryActivityTest {
    /**
     * Base address of the test server's pages, from which the expected links are built.
     */
    private static final String SITE = "http://news-feed.example/pages/";
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver().withServer();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(driver.app());
    }

    /** Starts the app with consent given, as after the first start, and waits for the main screen. */
    private PrimaryActivity start() {
        // commit stores consent before launch, so the consent dialog is skipped.
        prefs().edit().putInt("consent_ads_cookies", 1).commit();
        driver.launch();
        driver.waitFor(() -> driver.current() instanceof PrimaryActivity);
        return (PrimaryActivity) driver.current();
    }

    private String[] appData() {
        // Each newspaper type or drawer entry opens its screen with a differently shaped "appData"
        // array, and the tests compare it element by element.
        return driver.current().getIntent().getStringArrayExtra("appData");
    }

    private void openDrawerEntry(int position) {
        ListView drawer = driver.current().findViewById(R.id.left_drawer);
        // Clicking with a null view still runs the drawer's item listener for that position;
        // settle lets the resulting screen open.
        drawer.performItemClick(null, position, position);
        driver.settle();
    }

    @Test
    public void listsTheUsersNewspapersFirstThenTheServers() {
        FeedSource own = new FeedSource("Zona Norte");
        own.setId("default");
        own.setLink("http://zona.example");
        own.setType("no rss");
        own.setVisibility("true");
        // The user's newspaper is inserted before start so the list loads it, and it must come
        // first.
        new GeneralDatabaseHelper(driver.app()).insertNewsPost(own, "db_np_user_table");

        ListView list = (ListView) start().findViewById(R.id.lvNewsPapers);
        String[] titles = new String[list.getAdapter().getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((FeedSource) list.getAdapter().getItem(i)).getTitle();
        }
        // Five titles in all: the one user newspaper followed by the four from the server.
        assertArrayEquals(new String[]{"Zona Norte", "Diário da Costa", "Revista Hoje", "Rádio Cidade", "Semanário do Norte"}, titles);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletsShowTheNewspapersInAGrid() {
        GridView grid = (GridView) start().findViewById(R.id.gvNewsPapers);
        assertEquals(4, grid.getAdapter().getCount());
        driver.tap("Revista Hoje");
        driver.waitFor(() -> driver.current() instanceof HeadlinesNewspaperActivity);
    }

    @Test
    public void singleNewspaperFetchesItsCategoriesOnceThenOpensItsHeadlines() {
        start();
        driver.tap("Diário da Costa");
        driver.waitFor(() -> driver.current() instanceof HeadlinesActivity);
        // A single newspaper is opened with a five-element extra ending in its page link, and its
        // three categories are stored under "sourcediario".
        assertArrayEquals(new String[]{"diario", "Diário da Costa", "single", "diario", SITE + "diario.html"}, appData());
        assertEquals(3, new CategoryDatabase(driver.app()).getCategories("sourcediario").size());

        driver.back();
        // With the categories already stored, the second tap opens the headlines at once even
        // though the server now fails.
        NewsFeedServer.setFailing(true);
        driver.tap("Diário da Costa");
        assertTrue(driver.current() instanceof HeadlinesActivity);
    }

    @Test
    public void multiNewspaperOpensTheNewspaperScreen() {
        start();
        driver.tap("Revista Hoje");
        driver.waitFor(() -> driver.current() instanceof HeadlinesNewspaperActivity);
        assertArrayEquals(new String[]{"revista", "Revista Hoje", SITE + "revista.html"}, appData());
    }

    @Test
    public void failedCategoriesFetchOpensTheNewspapersWebsite() {
        start();
        NewsFeedServer.setFailing(true);
        driver.tap("Semanário do Norte");
        driver.waitFor(() -> driver.current() instanceof WebViewActivity);
        // When the categories fetch fails, the newspaper's name and website link are passed to the
        // web view instead.
        assertArrayEquals(new String[]{"Semanário do Norte", SITE + "semanario.html"}, appData());
    }

    @Test
    public void noRssOpensTheWebViewAndWebsiteSettingsSwitchedBackTakeEffect() {
        GeneralDatabaseHelper settings = new GeneralDatabaseHelper(driver.app());
        // Both settings are set to 1 for the start, then switched back to 0. The
        // pause–stop–restart–resume cycle must make the screen use the new values, so the "no rss"
        // Rádio Cidade opens in the web view and Revista Hoje opens its headlines again.
        settings.saveSetting(new SettingEntry("browser choice", 1));
        settings.saveSetting(new SettingEntry("headlines vs website", 1));
        start();
        settings.saveSetting(new SettingEntry("browser choice", 0));
        settings.saveSetting(new SettingEntry("headlines vs website", 0));
        driver.stack.peek().pause().stop().restart().resume();

        driver.tap("Rádio Cidade");
        assertTrue(driver.current() instanceof WebViewActivity);
        assertArrayEquals(new String[]{"Rádio Cidade", SITE + "radio.html"}, appData());
        driver.back();
        driver.tap("Revista Hoje");
        driver.waitFor(() -> driver.current() instanceof HeadlinesNewspaperActivity);
    }

    @Test
    public void drawerOpensByItselfOnTheFirstStartsAndGreetsByTheHour() {
        // On the first starts the drawer is open without being asked.
        PrimaryActivity activity = start();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        View menu = activity.findViewById(R.id.rl_slidemenu);
        TextView greeting = (TextView) activity.findViewById(R.id.tvSlideMenuTitle);
        assertTrue(drawer.isDrawerOpen(menu));

        // The menu key toggles the drawer. The first press closes it and counts one close; the
        // second opens it and marks the drawer as learned.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        driver.waitFor(() -> !drawer.isDrawerOpen(menu));
        assertEquals(1, prefs().getInt("navigation_drawer_close_count", 0));

        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        driver.waitFor(() -> drawer.isDrawerOpen(menu));
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The greeting follows the hour: before 12 is morning, 12 to 17 is afternoon, and 18 or
        // later is evening. For example, 15 gives afternoon.
        int hello = hour < 12 ? R.string.greetings_morning : hour < 18 ? R.string.greetings_afternoon : R.string.greetings_evening;
        assertEquals(activity.getString(hello) + " " + activity.getString(R.string.greetings_fun), greeting.getText().toString());
        assertTrue(prefs().getBoolean("navigation_drawer_learned", false));

        // Once opened by the user, it stays closed on later starts.
        driver.launch(new Intent(activity, PrimaryActivity.class));
        driver.settle();
        assertFalse(((DrawerLayout) driver.current().findViewById(R.id.drawer_layout)).isDrawerOpen(driver.current().findViewById(R.id.rl_slidemenu)));
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        PrimaryActivity activity = start();
        // The drawer positions used here are 0 for the screen that shows "Facebook", 4 for sports,
        // 16 for settings, 17 for rating, 18 for sharing and 19 for leaving.
        openDrawerEntry(0);
        assertTrue(driver.texts().contains("Facebook"));
        driver.back();

        openDrawerEntry(4);
        assertTrue(driver.current() instanceof HeadlinesActivity);
        // The sports category is opened with its label, table name "sports" and the marker string.
        assertArrayEquals(new String[]{activity.getString(R.string.label_sports), "sports",
                "sentox_mpapula_biblia_categoria_specificus"}, appData());
        // settleAll lets the category fetch finish before going back.
        driver.settleAll();
        driver.back();

        openDrawerEntry(16);
        assertTrue(driver.current() instanceof SettingsActivity);
        driver.back();

        openDrawerEntry(17);
        // The rating link leaves the app, so it is read from the intents sent outside rather than
        // from the stack.
        assertEquals("market://details?id=nl.branotor.mocambique", driver.nextOutsideIntent().getDataString());

        driver.acceptSharing();
        openDrawerEntry(18);
        Intent chooser = driver.nextOutsideIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        openDrawerEntry(19);
        // The last entry finishes the main screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "pt")
    public void eventsAndWeatherOpenInTheDevicesLanguage() {
        start();
        // English links stored after the Portuguese ones do not take their place.
        EventLink english = new EventLink();
        english.setLanguage("en");
        english.setLink(SITE + "events_en.html");
        new GeneralDatabaseHelper(driver.app()).insertEventLinks(List.of(english), "db_events_table");
        new GeneralDatabaseHelper(driver.app()).insertEventLinks(List.of(english), "db_weather_table");
        // Entry 14 opens the events page and entry 15 the weather page, both with the Portuguese
        // link.
        openDrawerEntry(14);
        assertArrayEquals(new String[]{"sentox_events", SITE + "events_pt.html"}, appData());
        driver.back();

        openDrawerEntry(15);
        assertArrayEquals(new String[]{"sentox_weather", SITE + "weather_pt.html"}, appData());
    }

    @Test
    public void newspapersChosenInTheEditMenuReloadTheList() {
        start();
        // The main screen's edit menu lists the newspapers; unticking Revista Hoje and pressing OK
        // reloads the list without it.
        driver.tap(driver.app().getString(R.string.label_edit_sources));
        driver.tap("Revista Hoje");
        driver.tap(driver.app().getString(R.string.label_dialog_button_ok));
        driver.waitFor(() -> !driver.texts().contains("Revista Hoje"));
        assertTrue(driver.texts().contains("Diário da Costa"));
    }

    @Test
    public void withoutNewspapersTheResetMessageShows() {
        // The main screen is launched directly, skipping start-up, so no newspapers are stored:
        // the reset message shows and the list has no adapter.
        driver.launch(new Intent(driver.app(), PrimaryActivity.class));
        assertTrue(driver.texts().contains(driver.app().getString(R.string.info_message_reset_app_settings)));
        assertNull(((ListView) driver.current().findViewById(R.id.lvNewsPapers)).getAdapter());
    }
}
