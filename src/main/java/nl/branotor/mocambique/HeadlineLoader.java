/*
 * Fetches news headlines over HTTP on a background AsyncTask, parses the lenient-JSON response
 * into Headline rows, writes them to a database table named by a cache key together with a fetch
 * timestamp, and reports the outcome to the caller's Handler. Each of the three load methods
 * copies its arguments into shared fields, reads stored version strings from the default
 * SharedPreferences, and then starts one of three inner tasks, which read those fields instead of
 * taking parameters. The result reaches the caller only as a string in the message Bundle under
 * "handler_has_message": "fetch_headlines_succeeded", "fetch_headlines_failed" or
 * "initiate_sources_update". A response whose settings or sources version differs from the stored
 * one saves the new value, ends parsing and turns the result into "initiate_sources_update". A
 * ProgressDialog is shown before each task runs and is cancelled when it finishes, and cancelAll
 * stops the dialog and all three tasks.
 */
package nl.branotor.mocambique;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HeadlineLoader {

    /**
     * Used for the preferences, the dialogs, resource strings and each HttpFetcher.
     */
    private Context context;
    /**
     * Receives a FileEntry timestamp after each successful store, keyed by the cache key the rows
     * were stored under.
     */
    private GeneralDatabaseHelper generalDatabase;
    /**
     * Supplies the source or category lists whose titles become query parameters in each request.
     */
    private CategoryDatabase sourceStore;
    /**
     * Cache written only by CategoryTask, under categoryCacheKey.
     */
    private HeadlinesDatabase headlineCache;
    /**
     * Table store written by SingleSourceTask and SourcesTask, under cacheKey.
     */
    private HeadlinesDatabaseHelper headlineArchive;
    /**
     * Each task field holds the latest task of its kind, so the load methods can tell from its
     * status whether a new one may start.
     */
    private CategoryTask categoryTask;
    private SourcesTask sourcesTask;
    private SingleSourceTask singleSourceTask;
    /**
     * Shared by all three tasks; onPreExecute of whichever task started last replaces it, and both
     * publishResult and cancelAll cancel whatever it holds at that moment.
     */
    private ProgressDialog progressDialog;

    /**
     * Result list that the tasks fill and then pass to the store. It is replaced by a load method
     * or a task constructor before each run, so rows from an earlier run are not carried over.
     */
    private List<Headline> headlines;
    /**
     * Source lists read from sourceStore at the start of a run. Their titles are appended to the
     * request, and in SourcesTask their subtitles become the block header titles.
     */
    private List<FeedItem> localSources;
    private List<FeedItem> interSources;
    private String category;
    private String cacheKey;
    /**
     * Table key for CategoryTask results. cacheKey and interCacheKey only select which stored list
     * of local or inter sources is read.
     */
    private String categoryCacheKey;
    private String interCacheKey;
    /**
     * "single" makes SingleSourceTask build its request from sourceId and the visible categories;
     * any other value uses sourceName and sourceId directly.
     */
    private String mode;
    private String sourceId;
    private String sourceName;
    /**
     * Written by the worker thread and read in publishResult on the UI thread. Each
     * fetchInBackground resets it to failure first, so an earlier run's value never leaks into a
     * new result.
     */
    private String handlerMessage = "fetch_headlines_failed";
    /**
     * Upper bound on headline rows taken from each "content" array by SourcesTask and
     * CategoryTask; SingleSourceTask takes every row. loadSingleSourceHeadlines does not set it,
     * so the value from the last other call, or 5, stays.
     */
    private int headlineLimit = 5;
    /**
     * Set by CategoryTask only when it inserted the local section header at index 0; it decides
     * whether the inter section also gets a header.
     */
    private boolean hasLocalHeader;

    /**
     * Receives exactly one Message per finished, uncancelled task.
     */
    private Handler handler;

    private SharedPreferences preferences;
    /**
     * Snapshots of the stored version strings, taken at each load call. Each value in a response
     * is compared with its snapshot case-insensitively, so "V2" and "v2" count as equal.
     */
    private String interSourcesVersion;
    private String localSourcesVersion;
    private String localSettingsVersion;
    private String adHeadSetting;

    /**
     * Preferences come from the default SharedPreferences of this context, the same store the
     * tasks later write the new version values into.
     */
    public HeadlineLoader(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }


    /**
     * cancel(true) also asks for the worker thread to be interrupted. A cancelled AsyncTask gets
     * onCancelled instead of onPostExecute, so the caller's Handler receives no message for a
     * cancelled run. A task that was never started (null field) is skipped.
     */
    public void cancelAll() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        if (categoryTask != null) {
            categoryTask.cancel(true);
        }
        if (sourcesTask != null) {
            sourcesTask.cancel(true);
        }
        if (singleSourceTask != null) {
            singleSourceTask.cancel(true);
        }
    }


    /**
     * Starts a category-wide fetch whose merged result is cached in headlineCache under
     * categoryCacheKey. cacheKey and interCacheKey pick the local and inter source lists, and
     * category picks which of them are queried: "local", "inter" or, for any other value, both.
     */
    public void loadCategoryHeadlines(GeneralDatabaseHelper generalDatabase, CategoryDatabase sourceStore,
                                      HeadlinesDatabase headlineCache, String category, String cacheKey,
                                      String interCacheKey, String categoryCacheKey, int headlineLimit,
                                      Handler handler) {
        this.generalDatabase = generalDatabase;
        this.sourceStore = sourceStore;
        this.headlineCache = headlineCache;
        this.category = category;
        this.cacheKey = cacheKey;
        this.interCacheKey = interCacheKey;
        this.categoryCacheKey = categoryCacheKey;
        this.headlineLimit = headlineLimit;
        this.handler = handler;

        // CategoryTask's constructor does not reset headlines, so this empty list is the result
        // when no source list is queried.
        headlines = new ArrayList<>();

        // The fallbacks apply when nothing is stored yet. On a first run a response value such as
        // "3" differs from "default", so it is saved and the run reports "initiate_sources_update"
        // rather than headlines.
        interSourcesVersion = preferences.getString("inter_sources", "default");
        localSourcesVersion = preferences.getString("local_sources", "default");
        localSettingsVersion = preferences.getString("local_settings", "default");
        adHeadSetting = preferences.getString("ad_head", "admob");

        // An AsyncTask instance can run only once, so a finished task is replaced by a new one. A
        // task that is pending or still running blocks a second start, and the user sees the
        // app-busy message instead.
        if (categoryTask == null) {
            categoryTask = new CategoryTask();
            // The single empty-string argument reaches fetchInBackground through doInBackground,
            // but fetchInBackground does not read it.
            categoryTask.execute(new String[]{""});
        } else if ((categoryTask.getStatus() == AsyncTask.Status.FINISHED)) {
            categoryTask = new CategoryTask();
            categoryTask.execute(new String[]{""});
        } else {
            MessageDialog messageDialog = new MessageDialog(context, "", context.getString(R.string.info_message_app_busy));
            messageDialog.show();
        }

    }


    /**
     * Starts a fetch for one source, covering each of its visible categories, and stores the
     * result in headlineArchive under cacheKey. sourceId goes into the request and into each block
     * header row, and cacheKey both selects the visible categories and names the table.
     */
    public void loadSourcesHeadlines(GeneralDatabaseHelper generalDatabase, CategoryDatabase sourceStore,
                                     HeadlinesDatabaseHelper headlineArchive, String sourceId,
                                     String cacheKey, int headlineLimit, Handler handler) {
        this.generalDatabase = generalDatabase;
        this.sourceStore = sourceStore;
        this.headlineArchive = headlineArchive;
        this.sourceId = sourceId;
        this.cacheKey = cacheKey;
        this.headlineLimit = headlineLimit;
        this.handler = handler;

        headlines = new ArrayList<>();

        interSourcesVersion = preferences.getString("inter_sources", "default");
        localSourcesVersion = preferences.getString("local_sources", "default");
        localSettingsVersion = preferences.getString("local_settings", "default");
        adHeadSetting = preferences.getString("ad_head", "admob");

        // Same start-or-refuse check as in loadCategoryHeadlines, applied to the sources task.
        if (sourcesTask == null) {
            sourcesTask = new SourcesTask();
            sourcesTask.execute(new String[]{""});
        } else if ((sourcesTask.getStatus() == AsyncTask.Status.FINISHED)) {
            sourcesTask = new SourcesTask();
            sourcesTask.execute(new String[]{""});
        } else {
            MessageDialog messageDialog = new MessageDialog(context, "", context.getString(R.string.info_message_app_busy));
            messageDialog.show();
        }

    }


    /**
     * Starts a fetch for a single source or category. The result goes to headlineArchive under
     * cacheKey, with no limit on the number of rows per block.
     */
    public void loadSingleSourceHeadlines(GeneralDatabaseHelper generalDatabase, CategoryDatabase sourceStore,
                                          HeadlinesDatabaseHelper headlineArchive, String mode, String sourceId,
                                          String sourceName, String cacheKey, Handler handler) {
        this.generalDatabase = generalDatabase;
        this.sourceStore = sourceStore;
        this.headlineArchive = headlineArchive;
        this.mode = mode;
        this.sourceId = sourceId;
        this.sourceName = sourceName;
        this.cacheKey = cacheKey;
        this.handler = handler;

        headlines = new ArrayList<>();

        interSourcesVersion = preferences.getString("inter_sources", "default");
        localSourcesVersion = preferences.getString("local_sources", "default");
        localSettingsVersion = preferences.getString("local_settings", "default");
        adHeadSetting = preferences.getString("ad_head", "admob");

        // Same start-or-refuse check as the other load methods, applied to the single-source task.
        if (singleSourceTask == null) {
            singleSourceTask = new SingleSourceTask();
            singleSourceTask.execute(new String[]{""});
        } else if ((singleSourceTask.getStatus() == AsyncTask.Status.FINISHED)) {
            singleSourceTask = new SingleSourceTask();
            singleSourceTask.execute(new String[]{""});
        } else {
            MessageDialog messageDialog = new MessageDialog(context, "", context.getString(R.string.info_message_app_busy));
            messageDialog.show();
        }

    }


    /**
     * Raw AsyncTask, so doInBackground gets Object[] and casts. All parsing is done in
     * parseHeadlines, which returns a fresh list that then replaces the shared headlines.
     */
    class SingleSourceTask extends AsyncTask {
        /**
         * Overwritten with the fetch result before it is read.
         */
        String responseBody = " ";

        /**
         * Runs on the calling thread when the load method creates the task, before execute.
         */
        public SingleSourceTask() {
            headlines = new ArrayList<>();
            localSources = new ArrayList<>();
        }

        /**
         * Replaces the table's contents: existing rows trigger a drop and recreate, then the new
         * rows are inserted. The timestamp is the current time in milliseconds. A failure while
         * saving it is printed and ignored, so the rows stay stored even without a timestamp.
         */
        private void storeHeadlines() {
            if (headlineArchive.countHeadlines(cacheKey) > 0) {
                headlineArchive.dropAndCreateTable(cacheKey);
            }
            headlineArchive.insertHeadlines(headlines, cacheKey);

            Calendar calendar = Calendar.getInstance();
            FileEntry fileEntry = new FileEntry(cacheKey, calendar.getTimeInMillis());
            try {
                generalDatabase.saveTimeKeeper(fileEntry);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        /**
         * Sends requestData over the "local" channel and builds rows from the top-level "info"
         * array and from each "content" array inside the "headlines" blocks. The shared headlines
         * list is not touched here; the caller assigns the returned list.
         */
        private List<Headline> parseHeadlines(String requestData) {
            List<Headline> headlineContainer = new ArrayList<>();

            HttpFetcher httpFetcher = new HttpFetcher(context);
            responseBody = httpFetcher.fetch("local", requestData);

            // These features let the parser accept comments, unquoted or single-quoted names, raw
            // control characters, leading zeros and NaN-like numbers, so a body that is not strict
            // JSON can still be read.
            JsonFactory jFactory = new JsonFactory();
            jFactory.enable(JsonParser.Feature.ALLOW_COMMENTS);
            jFactory.enable(JsonParser.Feature.ALLOW_YAML_COMMENTS);
            jFactory.enable(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES);
            jFactory.enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES);
            jFactory.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
            jFactory.enable(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER);
            jFactory.enable(JsonParser.Feature.ALLOW_NUMERIC_LEADING_ZEROS);
            jFactory.enable(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS);
            JsonParser jParser = null;

            // A null or empty body skips parsing and the marker row, and the empty list is
            // returned.
            if (responseBody != null && !responseBody.isEmpty()) {
                try {
                    jParser = jFactory.createParser(responseBody);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                JsonToken jToken;

                try {
                    // The first token, normally the root START_OBJECT, is consumed here, so the
                    // loop below sees the top-level field names.
                    jToken = jParser.nextToken();
                    // The loop ends when the input runs out (nextToken returns null), when the
                    // parser closes, or when a version change breaks out of it.
                    while (jParser.isClosed() != true) {
                        jToken = jParser.nextToken();
                        if (jToken == null) {
                            break;
                        }

                        // a changed settings or sources version stops parsing and asks for a sources update
                        if (JsonToken.FIELD_NAME.equals(jToken) && "settings_version".equalsIgnoreCase(jParser.getCurrentName())) {
                            jToken = jParser.nextToken();
                            if (!localSettingsVersion.equalsIgnoreCase(jParser.getText())) {

                                // Saving the new value means the next load compares against it, so
                                // the update is signalled only once per change. The break leaves
                                // later fields unread, but rows already added stay in
                                // headlineContainer.
                                preferences.edit().putString("local_settings", jParser.getText()).apply();
                                handlerMessage = "initiate_sources_update";
                                break;
                            }
                        } else if (JsonToken.FIELD_NAME.equals(jToken) && "ad_head".equalsIgnoreCase(jParser.getCurrentName())) {
                            // A changed ad_head value is only saved; the result message is
                            // unchanged and parsing goes on.
                            jToken = jParser.nextToken();
                            if (!adHeadSetting.equalsIgnoreCase(jParser.getText())) {
                                preferences.edit().putString("ad_head", jParser.getText()).apply();
                            }
                        } else if (JsonToken.FIELD_NAME.equals(jToken) && "sources_version".equalsIgnoreCase(jParser.getCurrentName())) {
                            // Handled like settings_version: a differing value is saved, the
                            // result becomes "initiate_sources_update", and parsing stops.
                            jToken = jParser.nextToken();
                            if (!localSourcesVersion.equalsIgnoreCase(jParser.getText())) {
                                preferences.edit().putString("local_sources", jParser.getText()).apply();
                                handlerMessage = "initiate_sources_update";
                                break;
                            }
                        } else if (JsonToken.FIELD_NAME.equals(jToken) && "info".equalsIgnoreCase(jParser.getCurrentName())) {

                            // Each object in "info" becomes a row with the same field mapping as a
                            // headline, and the row sits ahead of any rows from "headlines" that
                            // come later in the body.
                            jToken = jParser.nextToken();

                            if (jToken == JsonToken.START_ARRAY) {
                                while (jToken != JsonToken.END_ARRAY) {

                                    jToken = jParser.nextToken();

                                    if (jToken == JsonToken.START_OBJECT) {

                                        // A row is added only when its "source" field is read, so
                                        // an object without "source" is dropped. Fields that come
                                        // after "source" still fill the same object, which is
                                        // already in the list. For example
                                        // {head_id:1,title:"A",source:"S"} gives one row with
                                        // source id "1", title "A" and source name "S".
                                        Headline headline = new Headline();

                                        while (jToken != JsonToken.END_OBJECT) {

                                            jToken = jParser.nextToken();

                                            // An exception on one field is printed and the loop
                                            // moves on to the next token, so a single bad field
                                            // does not lose the rest of the object.
                                            try {
                                                if (JsonToken.FIELD_NAME.equals(jToken) && "head_id".equalsIgnoreCase(jParser.getCurrentName())) {
                                                    jToken = jParser.nextToken();
                                                    headline.setSourceId(jParser.getText());
                                                } else if (JsonToken.FIELD_NAME.equals(jToken) && "title".equalsIgnoreCase(jParser.getCurrentName())) {
                                                    jToken = jParser.nextToken();
                                                    headline.setTitle(jParser.getText());
                                                } else if (JsonToken.FIELD_NAME.equals(jToken) && "content".equalsIgnoreCase(jParser.getCurrentName())) {
                                                    jToken = jParser.nextToken();
                                                    // The "content" text is stored as the row type, the
                                                    // same setter the marker rows use for their fixed
                                                    // type strings.
                                                    headline.setType(jParser.getText());
                                                } else if (JsonToken.FIELD_NAME.equals(jToken) && "link".equalsIgnoreCase(jParser.getCurrentName())) {
                                                    jToken = jParser.nextToken();
                                                    headline.setLink(jParser.getText());
                                                } else if (JsonToken.FIELD_NAME.equals(jToken) && "image".equalsIgnoreCase(jParser.getCurrentName())) {
                                                    jToken = jParser.nextToken();
                                                    headline.setImageUrl(jParser.getText());
                                                } else if (JsonToken.FIELD_NAME.equals(jToken) && "date".equalsIgnoreCase(jParser.getCurrentName())) {
                                                    jToken = jParser.nextToken();
                                                    headline.setDate(jParser.getText());
                                                } else if (JsonToken.FIELD_NAME.equals(jToken) && "source".equalsIgnoreCase(jParser.getCurrentName())) {
                                                    jToken = jParser.nextToken();
                                                    headline.setSourceName(jParser.getText());
                                                    headlineContainer.add(headline);
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }

                        } else if (JsonToken.FIELD_NAME.equals(jToken) && "headlines".equalsIgnoreCase(jParser.getCurrentName())) {

                            // "headlines" holds blocks, and only each block's "content" array is
                            // read. In this task every object in it becomes a row; no
                            // headlineLimit applies.
                            jToken = jParser.nextToken();

                            if (jToken == JsonToken.START_ARRAY) {

                                while (jToken != JsonToken.END_ARRAY) {

                                    jToken = jParser.nextToken();

                                    if (jToken == JsonToken.START_OBJECT) {

                                        while (jToken != JsonToken.END_OBJECT) {

                                            jToken = jParser.nextToken();

                                            if (JsonToken.FIELD_NAME.equals(jToken) && "content".equalsIgnoreCase(jParser.getCurrentName())) {

                                                jToken = jParser.nextToken();

                                                if (jToken == JsonToken.START_ARRAY) {

                                                    while (jToken != JsonToken.END_ARRAY) {

                                                        jToken = jParser.nextToken();

                                                        if (jToken == JsonToken.START_OBJECT) {

                                                            // Same field mapping and same add-on-"source" rule
                                                            // as the "info" rows above.
                                                            Headline headline = new Headline();

                                                            while (jToken != JsonToken.END_OBJECT) {

                                                                jToken = jParser.nextToken();

                                                                try {
                                                                    if (JsonToken.FIELD_NAME.equals(jToken) && "head_id".equalsIgnoreCase(jParser.getCurrentName())) {
                                                                        jToken = jParser.nextToken();
                                                                        headline.setSourceId(jParser.getText());
                                                                    } else if (JsonToken.FIELD_NAME.equals(jToken) && "title".equalsIgnoreCase(jParser.getCurrentName())) {
                                                                        jToken = jParser.nextToken();
                                                                        headline.setTitle(jParser.getText());
                                                                    } else if (JsonToken.FIELD_NAME.equals(jToken) && "content".equalsIgnoreCase(jParser.getCurrentName())) {
                                                                        jToken = jParser.nextToken();
                                                                        headline.setType(jParser.getText());
                                                                    } else if (JsonToken.FIELD_NAME.equals(jToken) && "link".equalsIgnoreCase(jParser.getCurrentName())) {
                                                                        jToken = jParser.nextToken();
                                                                        headline.setLink(jParser.getText());
                                                                    } else if (JsonToken.FIELD_NAME.equals(jToken) && "image".equalsIgnoreCase(jParser.getCurrentName())) {
                                                                        jToken = jParser.nextToken();
                                                                        headline.setImageUrl(jParser.getText());
                                                                    } else if (JsonToken.FIELD_NAME.equals(jToken) && "date".equalsIgnoreCase(jParser.getCurrentName())) {
                                                                        jToken = jParser.nextToken();
                                                                        headline.setDate(jParser.getText());
                                                                    } else if (JsonToken.FIELD_NAME.equals(jToken) && "source".equalsIgnoreCase(jParser.getCurrentName())) {
                                                                        jToken = jParser.nextToken();
                                                                        headline.setSourceName(jParser.getText());
                                                                        headlineContainer.add(headline);
                                                                    }

                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }

                                                            }
                                                        }
                                                    }
                                                }

                                            }

                                        }
                                    }
                                }

                            }

                        } else {
                            // For an unrecognised field name skipChildren does nothing, and the
                            // next pass reads its value. If that value is an object or array, this
                            // branch skips it whole, so nested data under unknown fields never
                            // matches the field names above.
                            jParser.skipChildren();
                        }
                    }

                    // The normal path closes the parser once the loop has ended.
                    try {
                        jParser.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        jParser.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    return new ArrayList<>();
                }

                // This marker row is added whenever a non-empty response was parsed, even after a
                // version-change break. An empty body or one that fails to parse yields an empty
                // list.
                Headline headline = new Headline();
                // Every field except the type is "default". The fixed type string is what sets
                // this row apart from real headlines, and it is always the last row.
                headline.setSourceId("default");
                headline.setTitle("default");
                headline.setType("sentox_mpapula_reportus");
                headline.setLink("default");
                headline.setImageUrl("default");
                headline.setDate("default");
                headline.setSourceName("default");
                headlineContainer.add(headline);
            }

            return headlineContainer;
        }


        /**
         * The request path differs by mode, both paths go through parseHeadlines, and the outcome
         * is then turned into handlerMessage and, on success, stored.
         */
        protected String fetchInBackground(String... strings) {
            handlerMessage = "fetch_headlines_failed";

            if (mode.equalsIgnoreCase("single")) {
                // Only the visible categories of cacheKey are queried. With none, the request
                // carries just the source parameter.
                localSources = sourceStore.getVisibleCategories(cacheKey);
                // For example sourceId "7" with visible categories titled "sport" and "economia"
                // gives "source-news?source=7&category=sport&category=economia".
                StringBuilder requestData = new StringBuilder();
                requestData.append("source-news?source=");
                requestData.append(sourceId);

                for (int i = 0; i < localSources.size(); i++) {
                    requestData.append("&category=");
                    requestData.append(localSources.get(i).getTitle());
                }
                headlines = parseHeadlines(requestData.toString());
            } else {
                // Here the roles are crossed: sourceName fills the source parameter and sourceId
                // the category parameter, so sourceName "x" and sourceId "y" give
                // "source-news?source=x&category=y".
                String requestData = "source-news?source=" + sourceName + "&category=" + sourceId;
                headlines = parseHeadlines(requestData);
            }


            // After a version change the message stays "initiate_sources_update" and nothing is
            // stored, even though parseHeadlines returned rows and a marker row.
            if (!handlerMessage.equalsIgnoreCase("initiate_sources_update")) {
                // Because parseHeadlines appends the marker row for any body it parsed, the list
                // is non-empty even with no headlines. A body of "{}" returns one marker row, so
                // the run reports success and stores that single row.
                if (headlines.size() > 0) {

                    handlerMessage = "fetch_headlines_succeeded";

                    storeHeadlines();

                } else {
                    handlerMessage = "fetch_headlines_failed";
                }


            }

            // The returned string carries no information; the outcome travels in handlerMessage.
            return "";
        }


        /**
         * Runs on the UI thread through onPostExecute, after fetchInBackground has set
         * handlerMessage. The base onPostExecute call does nothing, and the dialog is cancelled
         * before the caller is told the result.
         */
        protected synchronized void publishResult(String result) {
            super.onPostExecute(result);

            if (!isCancelled()) {

                if (progressDialog != null) {
                    progressDialog.cancel();
                }

                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("handler_has_message", handlerMessage);
                msg.setData(data);
                // The caller's Handler reads the result string from the Bundle under
                // "handler_has_message".
                handler.sendMessage(msg);
            }

        }

        /**
         * Only forwards to the base onProgressUpdate, which does nothing.
         */
        protected void reportProgress(Integer... values) {
            super.onProgressUpdate(values);

        }

        /**
         * Runs on the worker thread. The cast works because execute was given a String[], which
         * reaches here as the same array.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchInBackground((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            publishResult((String) o);
        }

        /**
         * Runs on the UI thread before doInBackground. The dialog goes into the shared field,
         * which lets publishResult and cancelAll dismiss it. From Lollipop on, the Material light
         * alert theme is used.
         */
        @Override
        protected void onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                progressDialog = new ProgressDialog(HeadlineLoader.this.context, android.R.style.Theme_Material_Light_Dialog_Alert);
            else
                progressDialog = new ProgressDialog(HeadlineLoader.this.context);

            progressDialog.setTitle(context.getString(R.string.info_title_content));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getString(R.string.info_message_fetching_content));

            progressDialog.show();

            super.onPreExecute();
        }

        /**
         * Values come from the raw AsyncTask as Object[].
         */
        @Override
        protected void onProgressUpdate(Object[] values) {
            reportProgress((Integer[]) values);
        }
    }


    /**
     * Fetches one source's visible categories in a single request and lays the result out as
     * sections: for each block, a header row built from "sub_id" and then up to headlineLimit
     * headline rows, with a marker row at the end. Parsing is inline, and rows go straight into
     * the shared headlines list.
     */
    private class SourcesTask extends AsyncTask {
        /**
         * Overwritten with the fetch result before it is read; the value decides whether the
         * marker row and the store happen.
         */
        String responseBody = " ";

        /**
         * Resets the shared lists on the calling thread when the load method creates the task.
         */
        public SourcesTask() {
            headlines = new ArrayList<>();
            localSources = new ArrayList<>();
        }

        /**
         * Same replace-then-insert and timestamp steps as SingleSourceTask.storeHeadlines, on the
         * same headlineArchive table.
         */
        private void storeHeadlines() {
            // The message is set to success on every store; only a received response is stored.
            handlerMessage = "fetch_headlines_succeeded";

            if (headlineArchive.countHeadlines(cacheKey) > 0) {
                headlineArchive.dropAndCreateTable(cacheKey);
            }
            headlineArchive.insertHeadlines(headlines, cacheKey);

            Calendar calendar = Calendar.getInstance();
            FileEntry fileEntry = new FileEntry(cacheKey, calendar.getTimeInMillis());
            try {
                generalDatabase.saveTimeKeeper(fileEntry);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        protected String fetchInBackground(String... strings) {
            handlerMessage = "fetch_headlines_failed";

            // The same list drives the category parameters and the header titles, so the header
            // for a block at index i takes its title from entry i.
            localSources = sourceStore.getVisibleCategories(cacheKey);
            // With no visible categories no request is made, and the run reports failure.
            if (localSources.size() > 0) {

                StringBuilder requestData = new StringBuilder();
                // For example sourceId "7" with categories titled "a" and "b" gives
                // "source-news?source=7&category=a&category=b".
                requestData.append("source-news?source=");

                requestData.append(sourceId);
                for (int i = 0; i < localSources.size(); i++) {
                    requestData.append("&category=");
                    requestData.append(localSources.get(i).getTitle());
                }

                HttpFetcher httpFetcher = new HttpFetcher(context);
                // The request always uses the "local" channel, and the version checks below
                // compare only against the local snapshots.
                responseBody = httpFetcher.fetch("local", requestData.toString());

                JsonFactory jFactory = new JsonFactory();
                jFactory.enable(JsonParser.Feature.ALLOW_COMMENTS);
                jFactory.enable(JsonParser.Feature.ALLOW_YAML_COMMENTS);
                jFactory.enable(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES);
                jFactory.enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES);
                jFactory.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
                jFactory.enable(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER);
                jFactory.enable(JsonParser.Feature.ALLOW_NUMERIC_LEADING_ZEROS);
                jFactory.enable(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS);
                JsonParser jParser = null;

                // The parsing rules match SingleSourceTask.parseHeadlines, except for the sub_id
                // headers, the per-block limit and how errors are handled.
                if (responseBody != null && !responseBody.isEmpty()) {
                    try {
                        jParser = jFactory.createParser(responseBody);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    JsonToken jToken;

                    try {
                        jToken = jParser.nextToken();
                        while (jParser.isClosed() != true) {
                            jToken = jParser.nextToken();
                            if (jToken == null) {
                                break;
                            }

                            if (JsonToken.FIELD_NAME.equals(jToken) && "settings_version".equalsIgnoreCase(jParser.getCurrentName())) {
                                jToken = jParser.nextToken();
                                if (!localSettingsVersion.equalsIgnoreCase(jParser.getText())) {

                                    // A break here leaves rows already added in headlines, but the
                                    // store step below is skipped because of the message.
                                    preferences.edit().putString("local_settings", jParser.getText()).apply();
                                    handlerMessage = "initiate_sources_update";
                                    break;
                                }
                            } else if (JsonToken.FIELD_NAME.equals(jToken) && "ad_head".equalsIgnoreCase(jParser.getCurrentName())) {
                                jToken = jParser.nextToken();
                                if (!adHeadSetting.equalsIgnoreCase(jParser.getText())) {

                                    preferences.edit().putString("ad_head", jParser.getText()).apply();
                                }
                            } else if (JsonToken.FIELD_NAME.equals(jToken) && "sources_version".equalsIgnoreCase(jParser.getCurrentName())) {
                                jToken = jParser.nextToken();
                                if (!localSourcesVersion.equalsIgnoreCase(jParser.getText())) {
                                    preferences.edit().putString("local_sources", jParser.getText()).apply();
                                    handlerMessage = "initiate_sources_update";
                                    break;
                                }
                            } else if (JsonToken.FIELD_NAME.equals(jToken) && "info".equalsIgnoreCase(jParser.getCurrentName())) {

                                jToken = jParser.nextToken();

                                if (jToken == JsonToken.START_ARRAY) {
                                    while (jToken != JsonToken.END_ARRAY) {

                                        jToken = jParser.nextToken();

                                        if (jToken == JsonToken.START_OBJECT) {

                                            Headline headline = new Headline();

                                            while (jToken != JsonToken.END_OBJECT) {

                                                jToken = jParser.nextToken();

                                                try {
                                                    if (JsonToken.FIELD_NAME.equals(jToken) && "head_id".equalsIgnoreCase(jParser.getCurrentName())) {
                                                        jToken = jParser.nextToken();
                                                        headline.setSourceId(jParser.getText());
                                                    } else if (JsonToken.FIELD_NAME.equals(jToken) && "title".equalsIgnoreCase(jParser.getCurrentName())) {
                                                        jToken = jParser.nextToken();
                                                        headline.setTitle(jParser.getText());
                                                    } else if (JsonToken.FIELD_NAME.equals(jToken) && "content".equalsIgnoreCase(jParser.getCurrentName())) {
                                                        jToken = jParser.nextToken();
                                                        headline.setType(jParser.getText());
                                                    } else if (JsonToken.FIELD_NAME.equals(jToken) && "link".equalsIgnoreCase(jParser.getCurrentName())) {
                                                        jToken = jParser.nextToken();
                                                        headline.setLink(jParser.getText());
                                                    } else if (JsonToken.FIELD_NAME.equals(jToken) && "image".equalsIgnoreCase(jParser.getCurrentName())) {
                                                        jToken = jParser.nextToken();
                                                        headline.setImageUrl(jParser.getText());
                                                    } else if (JsonToken.FIELD_NAME.equals(jToken) && "date".equalsIgnoreCase(jParser.getCurrentName())) {
                                                        jToken = jParser.nextToken();
                                                        headline.setDate(jParser.getText());
                                                    } else if (JsonToken.FIELD_NAME.equals(jToken) && "source".equalsIgnoreCase(jParser.getCurrentName())) {
                                                        jToken = jParser.nextToken();
                                                        headline.setSourceName(jParser.getText());
                                                        // "info" rows are added straight to the result with
                                                        // no limit, ahead of the section rows that follow
                                                        // them in the body.
                                                        headlines.add(headline);
                                                    }

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }

                            } else if (JsonToken.FIELD_NAME.equals(jToken) && "headlines".equalsIgnoreCase(jParser.getCurrentName())) {

                                jToken = jParser.nextToken();

                                if (jToken == JsonToken.START_ARRAY) {

                                    // index into localSources for the category header of each block
                                    int categoryIndex = 0;
                                    while (jToken != JsonToken.END_ARRAY) {

                                        jToken = jParser.nextToken();

                                        if (jToken == JsonToken.START_OBJECT) {

                                            while (jToken != JsonToken.END_OBJECT) {

                                                jToken = jParser.nextToken();

                                                // The header row keeps the sub_id text as both
                                                // source id and link, the category subtitle as
                                                // title, and the outer sourceId as image URL. For
                                                // example, a first block with sub_id "12" and
                                                // localSources entry 0 having subtitle "Desporto"
                                                // gives id "12", title "Desporto", link "12".
                                                if (JsonToken.FIELD_NAME.equals(jToken) && "sub_id".equalsIgnoreCase(jParser.getCurrentName())) {
                                                    jToken = jParser.nextToken();
                                                    try {
                                                        Headline headline = new Headline();
                                                        headline.setSourceId(jParser.getText());
                                                        // An index past the end of localSources throws here
                                                        // and is caught below, so extra blocks get no header
                                                        // row. categoryIndex is then not incremented either.
                                                        headline.setTitle(localSources.get(categoryIndex).getSubtitle());
                                                        headline.setType("sentox_mpapula_biblia_reglio");
                                                        headline.setLink(jParser.getText());
                                                        headline.setImageUrl(sourceId);
                                                        headline.setDate("default");
                                                        headline.setSourceName("default");

                                                        headlines.add(headline);

                                                        // categoryIndex moves forward only after a header row was
                                                        // added, so it counts successful headers.
                                                        categoryIndex++;
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                } else if (JsonToken.FIELD_NAME.equals(jToken) && "content".equalsIgnoreCase(jParser.getCurrentName())) {

                                                    jToken = jParser.nextToken();

                                                    // The limit is reset for each block. With
                                                    // headlineLimit 5 and a block of 8 objects, the
                                                    // first 5 objects that carry "source" become rows
                                                    // and the rest are skipped. An object without
                                                    // "source" uses none of the limit.
                                                    int limit = headlineLimit;
                                                    if (jToken == JsonToken.START_ARRAY) {

                                                        while (jToken != JsonToken.END_ARRAY) {

                                                            jToken = jParser.nextToken();

                                                            // Once the limit reaches zero, each further object
                                                            // in the block is skipped whole in the else branch.
                                                            if (jToken == JsonToken.START_OBJECT && limit > 0) {

                                                                Headline headline = new Headline();

                                                                while (jToken != JsonToken.END_OBJECT) {

                                                                    jToken = jParser.nextToken();

                                                                    try {
                                                                        if (JsonToken.FIELD_NAME.equals(jToken) && "head_id".equalsIgnoreCase(jParser.getCurrentName())) {
                                                                            jToken = jParser.nextToken();
                                                                            headline.setSourceId(jParser.getText());
                                                                        } else if (JsonToken.FIELD_NAME.equals(jToken) && "title".equalsIgnoreCase(jParser.getCurrentName())) {
                                                                            jToken = jParser.nextToken();
                                                                            headline.setTitle(jParser.getText());
                                                                        } else if (JsonToken.FIELD_NAME.equals(jToken) && "content".equalsIgnoreCase(jParser.getCurrentName())) {
                                                                            jToken = jParser.nextToken();
                                                                            headline.setType(jParser.getText());
                                                                        } else if (JsonToken.FIELD_NAME.equals(jToken) && "link".equalsIgnoreCase(jParser.getCurrentName())) {
                                                                            jToken = jParser.nextToken();
                                                                            headline.setLink(jParser.getText());
                                                                        } else if (JsonToken.FIELD_NAME.equals(jToken) && "image".equalsIgnoreCase(jParser.getCurrentName())) {
                                                                            jToken = jParser.nextToken();
                                                                            headline.setImageUrl(jParser.getText());
                                                                        } else if (JsonToken.FIELD_NAME.equals(jToken) && "date".equalsIgnoreCase(jParser.getCurrentName())) {
                                                                            jToken = jParser.nextToken();
                                                                            headline.setDate(jParser.getText());
                                                                        } else if (JsonToken.FIELD_NAME.equals(jToken) && "source".equalsIgnoreCase(jParser.getCurrentName())) {
                                                                            jToken = jParser.nextToken();
                                                                            headline.setSourceName(jParser.getText());
                                                                            headlines.add(headline);
                                                                            limit--;
                                                                        }

                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }

                                                                }
                                                            } else {
                                                                // Skips a whole object once the limit is used up.
                                                                // Other tokens, such as the closing END_ARRAY, are
                                                                // left as they are, and the loop condition ends on
                                                                // END_ARRAY.
                                                                jParser.skipChildren();
                                                            }
                                                        }
                                                    }

                                                }

                                            }
                                        }


                                    }
                                }

                            } else {
                                // Works as in SingleSourceTask: unknown field names are passed
                                // over, and object or array values are skipped whole on the next
                                // pass.
                                jParser.skipChildren();
                            }
                        }

                        try {
                            jParser.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            jParser.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }

                    }


                } else {
                    // This is reached only for a null or empty body; the cached headlines stay.
                    handlerMessage = "fetch_headlines_failed";
                }

                // The marker row and the store run only for a received response.
                if (responseBody != null && !responseBody.isEmpty()
                        && !handlerMessage.equalsIgnoreCase("initiate_sources_update")) {

                    // Appended after every section row. Its type string is not the one the
                    // single-source marker uses, so the two layouts can be told apart.
                    Headline headline = new Headline();
                    headline.setSourceId("default");
                    headline.setTitle("default");
                    headline.setType("sentox_mpapula_editus_reportus_plurius");
                    headline.setLink("default");
                    headline.setImageUrl("default");
                    headline.setDate("default");
                    headline.setSourceName("default");
                    headlines.add(headline);

                    // Store and success go together: storeHeadlines is what sets
                    // "fetch_headlines_succeeded" for this task.
                    storeHeadlines();
                }

            }

            // The returned string carries no information; the outcome is in handlerMessage.
            return "";
        }


        /**
         * Same UI-thread reporting as SingleSourceTask.publishResult: dismiss the dialog, then
         * send the message string.
         */
        protected synchronized void publishResult(String result) {
            super.onPostExecute(result);

            if (!isCancelled()) {

                if (progressDialog != null) {
                    progressDialog.cancel();
                }

                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("handler_has_message", handlerMessage);
                msg.setData(data);
                handler.sendMessage(msg);
            }

        }

        /**
         * Only forwards to the base onProgressUpdate, which does nothing.
         */
        protected void reportProgress(Integer... values) {
            super.onProgressUpdate(values);

        }

        /**
         * Runs on the worker thread; the cast works because execute was given a String[].
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchInBackground((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            publishResult((String) o);
        }

        /**
         * Runs on the UI thread before the fetch and replaces the shared dialog field with this
         * task's dialog.
         */
        @Override
        protected void onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                progressDialog = new ProgressDialog(HeadlineLoader.this.context, android.R.style.Theme_Material_Light_Dialog_Alert);
            else
                progressDialog = new ProgressDialog(HeadlineLoader.this.context);

            progressDialog.setTitle(context.getString(R.string.info_title_content));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getString(R.string.info_message_fetching_content));

            progressDialog.show();

            super.onPreExecute();
        }

        /**
         * Values come from the raw AsyncTask as Object[].
         */
        @Override
        protected void onProgressUpdate(Object[] values) {
            reportProgress((Integer[]) values);
        }
    }


    /**
     * Fetches one category from the local sources, the inter sources, or both, with one request
     * per list. Both results are merged into one list with section headers and a marker row, and
     * the list is cached in headlineCache under categoryCacheKey.
     */
    private class CategoryTask extends AsyncTask {
        /**
         * Holds the body of the most recent request; parseCategoryHeadlines overwrites it on each
         * call.
         */
        String responseBody = " ";

        /**
         * headlines is not reset here; loadCategoryHeadlines has already given it a new empty
         * list.
         */
        public CategoryTask() {
            localSources = new ArrayList<>();
            interSources = new ArrayList<>();
        }

        /**
         * mode picks the HttpFetcher channel and which stored versions the response is compared
         * with. Rows are returned in a new list, so the caller decides where they go in the merged
         * result.
         */
        private List parseCategoryHeadlines(List<FeedItem> sources, String mode) {
            List<Headline> headlineContainer = new ArrayList<>();

            StringBuilder requestData = new StringBuilder();
            // For example category "sport" with sources titled "a" and "b" gives
            // "category-news?category=sport&source=a&source=b".
            requestData.append("category-news?category=");

            requestData.append(category);
            for (int i = 0; i < sources.size(); i++) {
                requestData.append("&source=");
                requestData.append(sources.get(i).getTitle());
            }

            HttpFetcher httpFetcher = new HttpFetcher(context);
            responseBody = httpFetcher.fetch(mode, requestData.toString());

            JsonFactory jFactory = new JsonFactory();
            jFactory.enable(JsonParser.Feature.ALLOW_COMMENTS);
            jFactory.enable(JsonParser.Feature.ALLOW_YAML_COMMENTS);
            jFactory.enable(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES);
            jFactory.enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES);
            jFactory.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
            jFactory.enable(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER);
            jFactory.enable(JsonParser.Feature.ALLOW_NUMERIC_LEADING_ZEROS);
            jFactory.enable(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS);
            JsonParser jParser = null;

            if (responseBody != null && !responseBody.isEmpty()) {
                try {
                    jParser = jFactory.createParser(responseBody);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                JsonToken jToken;

                try {
                    jToken = jParser.nextToken();
                    while (jParser.isClosed() != true) {
                        jToken = jParser.nextToken();
                        if (jToken == null) {
                            break;
                        }

                        if (JsonToken.FIELD_NAME.equals(jToken) && "settings_version".equalsIgnoreCase(jParser.getCurrentName())) {
                            jToken = jParser.nextToken();
                            // The settings version is checked only on a "local" request; on an
                            // "inter" request the value is read and ignored.
                            if (mode.equalsIgnoreCase("local")) {
                                if (!localSettingsVersion.equalsIgnoreCase(jParser.getText())) {
                                    preferences.edit().putString("local_settings", jParser.getText()).apply();
                                    handlerMessage = "initiate_sources_update";
                                    break;
                                }
                            }

                        } else if (JsonToken.FIELD_NAME.equals(jToken) && "ad_head".equalsIgnoreCase(jParser.getCurrentName())) {
                            jToken = jParser.nextToken();
                            if (!adHeadSetting.equalsIgnoreCase(jParser.getText())) {

                                preferences.edit().putString("ad_head", jParser.getText()).apply();
                            }
                        } else if (JsonToken.FIELD_NAME.equals(jToken) && "sources_version".equalsIgnoreCase(jParser.getCurrentName())) {
                            jToken = jParser.nextToken();

                            // A "local" request compares with the local sources version, an
                            // "inter" request with the inter one, and each saves to its own
                            // preference key. Any other mode ignores the value.
                            if (mode.equalsIgnoreCase("local")) {
                                if (!localSourcesVersion.equalsIgnoreCase(jParser.getText())) {
                                    preferences.edit().putString("local_sources", jParser.getText()).apply();
                                    handlerMessage = "initiate_sources_update";
                                    break;
                                }
                            } else if (mode.equalsIgnoreCase("inter")) {
                                if (!interSourcesVersion.equalsIgnoreCase(jParser.getText())) {
                                    preferences.edit().putString("inter_sources", jParser.getText()).apply();
                                    handlerMessage = "initiate_sources_update";
                                    break;
                                }
                            }
                        } else if (JsonToken.FIELD_NAME.equals(jToken) && "info".equalsIgnoreCase(jParser.getCurrentName())) {

                            jToken = jParser.nextToken();

                            if (jToken == JsonToken.START_ARRAY) {
                                while (jToken != JsonToken.END_ARRAY) {

                                    jToken = jParser.nextToken();

                                    if (jToken == JsonToken.START_OBJECT) {

                                        // "info" rows have no limit, and the same add-on-"source"
                                        // rule applies as in the other tasks.
                                        Headline headline = new Headline();

                                        while (jToken != JsonToken.END_OBJECT) {

                                            jToken = jParser.nextToken();

                                            try {
                                                if (JsonToken.FIELD_NAME.equals(jToken) && "head_id".equalsIgnoreCase(jParser.getCurrentName())) {
                                                    jToken = jParser.nextToken();
                                                    headline.setSourceId(jParser.getText());
                                                } else if (JsonToken.FIELD_NAME.equals(jToken) && "title".equalsIgnoreCase(jParser.getCurrentName())) {
                                                    jToken = jParser.nextToken();
                                                    headline.setTitle(jParser.getText());
                                                } else if (JsonToken.FIELD_NAME.equals(jToken) && "content".equalsIgnoreCase(jParser.getCurrentName())) {
                                                    jToken = jParser.nextToken();
                                                    headline.setType(jParser.getText());
                                                } else if (JsonToken.FIELD_NAME.equals(jToken) && "link".equalsIgnoreCase(jParser.getCurrentName())) {
                                                    jToken = jParser.nextToken();
                                                    headline.setLink(jParser.getText());
                                                } else if (JsonToken.FIELD_NAME.equals(jToken) && "image".equalsIgnoreCase(jParser.getCurrentName())) {
                                                    jToken = jParser.nextToken();
                                                    headline.setImageUrl(jParser.getText());
                                                } else if (JsonToken.FIELD_NAME.equals(jToken) && "date".equalsIgnoreCase(jParser.getCurrentName())) {
                                                    jToken = jParser.nextToken();
                                                    headline.setDate(jParser.getText());
                                                } else if (JsonToken.FIELD_NAME.equals(jToken) && "source".equalsIgnoreCase(jParser.getCurrentName())) {
                                                    jToken = jParser.nextToken();
                                                    headline.setSourceName(jParser.getText());
                                                    headlineContainer.add(headline);
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    }
                                }
                            }

                        } else if (JsonToken.FIELD_NAME.equals(jToken) && "headlines".equalsIgnoreCase(jParser.getCurrentName())) {

                            jToken = jParser.nextToken();

                            if (jToken == JsonToken.START_ARRAY) {
                                while (jToken != JsonToken.END_ARRAY) {

                                    jToken = jParser.nextToken();

                                    if (jToken == JsonToken.START_OBJECT) {
                                        while (jToken != JsonToken.END_OBJECT) {

                                            jToken = jParser.nextToken();
                                            if (JsonToken.FIELD_NAME.equals(jToken) && "content".equalsIgnoreCase(jParser.getCurrentName())) {
                                                jToken = jParser.nextToken();

                                                // The limit is reset for each block, so each block
                                                // contributes at most headlineLimit rows.
                                                int limit = headlineLimit;
                                                if (jToken == JsonToken.START_ARRAY) {

                                                    while (jToken != JsonToken.END_ARRAY) {

                                                        jToken = jParser.nextToken();
                                                        if (jToken == JsonToken.START_OBJECT && limit > 0) {

                                                            Headline headline = new Headline();
                                                            while (jToken != JsonToken.END_OBJECT) {

                                                                jToken = jParser.nextToken();
                                                                try {
                                                                    if (JsonToken.FIELD_NAME.equals(jToken) && "head_id".equalsIgnoreCase(jParser.getCurrentName())) {
                                                                        jToken = jParser.nextToken();
                                                                        headline.setSourceId(jParser.getText());
                                                                    } else if (JsonToken.FIELD_NAME.equals(jToken) && "title".equalsIgnoreCase(jParser.getCurrentName())) {
                                                                        jToken = jParser.nextToken();
                                                                        headline.setTitle(jParser.getText());
                                                                    } else if (JsonToken.FIELD_NAME.equals(jToken) && "content".equalsIgnoreCase(jParser.getCurrentName())) {
                                                                        jToken = jParser.nextToken();
                                                                        headline.setType(jParser.getText());
                                                                    } else if (JsonToken.FIELD_NAME.equals(jToken) && "link".equalsIgnoreCase(jParser.getCurrentName())) {
                                                                        jToken = jParser.nextToken();
                                                                        headline.setLink(jParser.getText());
                                                                    } else if (JsonToken.FIELD_NAME.equals(jToken) && "image".equalsIgnoreCase(jParser.getCurrentName())) {
                                                                        jToken = jParser.nextToken();
                                                                        headline.setImageUrl(jParser.getText());
                                                                    } else if (JsonToken.FIELD_NAME.equals(jToken) && "date".equalsIgnoreCase(jParser.getCurrentName())) {
                                                                        jToken = jParser.nextToken();
                                                                        headline.setDate(jParser.getText());
                                                                    } else if (JsonToken.FIELD_NAME.equals(jToken) && "source".equalsIgnoreCase(jParser.getCurrentName())) {
                                                                        jToken = jParser.nextToken();
                                                                        headline.setSourceName(jParser.getText());
                                                                        headlineContainer.add(headline);
                                                                        limit--;
                                                                    }

                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }

                                                            }
                                                        } else {
                                                            // Skips each object past the limit; the closing
                                                            // END_ARRAY is left as it is and ends the loop.
                                                            jParser.skipChildren();
                                                        }
                                                    }
                                                }

                                            }
                                        }
                                    }
                                }

                            }

                        } else {
                            // Works as in the other tasks: unknown names are passed over, and
                            // their object or array values are skipped whole.
                            jParser.skipChildren();
                        }
                    }

                    try {
                        jParser.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        jParser.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                }

            }

            // A null or empty body returns the empty list, which the caller sees as no headlines
            // from that source list.
            return headlineContainer;
        }

        /**
         * Same replace-then-insert pattern as the other tasks, but on headlineCache with
         * recreateTable. The timestamp is saved under categoryCacheKey, and a failure to save it
         * is printed and ignored.
         */
        private void storeHeadlines() {
            if (headlineCache.countHeadlines(categoryCacheKey) > 0) {
                headlineCache.recreateTable(categoryCacheKey);
            }
            headlineCache.insertHeadlines(headlines, categoryCacheKey);

            Calendar calendar = Calendar.getInstance();
            FileEntry fileEntry = new FileEntry(categoryCacheKey, calendar.getTimeInMillis());
            try {
                generalDatabase.saveTimeKeeper(fileEntry);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        /**
         * Always returns "". If no headline was found, handlerMessage keeps the
         * "fetch_headlines_failed" set at the start of the run.
         */
        protected String fetchInBackground(String... strings) {
            // Both values are reset at the start of each run, so neither the message nor the
            // header flag from an earlier run can carry over.
            handlerMessage = "fetch_headlines_failed";
            hasLocalHeader = false;

            // "local" and "inter" read one list each, and any other category reads both. The list
            // that is not read stays the empty list set by the constructor.
            if (category.equalsIgnoreCase("local")) {
                localSources = sourceStore.getCategoriesByVisibility(cacheKey);
            } else if (category.equalsIgnoreCase("inter")) {
                interSources = sourceStore.getCategoriesByVisibility(interCacheKey);
            } else {
                localSources = sourceStore.getCategoriesByVisibility(cacheKey);
                interSources = sourceStore.getCategoriesByVisibility(interCacheKey);
            }

            // A list with no entries sends no request, so headlines stays empty for that part.
            if (category.equalsIgnoreCase("local")) {
                if (localSources.size() > 0) {
                    headlines = parseCategoryHeadlines(localSources, "local");
                }
            } else if (category.equalsIgnoreCase("inter")) {
                if (interSources.size() > 0) {
                    headlines = parseCategoryHeadlines(interSources, "inter");
                }
            } else {
                // Local rows are fetched first and fill headlines; inter rows are fetched after
                // them and appended.
                if (localSources.size() > 0) {
                    headlines = parseCategoryHeadlines(localSources, "local");
                } else {
                    hasLocalHeader = false;
                }

                // The inter request runs even if the local request ended on a version change. The
                // message stays "initiate_sources_update", so nothing is stored either way.
                if (interSources.size() > 0) {

                    // section headers are only added when both local and inter headlines exist
                    if (headlines.size() > 0) {
                        Headline headline = new Headline();
                        headline.setSourceId("default");
                        headline.setTitle(context.getString(R.string.label_local_sources));
                        headline.setType("sentox_mpapula_biblia_local");
                        headline.setLink("default");
                        headline.setImageUrl("default");
                        headline.setDate("default");
                        headline.setSourceName("default");

                        // Index 0 puts the local header in front of the local rows already in the
                        // list.
                        headlines.add(0, headline);
                        hasLocalHeader = true;
                    }

                    List<Headline> interHeadlines = parseCategoryHeadlines(interSources, "inter");
                    // With both sections present, the inter header is put first in interHeadlines
                    // and the block is appended. For example 3 local and 2 inter rows give [local
                    // header, 3 local rows, inter header, 2 inter rows], and the marker below
                    // makes 8 rows.
                    if (interHeadlines.size() > 0 && hasLocalHeader) {
                        Headline headline = new Headline();
                        headline.setSourceId("default");
                        headline.setTitle(context.getString(R.string.label_inter_sources));
                        headline.setType("sentox_mpapula_biblia_inter");
                        headline.setLink("default");
                        headline.setImageUrl("default");
                        headline.setDate("default");
                        headline.setSourceName("default");

                        interHeadlines.add(0, headline);
                        headlines.addAll(interHeadlines);
                    } else if (interHeadlines.size() > 0) {
                        headlines.addAll(interHeadlines);
                    } else {
                        // With no inter rows, the local header added above is removed again, so 3
                        // local rows stay 3 rows with no header. Removing index 0 here only ever
                        // takes out that header, because the list is non-empty only if the header
                        // was inserted.
                        if (headlines.size() > 0) {
                            headlines.remove(0);
                        }
                    }
                }
            }

            if (!handlerMessage.equalsIgnoreCase("initiate_sources_update")) {
                if (headlines.size() > 0) {

                    // A trailing marker row is appended only when real headlines exist. An empty
                    // result leaves the handler message at failure, so no marker row is ever cached
                    // alone.
                    Headline headline = new Headline();
                    headline.setSourceId("default");
                    headline.setTitle("default");
                    headline.setType("sentox_mpapula_editus_plurius");
                    headline.setLink("default");
                    headline.setImageUrl("default");
                    headline.setDate("default");
                    headline.setSourceName("default");

                    headlines.add(headline);

                    // Success is set only for a stored, non-empty result; every other outcome
                    // keeps the value set earlier in the run.
                    handlerMessage = "fetch_headlines_succeeded";

                    storeHeadlines();
                }
            }


            // The returned string carries no information; the outcome is in handlerMessage.
            return "";
        }


        /**
         * Same UI-thread reporting as the other tasks: dismiss the dialog, then send the message
         * string to the caller's Handler.
         */
        protected synchronized void publishResult(String result) {
            super.onPostExecute(result);

            if (!isCancelled()) {

                if (progressDialog != null) {
                    progressDialog.cancel();
                }

                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("handler_has_message", handlerMessage);
                msg.setData(data);
                handler.sendMessage(msg);
            }

        }

        /**
         * Only forwards to the base onProgressUpdate, which does nothing.
         */
        protected void reportProgress(Integer... values) {
            super.onProgressUpdate(values);

        }

        /**
         * Runs on the worker thread; the cast works because execute was given a String[].
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchInBackground((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            publishResult((String) o);
        }

        /**
         * Runs on the UI thread before the fetch and replaces the shared dialog field, so the
         * dialog cancelled in publishResult is this one, unless another task has started since.
         */
        @Override
        protected void onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                progressDialog = new ProgressDialog(HeadlineLoader.this.context, android.R.style.Theme_Material_Light_Dialog_Alert);
            else
                progressDialog = new ProgressDialog(HeadlineLoader.this.context);

            progressDialog.setTitle(context.getString(R.string.info_title_content));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getString(R.string.info_message_fetching_content));

            progressDialog.show();

            super.onPreExecute();
        }

        /**
         * Values come from the raw AsyncTask as Object[].
         */
        @Override
        protected void onProgressUpdate(Object[] values) {
            reportProgress((Integer[]) values);
        }
    }


}
