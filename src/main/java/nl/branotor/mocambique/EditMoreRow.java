/*
 * Same pattern as the edit-and-report row but with a single tappable edit area. A null convertView
 * is inflated, given the bold font and a click listener that sends a Message whose bundle maps
 * "handler_has_message" to "edit", and its holder is kept as the tag. A recycled view is returned
 * as it is.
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

public class EditMoreRow implements ListRow {

    private final LayoutInflater inflater;
    private Typeface typeface;
    private Handler handler;

    public EditMoreRow(LayoutInflater inflater, Handler handler, Context context) {
        this.inflater = inflater;
        this.handler = handler;
        this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/merriweather_bold.ttf");
    }

    @Override
    public int getViewType() {
        // A view type of its own keeps the list from passing this row a view built by the
        // two-button row, whose tag holds a different holder class.
        return RowType.EDIT_MORE_ROW.ordinal();
    }

    @Override
    public View getView(View convertView) {
        EditMoreViewHolder holder;

        if (convertView == null) {
            holder = new EditMoreViewHolder();

            convertView = inflater.inflate(R.layout.edit_more, null);
            holder.editMoreText = (TextView) convertView.findViewById(R.id.tv_edit_more );
            holder.editMoreText.setTypeface(typeface);

            holder.editMoreLayout = (RelativeLayout) convertView.findViewById(R.id.rl_edit_more );
            holder.editMoreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("handler_has_message", "edit");
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
            });

            convertView.setTag(holder);
        } else {
            // The holder is read back but nothing is updated, since the row shows fixed content.
            holder = (EditMoreViewHolder) convertView.getTag();
        }

        return convertView;
    }

    class EditMoreViewHolder {
        TextView editMoreText;
        RelativeLayout editMoreLayout;
    }
}
