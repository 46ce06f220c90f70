/*
 * Shows the headlines of one news source in a list, together with ads, an action bar title and
 * menu actions. The arguments supply the source code, title and url. onActivityCreated builds the
 * helpers, ads and settings, and onStart loads headlines from a per-source database table,
 * fetching new ones when the cache is empty or older than thirty minutes. Background work reports
 * back through a Handler under the key "handler_has_message", which triggers redisplay, errors,
 * editing, reporting, or a sources update followed by an app restart.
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
import android.text.Spannable;
import android.text.SpannableString;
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

public class HeadlinesFragment extends Fragment implements AdapterView.OnItemClickListener {

	String tag = getClass().getSimpleName();
	OnArticleClickListener articleListener;
	OnSourceClickListener sourceListener;
	/**
	 * Set in onActivityCreated: true only when the details container exists and is visible.
	 */
	boolean twoPane;
	private Activity activity;
	private HeadlinesDatabaseHelper headlinesDb;
	private GeneralDatabaseHelper dbHelper;
	private CategoryDatabase categoryDb;
	private SharedPreferences prefs;
	private Handler handler;
	private ProgressDialog progressDialog;
	private NewspaperEditor newspaperEditor;
	private HeadlineLoader headlineLoader;
	private ShareDialogHelper shareHelper;
	private AppResetManager resetManager;
	private int scrollPosition = 0;
	private int browserChoice = 0;
	private int blockImages = 0;
	/**
	 * Default 5; replaced by the "featured headlines count" setting when that is above zero, and
	 * passed to the loader.
	 */
	private int headlinesCount = 5;
	private String sourceCode = "default";
	private String sourceTitle = "default";
	private String sourceUrl = "default";
	/**
	 * Becomes "source" plus sourceCode in initSettings, so sourceCode "abc" gives "sourceabc". It
	 * names both the headlines table and the time keeper entry.
	 */
	private String cacheKey = "source";
	private String[] appData;
	private Headline selectedHeadline;
	/**
	 * Null until onActivityCreated; onStart and the share action call size() on it, so they rely
	 * on onActivityCreated having run first.
	 */
	private List<Headline> headlines;
	private HeadlinesAdapter adapter;
	private SpannableString titleSpan;

	// ad stuff
	private AppBrainBanner appBrainBanner;
	private AdView adView;
	private String adProvider = "admob";

	// ui
	ListView listView;
	FrameLayout detailsContainer;

	/**
	 * Implemented by the hosting activity and obtained by a cast in onAttach; used in one-pane
	 * mode with the cache key and the clicked position.
	 */
	public interface OnSourceClickListener {
		void onSourceClick(String cacheKey, int position);
	}

	public interface OnArticleClickListener {
		void onArticleClick(Headline article);
	}

	public HeadlinesFragment() {
		// Menu callbacks reach the fragment only after this is enabled.
		setHasOptionsMenu(true);
	}

	/**
	 * Finishes the host activity, then starts InitialisationActivity.
	 */
	private void restartApp() {
		Intent intent = new Intent(activity, InitialisationActivity.class);
		activity.finish();
		startActivity(intent);
	}

	/**
	 * Each call appends sourceCode to cacheKey again, so this runs once, from onActivityCreated.
	 */
	void initSettings() {
		dbHelper = new GeneralDatabaseHelper(activity);
		headlinesDb = new HeadlinesDatabaseHelper(activity);
		categoryDb = new CategoryDatabase(activity);

		cacheKey = cacheKey + sourceCode;

		// create the table if it does not exist
		if (!headlinesDb.tableExists(cacheKey))
			headlinesDb.createTable(cacheKey);

		// A setting replaces its field default (0, 0 or 5) only when it is positive.
		if (dbHelper.getSettingValue("block images") > 0) {
			blockImages = dbHelper.getSettingValue("block images");
		}
		if (dbHelper.getSettingValue("browser choice") > 0) {
			browserChoice = dbHelper.getSettingValue("browser choice");
		}
		if (dbHelper.getSettingValue("featured headlines count") > 0) {
			headlinesCount = dbHelper
					.getSettingValue("featured headlines count");
		}
	}

	boolean isCacheStale() {
		// Stale when more than 1,800,000 ms (30 minutes) have passed since the time stored for
		// cacheKey; 1,900,000 ms elapsed returns true, while exactly 1,800,000 returns false.
		if (Calendar.getInstance().getTimeInMillis()
				- dbHelper.getTimeKeeperValue(cacheKey) > 1800000) {
			return true; // cache cold
		} else {
			return false; // cache hot
		}
	}

	/**
	 * Online with a cache shows the cache first and refetches only if stale; online without a
	 * cache fetches; offline with a cache shows it; offline without one shows an error dialog.
	 */
	void loadHeadlines() {
		if (isOnline()) {
			if (headlinesDb.countHeadlines(cacheKey) > 0) {
				showCachedHeadlines();
				if (isCacheStale()) {
					fetchHeadlines();
				}
			} else {
				fetchHeadlines();
			}
		} else {
			if (headlinesDb.countHeadlines(cacheKey) > 0) {
				showCachedHeadlines();
			} else {
				new ErrorDialog(
						activity,
						getString(R.string.info_title_connection_error),
						getString(R.string.info_message_error_no_internet_no_old_articles))
						.show();
			}
		}
	}

	// view the source web page
	void openWeb() {
		if (isOnline()) {
			try {
				// A value above zero opens the system browser through ACTION_VIEW; otherwise
				// WebViewActivity gets the title and url in "appData".
				if (browserChoice > 0) {
					// use device default browser
					Uri uri = Uri.parse(sourceUrl);
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} else {
					// show the page in the internal webview
					String[] appData = { sourceTitle, sourceUrl };
					Bundle bundle = new Bundle();
					bundle.putStringArray("appData", appData);
					Intent activityIntent = new Intent(activity,
							WebViewActivity.class);
					activityIntent.putExtras(bundle);
					startActivity(activityIntent);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			new MessageDialog(activity,
					getString(R.string.info_title_connection_error),
					getString(R.string.info_message_error_no_internet)).show();
		}
	}

	void fetchHeadlines() {
		if (isOnline()) {
			// The handler passed here is the one whose handleMessage shows cached headlines on
			// "fetch_headlines_succeeded" and an error on "fetch_headlines_failed".
			headlineLoader.loadSourcesHeadlines(dbHelper, categoryDb,
					headlinesDb, sourceCode, cacheKey, headlinesCount, handler);
		} else {
			new MessageDialog(activity,
					getString(R.string.info_title_connection_error),
					getString(R.string.info_message_error_no_internet)).show();
		}
	}

	/**
	 * Reads a fresh list from the cacheKey table and sets a new adapter, because the adapter
	 * builds its rows only in its constructor. Any exception is printed and the list stays as it
	 * was.
	 */
	void showCachedHeadlines() {
		try {
			headlines.clear();
			headlines = headlinesDb.getHeadlines(cacheKey);
			adapter = new HeadlinesAdapter(headlines, activity,
					blockImages, handler);
			listView.setAdapter(adapter);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// check if you are connected or not
	public boolean isOnline() {
		// A network that is still connecting also counts as online.
		ConnectivityManager cm = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	public void setupAds() {
		// The "ad_head" preference picks the provider, with "admob" as the default. Online,
		// "admob" shows adView and hides the AppBrain banner, and any other value does the
		// reverse. Offline, both are hidden.
		adProvider = prefs.getString("ad_head", "admob");
		appBrainBanner = (AppBrainBanner) activity
				.findViewById(R.id.adViewAB);
		adView = (AdView) activity.findViewById(R.id.adView);

		if (adProvider.equalsIgnoreCase("appbrain")) {
			AppBrain.init(activity);
		}

		if (isOnline()) {
			if (adProvider.equalsIgnoreCase("admob")) {
				if (appBrainBanner != null) {
					appBrainBanner.setVisibility(View.GONE);
				}
				adView.setVisibility(View.VISIBLE);
				if (twoPane) {
					// In two-pane mode a FULL_BANNER ad is created, added inside the layout's
					// adView with a top margin of 5 pixels, and loaded.
					try {
						AdView mAdView = new AdView(activity);
						mAdView.setAdSize(AdSize.FULL_BANNER);
						mAdView.setAdUnitId(activity
								.getString(R.string.ad_id_newspaper_list));
						adView = (AdView) activity
								.findViewById(R.id.adView);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						params.setMargins(0, 5, 0, 0);
						adView.setLayoutParams(params);
						adView.addView(mAdView);
						AdRequest mAdRequest = new AdRequest.Builder()
								.build();
						mAdView.loadAd(mAdRequest);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						adView = new AdView(activity);
						adView.setAdSize(AdSize.SMART_BANNER);
						adView.setAdUnitId(activity
								.getString(R.string.ad_id_newspaper_list));
						adView = (AdView) activity
								.findViewById(R.id.adView);
						AdRequest mAdRequest = new AdRequest.Builder()
								.build();
						adView.loadAd(mAdRequest);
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
		} else {
			try {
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// inflate the headlines list layout
		View rootView = inflater.inflate(R.layout.headlines_list, container,
				false);

		try {
			// initialise some data
			appData = getArguments().getStringArray("appData");
			sourceCode = appData[0];
			sourceTitle = appData[1];
			sourceUrl = appData[2];

		} catch (Exception e) {
			e.printStackTrace();
		}

		// set up the UI
		listView = (ListView) rootView.findViewById(R.id.lvHeadlinesList);
		listView.setOnItemClickListener(this);

		// Created with no looper argument, so it runs messages on the thread calling onCreateView,
		// the main thread, where views may be touched.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				// Every action is keyed by this string and compared case-insensitively; a message
				// without it does nothing.
				String data = msg.getData().getString("handler_has_message");

				// edit
				if (data != null && data.equalsIgnoreCase("edit")) {
					// Starts editing for this cacheKey; a later "edit_more_succeed" message
					// refetches the headlines.
					newspaperEditor.configure("newspaper-categories", cacheKey,
							"default", dbHelper, categoryDb, 0, handler);
				}

				// report
				if (data != null && data.equalsIgnoreCase("report")) {
					// Ads are hidden before the contact dialog opens.
					setAdsVisible(false);
					new ShareDialogHelper(activity)
							.showContactDialog(getString(R.string.label_problem_with)
									+ " " + sourceTitle + " (mozambique)");
				}

				// refresh
				if (data != null && data.equalsIgnoreCase("edit_more_succeed")) {
					fetchHeadlines();
				}

				// headlines fetched, show them
				if (data != null
						&& data.equalsIgnoreCase("fetch_headlines_succeeded")) {
					showCachedHeadlines();
				}

				if (data != null
						&& data.equalsIgnoreCase("fetch_headlines_failed")) {
					new MessageDialog(
							activity,
							getString(R.string.info_title_content),
							getString(R.string.info_message_error_newspaper_headlines_failed))
							.show();
				}

				// update sources

				if (data != null
						&& data.equalsIgnoreCase("initiate_sources_update")) {

					// Empties the list and sets an adapter over it, so no rows show while the
					// sources update.
					if (headlines != null && headlines.size() > 0) {
						headlines.clear();
					}

					adapter = new HeadlinesAdapter(headlines, activity,
							blockImages, handler);
					listView.setAdapter(adapter);

					progressDialog = new ProgressDialog(activity);
					progressDialog.setTitle(activity
							.getString(R.string.info_title_empty));
					progressDialog
							.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog
							.setMessage(activity
									.getString(R.string.info_message_updating_sources));
					progressDialog.show();

					// The progressDialog set above is the one the "sources_update_succeeded"
					// branch dismisses, so that message is expected only after this one.
					resetManager.startSourcesUpdate(handler);
				}

				if (data != null
						&& data.equalsIgnoreCase("sources_update_succeeded")) {

					// restart app
					progressDialog.dismiss();
					restartApp();
				}

			}
		};

		return rootView;
	}

	/**
	 * Needs a host that is an AppCompatActivity with a support action bar; the title is
	 * sourceTitle set in merriweather bold.
	 */
	void setupActionBar() {
		// action bar
		android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar();

		titleSpan = new SpannableString(sourceTitle);
		titleSpan.setSpan(new TypefaceSpan(activity, "merriweather_bold.ttf"),
				0, titleSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		actionBar.setTitle(titleSpan);

		// init headline
		selectedHeadline = new Headline();
		selectedHeadline.setSourceId("default");
		selectedHeadline.setTitle("default");
		selectedHeadline.setType("default");
		selectedHeadline.setLink("default");
		selectedHeadline.setImageUrl("default");
		selectedHeadline.setDate("default");
		selectedHeadline.setSourceName("default");
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		this.activity = getActivity();
		try {
			// If either cast fails, the exception is printed and both listeners are left null.
			articleListener = (OnArticleClickListener) activity;
			sourceListener = (OnSourceClickListener) activity;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Inflates only into an empty menu, so items already present are not added twice.
		if (!menu.hasVisibleItems()) {
			inflater.inflate(R.menu.actionbar_menu, menu);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	public void setAdsVisible(boolean visible) {
		// Offline, both ads are hidden whatever the argument. AdMob is paused and made INVISIBLE,
		// keeping its space, or made visible and resumed; AppBrain is toggled between VISIBLE and
		// GONE.
		if (isOnline()) {

			if (adProvider.equalsIgnoreCase("admob")) {
				if (adView != null && visible == true) {
					adView.setVisibility(View.VISIBLE);
					adView.resume();
				} else if (adView != null && visible == false) {
					adView.pause();
					adView.setVisibility(View.INVISIBLE);
				}

			} else {
				if (appBrainBanner != null && visible == true) {
					appBrainBanner.setVisibility(View.VISIBLE);
				} else if (appBrainBanner != null && visible == false) {
					appBrainBanner.setVisibility(View.GONE);
				}
			}

		} else {
			try {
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
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// Home finishes the host activity.
		case android.R.id.home:
			activity.finish();
			break;

		case R.id.action_refresh:
			// refresh headlines
			fetchHeadlines();
			break;

		case R.id.action_web:
			// Passes the placeholder headline to the listener first, then opens the source page.
			articleListener.onArticleClick(selectedHeadline);
			// open the source web page
			openWeb();
			break;

		case R.id.action_share:
			// Shares only when at least one headline is loaded.
			if (headlines.size() > 0) {
				shareHelper.shareSelectedItems(headlines);
			}
			break;

		default:
			// overflow
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	void onHeadlineClick(int position) {
		// Records the first visible row before any navigation.
		scrollPosition = listView.getFirstVisiblePosition();

		if (headlines.get(position).getType()
				.equalsIgnoreCase("sentox_mpapula_biblia_reglio")) {
			// A regional entry opens another HeadlinesActivity with sourceId, the combined title,
			// the type, sourceCode and sourceUrl in "appData".
			String[] appData = {
					headlines.get(position).getSourceId(),
					sourceTitle + " " + headlines.get(position).getTitle(),
					"sentox_mpapula_biblia_reglio", sourceCode, sourceUrl };
			Bundle bundle = new Bundle();
			bundle.putStringArray("appData", appData);
			Intent activityIntent = new Intent(activity,
					HeadlinesActivity.class);
			activityIntent.putExtras(bundle);
			startActivity(activityIntent);
		} else if (headlines.get(position).getType()
				.equalsIgnoreCase("sentox_mpapula_editus_reportus_plurius")) {
			// report
		} else {
			// With browserChoice above zero, the link opens externally when online and an error
			// shows when offline; otherwise two-pane mode passes the headline, and one-pane mode
			// passes cacheKey and the position.
			if (isOnline() && browserChoice > 0) {
				// use device default browser
				Uri uri = Uri.parse(headlines.get(position).getLink());
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} else if (!isOnline() && (browserChoice > 0)) {
				// we cant use the default browser
				new MessageDialog(
						activity,
						getString(R.string.info_title_connection_error),
						getString(R.string.info_message_error_no_internet))
						.show();
			} else {
				// show on title + web fragment presentation
				if (twoPane) {
					articleListener.onArticleClick(headlines.get(position));
				} else {
					// one pane mode
					sourceListener.onSourceClick(cacheKey, position);
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Loads only into an empty list, so a restart after a stop keeps the rows already shown.
		if (headlines.size() < 1) {
			loadHeadlines();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Background editing and loading are cancelled when the fragment stops.
		if (newspaperEditor != null) {
			newspaperEditor.cancelTasks();
		}
		if (headlineLoader != null) {
			headlineLoader.cancelAll();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// activity should be initialised already
		detailsContainer = (FrameLayout) activity
				.findViewById(R.id.fl_headlines_details_container);
		// The details container exists only in the two-pane layout.
		twoPane = detailsContainer != null
				&& detailsContainer.getVisibility() == View.VISIBLE;
		shareHelper = new ShareDialogHelper(activity);
		newspaperEditor = new NewspaperEditor(activity);
		headlineLoader = new HeadlineLoader(activity);
		resetManager = new AppResetManager(activity);
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// setupAds reads prefs, so prefs is assigned first; initSettings comes before the adapter
		// so that the blockImages setting reaches it.
		setupAds();
		setupActionBar();
		initSettings();

		headlines = new ArrayList<Headline>();
		// Starts with an empty adapter; onStart then loads because the list is empty.
		adapter = new HeadlinesAdapter(headlines, activity, blockImages,
				handler);
		listView.setAdapter(adapter);

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		onHeadlineClick(position);
	}

	@Override
	public void onResume() {
		super.onResume();
		setAdsVisible(true);
	}

	@Override
	public void onPause() {
		// Hides and pauses ads before the fragment pauses.
		setAdsVisible(false);
		super.onPause();
	}

	@Override
	public void onDestroy() {

		// Releases the AdMob view held in adView.
		if (adView != null) {
			adView.destroy();
		}

		super.onDestroy();
	}
}
