/*
 * Displays the app's information and licence texts with custom fonts. onCreate sets the layout,
 * gives the action bar a bold-font title, then applies a bold typeface to the two heading views
 * and a regular typeface to the seven text views. The Up item returns through onBackPressed.
 */
package nl.branotor.mocambique;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class InfoActivity extends android.support.v7.app.AppCompatActivity {

    // Initialising Views
    private TextView rightsView;
    private TextView licensesLabel;
    private TextView introView;
    private TextView copyrightView;
    private TextView disclaimerView;
    private TextView wikipediaLicenseView;
    private TextView iconArchiveLicenseView;
    private TextView openLibraryLicenseView;
    private TextView lazyListLicenseView;

    // Initialising Resources
    private Typeface regularTypeface;
    private Typeface boldTypeface;
    private SpannableString title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_activity);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        title = new SpannableString(getResources().getString(R.string.label_info));
        // The span runs over the full title text, from index 0 to its length.
        title.setSpan(new TypefaceSpan(this, "merriweather_bold.ttf"), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(title);
        // Load fonts
        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/merriweather_regular.ttf");
        boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/merriweather_bold.ttf");
        // Load views
        rightsView = (TextView) findViewById(R.id.tv_rights);
        // Only the rights line and the licences heading use the bold face; the remaining seven
        // views use the regular one.
        rightsView.setTypeface(boldTypeface);
        licensesLabel = (TextView) findViewById(R.id.tv_label_licenses);
        licensesLabel.setTypeface(boldTypeface);
        introView = (TextView) findViewById(R.id.tv_info_intro);
        introView.setTypeface(regularTypeface);
        copyrightView = (TextView) findViewById(R.id.tv_info_copyright);
        copyrightView.setTypeface(regularTypeface);
        disclaimerView = (TextView) findViewById(R.id.tv_info_disclaimer);
        disclaimerView.setTypeface(regularTypeface);
        wikipediaLicenseView = (TextView) findViewById(R.id.tv_info_license_wikipedia);
        wikipediaLicenseView.setTypeface(regularTypeface);
        iconArchiveLicenseView = (TextView) findViewById(R.id.tv_info_license_icon_archive);
        iconArchiveLicenseView.setTypeface(regularTypeface);
        openLibraryLicenseView = (TextView) findViewById(R.id.tv_info_license_open_library);
        openLibraryLicenseView.setTypeface(regularTypeface);
        lazyListLicenseView = (TextView) findViewById(R.id.tv_info_license_lazy_list_adapter);
        lazyListLicenseView.setTypeface(regularTypeface);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The Up item is handled exactly like the back key, and other items go to the superclass.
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
