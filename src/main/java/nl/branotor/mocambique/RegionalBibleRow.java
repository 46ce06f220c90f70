/*
 * Renders a Headline as the heading row of a sectioned list. getViewType reports REGIONAL_ROW's
 * ordinal, so the list hands back only views of this kind. getView either inflates the regional
 * layout or reuses one, then writes the headline's title into the cached TextView.
 */
package nl.branotor.mocambique;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * The header row of one category block in a newspaper list; it shows the category's title.
 */
public class RegionalBibleRow implements ListRow {

    private final Headline headline;
    private final LayoutInflater inflater;
    private Typeface typeface;

    public RegionalBibleRow(Headline headline, LayoutInflater inflater, Context context) {
        this.headline = headline;
        this.inflater = inflater;
        // Each row object loads the bold font from assets on its own.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/merriweather_bold.ttf");
    }

    @Override
    public int getViewType() {
        return RowType.REGIONAL_ROW.ordinal();
    }

    @Override
    public View getView(View convertView) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            // With a null parent, the layout root's layout params are not applied.
            convertView = inflater.inflate(R.layout.regional, null);

            holder.headingView = (TextView) convertView.findViewById(R.id.tvHeadingRegional);
            holder.headingView.setTypeface(typeface);

            // The else branch reads this holder back, so a recycled view skips findViewById and
            // keeps its typeface.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // This runs on both branches, because a recycled view still shows an earlier row's title.
        holder.headingView.setText(headline.getTitle());
        return convertView;
    }

    private static class ViewHolder {
        TextView headingView;
    }
}
