/*
 * Hosts the headline list for one selection and, when the layout provides a visible details
 * container, a detail pane beside it. onCreate picks one of two list fragments from the launching
 * intent and attaches it under a tag, and pauseFragments and resumeFragments later look it up
 * again by that same tag. Article choices arrive through the listener interfaces: in the one-pane
 * layout they start HeadlinesSwipeActivity, and in the two-pane layout they replace the detail
 * fragment. showVideoFullView and exitFullscreen must run as a pair and share the fullscreen
 * fields, and the current article is saved and restored as a four-string array.
 */
package nl.branotor.mocambique;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class HeadlinesActivity extends android.support.v7.app.AppCompatActivity implements HeadlinesListFragment.ArticleSelectListener, HeadlinesListFragment.ArticleOpener, CategoryHeadlinesFragment.OnCategoryItemListener, CategoryHeadlinesFragment.OnHeadlineListener {

    // Initialising Views
    private FrameLayout detailsContainer;
    /**
     * Stays null until setDetailFragment is called, and while it is null onBackPressed always
     * falls through to the default back handling.
     */
    private HeadlinesDetailFragment detailFragment;
    /**
     * Assigned only in initialiseState in onCreate, so the full-screen methods rely on
     * onCreate having finished.
     */
    private android.support.v7.app.ActionBar actionBar;

    // Initialising Data
    private String[] appData;
    /**
     * Holds the title, type, link and source name last sent to the detail pane, in the same order
     * used for saved state.
     */
    private String[] savedData;
    /**
     * Never null after onCreate, because initialiseState fills it with the "default" marker that
     * onCreate checks when restoring.
     */
    private Headline article;

    // Initialising Fields
    private boolean detailsPresent;
    @SuppressWarnings({"UnusedDeclaration", "FieldCanBeLocal"})
    private int currentIndex = -1;
    /**
     * Set to "HeadAct" in onCreate and sent with each detail fragment under the key "specDataOne".
     */
    @SuppressWarnings("FieldCanBeLocal")
    private String screenTag;

    // Views for full screen playback feature
    private FrameLayout fullscreenContainer;
    private View mainContent;
    /**
     * Non-null only between showVideoFullView and exitFullscreen; while it is null,
     * showVideoFullView is free to build a new container.
     */
    private View fullscreenView;

    /**
     * Calls setAdsVisible(false) on whichever list fragment is attached under the tags used in onCreate. A
     * fragment that is not found is skipped, so usually only one of the two is reached.
     */
    private void pauseFragments() {
        CategoryHeadlinesFragment localFragment = (CategoryHeadlinesFragment) getSupportFragmentManager().findFragmentByTag("Headlines_InterLocal_Fragment");
        HeadlinesListFragment listFragment = (HeadlinesListFragment) getSupportFragmentManager().findFragmentByTag("Headlines_List_Fragment");
        if (localFragment != null) {
            localFragment.setAdsVisible(false);
        }
        if (listFragment != null) {
            listFragment.setAdsVisible(false);
        }
    }

    /**
     * Passes true to the same fragments that pauseFragments reaches; exitFullscreen calls it once
     * the full-screen view is gone.
     */
    private void resumeFragments() {
        CategoryHeadlinesFragment localFragment = (CategoryHeadlinesFragment) getSupportFragmentManager().findFragmentByTag("Headlines_InterLocal_Fragment");
        HeadlinesListFragment listFragment = (HeadlinesListFragment) getSupportFragmentManager().findFragmentByTag("Headlines_List_Fragment");
        if (localFragment != null) {
            localFragment.setAdsVisible(true);
        }
        if (listFragment != null) {
            listFragment.setAdsVisible(true);
        }
    }

    /**
     * In the two-pane layout this does nothing, because openArticle drives the detail pane there.
     * Otherwise the category and index are packed as strings, so "sports" and 3 become {"sports",
     * "3"}, which HeadlinesSwipeActivity reads back as appData[0] and Integer.valueOf(appData[1]).
     */
    @Override
    public void onArticleSelected(String category, int index) {
        if (!detailsPresent) {
            String[] appData = new String[]{category, Integer.toString(index)};
            Bundle launchArticle = new Bundle();
            launchArticle.putStringArray("appData", appData);
            Intent callArticleActivity = new Intent(this, HeadlinesSwipeActivity.class);
            callArticleActivity.putExtras(launchArticle);
            startActivity(callArticleActivity);
        }
    }

    void setDetailFragment(HeadlinesDetailFragment detailFragment) {
        this.detailFragment = detailFragment;
    }

    /* Create new fragment and transaction */
    @Override
    public void openArticle(Headline article) {
        // The article is kept even in the one-pane layout so onSaveInstanceState can write it out;
        // only the two-pane layout builds a detail fragment.
        this.article = article;
        if (detailsPresent) {
            // The order title, type, link, source name must match what onCreate reads back from
            // saved state.
            savedData = new String[]{article.getTitle(), article.getType(), article.getLink(), article.getSourceName()};
            Bundle appData = new Bundle();
            appData.putStringArray("appData", savedData);
            appData.putString("specDataOne", screenTag);
            Fragment newFragment = new HeadlinesDetailFragment();
            newFragment.setArguments(appData);
            android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Replace whatever is in the fl_headlines_details_container view with new fragment
            transaction.replace(R.id.fl_headlines_details_container, newFragment);
            // add the transaction to backstack
            transaction.addToBackStack(null);
            // Commit the transaction
            transaction.commit();
        }
    }

    void initialiseState() {
        // Must run before showVideoFullView or exitFullscreen, which both call methods on
        // actionBar.
        actionBar = getSupportActionBar();
        // Enable the Up button
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Initialising default values
        article = new Headline();
        // Every field gets "default", so onSaveInstanceState never sees an unset article, and a
        // saved title and type of "default" tell onCreate there is nothing to reopen.
        article.setSourceId("default");
        article.setTitle("default");
        article.setType("default");
        article.setLink("default");
        article.setImageUrl("default");
        article.setDate("default");
        article.setSourceName("default");
    }

    /**
     * Undoes showVideoFullView and must only be called after it, because fullscreenView and
     * fullscreenContainer are dereferenced before any null check. Clearing both fields lets the
     * next showVideoFullView call build a fresh container.
     */
    public void exitFullscreen() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        actionBar.show();
        // Hide the full screen container
        fullscreenView.setVisibility(View.GONE);
        fullscreenContainer.removeView(fullscreenView);
        if (fullscreenView != null) {
            fullscreenView = null;
        }
        fullscreenContainer.setVisibility(View.GONE);
        // Show the main content view
        mainContent.setVisibility(View.VISIBLE);
        // Remove full screen view from the current layout
        ((ViewGroup) fullscreenContainer.getParent()).removeView(fullscreenContainer);
        if (fullscreenContainer != null) {
            fullscreenContainer = null;
        }
        // Restarts the list fragments that were paused when full screen began.
        resumeFragments();
    }

    @Override
    public void onBackPressed() {
        if (detailFragment != null) {
            // Back leaves full screen only when the detail fragment reports both isShownInPane() and
            // isFullScreen() as true; every other combination falls through to the default back
            // handling.
            if (detailFragment.isShownInPane()) {
                if (detailFragment.isFullScreen()) {
                    detailFragment.exitFullScreen();
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The layout decides the mode: detailsPresent is true only when the details container exists
     * and is visible. On a fresh start the intent extras must carry an "appData" array of at least
     * three entries, and its third entry chooses the list fragment. On re-creation no list
     * fragment is added here, and only the saved article may be reopened.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting screen tag
        screenTag = "HeadAct";
        // Inflate the layout pane
        setContentView(R.layout.headlines_activity);
        mainContent = (LinearLayout) findViewById(R.id.main_content);
        // Initialising containers
        detailsContainer = (FrameLayout) findViewById(R.id.fl_headlines_details_container);
        // Determine whether the two-pane layout is in use
        detailsPresent = detailsContainer != null && detailsContainer.getVisibility() == View.VISIBLE;
        // Receive data from the launching screen
        appData = getIntent().getExtras().getStringArray("appData");
        // Assigns actionBar and the placeholder article before a restored article replaces it.
        initialiseState();
        if (savedInstanceState == null) {
            //noinspection ConstantConditions
            if (appData[2].equalsIgnoreCase("sentox_mpapula_biblia_categoria_specificus")) {
                // The comparison ignores case, so any capitalisation of this value selects
                // CategoryHeadlinesFragment.
                android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                Fragment listFragment = new CategoryHeadlinesFragment();
                // This local Bundle shadows the String[] field of the same name, so the whole
                // extras bundle, not just the array, goes to the fragment.
                Bundle appData = getIntent().getExtras();
                listFragment.setArguments(appData);
                fragmentTransaction.add(R.id.fl_headlines_list_container, listFragment, "Headlines_InterLocal_Fragment");
                fragmentTransaction.commit();
            } else {
                android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                Fragment listFragment = new HeadlinesListFragment();
                Bundle appData = getIntent().getExtras();
                listFragment.setArguments(appData);
                fragmentTransaction.add(R.id.fl_headlines_list_container, listFragment, "Headlines_List_Fragment");
                fragmentTransaction.commit();
            }
        } else {
            // Retrieve instance state from Bundle
            String[] appState = savedInstanceState.getStringArray("appData");
            //noinspection ConstantConditions
            if ((!appState[0].equalsIgnoreCase("default")) || (!appState[1].equalsIgnoreCase("default"))) {
                // Reopens the article unless both title and type are "default", ignoring case. For
                // example {"default", "default", ...} reopens nothing, while a real title with
                // type "default" is still reopened.
                Headline article = new Headline();
                article.setTitle(appState[0]);
                article.setType(appState[1]);
                article.setLink(appState[2]);
                article.setSourceName(appState[3]);
                // A detail pane restored with the activity already shows it.
                if (getSupportFragmentManager().findFragmentById(R.id.fl_headlines_details_container) == null) {
                    openArticle(article);
                } else {
                    this.article = article;
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written as {title, type, link, source name}; onCreate reads indices 0 to 3 in this
        // order, so the two must change together.
        outState.putStringArray("appData", new String[]{article.getTitle(), article.getType(), article.getLink(), article.getSourceName()});
        super.onSaveInstanceState(outState);
    }

    public void showVideoFullView(View view) {
        // Pauses the lists and hides the main content on every call, but the container is built
        // only when no full-screen view exists, so a second call keeps the first view.
        pauseFragments();
        // When video starts, change the orientation to landscape
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        actionBar.hide();
        // Hide main content
        mainContent.setVisibility(View.GONE);
        // Create a new full screen container
        if (fullscreenView == null) {
            fullscreenView = view;
            FrameLayout.LayoutParams screenContainerLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            // The black FrameLayout is sized to match its parent and laid over the existing
            // content by addContentView, and bringToFront keeps it above mainContent.
            fullscreenContainer = new FrameLayout(this);
            fullscreenContainer.setLayoutParams(screenContainerLayout);
            fullscreenContainer.setBackgroundResource(android.R.color.black);
            fullscreenView.setLayoutParams(screenContainerLayout);
            fullscreenContainer.addView(fullscreenView);
            fullscreenContainer.setVisibility(View.VISIBLE);
            // Add the full screen container to the current layout
            addContentView(fullscreenContainer, fullscreenContainer.getLayoutParams());
            fullscreenContainer.bringToFront();
        }
    }
}
