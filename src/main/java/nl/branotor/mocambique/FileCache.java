/*
 * Picks a cache directory: a package-named folder on external storage when it is mounted,
 * otherwise the app's internal cache, creating it if missing. fileFor maps URLs to files in it,
 * and clearCache empties it.
 */
package nl.branotor.mocambique;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileCache {

    private File cacheDir;

    public FileCache(Context context){
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheDir = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
        } else {
            cacheDir = context.getCacheDir();
        }

        if(!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    public File fileFor(String url) {
        // The file name is the URL's decimal hashCode, so distinct URLs with equal hash codes map
        // to the same file.
        String fileName = String.valueOf(url.hashCode());
        return new File(cacheDir, fileName);
    }

    public void clearCache() {
        File[] files = cacheDir.listFiles();

        if(files != null) {
            for(File file : files) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }
}
