/*
 * Lets the user pick a news category from a screen of labelled rows and loads the matching
 * sources, fetching the local and international category lists first when they are absent or
 * empty. A click records the chosen category in categoryKey and its icon in iconResId, then
 * refreshCategory either starts a fetch or calls loadSources directly. Each fetch reports back
 * through the Handler built in onCreate, which chains the next fetch or loads the sources from
 * those same two fields. A dialog also lets the user add a newspaper by name and link;
 * addNewspaper validates the input before handing it to sourceEditor. onCreate must create the
 * typefaces before bindViews, and it must create the handler and stores before the fetchers.
 */
package nl.branotor.mocambique;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/*
 * Activity for loading the user's edit sources selection.
 * 
 */

public class EditSourcesActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {

	/**
	 * Passed into every sourceEditor call, and its newspaper counts for the two tables decide
	 * whether the primary row loads anything.
	 */
	private GeneralDatabaseHelper sourceDatabase;
	private NewspaperEditor sourceEditor;
	/**
	 * Keyed by category strings: "local" and "inter" on their own, or "inter" followed by a
	 * category suffix such as "intersports".
	 */
	private CategoryDatabase sourceStore;
	private CategoryFetcher categoryFetcher;
	private LocalSyncManager localSourcesFetcher;

	private LinearLayout primaryLayout;
	private LinearLayout newsLayout;
	private LinearLayout internationalLayout;
	private LinearLayout sportsLayout;
	private LinearLayout entertainmentLayout;
	private LinearLayout businessLayout;
	private LinearLayout technologyLayout;
	private LinearLayout crazyNewsLayout;
	private LinearLayout lifestyleLayout;
	private LinearLayout healthLayout;
	private LinearLayout politicsLayout;
	private LinearLayout scienceLayout;
	private LinearLayout diverseLayout;
	private LinearLayout addNewspaperLayout;

	private EditText newspaperNameInput;
	private EditText newspaperUrlInput;

	private TextView editSourcesLabel;
	private TextView addNewspaperLabel;
	private TextView introText;
	private TextView newsLabel;
	private TextView internationalLabel;
	private TextView sportsLabel;
	private TextView entertainmentLabel;
	private TextView businessLabel;
	private TextView technologyLabel;
	private TextView crazyNewsLabel;
	private TextView lifestyleLabel;
	private TextView healthLabel;
	private TextView politicsLabel;
	private TextView scienceLabel;
	private TextView diverseLabel;
	private TextView addNewspapersText;

	private Typeface boldTypeface;
	private Typeface regularTypeface;

	/**
	 * Built in onCreate and passed to every fetch, so that results come back to handleMessage in
	 * this activity.
	 */
	private Handler handler;

	private SpannableString titleSpan;

	/**
	 * Shared between onClick and the handler, because a fetch finishes later and the handler must
	 * still know which category to load.
	 */
	private String categoryKey;

	/**
	 * Also written inside resolveIcon; for an unknown id it keeps its previous value, which is 0
	 * before the first click.
	 */
	private int iconResId;

	
	/*
	 * Load news sources, depending on who the publisher is and the category that has been selected.
	 */

	private void loadSources(String category, int iconId) {

		// "local" and "inter" are complete keys, and any other category is a suffix joined to both
		// prefixes; for example, "science_envi" gives "localscience_envi" and "interscience_envi".
		// Both checks use equalsIgnoreCase.
		if (category.equalsIgnoreCase("local")) {

			if (sourceStore.tableExists("local")) {
				// In all three calls, the second argument carries the local key and the third
				// carries the international key, with "default" filling whichever slot has no key.
				sourceEditor.configure("local", "local", "default", sourceDatabase,
						sourceStore, iconId, handler);
			} else {
				// Info message - No sources available.
				new MessageDialog(
						this,
						"",
						getString(R.string.info_message_sources_unavailable))
						.show();
			}

		} else if (category.equalsIgnoreCase("inter")) {

			// International-only loading looks at just the "inter" key, unlike the combined branch
			// below, which proceeds when either the local or the international key passes.
			if (sourceStore.tableExists("inter")) {

				// Load international sources.
				sourceEditor.configure("inter", "default", "inter", sourceDatabase,
						sourceStore, iconId, handler);

			} else {
				// Info message - No sources available.
				new MessageDialog(
						this,
						"",
						getString(R.string.info_message_sources_unavailable))
						.show();
			}

		} else {

			// Check if local (or inter) sources for chosen category
			// exist. If yes, show them.

			if (sourceStore.tableExists("local" + category)
					|| sourceStore.tableExists("inter" + category)) {

				// Load local and international sources.
				sourceEditor.configure("inter-local", "local" + category, "inter"
						+ category, sourceDatabase, sourceStore, iconId,
						handler);

			} else {
				// Info message - No sources available.
				new MessageDialog(
						this,
						"",
						getString(R.string.info_message_sources_unavailable))
						.show();
			}
		}

	}

	
	/*
	 * Calculates the corresponding icon resource id for the category that last was selected.
	 */
	
