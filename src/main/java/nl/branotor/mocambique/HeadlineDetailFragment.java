/*
 * Shows one article page in a swipe host: title, position label and HTML content in a web view,
 * with share and open-online actions. onCreate reads five strings from the "appData" arguments,
 * which onCreateView then shows. A custom chrome client reports fullscreen changes; the listener
 * moves the video container into the host and sets or clears window flags. setUserVisibleHint and
 * onResume track which page is visible, so only that page updates the host's title and its
 * current-fragment reference; the host must be a HeadlinesSwipeActivity for these casts.
 */
package nl.branotor.mocambique;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

public class HeadlineDetailFragment extends Fragment implements View.OnClickListener {

    private Activity activity;
    private Typeface typeface;
    private ScrollView scrollView;
    private TextView shareView, onlineView;
    private String title, link, content, sourceName, position;
    private GeneralDatabaseHelper preferences;
    private SAWebView webView;
    private String[] appData;
    /**
     * True only while the page is visible and resumed; cleared when it is hidden.
     */
    private boolean videoPlaying = false;
    private View contentLayout;
    private ViewGroup videoContainer;
    private FullscreenChromeClient chromeClient;
    /**
     * Mirrors the last fullscreen callback; read by the host through isFullScreen.
     */
    private boolean fullScreen = false;

