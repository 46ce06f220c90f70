/*
 * Shows the app's settings screen, a list of tappable rows whose labels get custom fonts and whose
 * clicks `onClick` routes by view ID. Rows either hand off to `ShareDialogHelper`, open another
 * activity, start a reset through `AppResetManager`, or open a single-choice dialog. Each dialog
 * reads its current value from `GeneralDatabaseHelper` and saves the pick as a `Setting`. Reset
 * outcomes come back as `Message`s to the `Handler` built in `onCreate`, which restarts the app on
 * a successful reset. `onCreate` must load the fonts before `initViews` and create both helpers
 * before any click can arrive; `onStop` asks the reset manager to cancel its tasks.
 */
package nl.branotor.mocambique;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * App Settings
 * 
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Holds the action bar title with a typeface span covering the whole text.
	 */
	private SpannableString titleText;
	/**
	 * Loaded once in `onCreate` and applied in `initViews`; if loading is moved after `initViews`,
	 * `setTypeface` receives null and the labels fall back to the default font.
	 */
	private Typeface regularFont, boldFont;
	/**
	 * Receives reset results; the outcome is a string stored in the message bundle under
	 * "handler_has_message".
	 */
	private Handler messageHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_activity);

		// enable ActionBar app icon to behave as action to toggle navigation
		ActionBar actionBar = getSupportActionBar();
		// Relies on the activity theme supplying a support action bar, since the result is used
		// without a null check.
		actionBar.setDisplayHomeAsUpEnabled(true);

		// set custom title font
		titleText = new SpannableString(getResources().getString(R.string.label_settings));
		// The span runs from 0 to `length()` with `SPAN_EXCLUSIVE_EXCLUSIVE`, so only the current
		// title text is styled, not text later inserted at either edge.
		titleText.setSpan(new TypefaceSpan(this, "merriweather_bold.ttf"), 0, titleText.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		actionBar.setTitle(titleText);

		// Both helpers take this activity as their context and live as long as it does.
		shareActions = new ShareDialogHelper(this);
		resetActions = new AppResetManager(this);

		// Fonts are read from the assets "fonts" folder and must exist before `initViews` at the
		// next step runs.
		regularFont = Typeface.createFromAsset(getAssets(), "fonts/merriweather_regular.ttf");
		boldFont = Typeface.createFromAsset(getAssets(), "fonts/merriweather_bold.ttf");

		initViews();
		// Created after `initViews`, but the store is only read from dialogs opened by clicks,
		// which cannot happen before `onCreate` returns.
		initSettingsStore();

		// The no-argument `Handler` binds to the looper of the thread creating it, here the main
		// thread, so `handleMessage` may show dialogs and start activities directly.
		messageHandler = new Handler() {
			public void handleMessage(Message msg) {

				// `getString` yields null when the bundle lacks the key, which the next check
				// skips.
				String resetMessage = msg.getData().getString("handler_has_message");

				// Resetting the app succeeded: restart the app
				if (resetMessage != null) {
					// The checks are separate `if`s rather than `else if`, but one string can
					// match at most one of the three values.
					if (resetMessage.equalsIgnoreCase("app_reset_succeeded")) {

						restartApp();
					}

					if (resetMessage.equalsIgnoreCase("app_reset_failed")) {
					}

					if (resetMessage.equalsIgnoreCase("app_reset_images_succeeded")) {

						// The empty title leaves only the success message in the dialog.
						new MessageDialog(SettingsActivity.this, "", getString(R.string.info_message_app_reset_images_success))
								.show();
					}
				}
			}
		};
	}

	/**
	 * Every row uses this activity as its click listener, so adding a row means both wiring it
	 * here and adding its ID to `onClick`. Must run after `setContentView`, or `findViewById`
	 * returns null.
	 */
	public void initViews() {
		rateLayout = (RelativeLayout) findViewById(R.id.rl_sv_connect_rate);
		rateLayout.setOnClickListener(this);
		shareLayout = (RelativeLayout) findViewById(R.id.rl_sv_connect_share);
		shareLayout.setOnClickListener(this);
		infoLayout = (RelativeLayout) findViewById(R.id.rl_sv_connect_info);
		infoLayout.setOnClickListener(this);
		contactLayout = (RelativeLayout) findViewById(R.id.rl_sv_connect_contact);
		contactLayout.setOnClickListener(this);
		facebookLayout = (RelativeLayout) findViewById(R.id.rl_sv_connect_2_facebook);
		facebookLayout.setOnClickListener(this);
		twitterLayout = (RelativeLayout) findViewById(R.id.rl_sv_connect_2_twitter);
		twitterLayout.setOnClickListener(this);
		googleLayout = (RelativeLayout) findViewById(R.id.rl_sv_connect_2_google);
		googleLayout.setOnClickListener(this);
		blockImagesLayout = (RelativeLayout) findViewById(R.id.rl_sv_block_images);
		blockImagesLayout.setOnClickListener(this);
		editSourcesLayout = (RelativeLayout) findViewById(R.id.rl_sv_edit_sources);
		editSourcesLayout.setOnClickListener(this);
		featuredHeadlinesLayout = (RelativeLayout) findViewById(R.id.rl_sv_featured_headlines);
		featuredHeadlinesLayout.setOnClickListener(this);
		standardBrowserLayout = (RelativeLayout) findViewById(R.id.rl_sv_standard_browser);
		standardBrowserLayout.setOnClickListener(this);
		headlinesWebsiteLayout = (RelativeLayout) findViewById(R.id.rl_sv_headlines_website);
		headlinesWebsiteLayout.setOnClickListener(this);
		resetAppLayout = (RelativeLayout) findViewById(R.id.rl_sv_reset_app);
		resetAppLayout.setOnClickListener(this);
		resetAppImagesLayout = (RelativeLayout) findViewById(R.id.rl_sv_reset_app_images);
		resetAppImagesLayout.setOnClickListener(this);

		// set layout text to required fonts
		connectHeading = (TextView) findViewById(R.id.tv_connect);
		connectHeading.setTypeface(boldFont);
		imagesHeading = (TextView) findViewById(R.id.tv_images_presentation);
		imagesHeading.setTypeface(boldFont);
		appInfoHeading = (TextView) findViewById(R.id.tv_app_info);
		appInfoHeading.setTypeface(boldFont);
		rateLabel = (TextView) findViewById(R.id.tv_connect_rate);
		rateLabel.setTypeface(regularFont);
		shareLabel = (TextView) findViewById(R.id.tv_connect_share);
		shareLabel.setTypeface(regularFont);
		infoLabel = (TextView) findViewById(R.id.tv_connect_info);
		infoLabel.setTypeface(regularFont);
		contactLabel = (TextView) findViewById(R.id.tv_connect_contact);
		contactLabel.setTypeface(regularFont);
		connect2Label = (TextView) findViewById(R.id.tv_connect_2_label);
		connect2Label.setTypeface(regularFont);
		blockImagesLabel = (TextView) findViewById(R.id.tv_block_images);
		blockImagesLabel.setTypeface(regularFont);
		editSourcesLabel = (TextView) findViewById(R.id.tv_edit_sources);
		editSourcesLabel.setTypeface(regularFont);
		featuredHeadlinesLabel = (TextView) findViewById(R.id.tv_featured_headlines);
		featuredHeadlinesLabel.setTypeface(regularFont);
		standardBrowserLabel = (TextView) findViewById(R.id.tv_standard_browser);
		standardBrowserLabel.setTypeface(regularFont);
		headlinesWebsiteLabel = (TextView) findViewById(R.id.tv_headlines_website);
		headlinesWebsiteLabel.setTypeface(regularFont);
		resetAppLabel = (TextView) findViewById(R.id.tv_reset_app);
		resetAppLabel.setTypeface(regularFont);
		resetAppImagesLabel = (TextView) findViewById(R.id.tv_reset_app_images);
		resetAppImagesLabel.setTypeface(regularFont);
		appVersionText = (TextView) findViewById(R.id.tv_app_version);
		appVersionText.setTypeface(regularFont);
		appVersionLabel = (TextView) findViewById(R.id.tv_app_version_label);
		appVersionLabel.setTypeface(regularFont);

		// Builds text such as "v1.2 (b7)" for versionName "1.2" and versionCode 7, shown on screen
		// and kept for the contact message.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			int versionCode = pInfo.versionCode;

			appVersionText.setText("v" + version + " (b" + versionCode + ")");
			versionText = "v" + version + " (b" + versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) {
			// fail silently, app version would not be visible
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		switch (item.getItemId()) {
		// Makes the up arrow behave exactly like the back key.
		case android.R.id.home:
			// ActionBar app icon has been clicked
			onBackPressed();
			consumed = true;
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Tells the reset manager to cancel its tasks whenever the screen stops, including when
		// another activity is opened from it.
		if (resetActions != null) {
			resetActions.cancelTasks();
		}
	}

	@Override
	public void onClick(View view) {

		// Switching on `R.id` values works because they are compile-time constants in the app
		// module.
		switch (view.getId()) {
		// CONNECT
		case R.id.rl_sv_connect_rate:
			rateApp();
			break;
		case R.id.rl_sv_connect_share:
			shareApp();
			break;
		case R.id.rl_sv_connect_info:
			openInfo();
			break;
		case R.id.rl_sv_connect_contact:
			contactDeveloper();
			break;
		case R.id.rl_sv_connect_2_facebook:
			shareFacebook();
			break;
		case R.id.rl_sv_connect_2_twitter:
			shareTwitter();
			break;
		case R.id.rl_sv_connect_2_google:
			shareGoogle();
			break;
		// IMAGES PRESENTATION
		case R.id.rl_sv_block_images:
			// The string passed here also serves as the database key under which the choice is
			// stored.
			showChoiceDialog("block images");
			break;
		// SETTINGS
		case R.id.rl_sv_edit_sources:
			openEditSources();
			break;
		case R.id.rl_sv_featured_headlines:
			showFeaturedCountDialog();
			break;
		case R.id.rl_sv_standard_browser:
			showChoiceDialog("browser choice");
			break;
		case R.id.rl_sv_headlines_website:
			showChoiceDialog("headlines vs website");
			break;
		case R.id.rl_sv_reset_app:
			// The reset manager is given the handler so that its outcome reaches `handleMessage`.
			resetActions.startDataReset(messageHandler);
			break;
		case R.id.rl_sv_reset_app_images:
			resetActions.startImagesReset(messageHandler);
			break;
		default:
			break;
		}
	}

	/**
	 * Shows dialog with options
	 * 
	 * @param setting
	 *            : "block images", "browser choice" or "headlines vs website"
	 */
	public void showChoiceDialog(final String setting) {

		// An unrecognised setting leaves both labels empty, and the dialog then shows two blank
		// choices.
		String value1 = "", value2 = "";

		// Selectbox to compare with database value
		int selected = 0;

		// Values depend on setting chosen
		if (setting.equalsIgnoreCase("block images")) {
			value1 = getString(R.string.label_show_images);
			value2 = getString(R.string.label_block_images);
		} else if (setting.equalsIgnoreCase("browser choice")) {
			value1 = getString(R.string.label_app_browser);
			value2 = getString(R.string.label_phone_browser);
		} else if (setting.equalsIgnoreCase("headlines vs website")) {
			value1 = getString(R.string.label_show_headlines);
			value2 = getString(R.string.label_show_website);
		}

		try {
			// The stored value is the index of the earlier choice (0 or 1); zero, a negative value
			// or a lookup failure all leave the first choice preselected.
			if (settingsStore.getSettingValue(setting) > 0) {
				selected = settingsStore.getSettingValue(setting);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Will result in selected=0 if setting not found or null
		}

		// Position 0 is always `value1` and position 1 `value2`, matching the index saved below.
		final CharSequence[] choices = { value1, value2 };

		AlertDialog.Builder builder;

		// API 21 and above gets the light Material alert theme; older devices use the default
		// dialog theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
		} else {
			builder = new AlertDialog.Builder(this);
		}

		builder.setTitle(getString(R.string.label_dialog_choose)).setSingleChoiceItems(choices, selected,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {

						try {
							// Persist user choice
							SettingEntry newSetting = new SettingEntry(setting, item);
							settingsStore.saveSetting(newSetting);
						} catch (Exception e) {
							e.printStackTrace();
						}
						dialog.dismiss();
					}
				});

		// Cancel only closes the dialog, leaving the stored value untouched.
		builder.setNegativeButton(getString(R.string.label_dialog_button_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		});

		builder.show();
	}

	public void showFeaturedCountDialog() {

		// Selectbox to compare with database value
		int selected = 5;
		// `selected` holds a count, not a list position, and starts at 5 when nothing positive is
		// stored.
		try {
			if (settingsStore.getSettingValue("featured headlines count") > 0) {
				selected = settingsStore.getSettingValue("featured headlines count");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// will default to 5
		}

		// The count shown is the count stored, and reopening preselects the stored count.
		final CharSequence[] choices = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "15", "20", "25", "30",
				"35", "40", "45", "50", "100" };

		AlertDialog.Builder builder;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
		} else {
			builder = new AlertDialog.Builder(this);
		}

		builder.setTitle(getString(R.string.label_dialog_choose))
				.setSingleChoiceItems(choices, java.util.Arrays.asList(choices).indexOf(Integer.toString(selected)), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {

						try {
							SettingEntry newSetting = new SettingEntry("featured headlines count", Integer.parseInt(choices[item].toString()));
							settingsStore.saveSetting(newSetting);
						} catch (Exception e) {
							e.printStackTrace();
						}
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(getString(R.string.label_dialog_button_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		});

		builder.show();
	}

	public void initSettingsStore() {

		settingsStore = new GeneralDatabaseHelper(this);
	}

	public void rateApp() {

		// Thin delegates like this one hand the action to the `ShareDialogHelper` built in
		// `onCreate`.
		shareActions.rateApp();
	}

	public void shareApp() {

		shareActions.shareApp();
	}

	public void shareFacebook() {

		shareActions.openFacebook();
	}

	public void shareTwitter() {

		shareActions.openTwitter();
	}

	public void shareGoogle() {

		shareActions.openGooglePlus();
	}

	public void openInfo() {

		startActivity(new Intent(this, InfoActivity.class));
	}

	public void contactDeveloper() {

		// Passes the app name and version as one string; if the version lookup in `initViews`
		// failed, `versionText` is null and concatenation renders it as "null".
		shareActions.showContactDialog(getString(R.string.app_name) + " " + versionText);
	}

	public void openEditSources() {

		startActivity(new Intent(this, EditSourcesActivity.class));
	}

	private void restartApp() {

		Intent intent = new Intent(this, InitialisationActivity.class);
		// `finish` and `startActivity` only schedule work, so calling `startActivity` after
		// `finish` still launches `InitialisationActivity` from this context.
		finish();
		startActivity(intent);
	}

	// Layouts
	private RelativeLayout rateLayout, shareLayout, infoLayout, contactLayout, // "Connect"
			facebookLayout, twitterLayout, googleLayout, // "Connect" 2
			blockImagesLayout, // "Image presentation"
			editSourcesLayout, featuredHeadlinesLayout, standardBrowserLayout, headlinesWebsiteLayout,
			// "Settings"
			resetAppLayout, resetAppImagesLayout; // "Reset app!"

	// TextViews
	private TextView connectHeading, rateLabel, shareLabel, infoLabel, contactLabel, // "Connect"
			connect2Label, // "Connect" 2
			imagesHeading, blockImagesLabel, // "Image presentation"
			editSourcesLabel, featuredHeadlinesLabel, standardBrowserLabel, headlinesWebsiteLabel, // "Settings"
			resetAppLabel, resetAppImagesLabel, // "Reset app!"
			appInfoHeading, appVersionText, appVersionLabel; // "App info"

	private ShareDialogHelper shareActions;
	private AppResetManager resetActions;
	private GeneralDatabaseHelper settingsStore;
	/**
	 * Set only in `initViews` when the package info is found; otherwise it stays null.
	 */
	private String versionText;
}