	private int resolveIcon(int viewId) {

		// Stores the icon in the field and also returns it, so callers that assign the result to
		// iconResId write the same value twice. Note that the primary row maps to ic_menu_news and
		// the news row maps to ic_menu_country.
		switch (viewId) {

		case R.id.ll_sv_label_primary:
			iconResId = R.drawable.ic_menu_news;
			break;

		case R.id.ll_sv_label_news:
			iconResId = R.drawable.ic_menu_country;
			break;

		case R.id.ll_sv_label_international:
			iconResId = R.drawable.ic_menu_international;
			break;

		case R.id.ll_sv_label_sports:
			iconResId = R.drawable.ic_menu_sports;
			break;

		case R.id.ll_sv_label_entertainment:
			iconResId = R.drawable.ic_menu_entertainment;
			break;

		case R.id.ll_sv_label_business:
			iconResId = R.drawable.ic_menu_business;
			break;

		case R.id.ll_sv_label_technology:
			iconResId = R.drawable.ic_menu_technology;
			break;

		case R.id.ll_sv_label_crazynews:
			iconResId = R.drawable.ic_menu_crazy_news;
			break;

		case R.id.ll_sv_label_lifestyle:
			iconResId = R.drawable.ic_menu_lifestyle;
			break;

		case R.id.ll_sv_label_health:
			iconResId = R.drawable.ic_menu_health;
			break;

		case R.id.ll_sv_label_politics:
			iconResId = R.drawable.ic_menu_politics;
			break;

		case R.id.ll_sv_label_science:
			iconResId = R.drawable.ic_menu_science;
			break;

		case R.id.ll_sv_label_diverse:
			iconResId = R.drawable.ic_menu_diverse;
			break;

		// An unmatched id leaves iconResId unchanged, so the previous icon is returned.
		default:
			break;

		}

		return iconResId;

	}

	
	/*
	 * Refresh the category of news sources. If not yet available, then fetch from the source.
	 */
	
	private void refreshCategory() {

		// Check if we already have a list of local categories.
		if (!sourceStore.tableExists("local") || (sourceStore.getCategories("local").size() < 1)) {

			// Fetch the local categories.
			localSourcesFetcher.fetchCategories(sourceStore, handler);

		} else if (!sourceStore.tableExists("inter")
				|| (sourceStore.getCategories("inter").size() < 1)) {

			// Fetch the international sources.
			categoryFetcher.fetchSources(sourceStore, handler);

		} else {

			// Load the sources for the chosen category.
			loadSources(categoryKey, iconResId);

		}
	}

	
	/*
	 * Binds the views to their ids.
	 */
	
