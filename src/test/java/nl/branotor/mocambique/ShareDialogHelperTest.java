/*
 * Checks the dialogs that share headlines and open the app's social pages and mail link. setUp
 * starts the news server and accepts sharing, so share actions produce a chooser that sharedText
 * unwraps. The tests reach the dialogs through the headlines menu, the navigation drawer and the
 * settings screen.
 */
package nl.branotor.mocambique;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogHelperTest {
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        driver.withServer();
        driver.acceptSharing();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    /**
     * Launches the headlines list with appData of display name, kind and source key. It then waits
     * until a known headline is on screen, so later menu actions see a loaded list.
     */
    private void openNationalNews() {
        driver.startToMainScreen();
        driver.launch(new Intent(driver.app(), HeadlinesActivity.class).putExtra("appData",
                new String[] {"National news", "local", "sentox_mpapula_biblia_categoria_specificus"}));
        driver.waitFor(() -> driver.texts().contains("Porto da Beira bate recorde"));
    }

    private String sharedText() {
        // Fails unless the next outside intent is a chooser, and returns the text of the intent it
        // wraps.
        Intent chooser = driver.nextOutsideIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void selectedHeadlinesAreSharedInTheOrderTicked() {
        openNationalNews();
        // clickMenuItem reports whether the menu handled the item, so this asserts that the share
        // action exists on this list.
        assertTrue(shadowOf(driver.current()).clickMenuItem(R.id.action_share));
        driver.settle();
        driver.tap("Porto da Beira bate recorde");
        driver.tap("Mercado central renovado");
        driver.tap("OK");
        // Each ticked headline adds its title, a newline, its address and a blank line, in the
        // order the ticks were made.
        assertEquals("Porto da Beira bate recorde\nhttp://news-feed.example/pages/h403.html\n\n"
                + "Mercado central renovado\nhttp://news-feed.example/pages/h401.html\n\n", sharedText());
    }

    @Test
    public void socialDialogOpensTheThreePagesAndMailsTheMakers() {
        driver.startToMainScreen();
        // Each entry pairs a dialog label with the prefix its intent must start with. The mail
        // entry comes last, so its intent is the one left for the subject check after the loop.
        String[][] entries = {{"Facebook", "fb://page/"}, {"Twitter", "https://twitter.com/"},
                {"Google+", "https://plus.google.com/"}, {"E-mail", "mailto:redaccao@news-feed.example"}};
        Intent intent = null;
        for (String[] entry : entries) {
            ((DrawerLayout) driver.current().findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
            driver.tap("Follow us");
            driver.tap(entry[0]);
            intent = driver.nextOutsideIntent();
            assertTrue(intent.getDataString(), intent.getDataString().startsWith(entry[1]));
        }
        // Only the mail intent is checked for a subject, since it is the last one kept.
        assertEquals("Mocambique Reader v2.0.5 (b45)", intent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void facebookFallsBackToItsWebPageWithoutTheApp() {
        // A browser entry that resolves only the view intent for the web address below.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleApps"));
        shadowOf(driver.app().getPackageManager()).addResolveInfoForIntent(page, browser);
        // With activity checking on, starting an intent that nothing resolves fails. The click
        // therefore has to fall back to the web address registered above.
        shadowOf(driver.app()).checkActivities(true);
        driver.open(SettingsActivity.class).findViewById(R.id.rl_sv_connect_2_facebook).performClick();
        assertEquals(page.getData(), driver.nextOutsideIntent().getData());
    }
}
