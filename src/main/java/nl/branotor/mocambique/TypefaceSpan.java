/*
 * A text span that applies a font loaded from assets/fonts/<name>. Typefaces sit in a static LRU
 * cache of 12 entries shared by all spans, so a font file is read again only after it is evicted.
 */
package nl.branotor.mocambique;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class TypefaceSpan extends MetricAffectingSpan {
	/** An <code>LruCache</code> for previously loaded typefaces. */
	private static LruCache<String, Typeface> typefaceCache = new LruCache<String, Typeface>(
			12);

	private Typeface typeface;
	
	public TypefaceSpan(Context context, String typefaceName) {
		typeface = typefaceCache.get(typefaceName);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getApplicationContext()
					.getAssets(), String.format("fonts/%s", typefaceName));

			// Cache the loaded Typeface
			typefaceCache.put(typefaceName, typeface);
		}
	}
	
	@Override
	public void updateDrawState(TextPaint p) {
		p.setTypeface(typeface);
		// The same typeface and subpixel flag are set in both draw and measure, so measured widths
		// match the drawn text.
		p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	@Override
	public void updateMeasureState(TextPaint p) {
		p.setTypeface(typeface);
		p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
}
