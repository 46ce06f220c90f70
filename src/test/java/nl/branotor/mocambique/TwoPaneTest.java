/*
 * Runs on a screen at least 600dp wide, where tapping a headline shows the article in a pane of
 * the same HeadlinesActivity. The tests cover the pane's title, body and read-online link. They
 * also check that the article survives recreating the activity, and that full-screen video changes
 * the requested orientation and restores it on leaving.
 */
package nl.branotor.mocambique;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The article pane beside the lists on large screens (HeadlinesDetailFragment). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class TwoPaneTest {
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        driver.withServer().startToMainScreen();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    /**
     * Looks the pane up on the current activity each time, because recreating the activity
     * replaces its views.
     */
    private View pane() {
        return driver.current().findViewById(R.id.fl_headlines_details_container);
    }

    @Test
    public void tappedHeadlineOpensInThePaneWithShareAndReadOnline() {
        driver.tapAndWaitFor("Sports", "Marathon record falls in the rain");

        driver.tap("Marathon record falls in the rain");

        assertTrue(driver.current() instanceof HeadlinesActivity);
        assertEquals("Marathon record falls in the rain", ((TextView) pane().findViewById(R.id.tv_title)).getText().toString());
        // The body is loaded as data with a base URL rather than by address, and the shadow
        // records the last such load.
        assertEquals("<p>A new best time by 20 seconds.</p>",
                shadowOf((WebView) pane().findViewById(R.id.mWebView)).getLastLoadDataWithBaseURL().data);

        // Browser choice 1 makes the read-online link fire a view intent for the article's page.
        new GeneralDatabaseHelper(driver.app()).saveSetting(new SettingEntry("browser choice", 1));
        pane().findViewById(R.id.tv_online).performClick();
        Intent browser = driver.nextOutsideIntent();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://news-feed.example/pages/h503.html", browser.getDataString());
    }

    @Test
    public void rotationKeepsTheOpenArticle() {
        driver.tapAndWaitFor("Sports", "Seleção convoca três estreantes");
        driver.tap("Seleção convoca três estreantes");

        // Recreating the activity, as a configuration change does, must bring back the same
        // article in the pane.
        driver.stack.peek().recreate();
        driver.settle();

        assertEquals("Seleção convoca três estreantes", ((TextView) pane().findViewById(R.id.tv_title)).getText().toString());
        Bundle saved = new Bundle();
        // The saved state holds the article's appData, with the title first.
        driver.stack.peek().saveInstanceState(saved);
        assertEquals("Seleção convoca três estreantes", saved.getStringArray("appData")[0]);
    }

    @Test
    public void fullScreenVideoForcesLandscapeAndLeavingItReleasesIt() {
        driver.tapAndWaitFor("Revista Hoje", "Capa");
        driver.tap("Entrevista: a vida no litoral");
        View video = new View(driver.app());

        // Calls the full-screen callback of the pane's web view directly, with a plain view and a
        // callback that does nothing.
        shadowOf((WebView) pane().findViewById(R.id.mWebView)).getWebChromeClient().onShowCustomView(video, () -> { });
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, driver.current().getRequestedOrientation());
        assertTrue(video.isShown());

        // Back while in full screen leaves it: the orientation returns to unspecified and the main
        // content shows again.
        driver.current().onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, driver.current().getRequestedOrientation());
        assertEquals(View.VISIBLE, driver.current().findViewById(R.id.main_content).getVisibility());
    }
}
