/*
 * Builds the intents and dialogs for sharing headlines or the app, opening social pages and
 * sending feedback mail, using a Context and the default SharedPreferences. The contact paths all
 * end in sendMail, which appends device and version details and addresses the mail from the
 * "contact_url" preference. shareSelectedItems and showSocialDialog build AlertDialogs whose click
 * listeners start chooser or view intents. The social dialog's fourth row leads back into
 * showContactDialog, which sends a mail straight away for that subject.
 */
package nl.branotor.mocambique;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper for sharing content, opening the social media pages and composing
 * contact e-mails. showContactDialog(subject) can be called with an Activity
 * context; sendMail(subject, message) composes an e-mail to the contact
 * address stored in the preferences.
 */
public class ShareDialogHelper {

	private Context context;
	/**
	 * Read only in sendMail, where "contact_url" supplies the address after "mailto:"; if the key
	 * is absent, "default" is used.
	 */
	private SharedPreferences preferences;

	public ShareDialogHelper(Context context) {
		this.context = context;
		this.preferences = PreferenceManager
				.getDefaultSharedPreferences(this.context);
	}

	/**
	 * Tries the app deep link first. When no installed app handles that scheme, startActivity
	 * throws, and the catch opens the web page in a browser instead.
	 */
	public void openFacebook() {
		// Assume facebook is installed
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("fb://page/000000000000000"));
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			//No Facebook installed in the device
			//Open the page url in the browser
			intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://www.facebook.com/ExampleApps"));
			// This call sits outside the try, so a failure here propagates to the caller.
			context.startActivity(intent);
		}
	}

	/**
	 * The subject "Example Apps", which showSocialDialog passes, skips the form and mails at once
	 * with the subject "<app name> v<versionName> (b<versionCode>)" and a single-space body. Any
	 * other subject opens the report form.
	 */
	public void showContactDialog(final String subject) {
		if (subject.equalsIgnoreCase("Example Apps")) {
			// Simply call send mail dialog with application version
			String appVersion = context.getString(R.string.app_name);

			try {
				PackageInfo pinfo = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				int versionNumber = pinfo.versionCode;
				String versionName = pinfo.versionName;
				// If the package lookup fails, appVersion keeps the plain app name.
				appVersion = "v" + versionName + " (b" + versionNumber + ")";
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			sendMail(context.getString(R.string.app_name) + " " + appVersion,
					" ");
		} else {
			AlertDialog.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builder = new AlertDialog.Builder(context,
						android.R.style.Theme_Material_Light_Dialog_Alert);
			} else {
				builder = new AlertDialog.Builder(context);
			}
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View dialogView = inflater.inflate(R.layout.report_problem,
					null);

			builder.setPositiveButton(context.getString(R.string.label_report_send),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							EditText et = (EditText) dialogView
									.findViewById(R.id.etWrite);
							// The text needs more than 10 characters, spaces included, since it is
							// not trimmed: exactly 10 characters goes to showReportError.
							// dialogView stays reachable after dismiss, so its text can still be
							// read.
							if (et.getText().length() > 10) {
								sendMail(subject, et.getText().toString());
							} else {
								showReportError();
							}
						}
					});
			builder.setNegativeButton(context.getString(R.string.label_dialog_button_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.setView(dialogView);

			builder.show();
		}
	}

	/**
	 * The body is the greeting, a blank line, the user's text, a blank line, manufacturer and
	 * product, the Android release, a blank line and the version string. ACTION_SENDTO with a
	 * mailto: URI limits the handlers to mail apps.
	 */
	public void sendMail(String subject, String text) {

		// Get version info and turn this into a string
		String appVersion = context.getString(R.string.app_name);

		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			int versionNumber = pinfo.versionCode;
			String versionName = pinfo.versionName;
			appVersion = "v" + versionName + " (b" + versionNumber + ")";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String message = context.getString(R.string.info_message_mail_hello) + "\n\n" + text
				+ "\n\n" + Build.MANUFACTURER + " " + Build.PRODUCT + "\n"
				+ "Android " + Build.VERSION.RELEASE + "\n" + "\n" + appVersion;

		// The address is concatenated into the URI without encoding.
		Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"
				+ preferences.getString("contact_url", "default")));
		mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		mailIntent.putExtra(Intent.EXTRA_TEXT, message);
		context.startActivity(mailIntent);
	}

	/**
	 * The six listed types get blank rows instead of being skipped, so each checkbox position
	 * equals the index of its headline. The OK handler relies on this to look up headlines by the
	 * ticked positions. For example, with [A, listed type, B] and rows 0 and 1 ticked, the shared
	 * text is A's title, newline, A's link and a blank line.
	 */
	public void shareSelectedItems(final List<Headline> headlines) {

		final List<String> titles = new ArrayList<String>();
		for (int i = 0; i < headlines.size(); i++) {
			if (headlines.get(i).getType().equalsIgnoreCase("sentox_mpapula_biblia_reglio")
					|| headlines.get(i).getType().equalsIgnoreCase("sentox_mpapula_editus_reportus_plurius")
					|| headlines.get(i).getType().equalsIgnoreCase("sentox_mpapula_editus_plurius")
					|| headlines.get(i).getType().equalsIgnoreCase("sentox_mpapula_reportus")
					|| headlines.get(i).getType().equalsIgnoreCase("sentox_mpapula_biblia_inter")
					|| headlines.get(i).getType().equalsIgnoreCase("sentox_mpapula_biblia_local")) {
				titles.add("");
			} else {
				titles.add(headlines.get(i).getTitle());
			}
		}
		final String[] checkboxTitles = titles
				.toArray(new String[titles.size()]);

		try {
			AlertDialog.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builder = new AlertDialog.Builder(context,
						android.R.style.Theme_Material_Light_Dialog_Alert);
			} else {
				builder = new AlertDialog.Builder(context);
			}
			// Holds ticked positions in the order they were ticked, not list order, so shared
			// entries follow click order.
			final List<Integer> selected = new ArrayList<Integer>();

			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(context.getString(R.string.label_dialog_title_share));
			builder.setMultiChoiceItems(checkboxTitles, null,
					new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int indexSelected, boolean isChecked) {

							// Add some code to check and uncheck
							if (isChecked) {
								// If user select a item then add it in
								// selected items
								selected.add(indexSelected);
							} else if (selected.contains(indexSelected)) {
								selected.remove(Integer.valueOf(indexSelected));
							}
						}
					});
			builder.setPositiveButton(context.getString(R.string.label_dialog_button_ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {

							/* User clicked OK, so share the selected items */
							if (selected.size() > 0) {
								StringBuilder sb = new StringBuilder();
								for (int i = 0; i < selected.size(); i++) {
									if (!headlines.get(selected.get(i)).getType().equalsIgnoreCase("sentox_mpapula_biblia_reglio") &&
											!headlines.get(selected.get(i)).getType().equalsIgnoreCase("sentox_mpapula_editus_reportus_plurius") &&
											!headlines.get(selected.get(i)).getType().equalsIgnoreCase("sentox_mpapula_editus_plurius") &&
											!headlines.get(selected.get(i)).getType().equalsIgnoreCase("sentox_mpapula_reportus") &&
											!headlines.get(selected.get(i)).getType().equalsIgnoreCase("sentox_mpapula_biblia_inter") &&
											!headlines.get(selected.get(i)).getType().equalsIgnoreCase("sentox_mpapula_biblia_local")) {
										sb.append(headlines.get(selected.get(i))
											.getTitle() + "\n");
										sb.append(headlines.get(selected.get(i))
											.getLink() + "\n\n");
									} else {
										sb.append("");
									}
								}

								Intent sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.putExtra(Intent.EXTRA_TEXT,
										sb.toString());
								sendIntent.setType("text/plain");

								Intent chooser = Intent
										.createChooser(
												sendIntent,
												context.getString(R.string.label_dialog_share_via));
								// resolveActivity confirms that some app accepts plain-text
								// ACTION_SEND before the chooser is started, so startActivity is
								// not called when no app can receive it.
								if (sendIntent.resolveActivity(context
										.getPackageManager()) != null) {
									context.startActivity(chooser);
								}
							}
						}
					});
			builder.setNegativeButton(context.getString(R.string.label_dialog_button_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
			// The window is resized only after show(), once the dialog has a window whose
			// attributes can be copied and changed.
			Window window = dialog.getWindow();
			// Make the dialog 4/5 of the screen height, moved up by 1/10
			Display display = ((WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			int height;
			int offset;
			// Display.getSize is not available before API 13, so the older getHeight is used
			// there. For example, on a 1920 px screen the height becomes 1920 - 384 = 1536 and
			// wlp.y = -192.
			if (Build.VERSION.SDK_INT < 13) {
				height = display.getHeight() - (display.getHeight() / 5);
				offset = display.getHeight() / 10;
			} else {
				Point size = new Point();
				display.getSize(size);
				height = size.y - (size.y / 5);
				offset = size.y / 10;
			}
			WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
			wlp.copyFrom(window.getAttributes());
			wlp.height = height;
			wlp.y = -offset;
			window.setAttributes(wlp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects at least two entries: index 0 is the title and index 1 the link. A shorter array
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public void shareText(String[] headlineText) {
		String titleText = headlineText[0];
		String linkText = headlineText[1];
		
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, titleText +"\n\n"+ linkText);
		sendIntent.setType("text/plain");
		Intent chooser = Intent.createChooser(sendIntent,
				context.getString(R.string.label_dialog_share_via));
		if (sendIntent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(chooser);
		} 
	}
	
	public void openTwitter() {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://twitter.com/ExampleApps"));
		context.startActivity(intent);
	}

	public void openGooglePlus() {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://plus.google.com/u/0/+ExampleApps/"));
		context.startActivity(intent);
	}

	/**
	 * The items array only sets the row count to four; getView overwrites each row's text and icon
	 * by position. The compound padding converts 10 dp to pixels with rounding: at density 2.0,
	 * 20.5 becomes 20.
	 */
	public void showSocialDialog() {
		String[] items = new String[] { "Facebook", "Twitter", "Google", "E-mail" };
		ListAdapter adapter = new ArrayAdapter<String>(context,
				android.R.layout.select_dialog_item, android.R.id.text1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v.findViewById(android.R.id.text1);

				if (position == 0) {
					tv.setText(R.string.social_facebook); // The text to display
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
							.getDimension(R.dimen.text_medium));
					tv.setCompoundDrawablesWithIntrinsicBounds(
							getSocialIcon(R.string.social_facebook), null, null, null); // The image icon
				} else if (position == 1) {
					tv.setText(R.string.social_twitter); // The text to display
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
							.getDimension(R.dimen.text_medium));
					tv.setCompoundDrawablesWithIntrinsicBounds(
							getSocialIcon(R.string.social_twitter), null, null, null); // The image icon
				} else if (position == 2) {
					tv.setText(R.string.social_google); // The text to display
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
							.getDimension(R.dimen.text_medium));
					tv.setCompoundDrawablesWithIntrinsicBounds(
							getSocialIcon(R.string.social_google), null, null, null); // The image icon
				} else if (position == 3) {
					tv.setText(R.string.social_e_mail); // The text to display
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
							.getDimension(R.dimen.text_medium));
					tv.setCompoundDrawablesWithIntrinsicBounds(
							getSocialIcon(R.string.social_e_mail), null, null, null); // The image icon
				}
				tv.setCompoundDrawablePadding((int) (10 * context.getResources()
						.getDisplayMetrics().density + 0.5f));

				return v;
			}
		};

		try {
			AlertDialog.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builder = new AlertDialog.Builder(context,
						android.R.style.Theme_Material_Light_Dialog_Alert);
			} else {
				builder = new AlertDialog.Builder(context);
			}
			builder.setTitle(R.string.social_share).setAdapter(adapter,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// These positions must match the order used in getView, since the
							// click reports the row index only.
							switch (which) {
							case 0:
								dialog.dismiss();
								openFacebook();
								break;
							case 1:
								dialog.dismiss();
								openTwitter();
								break;
							case 2:
								dialog.dismiss();
								openGooglePlus();
								break;
							case 3:
								dialog.dismiss();
								showContactDialog("Example Apps");
								break;
							}
						}
					})
					.setNegativeButton(context.getString(R.string.label_dialog_button_cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps a social string resource id to a drawable name, looks it up by name and scales it to a
	 * square of social_icon_in_text pixels. For example, a dimension of 24 px gives a filtered
	 * 24x24 bitmap. An unmatched id leaves drawableId2x at 0, and the cast requires the resource
	 * to be a BitmapDrawable.
	 */
	private Drawable getSocialIcon(int id) {
		int drawableId2x = 0;
		if (id == R.string.social_facebook) {
			drawableId2x = context.getResources().getIdentifier("ic_facebook", "drawable",
					context.getPackageName());
		} else if (id == R.string.social_twitter) {
			drawableId2x = context.getResources().getIdentifier("ic_twitter", "drawable",
					context.getPackageName());
		} else if (id == R.string.social_google) {
			drawableId2x = context.getResources().getIdentifier("ic_google_soc",
					"drawable", context.getPackageName());
		} else if (id == R.string.social_e_mail) {
			drawableId2x = context.getResources().getIdentifier("ic_mail", "drawable",
					context.getPackageName());
		}

		float iconSize = context.getResources().getDimension(
				R.dimen.social_icon_in_text);
		Bitmap bitmap2x = ((BitmapDrawable) context.getResources().getDrawable(
				drawableId2x)).getBitmap();
		Bitmap bitmap = Bitmap.createScaledBitmap(bitmap2x, (int) iconSize, (int) iconSize,
				true);

		BitmapDrawable bitmapDrawable = new BitmapDrawable(
				context.getResources(), bitmap);

		return bitmapDrawable;
	}

	/**
	 * Shares an invitation line with the app name and a store link through the system chooser, but
	 * only if a text receiver exists.
	 */
	public void shareApp() {
		String text = context.getString(R.string.label_share_message_enjoy) + " "
				+ context.getString(R.string.app_name) +
				"\n\nhttps://play.google.com/store/apps/details?id=com.example.mocambique";

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		sendIntent.setType("text/plain");
		Intent chooser = Intent.createChooser(sendIntent,
				context.getString(R.string.label_dialog_share_via));
		if (sendIntent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(chooser);
		}
	}

	/**
	 * Opens the store page for this package's own name through the market scheme. This
	 * startActivity is not guarded.
	 */
	public void rateApp() {
		Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		context.startActivity(goToMarket);
	}

	/**
	 * Shown by the report form when the entered text has 10 characters or fewer.
	 */
	public void showReportError() {
		// Show dialog with error message and close
		MessageDialog errorDialog = new MessageDialog(context,
				context.getString(R.string.label_report),
				context.getString(R.string.label_report_error));
		errorDialog.show();

	}
}
