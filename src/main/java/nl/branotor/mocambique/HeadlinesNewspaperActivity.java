/*
 * Shows one newspaper's headline list and, when the layout has a visible details container, an
 * article detail pane next to it. onCreate attaches a single HeadlinesFragment under the tag
 * "Headlines_Newspaper_List_Fragment", which pauseFragments and resumeFragments later look up by
 * that same tag. Source clicks open HeadlinesSwipeActivity in the one-pane layout, and article
 * clicks replace the detail fragment in the two-pane layout. The current article survives
 * re-creation as a four-string array, and showVideoFullView and exitFullscreen share the
 * full-screen fields and must be called in that order.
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

public class HeadlinesNewspaperActivity extends android.support.v7.app.AppCompatActivity implements HeadlinesFragment.OnSourceClickListener, HeadlinesFragment.OnArticleClickListener {

    // Initialising Views
    private FrameLayout detailsContainer;
    /**
     * Null until setDetailFragment is called, and in that case onBackPressed always uses the
     * default back handling.
     */
    private HeadlinesDetailFragment detailFragment;
    private android.support.v7.app.ActionBar actionBar;

    // Initialising Data
    private String[] savedData;
    /**
     * initialiseState sets every field to "default", which is the marker onCreate checks before
     * reopening a saved article.
     */
    private Headline article;

    // Initialising Fields
    private boolean detailsPresent;
    @SuppressWarnings({"UnusedDeclaration", "FieldCanBeLocal"})
    private int currentIndex = -1;
    /**
     * Set to "NewsHead" in onCreate and passed to each detail fragment under "specDataOne".
     */
    @SuppressWarnings("FieldCanBeLocal")
    private String screenTag;

    // Views for full screen playback feature
    private FrameLayout fullscreenContainer;
    private View mainContent;
    /**
     * Non-null only while full screen is active; showVideoFullView builds a container only when it
     * is null.
     */
    private View fullscreenView;

    /**
     * Only the one list fragment is paused, and if it is not attached under its tag nothing
     * happens.
     */
    private void pauseFragments() {
        HeadlinesFragment fragment = (HeadlinesFragment) getSupportFragmentManager().findFragmentByTag("Headlines_Newspaper_List_Fragment");
        if (fragment != null) {
            fragment.setAdsVisible(false);
        }
    }

    private void resumeFragments() {
        HeadlinesFragment fragment = (HeadlinesFragment) getSupportFragmentManager().findFragmentByTag("Headlines_Newspaper_List_Fragment");
        if (fragment != null) {
            fragment.setAdsVisible(true);
        }
    }

    /**
     * Ignored in the two-pane layout. Otherwise the category and index become two strings, so
     * "local" and 0 give {"local", "0"}, the array HeadlinesSwipeActivity parses on start.
     */
    @Override
    public void onSourceClick(String category, int index) {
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
    public void onArticleClick(Headline article) {
        // Stored in every layout so onSaveInstanceState writes the latest article; the detail
        // fragment is built only when detailsPresent is true.
        this.article = article;
        if (detailsPresent) {
            // Uses the same title, type, link, source name order that the restore branch of
            // onCreate reads.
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
        // Assigns actionBar, which showVideoFullView and exitFullscreen both use, so those must
        // not run before onCreate finishes.
        actionBar = getSupportActionBar();
        // Enable the Up button
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Initialising default values
        article = new Headline();
        article.setSourceId("default");
        article.setTitle("default");
        article.setType("default");
        article.setLink("default");
        article.setImageUrl("default");
        article.setDate("default");
        article.setSourceName("default");
    }

    /**
     * Requires an earlier showVideoFullView call, because both full-screen fields are used before
     * they are checked. It detaches the view and the container, shows mainContent again and
     * resumes the list fragment, leaving both fields null for the next full-screen request.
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
        resumeFragments();
    }

    @Override
    public void onBackPressed() {
        if (detailFragment != null) {
            // Only a detail fragment with both isShownInPane() and isFullScreen() true turns the back key into
            // leaving full screen.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting screen name
        screenTag = "NewsHead";
        // Inflate the layout pane
        setContentView(R.layout.headlines_activity);
        mainContent = (LinearLayout) findViewById(R.id.main_content);
        // Initialising containers
        detailsContainer = (FrameLayout) findViewById(R.id.fl_headlines_details_container);
        // Determine whether the two-pane layout is in use
        detailsPresent = detailsContainer != null && detailsContainer.getVisibility() == View.VISIBLE;
        // Assigns actionBar and the placeholder article before a restored article replaces it.
        initialiseState();
        // No intent array is read here. On a fresh start the whole extras bundle goes to the new
        // HeadlinesFragment, and on re-creation this method adds no list fragment.
        if (savedInstanceState == null) {
            android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment listFragment = new HeadlinesFragment();
            Bundle appData = getIntent().getExtras();
            listFragment.setArguments(appData);
            fragmentTransaction.add(R.id.fl_headlines_list_container, listFragment, "Headlines_Newspaper_List_Fragment");
            fragmentTransaction.commit();
        } else {
            // Retrieve instance state from Bundle
            String[] appState = savedInstanceState.getStringArray("appData");
            //noinspection ConstantConditions
            if ((!appState[0].equalsIgnoreCase("default")) || (!appState[1].equalsIgnoreCase("default"))) {
                // Rebuilt only when the saved title or type differs from "default", ignoring case.
                // All four saved entries must be present, because index 3 is read.
                Headline restoredArticle = new Headline();
                restoredArticle.setTitle(appState[0]);
                restoredArticle.setType(appState[1]);
                restoredArticle.setLink(appState[2]);
                restoredArticle.setSourceName(appState[3]);
                // A detail pane restored with the activity already shows it.
                if (getSupportFragmentManager().findFragmentById(R.id.fl_headlines_details_container) == null) {
                    onArticleClick(restoredArticle);
                } else {
                    article = restoredArticle;
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The entry order here is the contract with the restore branch in onCreate.
        outState.putStringArray("appData", new String[]{article.getTitle(), article.getType(), article.getLink(), article.getSourceName()});
        super.onSaveInstanceState(outState);
    }

    public void showVideoFullView(View view) {
        // Pauses the list fragment, asks for landscape and hides the main content on each call; a
        // second call while full screen is active does not replace the view already shown.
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
