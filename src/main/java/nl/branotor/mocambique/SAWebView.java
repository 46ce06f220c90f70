package nl.branotor.mocambique;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.Map;

public class SAWebView extends WebView {

    /**
     * Keeps the JavaScript interface from being added more than once per view.
     */
    private boolean bridgeInstalled = false;
    private FullscreenChromeClient videoChromeClient;

    public SAWebView(Context ctx) {
        super(ctx);
    }

    public SAWebView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public SAWebView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }


    private void installJsBridge() {

        // The bridge is installed before every kind of load, so that page scripts can find
        // "_SAWebView" in the loaded content.
        if (!bridgeInstalled) {

            addJavascriptInterface(new VideoEndBridge(), "_SAWebView");
            bridgeInstalled = true;

        }

    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {

        installJsBridge();
        super.loadData(data, mimeType, encoding);

    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType,
                                    String encoding, String historyUrl) {

        installJsBridge();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);

    }

    @Override
    public void loadUrl(String url) {

        installJsBridge();
        super.loadUrl(url);

    }

    @Override
    public void loadUrl(String url, Map<String, String> headers) {

        installJsBridge();
        super.loadUrl(url, headers);

    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void setWebChromeClient(WebChromeClient client) {

        // JS must be enabled for the bridge to function.
        getSettings().setJavaScriptEnabled(true);

        // Only a FullscreenChromeClient is kept for the bridge, and any other client or null drops
        // it; any client still turns JavaScript on.
        if (client instanceof FullscreenChromeClient) {

            videoChromeClient = (FullscreenChromeClient) client;

        } else {

            videoChromeClient = null;

        }

        super.setWebChromeClient(client);

    }

    // @JavascriptInterface methods are invoked on a background thread by the
    // WebView engine, so the work is posted to the UI thread.
    public class VideoEndBridge {

        @JavascriptInterface
        public void notifyVideoEnd() {

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    // When no fullscreen client has been set, a video-end call from the page does
                    // nothing.
                    if (videoChromeClient != null) {

                        videoChromeClient.onHideCustomView();

                    }

                }

            });

        }

    }

}
