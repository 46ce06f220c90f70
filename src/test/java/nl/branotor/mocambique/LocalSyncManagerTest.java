/*
 * Tests LocalSyncManager directly. fetchCategories fills the CategoryDatabase tables and
 * fetchSources stores the settings, and each reports its outcome as a Handler message. The
 * message's "handler_has_message" string is appended to messages. The handler runs on the main
 * looper, so driver.waitFor is what lets the results arrive. Here the driver only supplies the
 * server and the waiting, and the context is a plain Robolectric Activity.
 */
package nl.branotor.mocambique;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import newsfeed.NewsFeedServer;

/** The local sources fetch of the start, and the local categories fetch that the category screens wait on. */
@RunWith(RobolectricTestRunner.class)
public class LocalSyncManagerTest {
    private final List<String> messages = new ArrayList<>();
    /**
     * Outcome strings arrive on the main looper, one per fetch, and are appended in order, so
     * messages.get(n) is the result of the (n+1)th call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(msg.getData().getString("handler_has_message"));
        }
    };
    private AppDriver driver;

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void categoriesFillTheirTablesAndAFailedFetchReportsTheCategoriesFailure() throws Exception {
        driver = new AppDriver().withServer();
        // A bare Activity is enough as the context for the manager and the databases.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CategoryDatabase store = new CategoryDatabase(activity);
        LocalSyncManager manager = new LocalSyncManager(activity);

        manager.fetchCategories(store, handler);
        driver.waitFor(() -> messages.size() == 1);
        assertEquals("fetch_local_categories_succeeded", messages.get(0));
        assertEquals(2, store.getCategories("local").size());
        // Category rows are titled with source ids such as "ls_bola", not display names.
        assertEquals("ls_bola", store.getCategories("localsports").get(0).getTitle());

        // With the server failing, the second call reports the categories failure, seen as the
        // second message.
        NewsFeedServer.setFailing(true);
        manager.fetchCategories(store, handler);
        driver.waitFor(() -> messages.size() == 2);
        assertEquals("fetch_local_categories_failed", messages.get(1));
    }

    @Test
    public void eventsRightAfterTheWeatherInOneSettingsObjectAreStored() throws Exception {
        driver = new AppDriver().withServer();
        // The server sends all settings in one object with the events right after the weather; the
        // event link must still be stored.
        NewsFeedServer.setSettingsInOneObject(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GeneralDatabaseHelper database = new GeneralDatabaseHelper(activity);

        new LocalSyncManager(activity).fetchSources(database, new CategoryDatabase(activity), new HeadlinesDatabase(activity), handler);
        driver.waitFor(() -> messages.size() == 1);

        assertEquals("fetch_local_sources_succeeded", messages.get(0));
        assertEquals("http://news-feed.example/pages/events_en.html", database.getEventLink("en"));
    }
}