    /**
     * Offline shows a message dialog. Online, one listed source name or a positive "browser
     * choice" setting opens the link with an external ACTION_VIEW intent; otherwise
     * WebViewActivity opens with the array {title, link}.
     */
    private void openInBrowser() {
        if (isNetworkAvailable()) {
            try {
                if (sourceName.equalsIgnoreCase("Example Studio")
                        || preferences.getSettingValue("browser choice") > 0) {
                    Uri uriUrl = Uri.parse(link);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
                    startActivity(intent);
                } else {
                    final String[] appData = { title, link };
                    final Bundle extBundle = new Bundle();
                    extBundle.putStringArray("appData", appData);
                    final Intent intent = new Intent(activity,
                            WebViewActivity.class);
                    intent.putExtras(extBundle);
                    startActivity(intent);
                }
            } catch (final Exception exception) {
                exception.printStackTrace();
            }
        } else {
            new MessageDialog(activity, getString(R.string.info_title_connection_error),
                    getString(R.string.info_message_error_no_internet)).show();
        }
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * Hides the custom view only when one is showing; that hide then fires the fullscreen listener
     * with false.
     */
    public void exitFullScreen() {
        if (chromeClient != null) {
            if (chromeClient.isCustomViewShowing()) {
                chromeClient.onHideCustomView();
            }
        }
    }

    public boolean isNetworkAvailable() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    // Builds the detail view and prepares the web view for the article
    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {


        final View view = inflater.inflate(R.layout.headline_swipe_detail,
                container, false);

        // Needs activity from onAttach; the same typeface styles the title, position and both
        // action labels.
        typeface = Typeface
                .createFromAsset(activity.getAssets(), "fonts/merriweather_bold.ttf");

        final TextView headline = (TextView) view.findViewById(R.id.tv_title);
        headline.setTypeface(typeface);

        final TextView pos = (TextView) view.findViewById(R.id.current_position);
        pos.setTypeface(typeface);

        scrollView = (ScrollView) view.findViewById(R.id.sv);
        webView = (SAWebView) view.findViewById(R.id.mWebView);
        contentLayout = view.findViewById(
                R.id.rl_main);
        videoContainer = (ViewGroup) view
                .findViewById(R.id.rl_video);

        shareView = (TextView) view.findViewById(R.id.tv_share);
        shareView.setTypeface(typeface);

        onlineView = (TextView) view.findViewById(R.id.tv_online);
        onlineView.setTypeface(typeface);

        shareView.setOnClickListener(this);
        onlineView.setOnClickListener(this);

        // Activate fading edge effect to allow user retrieve hidden text
        scrollView.setVerticalFadingEdgeEnabled(true);

        // Setup WebView settings

        webView.getSettings().setJavaScriptEnabled(true);
        // Plugin state is only set below API 18.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setLayoutAlgorithm(
                    WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            webView.getSettings().setLayoutAlgorithm(
                    WebSettings.LayoutAlgorithm.NORMAL);
        }

        // Enlarges the default web font only when the device_screen_size resource is above 6.
        if (activity.getResources().getInteger(
                R.integer.device_screen_size) > 6) {
            webView.getSettings().setDefaultFontSize(
                    (int) activity.getResources().getDimension(
                            R.dimen.webview_text_size));
        }

        // Gives the web view focus on touch down; returning false leaves the event to the web
        // view's own handling.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {

                final int action = event.getAction();

                if (action == MotionEvent.ACTION_DOWN) {

                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                }
                return false;
            }
        });

        chromeClient = new FullscreenChromeClient(contentLayout,
                videoContainer, null, webView) {
            // This can be used to show a progress bar in HTML5 video
            @Override
            public void onProgressChanged(final WebView view,
                    final int newProgress) {
            }
        };

        chromeClient.setFullscreenListener(new FullscreenChromeClient.FullscreenListener() {
            @Override
            public void onFullscreenChanged(boolean isFullscreen) {
                if (isFullscreen) {

                    fullScreen = isFullscreen;
                    // A view can have only one parent, so the video container is detached before
                    // the host adds it.
                    if (videoContainer.getParent() != null) {
                        ((ViewGroup) videoContainer.getParent())
                                .removeView(videoContainer);
                    }

                    ((HeadlinesSwipeActivity) activity).showVideoFullView(
                            videoContainer);

                    final WindowManager.LayoutParams attrs = activity
                            .getWindow().getAttributes();

                    // Fullscreen and keep-screen-on are added with bitwise OR here and removed
                    // with AND NOT in the other branch.
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

                    activity.getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        activity.getWindow().getDecorView()
                                .setSystemUiVisibility(
                                        View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }

                } else {

                    fullScreen = isFullscreen;

                    final WindowManager.LayoutParams attrs = activity
                            .getWindow().getAttributes();

                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

                    activity.getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        activity.getWindow().getDecorView()
                                .setSystemUiVisibility(
                                        View.SYSTEM_UI_FLAG_VISIBLE);
                    }

                    ((HeadlinesSwipeActivity) activity).exitFullscreen();
                }

            }
        });

        webView.setWebChromeClient(chromeClient);

        headline.setText(title);
        pos.setText(position);
        // No base URL is given; content is rendered as UTF-8 HTML.
        webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);

        // Created after the views are built; only openInBrowser reads it.
        preferences = new GeneralDatabaseHelper(activity);
        return view;
    }

    // Keeps a reference to the host activity
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    // Reads the article data passed in the arguments
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Index order is title, content, link, source name, position; fewer than five entries
        // throw here.
        appData = getArguments().getStringArray("appData");
        title = appData[0];
        content = appData[1];
        link = appData[2];
        sourceName = appData[3];
        position = appData[4];
    }

    public boolean isVideoPlaying() {
        return videoPlaying;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    // Visibility of this page changed
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        // isAdded() guards onResume(): the page is only treated as current once it has been added to its
        // activity.
        if (isVisibleToUser) {
            if (isAdded()) {
                onResume();
            }

        }

        // When hidden, the page is marked as not playing and requests transient music audio focus
        // with a no-op listener, so other holders of audio focus are told they lost it.
        if (!isVisibleToUser) {

            videoPlaying = isVisibleToUser;

            if (webView != null) {
                final AudioManager audioManager = (AudioManager) activity
                        .getSystemService(Context.AUDIO_SERVICE);
                audioManager.requestAudioFocus(
                        new AudioManager.OnAudioFocusChangeListener() {
                            @Override
                            public void onAudioFocusChange(int i) {
                                // This is important so as to cancel audio focus request
                                // and stop music from playing when on some other fragment
                            }
                        }, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }

        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.tv_share:
            new ShareDialogHelper(activity).shareText(new String[] { title,
                    link });
            break;

        case R.id.tv_online:
            openInBrowser();
            break;

        default:
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the visible page sets the host title to the source name and registers itself as the
        // current article fragment.
        if (!getUserVisibleHint()) {
            videoPlaying = false;
        } else {

            videoPlaying = true;
            ((HeadlinesSwipeActivity) activity).setTitleWithFont(sourceName);
            ((HeadlinesSwipeActivity) activity).setArticleFragment(this);
        }
    }

    // Releases the web view together with the view hierarchy
    @Override
    public void onDestroy() {

        // Detaches the views from the scroll view and the web view before destroying the web view.
        if (webView != null) {
            scrollView.removeAllViews();
            webView.removeAllViews();
            webView.destroy();
        }
        super.onDestroy();
    }

}