	private void bindViews() {

		// Every category row uses this activity as its listener, so all clicks go through the
		// single switch in onClick.
		primaryLayout = (LinearLayout) findViewById(R.id.ll_sv_label_primary);
		primaryLayout.setOnClickListener(this);

		newsLayout = (LinearLayout) findViewById(R.id.ll_sv_label_news);
		newsLayout.setOnClickListener(this);

		internationalLayout = (LinearLayout) findViewById(R.id.ll_sv_label_international);
		internationalLayout.setOnClickListener(this);

		sportsLayout = (LinearLayout) findViewById(R.id.ll_sv_label_sports);
		sportsLayout.setOnClickListener(this);

		entertainmentLayout = (LinearLayout) findViewById(R.id.ll_sv_label_entertainment);
		entertainmentLayout.setOnClickListener(this);

		businessLayout = (LinearLayout) findViewById(R.id.ll_sv_label_business);
		businessLayout.setOnClickListener(this);

		technologyLayout = (LinearLayout) findViewById(R.id.ll_sv_label_technology);
		technologyLayout.setOnClickListener(this);

		crazyNewsLayout = (LinearLayout) findViewById(R.id.ll_sv_label_crazynews);
		crazyNewsLayout.setOnClickListener(this);

		lifestyleLayout = (LinearLayout) findViewById(R.id.ll_sv_label_lifestyle);
		lifestyleLayout.setOnClickListener(this);

		healthLayout = (LinearLayout) findViewById(R.id.ll_sv_label_health);
		healthLayout.setOnClickListener(this);

		politicsLayout = (LinearLayout) findViewById(R.id.ll_sv_label_politics);
		politicsLayout.setOnClickListener(this);

		scienceLayout = (LinearLayout) findViewById(R.id.ll_sv_label_science);
		scienceLayout.setOnClickListener(this);

		diverseLayout = (LinearLayout) findViewById(R.id.ll_sv_label_diverse);
		diverseLayout.setOnClickListener(this);

		// This row opens the add-newspaper dialog instead of loading a category.
		addNewspaperLayout = (LinearLayout) findViewById(R.id.ll_sv_label_add_newspaper);
		addNewspaperLayout.setOnClickListener(this);

		// Header labels get the bold face and all other texts get the regular one. Both faces must
		// already have been created in onCreate.
		editSourcesLabel = (TextView) findViewById(R.id.tv_edit_sources);
		editSourcesLabel.setTypeface(boldTypeface);

		addNewspaperLabel = (TextView) findViewById(R.id.tv_label_add_newspaper);
		addNewspaperLabel.setTypeface(boldTypeface);

		introText = (TextView) findViewById(R.id.tv_info_intro);
		introText.setTypeface(regularTypeface);

		newsLabel = (TextView) findViewById(R.id.tv_label_news);
		newsLabel.setTypeface(regularTypeface);

		internationalLabel = (TextView) findViewById(R.id.tv_label_international);
		internationalLabel.setTypeface(regularTypeface);

		sportsLabel = (TextView) findViewById(R.id.tv_label_sports);
		sportsLabel.setTypeface(regularTypeface);

		entertainmentLabel = (TextView) findViewById(R.id.tv_label_entertainment);
		entertainmentLabel.setTypeface(regularTypeface);

		businessLabel = (TextView) findViewById(R.id.tv_label_business);
		businessLabel.setTypeface(regularTypeface);

		technologyLabel = (TextView) findViewById(R.id.tv_label_technology);
		technologyLabel.setTypeface(regularTypeface);

		crazyNewsLabel = (TextView) findViewById(R.id.tv_label_crazynews);
		crazyNewsLabel.setTypeface(regularTypeface);

		lifestyleLabel = (TextView) findViewById(R.id.tv_label_lifestyle);
		lifestyleLabel.setTypeface(regularTypeface);

		healthLabel = (TextView) findViewById(R.id.tv_label_health);
		healthLabel.setTypeface(regularTypeface);

		politicsLabel = (TextView) findViewById(R.id.tv_label_politics);
		politicsLabel.setTypeface(regularTypeface);

		scienceLabel = (TextView) findViewById(R.id.tv_label_science);
		scienceLabel.setTypeface(regularTypeface);

		diverseLabel = (TextView) findViewById(R.id.tv_label_diverse);
		diverseLabel.setTypeface(regularTypeface);

		addNewspapersText = (TextView) findViewById(R.id.tv_add_newspapers);
		addNewspapersText.setTypeface(regularTypeface);
	}

	
	/*
	 * Shows the dialog for adding a newspaper/source that is not available yet.
	 */
	
