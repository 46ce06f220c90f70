/*
 * Shows one web page inside the activity, using a string array from the launching intent that
 * holds a type and a start URL. The type picks the action bar title and whether sharing is
 * offered. onCreate sets the layout and calls initViews, which configures the WebView and attaches
 * PageClient and a FullscreenChromeClient whose listener hides the action bar and sets window
 * flags while fullscreen. onStart reloads the start URL whenever the activity becomes visible,
 * while PageClient keeps currentUrl in step with navigation for sharing and hands media links to
 * external apps.
 */
package nl.branotor.mocambique;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class WebViewActivity extends android.support.v7.app.AppCompatActivity {
    private String appType = "";
    private String url = "";
    /**
     * url stays the start address used by reloadPage; currentUrl starts equal to it and is updated
     * by PageClient, and it is what the share action sends.
     */
    private String currentUrl = "";
    private RelativeLayout webViewContainer;
    private SAWebView webView;
    private ProgressBar progressBar;
    private PageClient webViewClient;
    private FullscreenChromeClient chromeClient;

    private android.support.v7.app.ActionBar actionBar;

    private ShareDialogHelper shareHelper;
    /**
     * Index 0 is the type used for the title and the shared text, and index 1 is the start URL;
     * further entries are ignored.
     */
    private String[] appData;
    private SpannableString titleSpan;

    /**
     * Turns a WebViewClient error constant into readable text for the error dialog; any code not
     * listed falls through to the default "Unknown error".
     */
    private String describeError(int errorCode) {
        String errorDescription = "Unknown error";

        if (errorCode == WebViewClient.ERROR_AUTHENTICATION)      errorDescription = "User authentication failed on server";
        else if (errorCode == WebViewClient.ERROR_BAD_URL) errorDescription = "Malformed URL";
        else if (errorCode == WebViewClient.ERROR_CONNECT) errorDescription = "Failed to connect to the server";
        else if (errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) errorDescription = "Failed to perform SSL handshake";
        else if (errorCode == WebViewClient.ERROR_FILE) errorDescription = "Generic file error";
        else if (errorCode == WebViewClient.ERROR_FILE_NOT_FOUND) errorDescription = "File not found";
        else if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) errorDescription = "Server or proxy hostname lookup failed";
        else if (errorCode == WebViewClient.ERROR_IO) errorDescription = "Failed to read or write to the server";
        else if (errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION) errorDescription = "User authentication failed on proxy";
        else if (errorCode == WebViewClient.ERROR_REDIRECT_LOOP) errorDescription = "Too many redirects";
        else if (errorCode == WebViewClient.ERROR_TIMEOUT) errorDescription = "Connection timed out";
        else if (errorCode == WebViewClient.ERROR_TOO_MANY_REQUESTS) errorDescription = "Too many requests during this load";
        else if (errorCode == WebViewClient.ERROR_UNKNOWN) errorDescription = "Generic error";
        else if (errorCode == WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME) errorDescription = "Unsupported authentication scheme (not basic or digest)";
        else if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) errorDescription = "Unsupported URI scheme";

        return errorDescription;

    }

    /**
     * Needs intent extras holding a string array of at least two entries under "appData"; a
     * missing extras bundle or a shorter array throws here. It must run after setContentView,
     * since every view below is looked up in that layout.
     */
    void initViews() {
        appData = getIntent().getExtras().getStringArray("appData");
        appType = appData[0];
        url = appData[1];
        currentUrl = appData[1];

        actionBar = getSupportActionBar();

        // Only the two known types get a title from resources; any other value becomes the title
        // text itself, so an appType of "News" shows the title News.
        if (appType.equalsIgnoreCase("sentox_events")) {
            titleSpan = new SpannableString(getString(R.string.label_events));
            // The span is SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either end of the title
            // does not take on the typeface.
            titleSpan.setSpan(new TypefaceSpan(this, "merriweather_bold.ttf"), 0, titleSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            actionBar.setTitle(titleSpan);
        } else if (appType.equalsIgnoreCase("sentox_weather")) {
            titleSpan = new SpannableString(getString(R.string.label_weather));
            titleSpan.setSpan(new TypefaceSpan(this, "merriweather_bold.ttf"), 0, titleSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            actionBar.setTitle(titleSpan);
        } else {
            titleSpan = new SpannableString(appType);
            titleSpan.setSpan(new TypefaceSpan(this, "merriweather_bold.ttf"), 0, titleSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            actionBar.setTitle(titleSpan);
        }

        webViewContainer = (RelativeLayout) findViewById(R.id.webview_container);
        webView = (SAWebView) findViewById(R.id.mWebView);

        View nonVideoLayout = findViewById(R.id.rl_main);
        ViewGroup videoLayout = (ViewGroup) findViewById(R.id.rl_video);

        // Inflated without a parent, so it is not attached to any layout here; it is only passed
        // to the chrome client.
        View loadingView = getLayoutInflater().inflate(R.layout.video_loading, null);

        progressBar = (ProgressBar) findViewById(R.id.pbMain);
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar_indeterminate));

        // GINGERBREAD_MR1 is API 10, so this runs from API 11, the first level with
        // setDisplayZoomControls; the on-screen zoom buttons are hidden while pinch zoom stays on.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            webView.getSettings().setDisplayZoomControls(false);

        }
        // Plugin support is requested only on levels below Jelly Bean MR2.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        }
        webView.getSettings().setJavaScriptEnabled(true);

        // Together these open pages zoomed out to the screen width and honour the page's viewport
        // setting.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Take focus on touch so that fields in the page can receive input
                    if (!v.hasFocus())
                        v.requestFocus();
                }
                // Returning false leaves the touch unconsumed, so the WebView still scrolls, zooms
                // and follows links.
                return false;
            }
        });

        webViewClient = new PageClient();

        // The empty onProgressChanged means load progress drives nothing here; in this class the
        // progress bar is only ever hidden, by PageClient and onStop.
        chromeClient = new FullscreenChromeClient(nonVideoLayout, videoLayout, loadingView, webView) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }

        };
        chromeClient.setFullscreenListener(new FullscreenChromeClient.FullscreenListener() {
            @Override
            public void onFullscreenChanged(boolean isFullscreen) {
                // Entering fullscreen hides the action bar, adds the fullscreen and keep-screen-on
                // flags and, from API 14, dims the system bars; leaving clears just those two
                // flags with AND-NOT, so other window flags are kept.
                if (isFullscreen) {
                    actionBar.hide();

                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                } else {
                    actionBar.show();

                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }

            }
        });
        // The clients are attached after all settings above, and the first load comes later, from
        // onStart through reloadPage, so it already uses them.
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(webViewClient);
    }

    // Reloads the WebView with the page at the initial address
    public void reloadPage() {

        // Any load still running is stopped, then the start URL, not currentUrl, is loaded, so a
        // reload always returns to the first page.
        webView.stopLoading();
        webView.loadUrl(url);

    }

    @Override
    public void onBackPressed() {
        // The chrome client is asked first; only when it returns false does Back step through the
        // WebView history, and the activity closes once there is no history left.
        if (!chromeClient.handleBackPressed()) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);


        shareHelper = new ShareDialogHelper(this);

        // The action bar is fetched here as well as in initViews; setDisplayHomeAsUpEnabled(true) is applied before
        // initViews sets the title.
        actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);

        // Initialise variables
        initViews();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (!menu.hasVisibleItems()) {
            getMenuInflater().inflate(R.menu.actionbar_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {

        // The WebView is taken out of its container before destroy is called; the null check
        // covers the case where initViews never assigned it.
        if (webView != null) {
            webViewContainer.removeAllViews();
            webView.removeAllViews();
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share the current page, or close the activity on Home
        boolean handled = true;
        // Share sends the type together with currentUrl, the page most recently followed or
        // finished, rather than the start URL; Home finishes the activity.
        switch (item.getItemId()) {

            case R.id.action_share:
                shareHelper.shareText(new String[]{appType, currentUrl});
                break;

            case android.R.id.home:
                finish();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hide sharing for the events and weather pages
        if (appType.equalsIgnoreCase("sentox_events") || appType.equalsIgnoreCase("sentox_weather")) {
            menu.findItem(R.id.action_share).setVisible(false);
        }

        // Hide the browser and refresh actions in the action bar
        menu.findItem(R.id.action_web).setVisible(false);
        menu.findItem(R.id.action_refresh).setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        // Load the page when the activity becomes visible
        super.onStart();
        // Because this runs on every onStart, coming back to the activity reloads the start URL
        // and leaves the page the user had navigated to.
        reloadPage();
    }

    @Override
    protected void onStop() {
        // Perform basic cleanup when the activity is no longer visible
        super.onStop();

        // Get rid of progress bar
        try {
            // Any exception here is printed and caught, so the audio step below still runs.
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Take transient audio focus with a listener that ignores focus changes
        if (webView != null) {
            // AUDIOFOCUS_GAIN_TRANSIENT on STREAM_MUSIC asks other music playback to give up focus
            // for a short time.
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                }
            }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }

    }

    // Tracks page loads, reports load errors and routes media links to external players
    public class PageClient extends WebViewClient {

        /**
         * pageFinished starts true so that a link followed before any page has started is not
         * counted as in-page navigation; internalNavigation marks a load that began while another
         * had not finished.
         */
        boolean pageFinished = true;
        boolean internalNavigation = false;

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Example: page A is loading, so pageFinished is false, and a link to B is followed,
            // which sets internalNavigation. When A finishes, pageFinished stays false, the bar is
            // left alone and internalNavigation is cleared; when B finishes, pageFinished becomes
            // true and the progress bar is hidden.
            super.onPageFinished(view, url);
            if (!internalNavigation) {
                pageFinished = true;
            }
            if (pageFinished && !internalNavigation) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);

                }
            } else {
                internalNavigation = false;
            }
            // Set for every finished page, including loads not started through
            // shouldOverrideUrlLoading, such as the one from reloadPage.
            currentUrl = url;

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Mark the page as loading
            super.onPageStarted(view, url, favicon);
            pageFinished = false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Display an error message when an error occurs whilst loading a page; its OK closes
            // the activity.
            new ErrorDialog(WebViewActivity.this, getString(R.string.info_title_connection_error), describeError(errorCode)).show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Override the default behaviour when a URL is requested to be loaded
            // This allows finer control with regards how the app responds

            currentUrl = url;

            // True tells the WebView that the app has dealt with the URL, which also covers the
            // case where it is loaded again below with loadUrl.
            boolean overridden = true;

            // The MP3 test compares the ending as given, all lowercase or all uppercase, while the
            // list below lowercases the URL first; any URL with text after the extension, such as
            // song.mp3?x=1, matches neither and is loaded in the WebView.
            if (url.endsWith(".mp3") || url.endsWith(".MP3")) {
                // Hand MP3 files to an external audio player

                try {
                    // If no installed app accepts the intent, startActivity throws and the catch
                    // shows the unsupported-file message; the WebView stays on its page either
                    // way, since overridden remains true.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), "audio/*");
                    view.getContext().startActivity(intent);
                } catch (Exception e) {
                    new MessageDialog(WebViewActivity.this, "", WebViewActivity.this.getString(R.string.info_message_file_unsupported)).show();
                }

            } else if (url.toLowerCase().endsWith(".mp4")
                    || url.toLowerCase().endsWith(".3gp")
                    || url.toLowerCase().endsWith(".3g2")
                    || url.toLowerCase().endsWith(".mov")
                    || url.toLowerCase().endsWith(".mkv")
                    || url.toLowerCase().endsWith(".avi")
                    || url.toLowerCase().endsWith(".ogm")
                    || url.toLowerCase().endsWith(".wmv")
                    || url.toLowerCase().endsWith(".asf")
                    || url.toLowerCase().endsWith(".flv")
                    || url.toLowerCase().endsWith(".mka")
                    || url.toLowerCase().endsWith(".ts")
                    || url.toLowerCase().endsWith(".mpg")
                    || url.toLowerCase().endsWith(".nsc")
                    || url.toLowerCase().endsWith(".nsv")
                    || url.toLowerCase().endsWith(".nut")
                    || url.toLowerCase().endsWith(".ra")
                    || url.toLowerCase().endsWith(".ram")
                    || url.toLowerCase().endsWith(".rm")
                    || url.toLowerCase().endsWith(".rv")
                    || url.toLowerCase().endsWith(".rmbv")
                    || url.toLowerCase().endsWith(".a52")
                    || url.toLowerCase().endsWith(".dts")
                    || url.toLowerCase().endsWith(".aac")
                    || url.toLowerCase().endsWith(".flac")
                    || url.toLowerCase().endsWith(".dv")
                    || url.toLowerCase().endsWith(".vid")
                    || url.toLowerCase().endsWith(".tta")
                    || url.toLowerCase().endsWith(".tac")
                    || url.toLowerCase().endsWith(".ty")
                    || url.toLowerCase().endsWith(".wav")
                    || url.toLowerCase().endsWith(".dts")
                    || url.toLowerCase().endsWith(".xa")
                    || url.toLowerCase().endsWith(".mp2")
                    || url.toLowerCase().endsWith(".au")
                    || url.toLowerCase().endsWith(".mpg")
                    || url.toLowerCase().endsWith(".ogg")) {
                // Hand other media files to an external player

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), "video/*");
                    view.getContext().startActivity(intent);
                } catch (Exception e) {
                    // Inform user that this file cannot be handled here
                    new MessageDialog(WebViewActivity.this, "", WebViewActivity.this.getString(R.string.info_message_file_unsupported)).show();
                }


            } else {
                // A new load before the previous one finished counts as in-page navigation
                if (!pageFinished) {
                    // The flag is read in onPageFinished, where it stops the previous page's
                    // finish from hiding the progress bar.
                    internalNavigation = true;
                }

                // Try to load URLs in the WebView rather than with an external browser
                pageFinished = false;

                // The local webkit asset folder is left to the default handling
                if (!url.equals("file:///android_asset/webkit/")) {
                    view.loadUrl(url);
                } else {
                    // Returning false for that exact address lets the WebView load it itself
                    // instead of through loadUrl.
                    overridden = false;
                }



            }


            return overridden;
        }
    }

}
