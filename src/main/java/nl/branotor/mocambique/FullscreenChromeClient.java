/*
 * Moves a page's fullscreen custom view into the video container and hides the normal layout, then
 * reverses that when the view is hidden. customView is the shared state: it is set in
 * onShowCustomView, cleared in onHideCustomView, and checked by isCustomViewShowing and
 * handleBackPressed. Both transitions tell the optional listener the new fullscreen state.
 */
package nl.branotor.mocambique;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a page's custom (video) view full size in the video layout and hides the rest of the
 * screen, and back. The page ends a video through SAWebView's "_SAWebView.notifyVideoEnd()"
 * bridge, which calls onHideCustomView.
 */
public class FullscreenChromeClient extends WebChromeClient {

    public interface FullscreenListener {
        void onFullscreenChanged(boolean isFullscreen);
    }

    private final View nonVideoLayout;
    private final ViewGroup videoLayout;
    private final View loadingView;
    private View customView;
    private CustomViewCallback customViewCallback;
    private FullscreenListener fullscreenListener;

    public FullscreenChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, SAWebView webView) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
    }

    public void setFullscreenListener(FullscreenListener listener) {
        this.fullscreenListener = listener;
    }

    public boolean isCustomViewShowing() {
        return customView != null;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second custom view while one is already showing is refused by reporting it hidden
        // straight away, so the container never holds two.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        nonVideoLayout.setVisibility(View.INVISIBLE);
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenChanged(true);
        }
    }

    @Override
    public void onHideCustomView() {
        // Without a showing view this does nothing, so repeated hide requests or Back presses
        // leave the layouts and listener alone.
        if (customView == null) {
            return;
        }
        videoLayout.setVisibility(View.INVISIBLE);
        videoLayout.removeView(customView);
        nonVideoLayout.setVisibility(View.VISIBLE);
        // Cleared before the callback and listener run, so isCustomViewShowing already reports
        // false when they are notified.
        customView = null;
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenChanged(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        // With no loading view given, the WebChromeClient default is used.
        return loadingView != null ? loadingView : super.getVideoLoadingProgressView();
    }

    /**
     * Leaves a showing video on Back; true when it did.
     */
    public boolean handleBackPressed() {
        if (isCustomViewShowing()) {
            onHideCustomView();
            return true;
        }
        return false;
    }
}
