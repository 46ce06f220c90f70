package nl.branotor.mocambique;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

/**
 * An information alert whose OK only dismisses it; ErrorDialog is the variant that also finishes
 * the activity.
 */
public class MessageDialog {

	private Context context;
	private String title;
	private String message;

	public MessageDialog(Context context, String title, String message) {
		this.context = context;
		this.title = title;
		this.message = message;
	}

	public void show() {
		AlertDialog alertDialog;
		// The Material dialog theme exists only from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			alertDialog = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert).create();
		} else {
			alertDialog = new AlertDialog.Builder(context).create();
		}
		alertDialog.setIcon(context.getResources().getDrawable(R.drawable.ic_info_alert));
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.label_dialog_button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}
}
