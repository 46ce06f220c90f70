/*
 * Opens article pages from several kinds of lists. It checks which page the pager lands on and
 * that page's position label, body, font and activity title, then the share and read-online
 * buttons and the video full-screen mode. Pages are read through the pager's
 * FragmentStatePagerAdapter at its current item. Each test begins on the main screen with the
 * local feed server running.
 */
package nl.branotor.mocambique;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The swipeable article pages (HeadlinesSwipeActivity, HeadlineDetailFragment). */
@RunWith(RobolectricTestRunner.class)
public class ArticlePagesTest {
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        driver.withServer().startToMainScreen();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    private View currentPage() {
        ViewPager pager = driver.current().findViewById(R.id.pager);
        // instantiateItem returns the fragment the adapter already holds for that position, so
        // this reads the live page rather than building a new one.
        Fragment page = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem());
        return page.getView();
    }

    private void open(String list, String shown, String headline) {
        // Waiting for a known headline of the list makes sure the list has loaded before the tap.
        driver.tapAndWaitFor(list, shown);
        driver.tap(headline);
        driver.settle();
    }

    @Test
    public void categoryListOpensThePageOfTheTappedHeadline() {
        open("Sports", "Marathon record falls in the rain", "Marathon record falls in the rain");

        View page = currentPage();
        TextView title = page.findViewById(R.id.tv_title);
        assertEquals("Marathon record falls in the rain", title.getText().toString());
        // The tapped headline is the second of two in the Sports list, so the label reads 2/2.
        assertEquals("2/2", ((TextView) page.findViewById(R.id.current_position)).getText().toString());
        // The body goes into the WebView as HTML data, which the shadow records.
        assertEquals("<p>A new best time by 20 seconds.</p>",
                shadowOf((WebView) page.findViewById(R.id.mWebView)).getLastLoadDataWithBaseURL().data);
        assertEquals(Typeface.createFromAsset(driver.app().getAssets(), "fonts/merriweather_bold.ttf"), title.getTypeface());
        // The activity title follows the page shown. Paging back to item 0 changes it from Global
        // Sport to Bola Local.
        assertEquals("Global Sport", driver.current().getTitle().toString());

        ((ViewPager) driver.current().findViewById(R.id.pager)).setCurrentItem(0);
        driver.settle();
        assertEquals("Bola Local", driver.current().getTitle().toString());
    }

    @Test
    public void newspaperAndSingleSourceListsOpenAtTheTappedHeadline() {
        open("Revista Hoje", "Capa", "Campanha de vacinação alargada");
        // In this newspaper list the tapped headline is the second of three.
        assertEquals("2/3", ((TextView) currentPage().findViewById(R.id.current_position)).getText().toString());

        // The two finishes leave the article pages, then the newspaper list, before the next
        // newspaper is tapped on the main screen.
        driver.current().finish();
        driver.settle();
        driver.current().finish();
        driver.settle();
        open("Diário da Costa", "Preço do caju sobe no mercado", "Clube da casa vence por 2-1");
        assertEquals("Clube da casa vence por 2-1", ((TextView) currentPage().findViewById(R.id.tv_title)).getText().toString());
        // Third of four, so the pager opens at the tapped headline rather than at the first one.
        assertEquals("3/4", ((TextView) currentPage().findViewById(R.id.current_position)).getText().toString());
    }

    @Test
    public void shareAndReadOnline() {
        open("International", "Summit ends with climate pledge", "Summit ends with climate pledge");
        // Registers a text/plain receiver first, so the share chooser is started and recorded as
        // an intent for another app.
        driver.acceptSharing();

        currentPage().findViewById(R.id.tv_share).performClick();
        Intent chooser = driver.nextOutsideIntent();
        // The chooser wraps the send intent in EXTRA_INTENT. Its text is the title, a blank line,
        // then the page link.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Summit ends with climate pledge\n\nhttp://news-feed.example/pages/h501.html",
                shared.getStringExtra(Intent.EXTRA_TEXT));

        currentPage().findViewById(R.id.tv_online).performClick();
        driver.settle();
        // Read online opens the app's own WebViewActivity, passing the title and the link as the
        // appData array.
        assertTrue(driver.current() instanceof WebViewActivity);
        assertArrayEquals(new String[]{"Summit ends with climate pledge", "http://news-feed.example/pages/h501.html"},
                driver.current().getIntent().getStringArrayExtra("appData"));
    }

    @Test
    public void videoGoesFullScreenAndBackLeavesIt() {
        open("Sports", "Marathon record falls in the rain", "Seleção convoca três estreantes");
        HeadlinesSwipeActivity activity = (HeadlinesSwipeActivity) driver.current();
        WebView webView = currentPage().findViewById(R.id.mWebView);
        View video = new View(activity);

        // Calls the WebChromeClient callback directly, as the WebView does when a video asks for
        // full screen, with a no-op callback.
        shadowOf(webView).getWebChromeClient().onShowCustomView(video, () -> { });
        assertEquals(View.GONE, activity.findViewById(R.id.main_content).getVisibility());
        assertTrue(video.isShown());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // Back first leaves full screen: the content shows again, the video view is no longer
        // shown, the fullscreen flag clears and the activity stays open.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_content).getVisibility());
        assertFalse(video.isShown());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertFalse(activity.isFinishing());
    }
}
