/*
 * Supplies a single heading row for a list built from ListRow entries, reporting its view type
 * from RowType and inflating the local layout when no view is offered for reuse. The bold typeface
 * is loaded from assets once, in the constructor, and is applied to the heading only when a row is
 * first inflated, so a reused view keeps the font it already has.
 */
package nl.branotor.mocambique;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class LocalAfricaRowView implements ListRow {
    private final LayoutInflater inflater;
    private Typeface typeface;

    public LocalAfricaRowView(LayoutInflater inflater, Context applicationContext) {

        this.inflater = inflater;

        // Fetch custom typeface
        this.typeface = Typeface.createFromAsset(applicationContext.getAssets(), "fonts/merriweather_bold.ttf");

    }

    @Override
    public int getViewType() {
        // Using the ordinal ties this number to the declaration order of the RowType constants.
        return RowType.LOCAL_AFRICA_ROW.ordinal();
    }

    @Override
    public View getView(View convertView) {
        ViewHolder viewHolder;

        // A ViewHolder keeps references to children views to avoid unnecessary calls
        // to findViewById() on each row.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = inflater.inflate(R.layout.local, null);

            viewHolder.headingView = (TextView) convertView.findViewById(R.id.tvHeadingLocalAfrica);

            // Set a custom typeface

            viewHolder.headingView.setTypeface(this.typeface);

            // The holder stored as the tag is what the else branch reads back when this view is
            // passed in again.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        return convertView;
    }

    private static class ViewHolder {
        TextView headingView;

    }
}
