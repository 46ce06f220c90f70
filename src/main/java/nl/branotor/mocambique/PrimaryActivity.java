package nl.branotor.mocambique;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The activity implements the source list's item listener directly; the drawer list uses the
 * separate DrawerItemListener, so the two click streams never share a position space.
 */
@SuppressWarnings("deprecation")
public class PrimaryActivity extends android.support.v7.app.AppCompatActivity implements
        AdapterView.OnItemClickListener {

    // ============= Fields

    // Layout

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private RelativeLayout slideMenu;
    // ActionBarDrawerToggle indicates the presence of Navigation Drawer in the
    // action bar
    private ActionBarDrawerToggle drawerToggle;
    private CharSequence defaultTitle;
    private CharSequence currentTitle;
    private String[] drawerTitles;
    private SpannableString titleSpan;

    private ShareDialogHelper appActions;
    // Shared preferences (for navigation drawer learned check)
    private SharedPreferences preferences;
    private TextView greetingView;
    private boolean drawerLearned;
    private int drawerCloseCount;

    private ListView listView;
    private GridView gridView;
    private boolean isTablet;

    // Content manager

    private LocalSyncManager sourceFetcher;
    private int selectedIndex = 0;
    /**
     * Rebuilt in onStart as user-table sources followed by app-table sources; list and grid
     * positions index straight into this order.
     */
    private List<FeedSource> sources;
    private GeneralDatabaseHelper database;
    private CategoryDatabase categoryStore;
    private HeadlinesDatabaseHelper articleStore;
    private int firstVisiblePosition = 0;
    private Handler handler;
    private NewspaperEditor contentUpdater;
    /**
     * Prefixed to a source ID to name its cache table, for example ID "12" gives the table
     * "source12".
     */
    private String xmlSrcPrepend = "source";

    // Shared preference fields

    /**
     * User's browser choice: 0 opens websites in the in-app viewer, a value
     * above 0 opens them in the default device browser.
     */
    private int browserChoice = 0;

    /**
     * User's preference for news viewing: 0 shows headlines, a value above 0
     * opens the website.
     */
    private int headlinesVsWebsite = 0;

    // Typeface

    /**
     * General font (no frills)
     */
    Typeface typeface;

    // ============= Helper methods

    /**
     * Checks if the user repository of newspapers or the app repository of
     * newspapers has at least one entry and then hands the repositories to
     * the newspaper editor.
     */
    private void refreshNewspapers() {
        // The editor is configured only when at least one of the two newspaper tables holds a row;
        // with both empty the edit action does nothing.
        if (database.countNewsPosts("db_np_user_table") > 0
                || database.countNewsPosts("db_np_app_table") > 0) {
            contentUpdater.configure("newspapers", "db_np_app_table",
                    "default", database, categoryStore,
                    R.drawable.ic_menu_news, handler);
        }
    }

    /**
     * Shows newspaper headlines in the Headlines Newspaper Activity
     *
     * @param id        The source ID.
     * @param name      The name of the source.
     * @param xmlSource The xml source url for the feed.
     */
    public void openNewspaper(String id, String name, String xmlSource) {

        try {

            // This array has three elements, while openHeadlines sends five under the same
            // "appData" key, so the receiving activities read different layouts.
            String[] data = new String[]{id, name, xmlSource};

            Bundle bundle = new Bundle();
            bundle.putStringArray("appData", data);

            Intent intent = new Intent(this,
                    HeadlinesNewspaperActivity.class);

            // Set/pass data to intent
            intent.putExtras(bundle);

            // Start the child activity
            startActivity(intent);

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Opens the given data in the web view activity, or notifies the user
     * when there is no connectivity
     */
    public void openWebView(String[] data) {
        // Only the connectivity check gates the launch; the data array is passed through as given.
        if (isNetworkConnected()) {
            Bundle bundle = new Bundle();
            bundle.putStringArray("appData", data);

            Intent intent = new Intent(this,
                    WebViewActivity.class);

            // set data to intent
            intent.putExtras(bundle);

            // Start the child activity
            startActivity(intent);
        } else {
            // No connectivity so notify user
            MessageDialog messageDialog = new MessageDialog(PrimaryActivity.this,
                    getString(R.string.info_title_connection_error),
                    getString(R.string.info_message_error_no_internet));
            messageDialog.show();
        }

    }

    // ============= Drawer

    /**
     * Handles user interaction with regards to the drawer list items
     *
     * @param position The position of the item/option tapped/clicked.
     */
    public void selectDrawerItem(int position) {
        // Any index not listed below, including 1, falls to the default case, so only the item
        // check and this drawer call run.
        drawerList.setItemChecked(position, true);
        drawerLayout.closeDrawer(slideMenu);

        // Cases must match the order of drawerTitles built in onCreate: 0 social, 2 to 13 news
        // categories, 14 events, 15 weather, 16 settings, 17 rate, 18 share, 19 exit.
        switch (position) {

            case 0:

                ShareDialogHelper socialDialog = new ShareDialogHelper(
                        PrimaryActivity.this);
                socialDialog.showSocialDialog();

                break;

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:

                openNewsCategory(position);

                break;

            case 14:

                String[] dataEvents = new String[]{"sentox_events",
                        getEventsSource()};
                openWebView(dataEvents);

                break;

            case 15:

                String[] dataWeather = new String[]{"sentox_weather",
                        getWeatherSource()};
                openWebView(dataWeather);
                break;


            case 16:

                Intent settingsIntent = new Intent(this,
                        SettingsActivity.class);
                startActivity(settingsIntent);

                break;

            case 17:

                appActions.rateApp();
                break;

            case 18:

                appActions.shareApp();
                break;

            case 19:

                finish();
                break;

            default:
                break;

        }

    }

    /**
     * Shows a newspaper in the headlines viewer
     *
     * @param id      The feed ID
     * @param name    A name for feed to be displayed on title bar instead of
     *                "headlines".
     * @param xmlLink The xml link for feed.
     */
    public void openHeadlines(String id, String name, String xmlLink) {

        try {

            // The ID appears twice, at index 0 and index 3, with "single" marking this as a
            // one-feed request.
            String[] data = new String[]{id, name, "single", id, xmlLink};

            Bundle bundle = new Bundle();
            bundle.putStringArray("appData", data);

            Intent intent = new Intent(this,
                    HeadlinesActivity.class);

            // Set/pass data to intent
            intent.putExtras(bundle);

            // Start the child activity
            startActivity(intent);

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Shows the headlines of the news category that belongs to the drawer
     * position.
     */
    public void openNewsCategory(int position) {

        // A position outside 2 to 13 leaves both name and ID as "no name" and the
        // headlines activity still starts.
        String dataName = "no name";
        String dataID = "no name";

        if (position == 2) {

            dataName = getString(R.string.label_news);
            dataID = "local";

        } else if (position == 3) {

            dataName = getString(R.string.label_international);
            dataID = "inter";

        } else if (position == 4) {

            dataName = getString(R.string.label_sports);
            dataID = "sports";

        } else if (position == 5) {

            dataName = getString(R.string.label_entertainment);
            dataID = "enter";

        } else if (position == 6) {

            dataName = getString(R.string.label_business);
            dataID = "business";

        } else if (position == 7) {

            dataName = getString(R.string.label_technology);
            dataID = "tech";

        } else if (position == 8) {

            dataName = getString(R.string.label_crazynews);
            dataID = "crazy";

        } else if (position == 9) {

            dataName = getString(R.string.label_lifestyle);
            dataID = "life-fash";

        } else if (position == 10) {

            dataName = getString(R.string.label_health);
            dataID = "health";

        } else if (position == 11) {

            dataName = getString(R.string.label_politics);
            dataID = "politics";

        } else if (position == 12) {

            dataName = getString(R.string.label_science);
            dataID = "science-envi";

        } else if (position == 13) {

            dataName = getString(R.string.label_diverse);
            dataID = "diverse";

        }

        // The third element is a fixed marker sent with every category request.
        String[] dataCat = new String[]{dataName, dataID,
                "sentox_mpapula_biblia_categoria_specificus"};

        Bundle bundle = new Bundle();
        bundle.putStringArray("appData", dataCat);

        Intent intent = new Intent(this,
                HeadlinesActivity.class);

        // Set/pass data to intent
        intent.putExtras(bundle);

        // Start the child activity
        startActivity(intent);

    }

    /**
     * Reads sources by position, so the adapter must be built from the same list, in the same
     * order, as sources.
     */
    void openSourceAt(int position) {

        // Remember first visible position
        if (isTablet) {

            firstVisiblePosition = gridView.getFirstVisiblePosition();

        } else {

            firstVisiblePosition = listView.getFirstVisiblePosition();

        }

        try {

            // The user's website preference wins over the source type: with both settings above 0
            // every source opens in the device browser, even RSS ones.
            if (headlinesVsWebsite > 0 && browserChoice > 0) {

                Uri uri = Uri.parse(sources.get(position).getLink());
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        uri);
                startActivity(intent);

            } else if ((headlinesVsWebsite > 0 && browserChoice == 0)
                    || sources.get(position).getType()
                    .equalsIgnoreCase("no rss")) {

                String[] data = new String[]{
                        sources.get(position).getTitle(),
                        sources.get(position).getLink()};

                openWebView(data);

            } else if (sources.get(position).getType().equalsIgnoreCase("single")) {

                // With no cached table yet, articles are fetched first; the handler's success
                // message then calls openSourceAt(selectedIndex) again, which finds the table and
                // opens headlines. onItemClick sets selectedIndex before this call, which keeps
                // that retry on the same source.
                if (!categoryStore.tableExists(xmlSrcPrepend
                        + sources.get(position).getId())) {

                    sourceFetcher.fetchSourceCategories(categoryStore, articleStore,
                            sources.get(position).getId(), handler);

                } else {

                    openHeadlines(sources.get(position).getId(),
                            sources.get(position).getTitle(),
                            sources.get(position).getLink());

                }

            } else if (sources.get(position).getType().equalsIgnoreCase("multi")) {

                // Same fetch-then-retry path as single sources, but a cached multi source opens
                // the newspaper view.
                if (!categoryStore.tableExists(xmlSrcPrepend
                        + sources.get(position).getId())) {

                    sourceFetcher.fetchSourceCategories(categoryStore, articleStore,
                            sources.get(position).getId(), handler);

                } else {

                    openNewspaper(sources.get(position).getId(),
                            sources.get(position).getTitle(),
                            sources.get(position).getLink());

                }

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Retrieves the weather link using the device language
     *
     * @return The weather link using the device language
     */
    public String getWeatherSource() {
        // Only the language code is used, for example "pt", not the region.
        String deviceLanguage = getResources().getConfiguration().locale
                .getLanguage();
        return database.getWeatherLink(deviceLanguage);
    }

    /**
     * Retrieves events source URL using the device's language setting.
     *
     * @return The events URL based on the user's device language setting.
     */
    public String getEventsSource() {
        String deviceLanguage = getResources().getConfiguration().locale
                .getLanguage();
        return database.getEventLink(deviceLanguage);
    }

    /**
     * Checks whether the device has some form of connectivity and is (online)
     * and able to receive and transmit data.
     *
     * @return True (if the device is online) and false (if the device is not
     * online).
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A null active network means no connectivity; a network that is still connecting counts
        // as connected.
        return cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    // ============= OnEvent handlers

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Pass changes in config. params to drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.primary_activity);

        // Initialize shared preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Both values persist across launches and together decide whether the drawer opens by
        // itself on start.
        drawerLearned = preferences.getBoolean(
                "navigation_drawer_learned", false);
        drawerCloseCount = preferences.getInt(
                "navigation_drawer_close_count", 0);

        appActions = new ShareDialogHelper(this);

        contentUpdater = new NewspaperEditor(this);

        listView = (ListView) findViewById(R.id.lvNewsPapers);
        gridView = (GridView) findViewById(R.id.gvNewsPapers);

        // The grid exists and is visible only in the tablet layout; otherwise the list is used, so
        // each layout must provide the view that the other branch relies on.
        if (gridView == null) {
            isTablet = false;
        } else {
            isTablet = gridView.getVisibility() == View.VISIBLE;
        }

        if (isTablet) {

            gridView.setOnItemClickListener(this);

        } else {

            listView.setOnItemClickListener(this);

        }

        // Apply default, no frills typeface
        typeface = Typeface.createFromAsset(getAssets(),
                "fonts/merriweather_regular.ttf");

        // Initialize collection of drawer titles
        drawerTitles = new String[]{getString(R.string.label_social),
                getString(R.string.label_local),
                getString(R.string.label_news),
                getString(R.string.label_international),
                getString(R.string.label_sports),
                getString(R.string.label_entertainment),
                getString(R.string.label_business),
                getString(R.string.label_technology),
                getString(R.string.label_crazynews),
                getString(R.string.label_lifestyle),
                getString(R.string.label_health),
                getString(R.string.label_politics),
                getString(R.string.label_science),
                getString(R.string.label_diverse),
                getString(R.string.label_events),
                getString(R.string.label_weather),
                getString(R.string.label_settings),
                getString(R.string.label_rate),
                getString(R.string.label_share),
                getString(R.string.label_exit)};

        // Initialize title states
        currentTitle = defaultTitle = getTitle();

        // Get the drawer layout view
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        slideMenu = (RelativeLayout) findViewById(R.id.rl_slidemenu);
        greetingView = (TextView) findViewById(R.id.tvSlideMenuTitle);
        // Set the font of the greeting view
        greetingView.setTypeface(typeface);

        // Load the source registry (and store the size)
        SourceRegistry.load(this);
        // One item label per registry entry, numbered from 1, for example three entries give "1",
        // "2", "3".
        final String[] items = new String[SourceRegistry.entries.size()];

        // Populate the items array with the item numbers
        for (int i = 0; i < items.length; i++) {

            items[i] = Integer.toString(i + 1);

        }

        // Initialize drawer adapter
        DrawerAdapter adapter = new DrawerAdapter(this, items, drawerTitles);
        // Set the adapter for the list view
        drawerList.setAdapter(adapter);
        // Set the list's click listener
        drawerList.setOnItemClickListener(new DrawerItemListener());

        // Set the custom drop shadow to be displayed
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
                GravityCompat.START);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setTitle(getResources().getString(R.string.app_name));

        // Set the toggle state for the navigation drawer
        drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout, R.drawable.ic_menu_drawer,
                R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {

                // Written once; after this the drawer is never opened automatically again.
                if (!drawerLearned) {

                    drawerLearned = true;
                    preferences.edit()
                            .putBoolean("navigation_drawer_learned",
                                    true).apply();

                }

                Calendar c = Calendar.getInstance();
                int timeOfDay = c.get(Calendar.HOUR_OF_DAY);

                // Hours 0 to 11 give the morning greeting, 12 to 17 the afternoon one, 18 to 23
                // the evening one; for example 17:59 is afternoon and 18:00 is evening.
                if (timeOfDay >= 0 && timeOfDay < 12) {

                    greetingView.setText(getString(R.string.greetings_morning)
                            + " " + getString(R.string.greetings_fun));

                } else if (timeOfDay >= 12 && timeOfDay < 18) {

                    greetingView.setText(getString(R.string.greetings_afternoon)
                            + " " + getString(R.string.greetings_fun));

                } else {

                    greetingView.setText(getString(R.string.greetings_evening)
                            + " " + getString(R.string.greetings_fun));

                }

                setTitle(defaultTitle);

                PrimaryActivity.this.supportInvalidateOptionsMenu();

            }

            @Override
            public void onDrawerClosed(View drawerView) {

                greetingView.setText(R.string.greetings_fun);
                setTitle(currentTitle);

                PrimaryActivity.this.supportInvalidateOptionsMenu();

                // Capped at 3 so the preference stops being rewritten after the third close.
                if (drawerCloseCount < 3) {

                    drawerCloseCount++;
                    preferences.edit()
                            .putInt("navigation_drawer_close_count",
                                    drawerCloseCount).apply();

                }

            }

        };

        // Set the drawer toggle as the drawer listener
        drawerLayout.setDrawerListener(drawerToggle);

        // Only on a fresh start; after recreation the saved state keeps the earlier selection.
        if (savedInstanceState == null) {

            selectDrawerItem(1);

        }

        // Show pull-down drawer after first install if it has not been drawn
        if (!drawerLearned && savedInstanceState == null) {

            if (drawerCloseCount < 3) {

                drawerLayout.openDrawer((RelativeLayout) findViewById(R.id.rl_slidemenu));

            }

        }

        // Content manager

        sourceFetcher = new LocalSyncManager(PrimaryActivity.this);

        // Created last in onCreate, so fetches started from a click or the edit menu always find
        // it set.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                // Messages carry their result under "handler_has_message"; a message without it is
                // ignored.
                String result = msg.getData().getString(
                        "handler_has_message");
                if (result != null) {

                    if (result
                            .equalsIgnoreCase("fetch_local_source_categories_succeeded")) {

                        openSourceAt(selectedIndex);

                    }

                    if (result
                            .equalsIgnoreCase("fetch_local_source_categories_failed")) {

                        // Prompt user because connection failed while fetching
                        // news source articles

                        if (!isNetworkConnected()) {

                            MessageDialog messageDialog = new MessageDialog(
                                    PrimaryActivity.this,
                                    getString(R.string.info_title_connection_error),
                                    getString(R.string.info_message_error_no_internet_no_old_articles));
                            messageDialog.show();

                        } else {

                            // Check for the view mode
                            if (headlinesVsWebsite > 0
                                    && browserChoice > 0) {

                                // Go directly to website in external viewer
                                Uri uri = Uri.parse(sources.get(selectedIndex).getLink());
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        uri);
                                startActivity(intent);

                            } else {
                                // Go directly to website in internal viewer

                                String[] data = new String[]{
                                        sources.get(selectedIndex).getTitle(),
                                        sources.get(selectedIndex).getLink()};

                                openWebView(data);

                            }

                        }

                    }

                    // After the newspaper editor succeeds, onStart is rerun to reload sources and
                    // rebuild the adapter.
                    if (result
                            .equalsIgnoreCase("edit_more_succeed")) {

                        // Reload the sources
                        onStart();

                    }

                }

            }

        };

    }

    /**
     * Called when creating the options menu first time this activity is shown.
     *
     * @param menu The menu that is displayed when the option menu button is
     *             pressed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Load default menu (from XML resource) file
        MenuInflater menuInflater = getMenuInflater();
        menuInflater
                .inflate(R.menu.actionbar_menu_prime, menu);

        return super.onCreateOptionsMenu(menu);

    }

    /**
     * Bridges and delegates action to be taken for item in adapter view position
     *
     * @param position The position of the item movement change
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        selectedIndex = position;

        openSourceAt(position);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            // The MENU key, show drawer list also
            case KeyEvent.KEYCODE_MENU:
                // The MENU key toggles the drawer and is always reported as handled.
                if (drawerLayout.isDrawerOpen(slideMenu)) {
                    drawerLayout.closeDrawer(slideMenu);
                } else {
                    drawerLayout.openDrawer(slideMenu);
                }
                handled = true;
                break;

            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    /**
     * Overrides the onOptionsItemSelected method to provide custom menu
     * functions
     *
     * @param item method parameter is taken as the particular menu item which
     *             may be tapped
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Pass the event to ActionBarDrawerToggle first, if it returns
        // true, then it has handled the app icon touch event
        if (!drawerToggle.onOptionsItemSelected(item)) {

            // Check for edit newspaper categories
            if (item.getItemId() == R.id.action_edit) {
                refreshNewspapers();
            } else {
                // Handle all remaining menu events
                handled = super.onOptionsItemSelected(item);
            }

        }

        return handled;

    }

    /**
     * Syncs the toggle state after onRestoreInstanceState has occurred
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        drawerToggle.syncState();

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when the activity starts. Reads the view settings, loads the
     * user and app newspaper sources and shows them in the gridview or
     * listview, whichever layout is showing.
     */
    @Override
    protected void onStart() {

        super.onStart();

        // onStart runs on every return to the foreground, so each helper is created only once and
        // then reused.
        if (database == null) {

            database = new GeneralDatabaseHelper(this);

        }

        if (categoryStore == null) {

            categoryStore = new CategoryDatabase(this);

        }

        if (articleStore == null) {

            articleStore = new HeadlinesDatabaseHelper(this);

        }

        browserChoice = database.getSettingValue("browser choice");

        headlinesVsWebsite = database.getSettingValue("headlines vs website");

        try {

            sources = new ArrayList<FeedSource>();
            List<FeedSource> appSources = database
                    .getVisibleNewsPosts("db_np_app_table");
            // User sources come first and app sources follow them, which fixes the positions
            // openSourceAt reads.
            sources = database
                    .getVisibleNewsPosts("db_np_user_table");
            sources.addAll(appSources);

            if (sources.size() < 1) {

                new MessageDialog(PrimaryActivity.this, "",
                        getString(R.string.info_message_reset_app_settings)).show();

            } else {

                try {

                    // Check if we are using gridview or listview
                    if (isTablet) {

                        gridView.setAdapter(new NewsSourceAdapter(sources,
                                PrimaryActivity.this));
                        // Restores the scroll position saved in openSourceAt; it is 0 on the first
                        // start.
                        gridView.setSelection(firstVisiblePosition);

                    } else {

                        listView.setAdapter(new NewsSourceAdapter(sources,
                                PrimaryActivity.this));
                        listView.setSelection(firstVisiblePosition);

                    }

                } catch (Exception ex) {

                    ex.printStackTrace();

                }

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Cancels the tasks of the source fetcher and the newspaper editor when
     * the activity is stopped.
     */
    @Override
    protected void onStop() {

        // Both helpers are created in onCreate, but they are checked for null so that stopping
        // stays tolerant of an incomplete setup.
        if (sourceFetcher != null) {

            sourceFetcher.cancelTasks();

        }

        if (contentUpdater != null) {

            contentUpdater.cancelTasks();

        }

        super.onStop();
    }

    /**
     * Sets the action bar title in the custom bold font
     *
     * @param sequence The title to show
     */
    @Override
    public void setTitle(CharSequence sequence) {

        // Stored so the drawer-close callback can restore the title that was shown before the
        // drawer opened.
        this.currentTitle = sequence;

        // Apply the custom font
        titleSpan = new SpannableString(sequence);
        // The span covers the whole title, from 0 to its length.
        titleSpan.setSpan(
                new TypefaceSpan(this, "merriweather_bold.ttf"), 0,
                titleSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        getSupportActionBar().setTitle(titleSpan);

    }

    // ============= Classes

    /**
     * Inner-class inherits from OnItemClickListener interface. Handles user's
     * clicks on a particular item in the drawer list (adapter view)
     */
    private class DrawerItemListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            // Process by calling the selectDrawerItem
            selectDrawerItem(position);

        }
    }

}
