/*
 * Checks which ad banner the headline screens show and how pausing hides it. Each test reaches the
 * main screen with the local feed server running and opens a list through the driver. It then
 * reads the visibility of the two banner views by id on the current activity, pausing and resuming
 * the top controller directly.
 */
package nl.branotor.mocambique;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The banner of the headline screens, of the network the last headlines answer named in ad_head. */
@RunWith(RobolectricTestRunner.class)
public class AdBannersTest {
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        // Every test starts on the main screen, with the app's HTTP traffic routed to the local
        // feed server.
        driver.withServer().startToMainScreen();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    private int visibility(int banner) {
        return driver.current().findViewById(banner).getVisibility();
    }

    @Test
    public void admobBannerShowsAndIsHiddenWhilePaused() {
        driver.tapAndWaitFor("Sports", "Marathon record falls in the rain");
        assertEquals(View.VISIBLE, visibility(R.id.adView));
        assertEquals(View.GONE, visibility(R.id.adViewAB));

        // While paused, the AdMob view becomes INVISIBLE and keeps its space. The AppBrain view in
        // the other test goes GONE instead.
        driver.stack.peek().pause();
        assertEquals(View.INVISIBLE, visibility(R.id.adView));
        driver.stack.peek().resume();
        assertEquals(View.VISIBLE, visibility(R.id.adView));
    }

    @Test
    public void appbrainBannerShowsWhileAdHeadSaysSoAndTheAnswerSwitchesItBack() {
        // The preference is written before the list opens, so the first headline screen picks the
        // AppBrain banner. commit writes it synchronously.
        PreferenceManager.getDefaultSharedPreferences(driver.app()).edit().putString("ad_head", "appbrain").commit();

        driver.tapAndWaitFor("Revista Hoje", "Capa");
        assertEquals(View.VISIBLE, visibility(R.id.adViewAB));
        assertEquals(View.GONE, visibility(R.id.adView));
        driver.stack.peek().pause();
        assertEquals(View.GONE, visibility(R.id.adViewAB));

        // Finishing and settling returns to the main screen. The next list's headlines answer then
        // brings the AdMob banner back, even though ad_head was set to appbrain.
        driver.current().finish();
        driver.settle();
        driver.tapAndWaitFor("Diário da Costa", "Nova ponte liga os dois bairros");
        assertEquals(View.VISIBLE, visibility(R.id.adView));
        assertEquals(View.GONE, visibility(R.id.adViewAB));
    }
}
