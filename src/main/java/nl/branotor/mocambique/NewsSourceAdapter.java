/*
 * Feeds a list or grid with one TextView per FeedSource. The count and the items come straight
 * from the given list, and each row shows that source's title. A row is inflated only when no view
 * is offered for reuse, so the bold typeface is set once per inflated view and recycled views keep
 * it.
 */
package nl.branotor.mocambique;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The newspapers of the main screen's list or grid, each shown by its title in the bold font.
 */
public class NewsSourceAdapter extends BaseAdapter {

    private final List<FeedSource> sources;
    private final LayoutInflater inflater;
    private final Typeface typeface;

    public NewsSourceAdapter(List<FeedSource> sources, Context context) {
        this.sources = sources;
        this.inflater = LayoutInflater.from(context);
        // The font is read from assets once per adapter, not once per row.
        this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/merriweather_bold.ttf");
    }

    @Override
    public int getCount() {
        return sources.size();
    }

    @Override
    public Object getItem(int position) {
        return sources.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Passing the parent with attachToRoot false applies the layout's own params without
            // adding the view. The root of newspaper_item has to be a TextView, or both casts
            // throw.
            convertView = inflater.inflate(R.layout.newspaper_item, parent, false);
            ((TextView) convertView).setTypeface(typeface);
        }
        ((TextView) convertView).setText(sources.get(position).getTitle());
        return convertView;
    }
}
