/*
 * Supplies a footer row that has no data of its own. getView inflates the report layout once, sets
 * the bold font on its text and attaches a click listener to the layout. A recycled view is
 * returned as it is. A tap sends a Message whose data bundle holds "report" under the key
 * handler_has_message to the Handler given at construction.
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

/**
 * The last row of a single-source list; a tap sends "report" to the handler, as EditMoreReportRow
 * does.
 */
public class ReportRow implements ListRow {

    private final LayoutInflater inflater;
    private Typeface typeface;
    private Handler handler;

    public ReportRow(LayoutInflater inflater, Handler handler, Context context) {
        this.inflater = inflater;
        this.handler = handler;
        this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/merriweather_bold.ttf");
    }

    @Override
    public int getViewType() {
        // A separate type keeps views of other rows, whose tags hold other holder classes, away
        // from the cast below.
        return RowType.REPORT_ROW.ordinal();
    }

    @Override
    public View getView(View convertView) {
        ReportViewHolder holder;

        if (convertView == null) {
            holder = new ReportViewHolder();

            // With a null parent, the layout root's layout params are not applied.
            convertView = inflater.inflate(R.layout.report, null);
            holder.reportText = (TextView) convertView.findViewById(R.id.tv_report);
            holder.reportText.setTypeface(typeface);

            holder.reportLayout = (RelativeLayout) convertView.findViewById(R.id.rl_report);
            // The listener is set only when inflating and captures this row's handler. A recycled
            // view therefore keeps sending to the handler of the row that first inflated it.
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
            holder = (ReportViewHolder) convertView.getTag();
        }

        return convertView;
    }

    class ReportViewHolder {
        TextView reportText;
        RelativeLayout reportLayout;
    }
}
