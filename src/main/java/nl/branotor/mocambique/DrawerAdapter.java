/*
 * Backs the drawer list: each row is a TextView inflated from drawer_item, showing the entry of
 * titles at its position in a font loaded once from the app's assets.
 */
package nl.branotor.mocambique;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The drawer list: one row per item, showing the title at the same position.
 */
public class DrawerAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final String[] items;
    private final String[] titles;
    private final Typeface typeface;

    public DrawerAdapter(Context context, String[] items, String[] titles) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.titles = titles;
        this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/merriweather_regular.ttf");
    }

    @Override
    public int getCount() {
        // The row count comes from items while the text comes from titles, so titles needs at
        // least as many entries as items.
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The typeface is set only on newly inflated rows; recycled rows keep it and just get
            // new text.
            convertView = inflater.inflate(R.layout.drawer_item, parent, false);
            ((TextView) convertView).setTypeface(typeface);
        }
        ((TextView) convertView).setText(titles[position]);
        return convertView;
    }
}
