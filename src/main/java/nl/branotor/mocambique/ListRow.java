package nl.branotor.mocambique;

import android.view.View;

/**
 * One row of a headlines list; HeadlinesAdapter recycles a view only into rows of the same view
 * type.
 */
public interface ListRow {
    int getViewType();

    View getView(View convertView);
}