	private void showAddNewspaperDialog() {

		// Any exception while the dialog is being built or shown is only printed, and in that case
		// no dialog appears.
		try {

			AlertDialog.Builder dialogBuilder = null;

			// From Lollipop onwards the material light alert theme is applied, while older
			// releases use the default dialog theme.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Lollipop
				dialogBuilder = new AlertDialog.Builder(
						this,
						android.R.style.Theme_Material_Light_Dialog_Alert);
			} else {
				// Pre-Lollipop
				dialogBuilder = new AlertDialog.Builder(this);
			}

			// Inflated with no parent, because the builder attaches the view to the dialog itself.
			View view = getLayoutInflater().inflate(
					R.layout.add_newspaper, null);

			// Connect the edit text fields with their ids.
			newspaperNameInput = (EditText) view
					.findViewById(R.id.eTAddNewspaperName);
			// Both inputs are kept in fields so that the OK listener can read their text at the
			// moment the button is pressed.
			newspaperUrlInput = (EditText) view
					.findViewById(R.id.eTAddNewspaperUrl);

			// A confirmation alert.
			dialogBuilder.setView(view)
					.setPositiveButton(
							getString(R.string.label_dialog_button_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {

									// The text may be empty here; all validation is left to
									// addNewspaper.
									addNewspaper(newspaperNameInput.getText()
											.toString(), newspaperUrlInput
											.getText().toString());

								}
							})
					.setNegativeButton(
							getString(R.string.label_dialog_button_cancel),
							new DialogInterface.OnClickListener() {
								// Cancel only closes the dialog, and the inputs are discarded.
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									// Do nothing when user cancels.
								}
							}).create().show();

		} catch (Exception e) {
			// The failure is printed and not rethrown, so the click has no visible effect.
			e.printStackTrace();
		}

	}

	
	/*
	 * Makes sure the international categories exist.
	 */
	
	private void ensureInterSourcesExist() {

		// International
		if (!sourceStore.tableExists("inter")) {
			// Each key is passed to sourceStore.createTable only when sourceStore.tableExists gives false for it. The
			// keys are "inter" plus the same suffixes that onClick puts in categoryKey, which
			// keeps them aligned with the keys loadSources builds. No "local" keys are handled
			// here.
			sourceStore.createTable("inter");
		}
		// Sports
		if (!sourceStore.tableExists("intersports")) {
			sourceStore.createTable("intersports");
		}
		// Entertainment
		if (!sourceStore.tableExists("interenter")) {
			sourceStore.createTable("interenter");
		}
		// Business
		if (!sourceStore.tableExists("interbusiness")) {
			sourceStore.createTable("interbusiness");
		}
		// Tech
		if (!sourceStore.tableExists("intertech")) {
			sourceStore.createTable("intertech");
		}
		// Crazy
		if (!sourceStore.tableExists("intercrazy")) {
			sourceStore.createTable("intercrazy");
		}
		// Lifestyle
		if (!sourceStore.tableExists("interlife_fash")) {
			sourceStore.createTable("interlife_fash");
		}
		// Health
		if (!sourceStore.tableExists("interhealth")) {
			sourceStore.createTable("interhealth");
		}
		// Politics
		if (!sourceStore.tableExists("interpolitics")) {
			sourceStore.createTable("interpolitics");
		}
		// Science
		if (!sourceStore.tableExists("interscience_envi")) {
			sourceStore.createTable("interscience_envi");
		}
		// Diverse
		if (!sourceStore.tableExists("interdiverse")) {
			sourceStore.createTable("interdiverse");
		}

	}

	
	/*
	 * Adding an unavailable news source.
	 */
	
	public void addNewspaper(String name, String rssLink) {

		// Checks run in a fixed order: empty name, then empty link, then a link containing "http".
		// Only the first failing check shows its message.
		if (name.isEmpty()) {
			// Info message - Newspaper name missing
			new MessageDialog(
					this,
					"",
					getString(R.string.info_message_newspaper_name_missing))
					.show();

		} else if (rssLink.isEmpty()) {
			// Info message - Newspaper link missing
			new MessageDialog(
					this,
					"",
					getString(R.string.info_message_newspaper_link_missing))
					.show();
		} else if (rssLink.contains("http")) {
			// Info message - Remove http
			new MessageDialog(
					this,
					"",
					getString(R.string.info_message_newspaper_http_remove))
					.show();

		} else {

			// Reached only when both strings are non-empty and the link contains no "http".
			FeedSource source = new FeedSource(name);

			// Fill in the user-added source.
			source.setId("default");
			source.setLink("http://" + rssLink);
			source.setType("no rss");
			source.setVisibility("true");

			// The handler passed here is the one whose "add_newspaper_succeeded" branch shows the
			// confirmation message.
			sourceEditor.startSaveNewspaper(source, handler, sourceDatabase);

		}

	}

	
	/*
	 * Triggers for when a source category is pressed 
	 */
	
	@Override
	public void onClick(View view) {

		// Each category case sets the icon, then sets categoryKey, then calls refreshCategory.
		// refreshCategory hands the work to localSourcesFetcher when sourceStore.tableExists("local") is
		// false or getCategories("local") is empty. Otherwise it hands the work to categoryFetcher when the
		// same test fails for "inter". In every other case it calls loadSources at once.
		switch (view.getId()) {

		// Primary source
		case R.id.ll_sv_label_primary:

			// The primary row leaves categoryKey unchanged, so a later handler message still loads
			// the previous category. Newspapers load only when countNewsPosts gives more than 0
			// for the user table or the app table; otherwise the click does nothing and shows no
			// message.
			iconResId = resolveIcon(R.id.ll_sv_label_primary);

			// Check if user has newspapers added.
			if ((sourceDatabase.countNewsPosts("db_np_user_table") > 0)
					|| (sourceDatabase.countNewsPosts("db_np_app_table") > 0)) {

				// Load the newspapers.
				sourceEditor.configure("newspapers", "db_np_app_table",
						"default", sourceDatabase, sourceStore, iconResId,
						handler);

			}

			break;

		// Local sources
		case R.id.ll_sv_label_news:

			iconResId = resolveIcon(R.id.ll_sv_label_news);
			// Must be set before refreshCategory, because both refreshCategory and the later
			// handler messages read it.
			categoryKey = "local";
			refreshCategory();

			break;

		// International sources
		case R.id.ll_sv_label_international:

			iconResId = resolveIcon(R.id.ll_sv_label_international);
			// "inter" is a complete key in loadSources, not a suffix.
			categoryKey = "inter";
			refreshCategory();

			break;

		// Sports
		case R.id.ll_sv_label_sports:

			iconResId = resolveIcon(R.id.ll_sv_label_sports);
			// The suffix produces the keys "localsports" and "intersports".
			categoryKey = "sports";
			refreshCategory();

			break;

		// Entertainment
		case R.id.ll_sv_label_entertainment:

			iconResId = resolveIcon(R.id.ll_sv_label_entertainment);
			// The short suffix "enter" matches the "interenter" key created in
			// ensureInterSourcesExist.
			categoryKey = "enter";
			refreshCategory();

			break;

		// Business
		case R.id.ll_sv_label_business:

			iconResId = resolveIcon(R.id.ll_sv_label_business);
			categoryKey = "business";
			refreshCategory();

			break;

		// Technology
		case R.id.ll_sv_label_technology:

			iconResId = resolveIcon(R.id.ll_sv_label_technology);
			categoryKey = "tech";
			refreshCategory();

			break;

		// Crazy news
		case R.id.ll_sv_label_crazynews:

			iconResId = resolveIcon(R.id.ll_sv_label_crazynews);
			categoryKey = "crazy";
			refreshCategory();

			break;

		// Lifestyle
		case R.id.ll_sv_label_lifestyle:

			iconResId = resolveIcon(R.id.ll_sv_label_lifestyle);
			// The suffix must match "interlife_fash" exactly, or loadSources finds no
			// international sources.
			categoryKey = "life_fash";
			refreshCategory();

			break;

		// Health
		case R.id.ll_sv_label_health:

			iconResId = resolveIcon(R.id.ll_sv_label_health);
			categoryKey = "health";
			refreshCategory();

			break;

		// Politics
		case R.id.ll_sv_label_politics:

			iconResId = resolveIcon(R.id.ll_sv_label_politics);
			categoryKey = "politics";
			refreshCategory();

			break;

		// Science
		case R.id.ll_sv_label_science:

			iconResId = resolveIcon(R.id.ll_sv_label_science);
			// Matches the "interscience_envi" key.
			categoryKey = "science_envi";
			refreshCategory();

			break;

		// Diverse
		case R.id.ll_sv_label_diverse:

			iconResId = resolveIcon(R.id.ll_sv_label_diverse);
			categoryKey = "diverse";
			refreshCategory();

			break;

		// Add newspaper
		case R.id.ll_sv_label_add_newspaper:
			// Show the dialog.
			showAddNewspaperDialog();
			// Opens the dialog only; no category state changes.
			break;

		default:
			break;

		}

	}

	
	/* 
	 * Methods below are Android specific.
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The layout is set before bindViews, because findViewById needs the inflated views.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_sources_activity);

		// Get the action bar reference.
		android.support.v7.app.ActionBar actionBar = this.getSupportActionBar();

		// Enable back icon.
		actionBar.setDisplayHomeAsUpEnabled(true);

		// The title text is wrapped in a span so that a custom font can be applied to the action
		// bar title.
		titleSpan = new SpannableString(getResources().getString(
				R.string.label_edit_sources));
		// The span covers the whole title, from 0 to its length.
		titleSpan.setSpan(new TypefaceSpan(this, "merriweather_bold.ttf"), 0,
				titleSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		actionBar.setTitle(titleSpan);

		// Define the fonts.
		regularTypeface = Typeface.createFromAsset(this.getAssets(),
				"fonts/merriweather_regular.ttf");
		// Both faces must exist before bindViews, which applies them to the labels.
		boldTypeface = Typeface.createFromAsset(this.getAssets(),
				"fonts/merriweather_bold.ttf");

		// Bind the views.
		bindViews();

		// Create the database helpers.
		sourceDatabase = new GeneralDatabaseHelper(this);
		// The store must exist before ensureInterSourcesExist, which runs after the handler is
		// built.
		sourceStore = new CategoryDatabase(this);

		// Handler for the results of fetching sources and adding a newspaper.
		handler = new Handler() {

			// Reads the "handler_has_message" entry of the message bundle. Messages without it are
			// ignored.
			@Override
			public void handleMessage(Message message) {

				Bundle bundle = message.getData();

				String messageFromDl = bundle
						.getString("handler_has_message");

				// A null entry means the message carries no result that this activity handles.
				if (messageFromDl != null) {

					// Success and failure of the international fetch lead to the same step.
					// loadSources then decides from the store whether to load sources or show the
					// "unavailable" message.
					if (messageFromDl.equalsIgnoreCase("fetch_inter_sources_succeeded")) {

						// Load sources for chosen category.
						loadSources(categoryKey, iconResId);

					}

					if (messageFromDl.equalsIgnoreCase("fetch_inter_sources_failed")) {

						// Load sources for chosen category.
						loadSources(categoryKey, iconResId);

					}

					// Mirrors the second branch of refreshCategory, so that a local fetch is
					// followed by an international fetch when needed and then by loading.
					if (messageFromDl.equalsIgnoreCase("fetch_local_categories_succeeded")) {

						if (!sourceStore.tableExists("inter")
								|| (sourceStore.getCategories("inter").size() < 1)) {

							// Fetch the international sources.
							categoryFetcher.fetchSources(sourceStore, handler);

						} else {

							// Load sources for chosen category.
							loadSources(categoryKey, iconResId);

						}
					}

					// A failed local fetch still goes on, so the user reaches either the sources
					// or the "unavailable" message.
					if (messageFromDl.equalsIgnoreCase("fetch_local_categories_failed")) {

						if (!sourceStore.tableExists("inter")
								|| (sourceStore.getCategories("inter").size() < 1)) {

							// Fetch the international sources.
							categoryFetcher.fetchSources(sourceStore, handler);

						} else {

							// Load sources for chosen category.
							loadSources(categoryKey, iconResId);

						}
					}

					// The only outcome reported for adding a newspaper; no failure branch exists
					// here.
					if (messageFromDl.equalsIgnoreCase("add_newspaper_succeeded")) {
						// New source has been added.
						new MessageDialog(
								EditSourcesActivity.this,
								"",
								getString(R.string.info_message_source_added))
								.show();
					}

				}
			}
		};

		// Make sure the inter sources exists.
		ensureInterSourcesExist();

		// The fetchers are created last, after the handler and the stores they receive are ready.
		sourceEditor = new NewspaperEditor(this);
		categoryFetcher = new CategoryFetcher(this);
		localSourcesFetcher = new LocalSyncManager(this);

	}

	
	/**
	 * Adds nothing to the inherited menu behaviour.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}

	
	/**
	 * Returns true when the item is handled here, as the options-menu contract requires.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean resLogic;

		// Handle item selection
		switch (item.getItemId()) {

		// The action bar back icon enabled in onCreate behaves like the system back button.
		case android.R.id.home:
			onBackPressed();
			resLogic = true;
			break;

		default:
			// All other items go to the superclass.
			resLogic = super.onOptionsItemSelected(item);
		}

		return resLogic;

	}

	
	/**
	 * Keeps the inherited behaviour unchanged.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	
	/**
	 * Calls cancelTasks() on sourceEditor and cancel() on categoryFetcher whenever the activity stops.
	 */
	@Override
	protected void onStop() {

		// The null checks cover stops that happen before onCreate has assigned the fetchers.
		if (sourceEditor != null) {
			sourceEditor.cancelTasks();
		}

		if (categoryFetcher != null) {
			categoryFetcher.cancel();
		}

		// Called after the fetchers, as the last step of onStop.
		super.onStop();

	}

}
