/*
 * Renders one Headline as a list row. The constructor loads two font assets and an image loader.
 * getView either inflates the headline layout and stores its child views in a ViewHolder tag, or
 * reuses the holder of a recycled view, then fills in the title, date and source and shows or
 * hides the image.
 */
package nl.branotor.mocambique;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class HeadlineRow implements ListRow {

	private LayoutInflater inflater;
	private Headline headline;
	private Typeface titleFont;
	private Typeface dateFont;
	private ImageLoader imageLoader;
	/**
	 * Copied from the app's "block images" setting; any value above zero hides images.
	 */
	private int blockImages = 0;

	public HeadlineRow(Headline headline, LayoutInflater inflater,
			Context context, int blockImages) {
		super();
		this.headline = headline;
		this.inflater = inflater;
		this.blockImages = blockImages;
		// Each row instance builds its own loader and loads both fonts when it is constructed.
		this.imageLoader = new ImageLoader(context);
		this.titleFont = Typeface.createFromAsset(context.getAssets(),
				"fonts/merriweather_bold.ttf");
		this.dateFont = Typeface.createFromAsset(context.getAssets(),
				"fonts/merriweather_light.ttf");
	}

	@Override
	public int getViewType() {
		// Must stay below RowType.values().length, which the adapter reports as its view type
		// count, so that recycling hands back only views of this layout.
		return RowType.HEADLINE_ROW.ordinal();
	}

	@Override
	public View getView(View convertView) {
		ViewHolder holder;

		// Null means no recycled view is available; a non-null view of this view type was built by
		// this branch earlier and carries a ViewHolder tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.headline, null);

			holder.titleView = (TextView) convertView
					.findViewById(R.id.tvHeadline_Title);
			holder.titleView.setTypeface(titleFont);

			holder.sourceView = (TextView) convertView
					.findViewById(R.id.tvHeadline_Source);
			holder.sourceView.setTypeface(dateFont);

			holder.dateView = (TextView) convertView
					.findViewById(R.id.tvHeadline_Date);
			holder.dateView.setTypeface(dateFont);

			holder.imageView = (ImageView) convertView
					.findViewById(R.id.ImgHeadline_Image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.titleView.setText(headline.getTitle());
		holder.dateView.setText(headline.getDate());
		holder.sourceView.setText(headline.getSourceName());

		// show the image unless images are blocked
		if (!headline.getImageUrl().equalsIgnoreCase("default")
				&& blockImages <= 0) {
			holder.imageView.setVisibility(View.VISIBLE);
			holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageLoader.displayImage(headline.getImageUrl(),
					holder.imageView);
		} else {
			// GONE rather than INVISIBLE, so the row gives up the image's space.
			holder.imageView.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Keeps the child view references so that a recycled row skips findViewById.
	 */
	class ViewHolder {
		TextView titleView;
		TextView sourceView;
		TextView dateView;
		ImageView imageView;
	}
}
