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

/**
 * HeadlinesDetailFragment displays a selected headline in full.
 */
public class HeadlinesDetailFragment extends Fragment implements View.OnClickListener {
	private View mainLayout;
	private ScrollView scrollView;
	private ViewGroup videoContainer;
	private SAWebView webView;
	private Activity activity;
	private String activityType;
	private String[] articleData;
	private Typeface typeface;
	private FullscreenChromeClient videoChromeClient;
	private TextView shareView;
	private TextView onlineView;
	private GeneralDatabaseHelper settings;
	
	private boolean visible = false; // check if fragment is in visible window
	private boolean fullScreen = false;

	public HeadlinesDetailFragment() {

	}
	
	/**
	 * Sets the visible flag before handing this fragment to the host activity. The host is chosen
	 * by activityType, and any other value registers with nobody.
	 */
	private void registerWithActivity() {
		visible = true;
		if ("HeadAct".equals(activityType)) { // called by headlines activity
			((HeadlinesActivity) activity).setDetailFragment(this);
		} else if ("NewsHead".equals(activityType)) { // called by newspapers
			// activity
			((HeadlinesNewspaperActivity) activity).setDetailFragment(this);
		}
	}
	
	/**
	 * Clears the visible flag. While a web view exists, takes transient audio focus so that HTML5
	 * media playing in the page loses focus and stops. Focus changes sent to the listener are
	 * ignored.
	 */
	private void markHiddenAndSilenceMedia() {
		visible = false;
		
		// stop any HTML5 video on the webpage
		if (webView != null) {
			AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
	        am.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
	            public void onAudioFocusChange(int i) {
	            }
	        }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		}
	}
	
	/**
	 * Opens the article link. Articles whose source field equals "Acme Studio", and any stored
	 * "browser choice" above zero, go to an external browser. Everything else goes to
	 * WebViewActivity, which is sent the title and link. Launch failures are only printed.
	 */
	private void openOnlineArticle() {
        if (isNetworkAvailable()) {
        	try {
            // open in an external browser for own articles or when the
            // user chose a browser
            if (articleData[3].equalsIgnoreCase("Acme Studio") || settings.getSettingValue("browser choice") > 0) {
                    // open article in external browser
                    Uri uri = Uri.parse(articleData[2]);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
            } else {
                    // open in webview
                    // open a new activity and send the url
                    String[] appData = { articleData[0], articleData[2] };
                    Bundle bundle = new Bundle();
                    bundle.putStringArray("appData", appData);
                    Intent intent = new Intent(activity, WebViewActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
            }
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        } else {
            // Offline, a dialog is shown and nothing is launched.
            MessageDialog networkErrorDialog = new MessageDialog(activity,
                            getString(R.string.info_title_connection_error), getString(R.string.info_message_error_no_internet));
            networkErrorDialog.show();
        }
	}
	
	public boolean isFullScreen() {
		return fullScreen;
	}
	
	/**
	 * Does nothing unless a video custom view is showing. Hiding it leads to the fullscreen
	 * listener being called with false.
	 */
	public void exitFullScreen() {
		if (videoChromeClient != null && videoChromeClient.isCustomViewShowing())
			videoChromeClient.onHideCustomView();
	}
	
	/**
	 * Counts a network that is still connecting as available, so a request can still fail
	 * afterwards.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager.getActiveNetworkInfo() != null
						&& connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
	}

	/**
	 * Expects the "appData" array to hold title, HTML body, link and source name, in that order. A
	 * missing bundle or array throws here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
					Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.headlines_details, container,
				false);

		typeface = Typeface.createFromAsset(activity.getAssets(),
						"fonts/merriweather_bold.ttf");

		// retrieve data from previous arguments
		Bundle bundle = getArguments();
		articleData = bundle.getStringArray("appData");
		activityType = bundle.getString("specDataOne");

		// update custom fonts for title and body text
		TextView tv = (TextView) rootView.findViewById(R.id.tv_title);
		tv.setTypeface(typeface);
		scrollView = (ScrollView) rootView.findViewById(R.id.sv);
		// keep a reference to the webview to stop audio when the fragment
		// is paused
		webView = (SAWebView) rootView.findViewById(R.id.mWebView);
		
		mainLayout = rootView.findViewById(R.id.rl_main);
		videoContainer = (ViewGroup) rootView.findViewById(R.id.rl_video);
		
		shareView = (TextView) rootView.findViewById(R.id.tv_share);
		shareView.setTypeface(typeface);
		
		onlineView = (TextView) rootView.findViewById(R.id.tv_online);
		onlineView.setTypeface(typeface);
		
		shareView.setOnClickListener(this);
		onlineView.setOnClickListener(this);

		scrollView.setVerticalFadingEdgeEnabled(true);

		// HTML5 video and other page scripts need JavaScript.
		webView.getSettings().setJavaScriptEnabled(true);
		// enable webview plugins below API level 18
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// pick the layout algorithm for this API level
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.getSettings().setLayoutAlgorithm(
							WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		} else {
			webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		}

		// larger screens get a bigger default font size in the webview
		int deviceScreenSize = activity.getResources().getInteger(R.integer.device_screen_size);
		// The threshold is compared with the resource value device_screen_size, which depends on
		// the device configuration.
		if (deviceScreenSize > 6) {
			float fontSize = activity.getResources().getDimension(
							R.dimen.webview_text_size);
			webView.getSettings().setDefaultFontSize((int) fontSize);
		}

		// request focus on the webview when it is touched
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (!v.hasFocus()) {
						v.requestFocus();
					}
				}
				return false;
			}
		});
		
		// create our chrome client by extending FullscreenChromeClient
		videoChromeClient = new FullscreenChromeClient(mainLayout, videoContainer, null, webView) {
            @Override public void onProgressChanged(WebView view, int progress) {
            	// progress updates are ignored
            }
		};
		
		videoChromeClient.setFullscreenListener( new FullscreenChromeClient.FullscreenListener() { 
			// move the video in or out of full screen when the state changes
			@Override
        	public void onFullscreenChanged(boolean isFullscreen) {    
	            // On entering fullscreen, the video container is detached from its parent first.
	            // The activity then attaches it to its own full view. Adding a view that still has
	            // a parent throws.
	            if (isFullscreen) {
	            	fullScreen = isFullscreen;

	                // remove from existing parent
		            if (videoContainer.getParent() != null)
		            	((ViewGroup) videoContainer.getParent()).removeView(videoContainer);

		            if ("HeadAct".equals(activityType)) { // called by headlines activity
	        			// let the activity show the video container
		            	((HeadlinesActivity) activity).showVideoFullView(videoContainer);
	        		} else if ("NewsHead".equals(activityType)) { // called by newspapers activity
	        			// let the activity show the video container
		            	((HeadlinesNewspaperActivity) activity).showVideoFullView(videoContainer);
	        		}
		            
					// Sets flags to hide the status bar and keep the screen on while the video
					// plays. Leaving fullscreen clears the same two flags.
					WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
					attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					activity.getWindow().setAttributes(attrs);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						//noinspection all
						activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
					}
	            } else {
	            	fullScreen = isFullscreen;
	            	
	            	WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					activity.getWindow().setAttributes(attrs);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						//noinspection all
						activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
					}
					
					// let the activity leave the full screen video view
					if ("HeadAct".equals(activityType)) { // called by headlines activity
		            	((HeadlinesActivity) activity).exitFullscreen();
	        		} else if ("NewsHead".equals(activityType)) { // called by newspapers activity
		            	((HeadlinesNewspaperActivity) activity).exitFullscreen();
	        		}
	            }    
			} 
		});

		// catch custom view calls for HTML5 video
		webView.setWebChromeClient(videoChromeClient);
		
		// only show the article when all of its parts are present
		if (!(articleData[0].equalsIgnoreCase("default")) && !(articleData[1].equalsIgnoreCase("default")) && !(articleData[2].equalsIgnoreCase("default"))) {
			// set the title and body
			tv.setText(articleData[0]);
			// A null base URL leaves relative links in the HTML body unresolved.
			webView.loadDataWithBaseURL(null, articleData[1],
							"text/html", "UTF-8", null);
		}
		
		// Created after the view is built. A click before this point would find settings still
		// null.
		settings = new GeneralDatabaseHelper(activity);

		// Return the View for the fragment's UI
		return rootView;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = getActivity();
	}
	
	public boolean isShownInPane() {
		return visible;
	}
	
	/**
	 * Removes the web view from the scroll view before destroying it, so the hierarchy no longer
	 * holds a destroyed view.
	 */
	@Override
	public void onStop() {
		if (webView != null) {
			scrollView.removeAllViews();
			webView.removeAllViews();
			webView.destroy();
		}
		super.onStop();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_share:
			ShareDialogHelper shareDialog = new ShareDialogHelper(activity);
			shareDialog.shareText(new String[] {articleData[0], articleData[2]});
			break;
		case R.id.tv_online:
			openOnlineArticle();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		registerWithActivity();
	}
	
	/**
	 * Media is silenced before the superclass handles the lifecycle step.
	 */
	@Override
	public void onPause() {
		markHiddenAndSilenceMedia();
		super.onPause();
	}
}
