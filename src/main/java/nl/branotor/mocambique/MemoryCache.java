package nl.branotor.mocambique;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps decoded images in memory by URL. The bitmaps are held softly, so the system can take them
 * back when memory runs low; a null bitmap is stored as a miss.
 */
public class MemoryCache {
    private final Map<String, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

    public Bitmap get(String url) {
        SoftReference<Bitmap> reference = cache.get(url);
        return reference == null ? null : reference.get();
    }

    public void put(String url, Bitmap bitmap) {
        cache.put(url, new SoftReference<>(bitmap));
    }

    public void clear() {
        cache.clear();
    }
}
