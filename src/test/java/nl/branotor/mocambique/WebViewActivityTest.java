/*
 * Launches WebViewActivity directly with appData of a kind and an address, then drives its web
 * view's clients through Robolectric's ShadowWebView. The tests cover the title taken from the
 * kind, and sharing the address a load finished on. They also cover link and media handling, load
 * errors, Back across full-screen video and history, and the page bridge that ends a video. open
 * replaces the web and view fields, so the helpers always act on the latest launch.
 */
package nl.branotor.mocambique;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private static final String PAGE = "http://news-feed.example/pages/radio.html";
    private final AppDriver driver = new AppDriver();
    private WebViewActivity web;
    private SAWebView view;

    @After
    public void tearDown() {
        driver.close();
    }

    /**
     * appData holds two strings: the kind, which is either a key or a display name, then the
     * address to load.
     */
    private void open(String kind, String url) {
        Intent intent = new Intent(driver.app(), WebViewActivity.class).putExtra("appData", new String[] {kind, url});
        web = (WebViewActivity) driver.launch(intent);
        view = (SAWebView) web.findViewById(R.id.mWebView);
    }

    private ShadowWebView page() {
        return shadowOf(view);
    }

    private WebViewClient client() {
        return page().getWebViewClient();
    }

    private String title() {
        return web.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void loadsTheGivenPageTitledByItsKind() {
        // Known kind keys are turned into titles, while any other kind is shown as given, as the
        // third open shows.
        open("sentox_events", "http://news-feed.example/pages/events_en.html");
        assertEquals("Events", title());
        assertEquals("http://news-feed.example/pages/events_en.html", page().getLastLoadedUrl());
        open("sentox_weather", "http://news-feed.example/pages/weather_en.html");
        assertEquals("Weather", title());
        open("Rádio Cidade", PAGE);
        assertEquals("Rádio Cidade", title());
    }

    @Test
    public void shareSharesTheAddressThePageEndedOn() {
        driver.acceptSharing();
        open("Rádio Cidade", PAGE);
        // The load is driven by hand: it starts on PAGE and finishes on a different address.
        client().onPageStarted(view, PAGE, null);
        client().onPageFinished(view, "http://news-feed.example/pages/radio2.html");
        assertEquals(View.GONE, web.findViewById(R.id.pbMain).getVisibility());
        assertTrue(shadowOf(web).clickMenuItem(R.id.action_share));
        Intent shared = (Intent) driver.nextOutsideIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is the title, a blank line, and the address the load finished on, not the
        // one first opened.
        assertEquals("Rádio Cidade\n\nhttp://news-feed.example/pages/radio2.html", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void linksLoadInTheViewAndMediaGoesToAPlayerOrIsReportedUnsupported() {
        open("Rádio Cidade", PAGE);
        // An ordinary page link is claimed by returning true and is loaded in the same view.
        assertTrue(client().shouldOverrideUrlLoading(view, "http://news-feed.example/pages/h101.html"));
        assertEquals("http://news-feed.example/pages/h101.html", page().getLastLoadedUrl());

        // Links ending in media extensions become view intents typed for an outside player. The
        // upper-case ".MP4" shows that the extension check ignores case.
        client().shouldOverrideUrlLoading(view, "http://news-feed.example/live.mp3");
        Intent audio = driver.nextOutsideIntent();
        assertEquals("audio/*", audio.getType());
        assertEquals("http://news-feed.example/live.mp3", audio.getDataString());
        client().shouldOverrideUrlLoading(view, "http://news-feed.example/clip.MP4");
        assertEquals("video/*", driver.nextOutsideIntent().getType());
        // Neither media link changed the page loaded in the view.
        assertEquals("http://news-feed.example/pages/h101.html", page().getLastLoadedUrl());

        // With activity checking on, no app resolves the ".ogg" intent, so a notice dialog is
        // shown instead.
        shadowOf(driver.app()).checkActivities(true);
        client().shouldOverrideUrlLoading(view, "http://news-feed.example/clip.ogg");
        assertEquals("No app on this device can open this file.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aLoadErrorIsShownAndClosesTheView() {
        open("Rádio Cidade", PAGE);
        // The dialog message comes from the error code, not from the "lookup" description passed
        // in.
        client().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "lookup", PAGE);
        assertEquals("Connection error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Server or proxy hostname lookup failed",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Pressing the positive button must finish the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
        assertTrue(web.isFinishing());
    }

    @Test
    public void backLeavesTheVideoThenGoesBackThroughTheHistory() {
        open("Rádio Cidade", PAGE);
        page().pushEntryToHistory(PAGE); // what the engine records as the pages load
        // Two history entries make one step back possible.
        page().pushEntryToHistory("http://news-feed.example/pages/h101.html");
        WebChromeClient chrome = page().getWebChromeClient();
        View video = new View(web);
        // An array is used because the lambda cannot assign to a local variable, but it can set an
        // element of one.
        boolean[] hidden = {false};
        // Showing the video puts it into rl_video, makes rl_main invisible and hides the action
        // bar.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        ViewGroup videoLayout = (ViewGroup) web.findViewById(R.id.rl_video);
        assertSame(video, videoLayout.getChildAt(0));
        assertEquals(View.INVISIBLE, web.findViewById(R.id.rl_main).getVisibility());
        assertFalse(web.getSupportActionBar().isShowing());

        // The first Back only leaves the video: the hide callback runs, the video layout empties,
        // and no history step is taken.
        web.onBackPressed();
        driver.settle();
        assertTrue(hidden[0]);
        assertEquals(0, videoLayout.getChildCount());
        assertEquals(View.VISIBLE, web.findViewById(R.id.rl_main).getVisibility());
        assertTrue(web.getSupportActionBar().isShowing());
        assertEquals(0, page().getGoBackInvocations());

        // The second Back takes one step back in history. After it canGoBack is false, so the
        // third Back makes no further goBack call.
        web.onBackPressed();
        assertEquals(1, page().getGoBackInvocations());
        assertFalse(view.canGoBack());
        web.onBackPressed();
        assertEquals(1, page().getGoBackInvocations());
    }

    @Test
    public void thePageEndsAVideoThroughItsBridge() {
        open("Rádio Cidade", PAGE);
        View video = new View(web);
        page().getWebChromeClient().onShowCustomView(video, () -> { });
        ((SAWebView.VideoEndBridge) page().getJavascriptInterface("_SAWebView")).notifyVideoEnd();
        driver.settle();
        // After settling, the video view is detached and the action bar is shown again.
        assertNull(video.getParent());
        assertTrue(web.getSupportActionBar().isShowing());
    }
}
