/*
 * Turns a list of Headline objects into list rows. The constructor picks a ListRow class for each
 * headline from its type string, and the BaseAdapter callbacks pass view type and view creation on
 * to the row at each position. Rows are built only in the constructor, so later changes to the
 * passed list appear only once a new adapter is set.
 */
package nl.branotor.mocambique;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class HeadlinesAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private int blockImages = 0;
	/**
	 * One row per headline in the same order, so a list position also indexes the fragment's
	 * headline list.
	 */
	final List<ListRow> rows = new ArrayList<ListRow>();

	public HeadlinesAdapter(List<Headline> headlines, Context context,
			int blockImages, Handler handler) {
		this.inflater = LayoutInflater.from(context);
		this.blockImages = blockImages;

		// Types are matched case-insensitively. Only the regional rows and the standard rows
		// receive the headline itself; the other row classes get only the inflater and context,
		// and some also get the handler.
		for (Headline h : headlines) {
			if (h.getType().equalsIgnoreCase("sentox_mpapula_biblia_local")) {
				rows.add(new LocalAfricaRowView(inflater, context));

			} else if (h.getType().equalsIgnoreCase(
					"sentox_mpapula_biblia_inter")) {
				rows.add(new InterBibleRow(inflater, context));

			} else if (h.getType().equalsIgnoreCase(
					"sentox_mpapula_biblia_reglio")) {
				rows.add(new RegionalBibleRow(h, inflater, context));

			} else if (h.getType().equalsIgnoreCase(
					"sentox_mpapula_editus_reportus_plurius")) {
				rows.add(new EditMoreReportRow(inflater, handler, context));

			} else if (h.getType().equalsIgnoreCase(
					"sentox_mpapula_editus_plurius")) {
				rows.add(new EditMoreRow(inflater, handler, context));

			} else if (h.getType().equalsIgnoreCase(
					"sentox_mpapula_reportus")) {
				rows.add(new ReportRow(inflater, handler, context));

			} else {
				// Fallback for any type that matches none of the strings above.
				rows.add(new HeadlineRow(h, inflater, context, this.blockImages));
			}
		}

	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed, not a row or a headline.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return rows.get(position).getViewType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return rows.get(position).getView(convertView);
	}

	@Override
	public int getViewTypeCount() {
		// Counts every RowType constant, so any ordinal returned by a row's getViewType is in
		// range.
		return RowType.values().length;
	}
}
