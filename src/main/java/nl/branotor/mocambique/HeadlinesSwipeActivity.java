/*
 * Pages through the articles of one category, with one detail fragment per page. onCreate reads
 * the category and a start index from the intent, loads that category's headlines from one of two
 * stores, drops entries of six listed types, remaps the start index into the filtered list and
 * hands that list to SwipePagerAdapter. The adapter reads the activity's articles and articleCount
 * fields, which are fixed once onCreate is done. Full-screen video and the Up button both lead
 * into onBackPressed and exitFullscreen, which check the fragment last passed to
 * setArticleFragment.
 */
package nl.branotor.mocambique;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class HeadlinesSwipeActivity extends android.support.v7.app.AppCompatActivity {

    // Initialising Data Variables
    private List<Headline> allArticles;
    /**
     * A filtered subset of allArticles in the same order; page i of the pager always shows
     * articles.get(i).
     */
    private List<Headline> articles;
    private String[] appData;

    // Initialising Views
    private android.support.v7.app.ActionBar actionBar;
    private SwipePagerAdapter pagerAdapter;
    private HeadlinesDatabaseHelper sourceHeadlinesDb;
    private HeadlinesDatabase categoryHeadlinesDb;
    private ViewPager viewPager;
    private SpannableString titleText;
    /**
     * Set through setArticleFragment, and while it is null back always uses the default handling.
     */
    private HeadlineDetailFragment articleFragment;

    // Initialising Fields
    @SuppressWarnings({"UnusedDeclaration", "FieldCanBeLocal"})
    private String category = "default";
    @SuppressWarnings("FieldCanBeLocal")
    private int startIndex = 0;
    /**
     * Size of the filtered list, taken once in onCreate; the adapter reports it as the page count
     * and shows it in each page's counter.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private int articleCount;

    // Views for full screen video playback feature
    private FrameLayout fullscreenContainer;
    private View mainContent;
    private View fullscreenView;

    // String to String spannable text
    public void setTitleWithFont(String string) {
        titleText = new SpannableString(string);
        // The span covers the whole string, from 0 to its length, and SPAN_EXCLUSIVE_EXCLUSIVE
        // keeps text later inserted at either end outside the span.
        titleText.setSpan(new TypefaceSpan(this, "merriweather_bold.ttf"), 0, titleText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setTitle(titleText);
    }

    void setArticleFragment(HeadlineDetailFragment articleFragment) {
        this.articleFragment = articleFragment;
    }

    /**
     * Only valid after showVideoFullView, because both full-screen fields are used before they are
     * checked. Unlike the list activities, this resumes no fragments and leaves the requested
     * orientation as it is.
     */
    public void exitFullscreen() {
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
    }

    @Override
    public void onBackPressed() {
        if (articleFragment != null) {
            // Back exits full screen only when the fragment reports both isVideoPlaying() and isFullScreen() as
            // true; otherwise it closes this activity as usual.
            if (articleFragment.isVideoPlaying()) {
                if (articleFragment.isFullScreen()) {
                    articleFragment.exitFullScreen();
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflate the layout pane
        setContentView(R.layout.headline_swipe_activity);
        // The intent extras must hold an "appData" array whose second entry is a decimal integer,
        // because Integer.valueOf throws NumberFormatException otherwise.
        mainContent = (RelativeLayout) findViewById(R.id.main_content);
        //noinspection ConstantConditions
        appData = getIntent().getExtras().getStringArray("appData");
        //noinspection ConstantConditions
        category = appData[0];
        //noinspection ConstantConditions
        startIndex = Integer.valueOf(appData[1]);
        // Retrieve action bar
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        articles = new ArrayList<>();
        allArticles = new ArrayList<>();
        // Choose the data source by category
        if (category.equalsIgnoreCase("local") || category.equalsIgnoreCase("inter") || category.equalsIgnoreCase("sports") ||
                category.equalsIgnoreCase("business") || category.equalsIgnoreCase("crazy") || category.equalsIgnoreCase("enter") ||
                category.equalsIgnoreCase("health") || category.equalsIgnoreCase("life_fash") || category.equalsIgnoreCase("politics") ||
                category.equalsIgnoreCase("science_envi") || category.equalsIgnoreCase("tech") || category.equalsIgnoreCase("diverse")) {
            // The twelve listed category names, matched ignoring case, are read from
            // HeadlinesDatabase; any other category is read through HeadlinesDatabaseHelper.
            categoryHeadlinesDb = new HeadlinesDatabase(this);
            allArticles = categoryHeadlinesDb.getHeadlines(category);
        } else {
            sourceHeadlinesDb = new HeadlinesDatabaseHelper(this);
            allArticles = sourceHeadlinesDb.getHeadlines(category);
        }
        // Keep only posts in list
        for (Headline article : allArticles) {
            // An entry is kept only if its type matches none of these six values, ignoring case;
            // every other type becomes a page.
            if ((!article.getType().equalsIgnoreCase("sentox_mpapula_biblia_reglio")) && (!article.getType().equalsIgnoreCase("sentox_mpapula_editus_reportus_plurius")) &&
                    (!article.getType().equalsIgnoreCase("sentox_mpapula_editus_plurius")) && (!article.getType().equalsIgnoreCase("sentox_mpapula_reportus")) &&
                    (!article.getType().equalsIgnoreCase("sentox_mpapula_biblia_inter")) && (!article.getType().equalsIgnoreCase("sentox_mpapula_biblia_local"))) {
                articles.add(article);
            }
        }
        // Readjust start position to filtered list
        startIndex = articles.indexOf(allArticles.get(startIndex));
        // The start index counted positions in allArticles and was remapped above through indexOf,
        // which matches by equals. With allArticles [post A, filtered B, post C] and a start of 2,
        // C sits at position 1 of articles. An index past the end of allArticles throws from get.
        articleCount = articles.size();
        // The adapter is given getSupportFragmentManager() and reads articles and articleCount from this activity when it
        // builds pages.
        pagerAdapter = new SwipePagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // Selecting startIndex opens the pager on the article chosen in the list.
        viewPager.setCurrentItem(startIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sends the Up item through onBackPressed, so Up also leaves full-screen video before it
     * leaves the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void showVideoFullView(View view) {
        // Hides the main content on every call. The black match-parent container is created and
        // laid on top only when no full-screen view is active, so a repeat call keeps the first
        // view.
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

    /**
     * Reads the enclosing activity's articles and articleCount fields directly; getCount() reports
     * articleCount, which onCreate took from articles.size(), so the two agree.
     */
    public class SwipePagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

        public SwipePagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // The counter is one-based: position 0 of 12 pages gives "1/12", sent as the fifth
            // entry after title, type, link and source name.
            int adjustedPosition = i + 1;
            String pageCounter = adjustedPosition + "/" + HeadlinesSwipeActivity.this.articleCount;
            String[] appData = {articles.get(i).getTitle(), articles.get(i).getType(), articles.get(i).getLink(), articles.get(i).getSourceName(), pageCounter};
            HeadlineDetailFragment fragment = new HeadlineDetailFragment();
            Bundle args = new Bundle();
            args.putStringArray("appData", appData);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return HeadlinesSwipeActivity.this.articleCount;
        }
    }
}
