/*
 * Builds a fixed list row with two tappable areas, edit and report, and turns each tap into a
 * message on the Handler given to the constructor. The view is inflated and wired only when no
 * recycled view is passed in, and the holder stored as its tag marks a view built here. The bold
 * font loaded once in the constructor is applied to both labels at that point. The Handler's
 * receiver tells the two taps apart by the string stored under the "handler_has_message" key.
 */
package nl.branotor.mocambique;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class EditMoreReportRow implements ListRow {

    private final LayoutInflater inflater;
    private Typeface typeface;
    private Handler handler;

    public EditMoreReportRow(LayoutInflater inflater, Handler handler, Context context) {
        this.inflater = inflater;
        this.handler = handler;
        // Loaded once per row object, so every inflation reuses the same Typeface.
        this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/merriweather_bold.ttf");
    }

    @Override
    public int getViewType() {
        // A type of its own: a recycled view is always one of this class, so its tag casts here.
        return RowType.EDIT_MORE_REPORT_ROW.ordinal();
    }

    @Override
    public View getView(View convertView) {
        EditMoreReportViewHolder holder;

        // Listeners and fonts are set only here; a recycled view already carries them, so nothing
        // is rebound on reuse.
        if (convertView == null) {
            holder = new EditMoreReportViewHolder();

            convertView = inflater.inflate(R.layout.edit_more_report, null);
            holder.editMoreText = (TextView) convertView.findViewById(R.id.tv_edit_more );
            holder.editMoreText.setTypeface(typeface);

            holder.reportText = (TextView) convertView.findViewById(R.id.tv_report );
            holder.reportText.setTypeface(typeface);

            holder.editMoreLayout = (RelativeLayout) convertView.findViewById(R.id.rl_edit_more );
            holder.editMoreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A fresh Message for each tap; its bundle holds "edit" here and "report" in
                    // the other listener, and the receiver must match these strings exactly.
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("handler_has_message", "edit");
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
            });

            holder.reportLayout = (RelativeLayout) convertView.findViewById(R.id.rl_report );
            holder.reportLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("handler_has_message", "report");
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
            });

            convertView.setTag(holder);
        } else {
            holder = (EditMoreReportViewHolder) convertView.getTag();
        }

        return convertView;
    }

    class EditMoreReportViewHolder {
        TextView editMoreText;
        TextView reportText;
        RelativeLayout editMoreLayout;
        RelativeLayout reportLayout;
    }
}
