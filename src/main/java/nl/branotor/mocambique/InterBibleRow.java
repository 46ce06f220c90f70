/*
 * Supplies a list row of type INTERNATIONAL_ROW that inflates a heading layout in a bold
 * Merriweather font. A new view stores its holder in the view's tag, and a recycled view gets its
 * holder back from that tag.
 */
package nl.branotor.mocambique;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class InterBibleRow implements ListRow {

    private final LayoutInflater inflater;
    private Typeface typeface;

    public InterBibleRow(LayoutInflater inflater, Context context) {
    	this.inflater = inflater;
    	// The font is loaded from assets once per row object, not on every getView call.
    	typeface = Typeface.createFromAsset(context.getAssets(), "fonts/merriweather_bold.ttf");
    }

    @Override
    public int getViewType() {
        return RowType.INTERNATIONAL_ROW.ordinal();
    }

    @Override
    public View getView(View convertView) {
        ViewHolder holder;

        // Without a recycled view, the layout is inflated and its heading font is set once; a
        // recycled view already carries that font.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.international, null);
            
            holder.headingView = (TextView) convertView.findViewById(R.id.tvHeadingInternational);
            holder.headingView.setTypeface(typeface);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        return convertView;
    }
    
    private static class ViewHolder {
        TextView headingView;
    }
    
}
