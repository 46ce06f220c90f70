/*
 * Shows an alert with the given title and message whose single OK button dismisses it and finishes
 * the calling activity.
 */
package nl.branotor.mocambique;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;

public class ErrorDialog {
 
	private Activity activity;
	private String title;
	private String message;
	
	public ErrorDialog(Activity activity, String title, String message) {
		this.activity = activity;
		this.title = title;
		this.message = message;
	}

	public void show() {
		AlertDialog alertDialog;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			alertDialog = new AlertDialog.Builder(this.activity, android.R.style.Theme_Material_Light_Dialog_Alert).create();
		} else {
			alertDialog = new AlertDialog.Builder(this.activity).create();
		}
		alertDialog.setIcon(activity.getResources().getDrawable( R.drawable.ic_info_alert ));
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.label_dialog_button_ok), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		    	dialog.dismiss();
		    	// Finishing the activity here means the error ends the screen it was raised from.
		    	activity.finish();
		      }
		});
		
		alertDialog.show();
	}
}
