/*
 * Shows the headline list for one news category, chosen by the "appData" arguments, and keeps it
 * filled from a local cache and from background helpers. onActivityCreated builds the helpers,
 * sets up ads and the action bar, opens the databases and binds an empty list; onStart then calls
 * loadHeadlines, which shows cached rows and refreshes when online and the cache is stale. Helpers
 * report back through messageHandler with string codes, and the handler chains the next step:
 * categories, then sources, then headlines, then a redisplay from the cache. Taps on ordinary rows
 * go to the host activity through one of two listener interfaces, chosen by the two-pane layout.
 */
package nl.branotor.mocambique;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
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

public class CategoryHeadlinesFragment extends Fragment implements
        AdapterView.OnItemClickListener {

    /**
     * Host callback used in single-pane mode; it gets the resolved category name and the tapped
     * list position, not the Headline itself.
     */
    public interface OnCategoryItemListener {
        public void onArticleSelected(String category, int position);
    }

    /**
     * Host callback used in two-pane mode; it gets the tapped Headline object.
     */
    public interface OnHeadlineListener {
        public void openArticle(Headline headline);
    }

    private HeadlineLoader headlineFetcher;
    private NewspaperEditor newspaperEditor;
    private AppResetManager sourcesUpdater;
    private LocalSyncManager localSyncManager;
    private CategoryFetcher categoryFetcher;

    private OnHeadlineListener headlineListener;
    private OnCategoryItemListener categoryItemListener;

    private ListView listView;
    /**
     * showCachedHeadlines replaces this list with a new one from the cache, so a new adapter is
     * always built with it; onStart and onItemClick read whichever list is current.
     */
    private List<Headline> headlines;
    private HeadlinesAdapter adapter;
    private GeneralDatabaseHelper preferences;
    private HeadlinesDatabase headlineCache;
    private CategoryDatabase categoryStore;

    private ProgressDialog progressDialog;

    private Activity activity;
    private AdView adView;
    private AppBrainBanner appBrainBanner;
    private SpannableString titleSpan;

    /**
     * These keep the value "default" until onCreateView reads the arguments; with that key
     * resolveCategory matches nothing and returns "".
     */
    private String title = "default";
    private String categoryKey = "default";
    private String sourceKey = "default";
    private String[] appData;
    /**
     * Table names derived in setup: for key "sports", localCategory is "localsports" and
     * interCategory is "intersports"; for key "local" interCategory stays null, and for "inter"
     * localCategory stays null.
     */
    String localCategory, interCategory,
            currentCategory;
    /**
     * Set only as a side effect of resolveCategory and later passed to newspaperEditor.configure.
     */
    private int iconRes = 0;
    /**
     * blockImages and featuredCount keep these defaults unless setup finds a positive stored
     * setting.
     */
    private int blockImages = 0;
    private int featuredCount = 5;
    private int loadedCount = 0;
    private String adNetwork;
    private SharedPreferences prefs;

    private Handler messageHandler;
    /**
     * True only when the detail container exists in the host layout and is visible; set in
     * onActivityCreated before setupAds reads it.
     */
    boolean isTwoPane;
    FrameLayout detailContainer;

    public CategoryHeadlinesFragment() {

        // Without this, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Finishes the host and starts InitialisationActivity; the handler calls it once the sources
     * update reports success.
     */
    private void restartApp() {
        final Intent intent = new Intent(activity, InitialisationActivity.class);
        activity.finish();
        startActivity(intent);
    }

    /**
     * Maps a key case-insensitively to a category name and sets iconRes as a side effect. Two
     * hyphenated keys map to underscore forms, e.g. "life-fash" gives "life_fash". An unknown key
     * returns "" and leaves iconRes unchanged.
     */
    private String resolveCategory(final String key) {

        String category = "";

        if (key.equalsIgnoreCase("local")) {
            iconRes = R.drawable.ic_menu_country;
            category = "local";

        } else if (key.equalsIgnoreCase("inter")) {
            iconRes = R.drawable.ic_menu_international;
            category = "inter";

        } else if (key.equalsIgnoreCase("sports")) {
            iconRes = R.drawable.ic_menu_sports;
            category = "sports";

        } else if (key.equalsIgnoreCase("enter")) {
            iconRes = R.drawable.ic_menu_entertainment;
            category = "enter";

        } else if (key.equalsIgnoreCase("business")) {
            iconRes = R.drawable.ic_menu_business;
            category = "business";

        } else if (key.equalsIgnoreCase("tech")) {
            iconRes = R.drawable.ic_menu_technology;
            category = "tech";

        } else if (key.equalsIgnoreCase("crazy")) {
            iconRes = R.drawable.ic_menu_crazy_news;
            category = "crazy";

        } else if (key.equalsIgnoreCase("life-fash")) {
            iconRes = R.drawable.ic_menu_lifestyle;
            category = "life_fash";

        } else if (key.equalsIgnoreCase("health")) {
            iconRes = R.drawable.ic_menu_health;
            category = "health";

        } else if (key.equalsIgnoreCase("politics")) {
            iconRes = R.drawable.ic_menu_politics;
            category = "politics";

        } else if (key.equalsIgnoreCase("science-envi")) {
            iconRes = R.drawable.ic_menu_science;
            category = "science_envi";

        } else if (key.equalsIgnoreCase("diverse")) {
            iconRes = R.drawable.ic_menu_diverse;
            category = "diverse";
        }

        return category;
    }

    /**
     * Needs activity to be set, since it opens the three databases with it; it also derives the
     * category names every later fetch and cache lookup uses.
     */
    void setup() {

        preferences = new GeneralDatabaseHelper(activity);
        categoryStore = new CategoryDatabase(activity);
        headlineCache = new HeadlinesDatabase(activity);

        // A zero or negative stored value keeps the field default (0 images blocked, 5 featured).
        if (preferences.getSettingValue("block images") > 0) {
            blockImages = preferences.getSettingValue("block images");
        }

        if (preferences.getSettingValue("featured headlines count") > 0) {
            featuredCount = preferences
                    .getSettingValue("featured headlines count");
        }

        currentCategory = resolveCategory(categoryKey);

        // Only the non-"local" cases make sure the inter table exists, so later fetches can write
        // into it.
        if (categoryKey.equalsIgnoreCase("local")) {

            localCategory = resolveCategory(categoryKey);

        } else if (categoryKey.equalsIgnoreCase("inter")) {
            interCategory = resolveCategory(categoryKey);
            if (!categoryStore.tableExists(interCategory)) {
                categoryStore.createTable(interCategory);
            }
        } else {
            // Mixed categories get both prefixed names, e.g. key "tech" gives "localtech" and
            // "intertech".
            localCategory = "local" + resolveCategory(categoryKey);
            interCategory = "inter" + resolveCategory(categoryKey);

            if (!categoryStore.tableExists(interCategory)) {
                categoryStore.createTable(interCategory);
            }
        }
    }

    /**
     * Compares now with the last fetch time stored under currentCategory; 1_800_000 ms is 30
     * minutes. Example: stored 10:00, now 10:31 gives 31 minutes, which is over 30, so the cache
     * is stale.
     */
    boolean isCacheStale() {
        return (Calendar.getInstance().getTimeInMillis() - preferences
                .getTimeKeeperValue(currentCategory)) > 1_800_000;
    }

    /**
     * Online with cached rows shows them and refreshes only if stale; online without rows
     * refreshes; offline with rows shows them; offline without rows shows an error dialog.
     */
    void loadHeadlines() {

        if (isNetworkAvailable()) {

            if (headlineCache.countHeadlines(currentCategory) > 0) {

                showCachedHeadlines();

                if (isCacheStale()) {
                    refreshHeadlines();
                }
            } else {
                refreshHeadlines();
            }
        } else {

            if (headlineCache.countHeadlines(currentCategory) > 0) {
                showCachedHeadlines();
            } else {
                new ErrorDialog(activity,
                        getString(R.string.info_title_connection_error),
                        getString(R.string.info_message_error_no_internet_no_old_articles))
                        .show();
            }
        }
    }

    /**
     * Refresh runs in stages: if the "local" table is missing or empty, localSyncManager fetches
     * categories first; else, if "inter" is missing or empty, categoryFetcher fetches sources;
     * only when both hold a row are headlines fetched at once. Results come back to
     * messageHandler, which continues the chain.
     */
    void refreshHeadlines() {

        if (isNetworkAvailable()) {

            if (categoryStore.tableExists("local") == true
                    && categoryStore.getCategories("local")
                            .size() >= 1) {
                
                if (categoryStore.tableExists("inter") == true && categoryStore.getCategories("inter").size() >= 1) {
                  fetchHeadlines();
                } else {
                    categoryFetcher.fetchSources(categoryStore,
                            messageHandler);
                }
            } else {

                localSyncManager.fetchCategories(categoryStore, messageHandler);
            }
        } else {
            new MessageDialog(activity,
                    getString(R.string.info_title_connection_error),
                    getString(R.string.info_message_error_no_internet)).show();
        }
    }

    /**
     * Passes every derived name; the loader reports fetch_headlines_succeeded or
     * fetch_headlines_failed through the handler.
     */
    void fetchHeadlines() {

        headlineFetcher.loadCategoryHeadlines(preferences, categoryStore,
                headlineCache, categoryKey, localCategory, interCategory,
                currentCategory, featuredCount, messageHandler);
    }

    /**
     * Reads the rows for currentCategory from the cache and binds a fresh adapter; any exception
     * is only printed and the list view keeps its old adapter.
     */
    void showCachedHeadlines() {

        try {
            headlines.clear();
            headlines = headlineCache.getHeadlines(currentCategory);

            adapter = new HeadlinesAdapter(headlines, activity, blockImages,
                    messageHandler);
            listView.setAdapter(adapter);

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when there is an active network that is connected or connecting.
     */
    public boolean isNetworkAvailable() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo()
                        .isConnectedOrConnecting();
    }

    /**
     * Reads the "ad_head" preference, default "admob"; any other value takes the non-AdMob branch.
     * prefs must be assigned first, which onActivityCreated does just before calling this.
     */
    public void setupAds() {

        adNetwork = prefs.getString("ad_head", "admob");

        appBrainBanner = (AppBrainBanner) activity
                .findViewById(R.id.adViewAB);

        adView = (AdView) activity.findViewById(R.id.adView);

        if (adNetwork.equalsIgnoreCase("appbrain")) {
            AppBrain.init(activity);
        }

        if (isNetworkAvailable()) {

            if (adNetwork.equalsIgnoreCase("admob")) {

                if (appBrainBanner != null) {
                    appBrainBanner.setVisibility(View.GONE);
                }

                adView.setVisibility(View.VISIBLE);

                // In two-pane mode a new full banner is added as a child of the layout's adView,
                // which gets full width and a 5 pixel top margin.
                if (isTwoPane) {

                    // In two-pane mode a full banner is added into the ad container
                    try {
                        AdView bannerView = new AdView(activity);
                        bannerView.setAdSize(AdSize.FULL_BANNER);
                        bannerView.setAdUnitId(activity
                                .getString(R.string.ad_id_inter_local_list));
                        adView = (AdView) activity
                                .findViewById(R.id.adView);
                        LinearLayout.LayoutParams adLayoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);

                        adLayoutParams.setMargins(0, 5, 0, 0);

                        adView.setLayoutParams(adLayoutParams);

                        adView.addView(bannerView);

                        AdRequest adRequest = new AdRequest.Builder().build();
                        bannerView.loadAd(adRequest);

                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    // The ad request is loaded into the adView found in the layout, the same view
                    // onResume, onPause and onDestroy later act on.
                    try {
                        adView = new AdView(activity);
                        adView.setAdSize(AdSize.SMART_BANNER);
                        adView.setAdUnitId(activity
                                .getString(R.string.ad_id_inter_local_list));
                        adView = (AdView) activity
                                .findViewById(R.id.adView);

                        AdRequest adRequest = new AdRequest.Builder().build();
                        adView.loadAd(adRequest);

                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }

            } else {

                // Non-AdMob network: the AdMob view is hidden and the other banner shown.
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }

                appBrainBanner.setVisibility(View.VISIBLE);
            }

        } else {

            // Offline both banners are hidden; a missing view only prints an exception.
            try {

                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }

                if (appBrainBanner != null) {
                    appBrainBanner.setVisibility(View.GONE);
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Builds the list view and the handler for background task messages
    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.headlines_list, container,
                false);

        try {
            appData = getArguments().getStringArray("appData");
            title = appData[0];
            categoryKey = appData[1];
            sourceKey = appData[2];

        } catch (Exception e) {
            e.printStackTrace();
        }

        listView = (ListView) view.findViewById(R.id.lvHeadlinesList);
        listView.setOnItemClickListener(this);

        // Created on the main thread here, so helper messages are handled on the UI thread. Each
        // code is checked by its own if; codes are distinct, so one message runs one branch.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {

                final String value = msg.getData().getString(
                        "handler_has_message");

                if (value != null) {

                    // The edition type is "local" or "inter" for those keys and "inter-local" for
                    // every other category.
                    if (value.equalsIgnoreCase("edit")) {

                        String editionType = "";

                        if (categoryKey.equalsIgnoreCase("local")) {
                            editionType = "local";
                        } else if (categoryKey.equalsIgnoreCase("inter")) {
                            editionType = "inter";
                        }
                        else {
                            editionType = "inter-local";
                        }

                        newspaperEditor.configure(editionType, localCategory,
                                interCategory, preferences, categoryStore,
                                iconRes, messageHandler);
                    }

                    // Both this code and the two inter-sources outcomes go straight to the
                    // headline fetch, so a failed sources fetch still tries headlines.
                    if (value.equalsIgnoreCase("edit_more_succeed")) {
                        fetchHeadlines();
                    }

                    if (value.equalsIgnoreCase("fetch_inter_sources_succeeded")) {
                        fetchHeadlines();
                    }

                    if (value.equalsIgnoreCase("fetch_inter_sources_failed")) {
                        fetchHeadlines();
                    }

                    // Success and failure of the local categories fetch both run the same inter
                    // check as refreshHeadlines.
                    if (value
                            .equalsIgnoreCase("fetch_local_categories_succeeded")) {

                        if (categoryStore.tableExists("inter") == true && categoryStore.getCategories("inter").size() >= 1) {
                          fetchHeadlines();
                        } else {
                            categoryFetcher.fetchSources(categoryStore,
                                    messageHandler);
                        }
                    }

                    if (value
                            .equalsIgnoreCase("fetch_local_categories_failed")) {

                        if (categoryStore.tableExists("inter") == true && categoryStore.getCategories("inter").size() >= 1) {
                          fetchHeadlines();
                        } else {
                            categoryFetcher.fetchSources(categoryStore,
                                    messageHandler);
                        }
                    }

                    // The loader has written into the cache, so the list is redrawn from there.
                    if (value.equalsIgnoreCase("fetch_headlines_succeeded")) {
                        showCachedHeadlines();
                    }

                    if (value.equalsIgnoreCase("fetch_headlines_failed")) {
                        new MessageDialog(activity, getString(R.string.info_title_content),
                                getString(R.string.info_message_content_unavailable)).show();
                    }

                    // Empties the list, shows a spinner dialog and starts the sources update;
                    // success restarts the app, and onStop cancels the dialog.
                    if (value.equalsIgnoreCase("initiate_sources_update")) {

                        if (headlines != null && headlines.size() > 0) {
                            headlines.clear();
                        }

                        adapter = new HeadlinesAdapter(headlines, activity,
                                blockImages, messageHandler);
                        listView.setAdapter(adapter);

                        progressDialog = new ProgressDialog(activity);
                        progressDialog.setTitle(activity
                                .getString(R.string.info_title_empty));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setMessage(activity
                                .getString(R.string.info_message_updating_sources));
                        progressDialog.show();

                        sourcesUpdater.startSourcesUpdate(messageHandler);
                    }

                    if (value.equalsIgnoreCase("sources_update_succeeded")) {
                        restartApp();
                    }
                }
            }
        };

        return view;
    }

    /**
     * The host must be an AppCompatActivity or the cast throws; the title uses the project's
     * TypefaceSpan over its whole length.
     */
    void setupActionBar() {

        final android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) activity)
                .getSupportActionBar();

        titleSpan = new SpannableString(title);
        titleSpan.setSpan(new TypefaceSpan(activity, "merriweather_bold.ttf"),
                0, titleSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        actionBar.setTitle(titleSpan);
    }

    // Keeps the host activity and its listener callbacks
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // The host is taken from getActivity rather than the context argument.
        activity = getActivity();
        // The host must implement both interfaces; a failed cast is only printed, and a listener
        // not assigned stays null for onItemClick.
        try {
            headlineListener = (OnHeadlineListener) activity;
            categoryItemListener = (OnCategoryItemListener) activity;
        } catch (final ClassCastException cce) {
            cce.printStackTrace();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu,
            final MenuInflater inflater) {

        // Inflates only into a menu with no visible items, so a menu the host already filled is
        // not inflated twice.
        if (!menu.hasVisibleItems()) {
            inflater.inflate(R.menu.actionbar_menu, menu);
        }

        // The web action is hidden on the list screen.
        menu.findItem(R.id.action_web).setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Uses the adNetwork value set by setupAds: AdMob views are resumed or paused with their
     * visibility, the other banner is only shown or hidden.
     */
    public void setAdsVisible(boolean isVisible) {

        appBrainBanner = (AppBrainBanner) activity
                .findViewById(R.id.adViewAB);
        adView = (AdView) activity.findViewById(R.id.adView);

        if (isNetworkAvailable()) {

            if (adNetwork.equalsIgnoreCase("admob")) {

                if (adView != null && isVisible) {
                    adView.setVisibility(View.VISIBLE);
                    adView.resume();
                } else if (adView != null && !isVisible) {
                    adView.pause();
                    adView.setVisibility(View.INVISIBLE);
                }
            } else {

                if (appBrainBanner != null && isVisible) {
                    appBrainBanner.setVisibility(View.VISIBLE);
                } else if (appBrainBanner != null && !isVisible) {
                    appBrainBanner.setVisibility(View.GONE);
                }
            }
        } else {

            // Offline, either view being missing is caught and printed.
            try {
                adView.setVisibility(View.GONE);
                appBrainBanner.setVisibility(View.GONE);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean hasFired = true;
        switch (item.getItemId()) {

        case android.R.id.home:
            activity.finish();
            break;

        case R.id.action_refresh:
            refreshHeadlines();
            break;

        case R.id.action_share:
            // Shares every headline currently loaded, not a selection.
            if (headlines.size() > 0) {
                new ShareDialogHelper(activity).shareSelectedItems(headlines);
            }
            break;

        default:
            hasFired = super.onOptionsItemSelected(item);
            break;
        }
        return hasFired;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Loads only when the list is empty, so returning to a filled list does not reload; the
        // list must already exist from onActivityCreated.
        if (headlines.size() < 1) {
            loadHeadlines();
        }
    }

    // Cancels running background tasks
    @Override
    public void onStop() {
        // Cancels each helper's work and the progress dialog, so no callbacks or dialogs outlive
        // the stop.
        super.onStop();

        if (newspaperEditor != null) {
            newspaperEditor.cancelTasks();
        }
        if (categoryFetcher != null) {
            categoryFetcher.cancel();
        }
        if (headlineFetcher != null) {
            headlineFetcher.cancelAll();
        }
        if (sourcesUpdater != null) {
            sourcesUpdater.cancelTasks();
        }

        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {

        // The detail container exists only in the two-pane layout.
        detailContainer = (FrameLayout) activity
                .findViewById(R.id.fl_headlines_details_container);
        isTwoPane = detailContainer != null
                && detailContainer.getVisibility() == View.VISIBLE;

        newspaperEditor = new NewspaperEditor(activity);
        localSyncManager = new LocalSyncManager(activity);
        categoryFetcher = new CategoryFetcher(activity);
        headlineFetcher = new HeadlineLoader(activity);

        sourcesUpdater = new AppResetManager(activity);

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Ads and the action bar come first, setup() then opens the databases, and only after that
        // is the empty list bound; headlines must exist before onStart() reads its size.
        setupAds();

        setupActionBar();

        setup();

        headlines = new ArrayList<>();

        adapter = new HeadlinesAdapter(headlines, activity, blockImages,
                messageHandler);
        listView.setAdapter(adapter);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View clickedView,
            final int position, final long id) {

        // Rows whose type equals one of the five listed strings are not opened; any other row is.
        if (!headlines.get(position).getType().equalsIgnoreCase("sentox_mpapula_biblia_inter")
                && !headlines.get(position).getType()
                        .equalsIgnoreCase("sentox_mpapula_biblia_local")
                && !headlines.get(position).getType()
                        .equalsIgnoreCase("sentox_mpapula_editus_reportus_plurius")
                && !headlines.get(position).getType()
                        .equalsIgnoreCase("sentox_mpapula_editus_plurius")
                && !headlines.get(position).getType()
                        .equalsIgnoreCase("sentox_mpapula_reportus")) {

            if (isTwoPane) {
                headlineListener.openArticle(headlines.get(position));
            } else {
                categoryItemListener.onArticleSelected(currentCategory, position);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Ads resume with the fragment and pause in onPause.
        setAdsVisible(true);

    }

    @Override
    public void onPause() {

        setAdsVisible(false);

        super.onPause();

    }

    @Override
    public void onDestroy() {

        // Releases the AdMob view when the fragment is destroyed.
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

}
