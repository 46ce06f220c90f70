/*
 * Shows the headlines of one news source or region, taking them from a local cache table and
 * refreshing them over the network when the cache is empty or older than 30 minutes. The lifecycle
 * sets things up in order: onCreateView reads the arguments, builds the cache key and creates the
 * message handler; onActivityCreated detects the two-pane layout, creates the loader, preferences,
 * ads, action bar, storage and an empty list; onStart then loads headlines if that list is empty.
 * Background work reports back only through the handler, as text messages that trigger list
 * redisplay, dialogs or a sources update. A tap on an item goes to the host activity through one
 * of two callback interfaces, depending on whether the layout has two panes.
 */
package nl.branotor.mocambique;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.appbrain.AppBrainBanner;
import com.appbrain.AppBrain;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HeadlinesListFragment extends Fragment implements
				AdapterView.OnItemClickListener {
	/**
	 * Read from shared preferences in setupAds, defaulting to "admob"; setAdsVisible compares
	 * against it, so setupAds must have run first.
	 */
	private String adProvider;
	private ArticleOpener articleOpener;
	private ArticleSelectListener articleSelectListener;
	private String[] sourceData;

	private Activity activity;
	private List<Headline> items;
	private AppBrainBanner appBrainBanner;
	private AdView adView;
	/**
	 * The source fields keep these "default" values unless the arguments supply them; sourceUrl is
	 * only set for sources of type "single".
	 */
	private String sourceTitle = "default";
	private String sourceUrl = "default";
	private String sourceCode = "default";
	private String sourceType = "default";
	private String sourceRegion = "default";
	/**
	 * Prefix of the key that names this source's cache table and its time-keeper entry; for
	 * example, a single source with code "abc" gives "sourceabc", and region "mz" with code "abc"
	 * gives "sourcemzabc".
	 */
	private String cacheKey = "source";
	private ProgressDialog progressDialog;
	private HeadlinesAdapter adapter;
	private GeneralDatabaseHelper settings;
	private CategoryDatabase categoryDb;
	private HeadlinesDatabaseHelper cache;
	/**
	 * Both settings stay 0 unless the stored value is positive, and that value is then passed on
	 * to the adapter or used to pick a browser.
	 */
	private int blockImages = 0;
	private ListView listView;
	private HeadlineLoader headlinesLoader;
	private AppResetManager sourceUpdater;
	private Handler handler;
	private SharedPreferences prefs;
	private SpannableString titleText;
	/**
	 * A headline whose fields are all "default", passed to the article opener when the user asks
	 * for the source's own web page.
	 */
	private Headline placeholderItem;
        private int browserChoice = 0;
	
	/**
	 * True only when the details container exists in the activity layout and is visible.
	 */
	boolean twoPane;
	FrameLayout detailsContainer;

	/**
	 * Implemented by the host activity and obtained by a cast in onAttach; used to show an article
	 * in the details pane.
	 */
	public static interface ArticleOpener {
		void openArticle(Headline headline);
	}
	
	/**
	 * Used in single-pane mode, with the cache key and list position of the tapped headline.
	 */
	public static interface ArticleSelectListener {
		void onArticleSelected(String source, int position);
	}

	public HeadlinesListFragment() {
		// this fragment adds items to the options menu
		setHasOptionsMenu(true);
	}

	/**
	 * Restarts the app at the initialisation screen; it is run when a sources update has
	 * succeeded.
	 */
	private void restartInitialisation() {
		// stop the activity on the main screen
		Intent intent = new Intent(activity, InitialisationActivity.class);
		activity.finish();
		startActivity(intent);
	}

	/**
	 * Must run after onCreateView, because the table it creates on first use is named by the
	 * finished cacheKey.
	 */
	void initialiseStorage() {
		settings = new GeneralDatabaseHelper(activity);
		cache = new HeadlinesDatabaseHelper(activity);
		categoryDb = new CategoryDatabase(activity);
		// on first use create the table
		if (!cache.tableExists(this.cacheKey)) {
			cache.createTable(cacheKey);
		}

		if (settings.getSettingValue("block images") > 0) {
			this.blockImages = settings.getSettingValue("block images");
		}
		if (settings.getSettingValue("browser choice") > 0) {
			this.browserChoice = settings.getSettingValue("browser choice");
		}
  
	}

	/**
	 * 30 * 60 * 1000 = 1,800,000 ms. If the last update was 31 minutes ago, the difference is
	 * 1,860,000, which exceeds the limit, so the cache is stale; at exactly 30 minutes the strict
	 * comparison says it is not.
	 */
	boolean isCacheStale() {
		// set the duration for the cache at 30 minutes
		long refreshDuration = 30 * 60 * 1000;
		long lastUpdated = settings.getTimeKeeperValue(cacheKey);
		long timeNow = Calendar.getInstance().getTimeInMillis();

		// stale when the last update is older than the refresh duration
		return (timeNow - lastUpdated) > refreshDuration;
	}

	/**
	 * With a network, cached rows are shown at once and a refresh follows only when the cache is
	 * empty or stale. Offline, cached rows are shown, and an error dialog appears only when there
	 * are none.
	 */
	void loadHeadlines() {
		if (isNetworkAvailable()) {
			if (cache.countHeadlines(cacheKey) > 0) {
				showCachedHeadlines();
				// check if last update was older than 30 minutes then refresh
				// headlines
				if (isCacheStale()) {
					refreshHeadlines();
				}
			} else {
				refreshHeadlines();
			}
		} else {
			if (cache.countHeadlines(cacheKey) > 0) {
				showCachedHeadlines();
			} else {
				ErrorDialog noInternetError = new ErrorDialog(this.activity,
								getString(R.string.info_title_connection_error),
								getString(R.string.info_message_error_no_internet_no_old_articles));
				noInternetError.show();
			}
		}
	}

	/**
	 * Opens the source's own site, either in an external browser or in the in-app WebViewActivity,
	 * which receives the title and URL as the "appData" array.
	 */
	void openInBrowser() {
		if (isNetworkAvailable()) {
			try {
				// use the external browser if the user chose one
				if (browserChoice > 0) {
					// open in external browser
					Uri uri = Uri.parse(this.sourceUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} else {
					// open in webview
					// open a new activity and send the url
					String[] appData = { this.sourceTitle, this.sourceUrl };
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
			MessageDialog networkErrorDialog = new MessageDialog(activity,
							getString(R.string.info_title_connection_error), getString(R.string.info_message_error_no_internet));
			networkErrorDialog.show();
		}
	}

	/**
	 * The loader fetches and stores headlines for this cache key; the result arrives later as a
	 * handler message, and a success message redisplays the cache.
	 */
	void refreshHeadlines() {
		if (isNetworkAvailable()) {
			headlinesLoader.loadSingleSourceHeadlines(settings, categoryDb,
							cache, sourceType, sourceCode, sourceRegion, cacheKey, handler);
		} else {
			MessageDialog noInternet = new MessageDialog(activity,
							getString(R.string.info_title_connection_error),
							getString(R.string.info_message_error_no_internet));
			noInternet.show();
		}
	}

	/**
	 * Replaces the list with a fresh read of the cache table and builds a new adapter, since the
	 * old adapter still holds the previous list. If the read throws, the old list has already been
	 * cleared and the error is only printed.
	 */
	void showCachedHeadlines() {
		try {
			this.items.clear();
			this.items = cache.getHeadlines(this.cacheKey);
			this.adapter = new HeadlinesAdapter(this.items, this.activity,
							this.blockImages, this.handler);
			this.listView.setAdapter(adapter);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when there is an active network that is connected or connecting.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) activity
						.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager.getActiveNetworkInfo() != null
						&& connectivityManager.getActiveNetworkInfo()
						.isConnectedOrConnecting();
	}

	/**
	 * Depends on prefs and twoPane, which onActivityCreated sets before calling it. With a
	 * network, only the chosen provider's banner is shown; offline, both banners are hidden.
	 */
	public void setupAds() {
		// get referencing for either admob or appbrain banner ads
		adProvider = prefs.getString("ad_head", "admob");
		appBrainBanner = (AppBrainBanner) activity
						.findViewById(R.id.adViewAB);
		adView = (AdView) activity.findViewById(R.id.adView);

		if (adProvider.equalsIgnoreCase("appbrain")) {
			// initialise appbrain
			AppBrain.init(activity);
		}

		if (isNetworkAvailable()) {
			if (adProvider.equalsIgnoreCase("admob")) {
				// hide appbrain and show admob
				if (appBrainBanner != null) {
					appBrainBanner.setVisibility(View.GONE);
				}
				adView.setVisibility(View.VISIBLE);
				// add dynamic adview into layout if dual pane
				if (twoPane) {
                                    try {
					// generate banner ad
					AdView bannerAd = new AdView(activity);
					bannerAd.setAdSize(AdSize.FULL_BANNER);
					bannerAd.setAdUnitId(activity.getString(R.string.ad_id_gen_list));

					// pick admob rectangular linear layout defined in xml
					adView = (AdView) activity.findViewById(R.id.adView);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);
					params.setMargins(0, 5, 0, 0); // adjust spacings around the
													// layout
					adView.setLayoutParams(params);
					adView.addView(bannerAd);

					// load and attach ad
					AdRequest adRequest = new AdRequest.Builder().build();
					bannerAd.loadAd(adRequest);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
				} else {
                                    try {
					// plain banner for phones call using layout advertisement xml
					adView = new AdView(activity);
					adView.setAdSize(AdSize.SMART_BANNER);
					adView.setAdUnitId(activity.getString(R.string.ad_id_gen_list));
					adView = (AdView) activity.findViewById(R.id.adView);
					AdRequest adRequest = new AdRequest.Builder().build();
					adView.loadAd(adRequest);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
				}
			} else {
				if (adView != null) {
					adView.setVisibility(View.GONE);
				}
				appBrainBanner.setVisibility(View.VISIBLE);
			}
		}

		else {
                    try {
			// for offline ensure both ads are hidden
			if (adView != null) {
				adView.setVisibility(View.GONE);
			}
			if (appBrainBanner != null) {
				appBrainBanner.setVisibility(View.GONE);
			}
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.headlines_list, container,
						false);

		// The "appData" array holds the code at index 0, the title at 1, the type at 2, the region
		// at 3 and, for single sources, the URL at 4. If reading it throws, the fields and
		// cacheKey keep their defaults.
		try {
			// retrieve data from previous arguments
			Bundle bundle = getArguments();
			sourceData = bundle.getStringArray("appData");
			sourceCode = sourceData[0];
			sourceTitle = sourceData[1];
			sourceType = sourceData[2];
			if (sourceType.equalsIgnoreCase("single")) {
				sourceUrl = sourceData[4];
				cacheKey = cacheKey + sourceCode;
			} else {
				sourceRegion = sourceData[3];
				cacheKey = cacheKey + sourceRegion + sourceCode;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// use list view in dialog layout
		this.listView = (ListView) view.findViewById(R.id.lvHeadlinesList);
		listView.setOnItemClickListener(this);
		
		// Created here and passed to the loader, the adapter and the sources updater. Each message
		// carries its text under "handler_has_message", and each known text is checked on its own.
		handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				String msgText = message.getData().getString("handler_has_message");

				if (msgText != null) {
					if (msgText.equalsIgnoreCase("report")) {
						setAdsVisible(false);
						ShareDialogHelper shareDialog = new ShareDialogHelper(activity);
						shareDialog.showContactDialog(getString(R.string.label_problem_with) + " " + sourceTitle + " (mozambique)");
					}
                    
					if (msgText.equalsIgnoreCase("fetch_headlines_succeeded")) {
						// populate table after fetching and storing headlines
						showCachedHeadlines();
					}
					
					if (msgText.equalsIgnoreCase("fetch_headlines_failed")) {
						MessageDialog fetchFailedDialog = new MessageDialog(activity,
								getString(R.string.info_title_content),
								getString(R.string.info_message_error_newspaper_headlines_failed));
						fetchFailedDialog.show();
					}
					
					// Empties the list, shows a spinner and starts the sources update; its success
					// message dismisses this same dialog and restarts the app.
					if (msgText.equalsIgnoreCase("initiate_sources_update")) {
						// clear existing headlines
						if (items != null && items.size() > 0) {
							items.clear();
						}
						adapter = new HeadlinesAdapter(items, activity, blockImages, handler);
						listView.setAdapter(adapter);
						
						// show progress dialog
						progressDialog = new ProgressDialog(activity);
						progressDialog.setTitle(activity.getString(R.string.info_title_empty));
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setMessage(activity.getString(R.string.info_message_updating_sources));
						progressDialog.show();
						
						sourceUpdater.startSourcesUpdate(handler);
					}
						
					// progressDialog is only assigned in the "initiate_sources_update" branch, so
					// this message is expected only after that one.
					if (msgText.equalsIgnoreCase("sources_update_succeeded")) {
						progressDialog.dismiss();
						restartInitialisation();
					}
				}
			}
		};

		return view;
	}

	/**
	 * The host must be an AppCompatActivity. The title is styled by a typeface span over its full
	 * length, and the placeholder headline is built here for the web menu action.
	 */
	void setupActionBar() {
		android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar();

		titleText = new SpannableString(sourceTitle);
		titleText.setSpan(new TypefaceSpan(activity,
						"merriweather_bold.ttf"), 0, titleText.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		actionBar.setTitle(titleText);
		
		this.placeholderItem = new Headline();
		this.placeholderItem.setSourceId("default");
		this.placeholderItem.setTitle("default");
		this.placeholderItem.setType("default");
		this.placeholderItem.setLink("default");
		this.placeholderItem.setImageUrl("default");
		this.placeholderItem.setDate("default");
		this.placeholderItem.setSourceName("default");
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = getActivity();
		// If the activity does not implement both interfaces, the error is printed and any
		// listener not yet assigned stays null.
		try {
			this.articleOpener = (ArticleOpener) this.activity;
			this.articleSelectListener = (ArticleSelectListener) this.activity;
		} catch (ClassCastException cce) {
			cce.printStackTrace();
		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

	/**
	 * Inflating only when the menu has no visible items avoids duplicate entries when the host has
	 * already added them. The web action is hidden for non-single sources, whose sourceUrl stays
	 * "default".
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// inflate menu only if it has no visible items yet
		if (!menu.hasVisibleItems()) {
			inflater.inflate(R.menu.actionbar_menu, menu);
		}

		// the web action is only shown for single sources
		if (!this.sourceType.equalsIgnoreCase("single")) {
			menu.findItem(R.id.action_web).setVisible(false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Views are looked up again on each call. An AdMob view is paused and made INVISIBLE when
	 * hidden and resumed when shown, while an AppBrain banner is toggled between VISIBLE and GONE.
	 */
	public void setAdsVisible(boolean show) {
		// dynamically show or hide adview based on the visibility of the fragment
		appBrainBanner = (AppBrainBanner) activity
						.findViewById(R.id.adViewAB);
		adView = (AdView) activity.findViewById(R.id.adView);

		if (isNetworkAvailable()) {
			if (adProvider.equalsIgnoreCase("admob")) {
				// show or hide admob
				if (adView != null && show) {
					adView.setVisibility(View.VISIBLE);
					adView.resume();
				} else if (adView != null && !show) {
					adView.pause();
					adView.setVisibility(View.INVISIBLE);
				}
			} else {
				if (appBrainBanner != null && show) {
					appBrainBanner.setVisibility(View.VISIBLE);
				} else if (appBrainBanner != null && !show) {
					appBrainBanner.setVisibility(View.GONE);
				}
			}
		} else {
                    // Offline, both banners are hidden; if either view is missing, the exception
                    // is caught and printed.
                    try {
			// for offline ensure both ads are hidden
			adView.setVisibility(View.GONE);
			appBrainBanner.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The placeholder headline goes to the host before the source's site is opened.
		case R.id.action_web:
			// open the source itself
			articleOpener.openArticle(placeholderItem);
			openInBrowser();
			return true;
		case R.id.action_share:
			// Sharing needs at least one loaded headline.
			if (items.size() > 0) {
				ShareDialogHelper shareDialog = new ShareDialogHelper(activity);
				shareDialog.shareSelectedItems(items);
			}
			return true;
		case R.id.action_refresh:
			refreshHeadlines();
			return true;
		case android.R.id.home:
			// close the activity
			activity.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Loads only when the list is empty, so a return to this fragment with headlines already shown
	 * does not reload them. The items list is created in onActivityCreated, which runs before
	 * onStart.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (items.size() < 1) {
			loadHeadlines();
		}
	}

	/**
	 * Stops any fetch still running once the fragment is no longer visible.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (headlinesLoader != null)
			headlinesLoader.cancelAll();
	}

	/**
	 * twoPane must be known before setupAds, and prefs must be set before it. initialiseStorage
	 * provides blockImages, which the adapter is then given.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		detailsContainer = (FrameLayout) activity.findViewById(R.id.fl_headlines_details_container);

		// two-pane layout avaialable?
		twoPane = detailsContainer != null && detailsContainer.getVisibility() == View.VISIBLE;

		headlinesLoader = new HeadlineLoader(activity);
		sourceUpdater = new AppResetManager(activity);
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		setupAds();
		setupActionBar();
		initialiseStorage();

		this.items = new ArrayList<>();
		adapter = new HeadlinesAdapter(items, activity, blockImages, handler);
		listView.setAdapter(adapter);

		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Items with any of these five types are ignored. In two-pane mode the Headline itself is
	 * opened; otherwise the host gets the cache key and position.
	 */
	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
		// entries of these collated types are not opened
		if (!(this.items.get(position).getType()
						.equalsIgnoreCase("sentox_mpapula_biblia_inter")
						|| this.items.get(position).getType()
						.equalsIgnoreCase("sentox_mpapula_biblia_local")
						|| this.items.get(position).getType()
						.equalsIgnoreCase(
										"sentox_mpapula_editus_reportus_plurius")
						|| this.items.get(position).getType()
						.equalsIgnoreCase("sentox_mpapula_editus_plurius") || this
						.items.get(position).getType()
						.equalsIgnoreCase("sentox_mpapula_reportus"))) {
			if (twoPane) {
				articleOpener.openArticle(this.items.get(position));
			} else {
				articleSelectListener.onArticleSelected(cacheKey, position);                    
			}
		}
	}

	/**
	 * Ads are resumed with the fragment and paused when it pauses.
	 */
	@Override
	public void onResume() {
		super.onResume();
		setAdsVisible(true);
	}

	@Override
	public void onPause() {
		setAdsVisible(false);
		super.onPause();
	}

	/**
	 * Releases the ad view held in the field when the fragment is destroyed.
	 */
	@Override
	public void onDestroy() {
		// destroy the ad view
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
}
