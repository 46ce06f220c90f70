/*
 * Shows an alert asking the user for consent before fetching continues. Confirming stores 1 under
 * "consent_ads_cookies" and calls startFetch on the activity. Cancelling or pressing back finishes
 * the activity.
 */
package nl.branotor.mocambique;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Html;
import android.view.KeyEvent;

public class ConsentDialog {
 
	private Context context;
	private Activity activity;
	private SharedPreferences prefs;
	
	public ConsentDialog(Activity activity, Context context, SharedPreferences prefs) {
		this.context = context;
		this.activity = activity;
		this.prefs = prefs;
	}

	public void show() {
		AlertDialog alertDialog;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			alertDialog = new AlertDialog.Builder(this.context, android.R.style.Theme_Material_Light_Dialog_Alert).create();
		} else {
			alertDialog = new AlertDialog.Builder(this.context).create();
		}
		alertDialog.setIcon(context.getResources().getDrawable( R.drawable.ic_info_alert ));		
		alertDialog.setTitle(context.getString(R.string.consent_title));
		alertDialog.setMessage(Html.fromHtml(context.getString(R.string.consent_message)));
		
		// The activity passed in must be an InitialisationActivity, or the cast in this handler
		// throws.
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Html.fromHtml(context.getString(R.string.consent_ok)), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		        // OK button.
		    	prefs.edit().putInt("consent_ads_cookies", 1).apply(); // true		    	
		    	dialog.dismiss();
		    	((InitialisationActivity)activity).startFetch();
		      }
		});

		// Declining writes nothing to the preferences, so a later launch can ask again.
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.label_dialog_button_cancel), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		    	// Cancel Button.
		    	activity.finish();
		      }
		});
		

		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back dismisses the dialog and finishes the activity.
				if ( keyCode == KeyEvent.KEYCODE_BACK ) {
					// back key closes the dialog and the activity
					dialog.dismiss();
					activity.finish();
					return true;
				}
				else {
				    // Returning true for every other key consumes it, so no key can close the
				    // dialog without a choice.
				    return true;
				}
		    }
		  });	
		
		alertDialog.show();
	}
}
