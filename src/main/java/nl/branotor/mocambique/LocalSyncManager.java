/*
 * Downloads local news configuration in the background and stores it: sources, settings and event
 * links through SourceFetchTask, per-category source lists through CategoryFetchTask, and one
 * source's category list through SourceCategoriesTask. Each public fetch method first copies the
 * stores and Handler it is given into fields, then starts a new AsyncTask of its kind unless one
 * is still pending or running. Each task fetches a JSON body, walks it token by token with a
 * Jackson streaming parser, writes what it finds to the databases or SharedPreferences, and sets
 * the shared statusMessage field. Back on the UI thread the task sends that status string to the
 * Handler under the key "handler_has_message", unless it was cancelled.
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
import java.util.List;

/**
 * Holds the state the three inner tasks share: the stores, the Handler, the status string and the
 * close flag are outer fields, so a task reads whatever values the most recent fetch call left in
 * them.
 */
public class LocalSyncManager {
    private SharedPreferences prefs;
    private HeadlinesDatabase sectionStore;
    private CategoryDatabase categoryStore;
    private Handler handler;
    private Context context;
    /**
     * Written by whichever task runs last and read in its reportResult on the UI thread; each load
     * method resets it to its own failure value before fetching.
     */
    private String statusMessage = "fetch_local_sources_failed";
    /**
     * Points to the dialog shown most recently by either category task; each of those tasks also
     * keeps its own reference, because a later run replaces this field.
     */
    private ProgressDialog progressDialog;
    private SourceFetchTask sourcesTask;
    private CategoryFetchTask categoriesTask;
    private SourceCategoriesTask sourceCategoriesTask;
    /**
     * Set only when a source-categories response contains an "id" field; until then it stays null,
     * and afterwards it keeps the key from the most recent run.
     */
    private String currentSourceKey = null;
    /**
     * Shared by all three tasks; each load method sets it to false at its start.
     */
    private boolean closeFailed = false;
    private GeneralDatabaseHelper contentDb;
    /**
     * Set by fetchSourceCategories and copied by SourceCategoriesTask when its background work
     * begins.
     */
    private String sourceId;
    private HeadlinesDatabaseHelper sourceStore;

    /**
     * Only the Context is stored here; it is used for dialogs, string resources, preferences and
     * HttpFetcher. The stores and Handler arrive with each fetch call.
     */
    public LocalSyncManager(Context ctx) {
        context = ctx;
    }

    /**
     * Maps a category name from the server to its table name, ignoring case. For example "Sports"
     * gives "localsports" and "life-fash" gives "locallife_fash", turning the hyphen into an
     * underscore.
     */
    private String categoryTableName(String category) {
        if (category.equalsIgnoreCase("local"))
            return "local";
        else if (category.equalsIgnoreCase("sports"))
            return "localsports";
        else if (category.equalsIgnoreCase("enter"))
            return "localenter";
        else if (category.equalsIgnoreCase("business"))
            return "localbusiness";
        else if (category.equalsIgnoreCase("tech"))
            return "localtech";
        else if (category.equalsIgnoreCase("crazy"))
            return "localcrazy";
        else if (category.equalsIgnoreCase("life-fash"))
            return "locallife_fash";
        else if (category.equalsIgnoreCase("health"))
            return "localhealth";
        else if (category.equalsIgnoreCase("politics"))
            return "localpolitics";
        else if (category.equalsIgnoreCase("science-envi"))
            return "localscience_envi";
        else if (category.equalsIgnoreCase("diverse"))
            return "localdiverse";
        // Any name not listed, including an empty one, falls back to the "local" table, so unknown
        // categories are stored there instead of creating new tables.
        return "local";
    }

    /**
     * Creates the same eleven tables categoryTableName can return, checking each first so repeated
     * calls create nothing new. fetchSources runs this on the calling thread before its task
     * starts.
     */
    private void ensureCategoryTables() {
        if (!categoryStore.tableExists("local"))
            categoryStore.createTable("local");
        if (!categoryStore.tableExists("localsports"))
            categoryStore.createTable("localsports");
        if (!categoryStore.tableExists("localenter"))
            categoryStore.createTable("localenter");
        if (!categoryStore.tableExists("localbusiness"))
            categoryStore.createTable("localbusiness");
        if (!categoryStore.tableExists("localtech"))
            categoryStore.createTable("localtech");
        if (!categoryStore.tableExists("localcrazy"))
            categoryStore.createTable("localcrazy");
        if (!categoryStore.tableExists("locallife_fash"))
            categoryStore.createTable("locallife_fash");
        if (!categoryStore.tableExists("localhealth"))
            categoryStore.createTable("localhealth");
        if (!categoryStore.tableExists("localpolitics"))
            categoryStore.createTable("localpolitics");
        if (!categoryStore.tableExists("localscience_envi"))
            categoryStore.createTable("localscience_envi");
        if (!categoryStore.tableExists("localdiverse"))
            categoryStore.createTable("localdiverse");
    }

    /**
     * Creates the twelve section tables; unlike the category tables these have no "local" prefix
     * and include "inter". Each is created only when tableExists reports it missing.
     */
    private void ensureSectionTables() {
        if (!sectionStore.tableExists("local"))
            sectionStore.createTable("local");
        if (!sectionStore.tableExists("inter"))
            sectionStore.createTable("inter");
        if (!sectionStore.tableExists("sports"))
            sectionStore.createTable("sports");
        if (!sectionStore.tableExists("enter"))
            sectionStore.createTable("enter");
        if (!sectionStore.tableExists("business"))
            sectionStore.createTable("business");
        if (!sectionStore.tableExists("tech"))
            sectionStore.createTable("tech");
        if (!sectionStore.tableExists("crazy"))
            sectionStore.createTable("crazy");
        if (!sectionStore.tableExists("life_fash"))
            sectionStore.createTable("life_fash");
        if (!sectionStore.tableExists("health"))
            sectionStore.createTable("health");
        if (!sectionStore.tableExists("politics"))
            sectionStore.createTable("politics");
        if (!sectionStore.tableExists("science_envi"))
            sectionStore.createTable("science_envi");
        if (!sectionStore.tableExists("diverse"))
            sectionStore.createTable("diverse");
    }

    /**
     * Stops whatever is running. cancel(true) may interrupt the background thread, and a cancelled
     * task sends no Handler message, so callers get no status after this.
     */
    public void cancelTasks() {
        // Only the most recent progress dialog is held in this field; an earlier task's dialog is
        // not reached here.
        if (progressDialog != null)
            progressDialog.cancel();
        if (sourcesTask != null)
            sourcesTask.cancel(true);
        if (sourceCategoriesTask != null)
            sourceCategoriesTask.cancel(true);
        if (categoriesTask != null)
            categoriesTask.cancel(true);
    }

    /**
     * Starts a CategoryFetchTask, which fills the category tables from the "local-categories?"
     * request.
     */
    public void fetchCategories(CategoryDatabase catStore, Handler h) {
        // The store and Handler are assigned before the busy check, so even a refused call
        // replaces them and a task already running reports to the new Handler.
        categoryStore = catStore;
        handler = h;
        // An AsyncTask can run only once, so a finished task is replaced by a new instance; a
        // pending or running one leads to the busy dialog instead.
        if (categoriesTask == null) {
            categoriesTask = new CategoryFetchTask();
            categoriesTask.execute("");
        } else if (categoriesTask.getStatus() == AsyncTask.Status.FINISHED) {
            categoriesTask = new CategoryFetchTask();
            categoriesTask.execute("");
        } else {
            // The busy notice is shown and nothing is queued, so the caller gets no Handler
            // message for this refused request.
            MessageDialog dialog = new MessageDialog(context, "", context.getString(R.string.info_message_app_busy));
            dialog.show();
        }
    }

    /**
     * Starts a SourceCategoriesTask for one source id, filling tables keyed by that id in both the
     * category store and the source store.
     */
    public void fetchSourceCategories(CategoryDatabase catStore, HeadlinesDatabaseHelper source, String id,
                                    Handler h) {
        categoryStore = catStore;
        sourceStore = source;
        sourceId = id;
        handler = h;
        // Same single-run rule as fetchCategories: a new task is created only when none exists or
        // the last one has finished.
        if (sourceCategoriesTask == null) {
            sourceCategoriesTask = new SourceCategoriesTask();
            sourceCategoriesTask.execute("");
        } else if (sourceCategoriesTask.getStatus() == AsyncTask.Status.FINISHED) {
            sourceCategoriesTask = new SourceCategoriesTask();
            sourceCategoriesTask.execute("");
        } else {
            MessageDialog dialog = new MessageDialog(context, "", context.getString(R.string.info_message_app_busy));
            dialog.show();
        }
    }

    /**
     * Starts a SourceFetchTask, which stores sources, event links and settings values.
     */
    public void fetchSources(GeneralDatabaseHelper contentDatabase, CategoryDatabase catStore,
                             HeadlinesDatabase sectionDatabase, Handler h) {
        contentDb = contentDatabase;
        categoryStore = catStore;
        sectionStore = sectionDatabase;
        handler = h;
        // prefs is assigned only here, and SourceFetchTask writes settings values into it, so that
        // task relies on this method having run first.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both table sets are created on the calling thread before the task starts, even when the
        // task is then refused as busy.
        ensureCategoryTables();
        ensureSectionTables();
        if (sourcesTask == null) {
            sourcesTask = new SourceFetchTask();
            sourcesTask.execute("");
        } else if (sourcesTask.getStatus() == AsyncTask.Status.FINISHED) {
            sourcesTask = new SourceFetchTask();
            sourcesTask.execute("");
        } else {
            MessageDialog dialog = new MessageDialog(context, "", context.getString(R.string.info_message_app_busy));
            dialog.show();
        }
    }

    /**
     * Fetches the sources response, saves top-level settings values to preferences, and stores
     * sources, event links and weather links. It shows no progress dialog.
     */
    private class SourceFetchTask extends AsyncTask<String, Void, String> {
        /**
         * Keeps the last fetched body; it is overwritten on every run.
         */
        String response = " ";

        public SourceFetchTask() {
            super();
        }

        @Override
        protected String doInBackground(String... cats) {
            // Runs on the background thread; the returned string is ignored, since results are
            // reported through statusMessage.
            return loadSources(cats);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after the background work ends, so the Handler message is sent
            // from there.
            reportResult(result);
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * super.onPostExecute is AsyncTask's default, which does nothing. The Bundle carries only
         * the status string under the key "handler_has_message".
         */
        protected void reportResult(String result) {
            super.onPostExecute(result);
            // A cancelled AsyncTask normally gets onCancelled instead of onPostExecute; this check
            // also covers a cancel that lands after the work finished.
            if (!this.isCancelled()) {
                Message handlerMessage = new Message();
                Bundle msgBundle = new Bundle();
                msgBundle.putString("handler_has_message", statusMessage);
                handlerMessage.setData(msgBundle);
                handler.sendMessage(handlerMessage);
            }
        }

        /**
         * The response is read token by token. Recognised top level fields are handled in place;
         * for every other token skipChildren() is called on the parser.
         */
        protected String loadSources(String... cats) {
            // Both shared values are reset first, so a run that never reaches a success branch
            // reports "fetch_local_sources_failed".
            closeFailed = false;
            statusMessage = "fetch_local_sources_failed";
            HttpFetcher fetcher = new HttpFetcher(context);
            String requestString = "local-sources?";
            // A null or empty body leads straight to the failure status below, and nothing is
            // written to any store.
            response = fetcher.fetch("local", requestString);
            List<FeedSource> fullSources = new ArrayList<>();
            List<EventLink> weatherLinks = new ArrayList<>();
            List<EventLink> eventLinks = new ArrayList<>();
            JsonFactory jfactory = new JsonFactory();
            JsonParser jsonParser = null;

            // Only a non-empty body is parsed.
            if (response != null && !response.isEmpty()) {
                try {
                    jsonParser = jfactory.createParser(response);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    // We do all the processing in the outer while loop.. after
                    // every token the jsonParser will be advanced to the next token
                    String tagValue;
                    // Consumes the first token, normally the START_OBJECT of the root, so the loop
                    // below starts at the first field name.
                    jsonParser.nextToken();

                    // Each pass reads one token. For a field name that is not handled,
                    // skipChildren does nothing and the next pass reads its value; for an object
                    // or array value, skipChildren jumps past all of it.
                    while (!jsonParser.isClosed()) {
                        JsonToken token = jsonParser.nextToken();
                        // A null token means the input has run out; normally this follows the
                        // END_OBJECT of the root.
                        if (token == null) {
                            break;
                        }
                        // Field names are matched case-insensitively, so "Inter_URL" is handled
                        // the same as "inter_url".
                        if (JsonToken.FIELD_NAME.equals(token)
                                && "inter_url".equalsIgnoreCase(jsonParser.getCurrentName())) {
                            token = jsonParser.nextToken(); // Jump to value
                            tagValue = jsonParser.getText();
                            // apply() saves in the background without blocking this thread; the
                            // value is the raw text of the JSON token.
                            prefs.edit().putString("inter_url", tagValue).apply();
                        } else if (JsonToken.FIELD_NAME.equals(token)
                                && "contact".equalsIgnoreCase(jsonParser.getCurrentName())) {
                            token = jsonParser.nextToken(); // Jump to value
                            tagValue = jsonParser.getText();
                            // The JSON field "contact" is saved under the preference key
                            // "contact_url".
                            prefs.edit().putString("contact_url", tagValue).apply();
                        } else if (JsonToken.FIELD_NAME.equals(token)
                                && "app_tag".equalsIgnoreCase(jsonParser.getCurrentName())) {
                            token = jsonParser.nextToken(); // Jump to value
                            tagValue = jsonParser.getText();
                            prefs.edit().putString("app_tag", tagValue).apply();
                        } else if (JsonToken.FIELD_NAME.equals(token)
                                && "settings_version".equalsIgnoreCase(jsonParser.getCurrentName())) {
                            token = jsonParser.nextToken(); // Jump to value
                            tagValue = jsonParser.getText();
                            // Note the renaming: "settings_version" is saved as "local_settings"
                            // and, below, "sources_version" as "local_sources".
                            prefs.edit().putString("local_settings", tagValue).apply();
                        } else if (JsonToken.FIELD_NAME.equals(token)
                                && "sources_version".equalsIgnoreCase(jsonParser.getCurrentName())) {
                            token = jsonParser.nextToken(); // Jump to value
                            tagValue = jsonParser.getText();
                            prefs.edit().putString("local_sources", tagValue).apply();
                        } else if (JsonToken.FIELD_NAME.equals(token)
                                && "settings".equalsIgnoreCase(jsonParser.getCurrentName())) {
                            // "settings" is expected to hold an array of objects whose fields
                            // "weather" and "events" are arrays of links; any other value type
                            // leaves the array loop unentered.
                            token = jsonParser.nextToken();

                            // We have some new settings to parse
                            if (token == JsonToken.START_ARRAY) {
                                // Reads tokens until an END_ARRAY appears. Fields other than
                                // "weather" and "events" are not skipped as a block; their tokens
                                // are simply read past one by one.
                                while (token != JsonToken.END_ARRAY) {
                                    token = jsonParser.nextToken(); // advance to the next token

                                    if (JsonToken.FIELD_NAME.equals(token) && "weather".equalsIgnoreCase(jsonParser.getCurrentName())) {
                                        JsonToken weatherToken = jsonParser.nextToken();

                                        // Each object in the weather array becomes one EventLink.
                                        // Fields other than "language" and "link" are ignored.
                                        if (weatherToken == JsonToken.START_ARRAY) {
                                            EventLink weather;
                                            while (weatherToken != JsonToken.END_ARRAY) {
                                                weatherToken = jsonParser.nextToken();

                                                if (weatherToken == JsonToken.START_OBJECT) {
                                                    weather = new EventLink();

                                                    while (weatherToken != JsonToken.END_OBJECT) {
                                                        weatherToken = jsonParser.nextToken();
                                                        if (JsonToken.FIELD_NAME.equals(weatherToken) && "language".equalsIgnoreCase(jsonParser.getCurrentName())) {
                                                            weatherToken = jsonParser.nextToken();
                                                            weather.setLanguage(jsonParser.getText());
                                                        } else if (JsonToken.FIELD_NAME.equals(weatherToken) && "link".equalsIgnoreCase(jsonParser.getCurrentName())) {
                                                            weatherToken = jsonParser.nextToken();
                                                            weather.setLink(jsonParser.getText());
                                                            // The link is added when its "link" field is read. A
                                                            // "language" that comes later still reaches the same
                                                            // object, while an object without "link" is never
                                                            // added.
                                                            weatherLinks.add(weather);
                                                        }
                                                    }

                                                }
                                            }
                                        }
                                    } else if (JsonToken.FIELD_NAME.equals(token) && "events".equalsIgnoreCase(jsonParser.getCurrentName())) {
                                        token = jsonParser.nextToken();

                                        if (token == JsonToken.START_ARRAY) {
                                            EventLink event;
                                            // Same pattern as the weather array, collecting
                                            // EventLink objects into eventLinks.
                                            while (token != JsonToken.END_ARRAY) {
                                                token = jsonParser.nextToken();
                                                if (token == JsonToken.START_OBJECT) {
                                                    event = new EventLink();
                                                    while (token != JsonToken.END_OBJECT) {
                                                        token = jsonParser.nextToken();
                                                        if (JsonToken.FIELD_NAME.equals(token) && "language".equalsIgnoreCase(jsonParser.getCurrentName())) {
                                                            token = jsonParser.nextToken();
                                                            event.setLanguage(jsonParser.getText());
                                                        } else if (JsonToken.FIELD_NAME.equals(token) && "link".equalsIgnoreCase(jsonParser.getCurrentName())) {
                                                            token = jsonParser.nextToken();
                                                            event.setLink(jsonParser.getText());
                                                            // As with weather, an event is kept only when it has
                                                            // a "link" field.
                                                            eventLinks.add(event);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (JsonToken.FIELD_NAME.equals(token)
                                && "sources".equalsIgnoreCase(jsonParser.getCurrentName())) {
                            token = jsonParser.nextToken();

                            if (token == JsonToken.START_ARRAY) {
                                // Every object in the "sources" array becomes a FeedSource built
                                // with the type "News".
                                while (token != JsonToken.END_ARRAY) {

                                    token = jsonParser.nextToken(); // advance to the next token
                                    // we have a source  to store in the database!
                                    if (token == JsonToken.START_OBJECT) {
                                        // A new FeedSource is made per object, so values from one
                                        // source never carry over to the next.
                                        FeedSource sourceItem = new FeedSource("News");
                                        // Now process it
                                        while (token != JsonToken.END_OBJECT) {
                                            token = jsonParser.nextToken();
                                            if (JsonToken.FIELD_NAME.equals(token)
                                                    && "id".equalsIgnoreCase(jsonParser.getCurrentName())) {
                                                token = jsonParser.nextToken(); // Jump to value
                                                sourceItem.setId(jsonParser.getText());

                                            } else if (JsonToken.FIELD_NAME.equals(token)
                                                    && "title".equalsIgnoreCase(jsonParser.getCurrentName())) {
                                                token = jsonParser.nextToken(); // Jump to value
                                                sourceItem.setTitle(jsonParser.getText());

                                            } else if (JsonToken.FIELD_NAME.equals(token) && "link".equalsIgnoreCase(jsonParser.getCurrentName())) {
                                                token = jsonParser.nextToken(); // Jump to value
                                                sourceItem.setLink(jsonParser.getText());

                                            } else if (JsonToken.FIELD_NAME.equals(token) && "type".equalsIgnoreCase(jsonParser.getCurrentName())) {
                                                token = jsonParser.nextToken(); // Jump to value
                                                sourceItem.setType(jsonParser.getText());

                                            } else if (JsonToken.FIELD_NAME.equals(token)
                                                    && "visibility".equalsIgnoreCase(jsonParser.getCurrentName())) {
                                                token = jsonParser.nextToken(); // Jump to value
                                                sourceItem.setVisibility(jsonParser.getText());
                                                // The source is added when "visibility" is read; a
                                                // source without that field is dropped, and fields
                                                // after it still update the same added object.
                                                fullSources.add(sourceItem);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Skips the value of any unhandled top-level container, for example an
                            // unknown "extra": {...} block, so its inner fields cannot be mistaken
                            // for handled names.
                            jsonParser.skipChildren();
                        }
                    }
                    // A close failure here sets the shared closeFailed field, which each run
                    // resets at its start.
                    try {
                        jsonParser.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        closeFailed = true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        jsonParser.close();
                    } catch (IOException ie) {
                        ie.printStackTrace();
                    }
                    // On any parse exception the status depends on closeFailed, which only a
                    // failed close after a completed loop sets; it is a field shared by all three
                    // tasks and reset at the start of each run.
                    if (closeFailed)
                        statusMessage = "fetch_local_sources_succeeded";
                    else
                        statusMessage = "fetch_local_sources_failed";
                }
                // Success needs at least one parsed source. For example a response whose "sources"
                // array is empty leaves the status failed even if settings were saved; sources
                // parsed before a parse error still count.
                if (fullSources.size() > 0) {
                    contentDb.insertNewsPosts(fullSources, "db_np_app_table");
                    statusMessage = "fetch_local_sources_succeeded";
                }

                // Event and weather links are written on every non-empty response, even when the
                // lists are empty or parsing stopped with an error.
                contentDb.insertEventLinks(eventLinks, "db_events_table");
                contentDb.insertEventLinks(weatherLinks, "db_weather_table");
            } else {
                // Covers a null or empty response; the parser is never created.
                statusMessage = "fetch_local_sources_failed";
            }
            // The return value carries no meaning; callers get the outcome through statusMessage.
            return "";
        }
    }

    /**
     * Fetches the list of categories and their sources and inserts each category's items into its
     * own table, showing a spinner dialog while it runs.
     */
    private class CategoryFetchTask extends AsyncTask<String, Void, String> {
        String response = "";
        /**
         * Holds the table for the category being read. Because the "sources" handler uses whatever
         * value is current, a category object must list "category" before "sources", or its items
         * go into the previous table or into "default".
         */
        String currentCategory = "default";
        ProgressDialog dialog;

        public CategoryFetchTask() {
            super();
        }

        @Override
        protected String doInBackground(String... cats) {
            return loadCategories(cats);
        }

        @Override
        protected void onPostExecute(String result) {
            reportResult(result);
        }

        /**
         * Runs on the UI thread before the background work; on API 21 and above the dialog uses
         * the Material light alert theme.
         */
        protected void onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                progressDialog = new ProgressDialog(context, android.R.style.Theme_Material_Light_Dialog_Alert);
            else
                progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(context.getString(R.string.info_title_sources));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getString(R.string.info_message_first_time));
            progressDialog.show();
            // Kept per task so reportResult closes this task's own dialog even after another task
            // has replaced the shared field.
            dialog = progressDialog;
            super.onPreExecute();
        }

        protected void reportResult(String result) {
            super.onPostExecute(result);
            if (!this.isCancelled()) {
                // The dialog is closed only when the task was not cancelled; on cancellation,
                // cancelTasks closes it.
                if (dialog != null)
                    dialog.cancel();
                Message handlerMessage = new Message();
                Bundle msgBundle = new Bundle();
                msgBundle.putString("handler_has_message", statusMessage);
                handlerMessage.setData(msgBundle);
                handler.sendMessage(handlerMessage);
            }
        }

        protected String loadCategories(String... cats) {
            closeFailed = false;
            // The failure status stays unless at least one "sources" field is processed.
            statusMessage = "fetch_local_categories_failed";
            HttpFetcher fetcher = new HttpFetcher(context);
            String requestString = "local-categories?";
            response = fetcher.fetch("local", requestString);
            JsonFactory jfactory = new JsonFactory();
            JsonParser jsonParser = null;

            // A null or empty body skips parsing and ends with the failure status.
            if (response != null && !response.isEmpty()) {
                try {
                    jsonParser = jfactory.createParser(response);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    // We do all the processing in the outer while loop.. after
                    // every token the jsonParser will be advanced to the next token
                    jsonParser.nextToken();

                    while (!jsonParser.isClosed()) {
                        JsonToken token = jsonParser.nextToken();
                        if (token == null) {
                            break;
                        }
                        // Now get to the category
                        if (JsonToken.FIELD_NAME.equals(token) && "categories".equalsIgnoreCase(jsonParser.getCurrentName())) {
                            token = jsonParser.nextToken();

                            if (token == JsonToken.START_ARRAY) {

                                while (token != JsonToken.END_ARRAY) {
                                    token = jsonParser.nextToken(); // advance to the next token
                                    // We are now in a category array
                                    if (token == JsonToken.START_OBJECT) {
                                        while (token != JsonToken.END_OBJECT) {
                                            token = jsonParser.nextToken();

                                            if (JsonToken.FIELD_NAME.equals(token)
                                                    && "category".equalsIgnoreCase(jsonParser.getCurrentName())) {
                                                token = jsonParser.nextToken(); // Jump to value
                                                // For example {"category":"tech"} selects the
                                                // "localtech" table, and the table is created right
                                                // away if it is missing.
                                                currentCategory = categoryTableName(jsonParser.getText());
                                                if (!categoryStore.tableExists(currentCategory)) {
                                                    categoryStore.createTable(currentCategory);
                                                }
                                            } else if (JsonToken.FIELD_NAME.equals(token) && "sources".equalsIgnoreCase(jsonParser.getCurrentName())) {
                                                FeedItem sourceItem;
                                                token = jsonParser.nextToken();
                                                // A fresh list per "sources" array, so each
                                                // category's items are inserted into one table only.
                                                List<FeedItem> allFetchedItems = new ArrayList<>();
                                                if (token == JsonToken.START_ARRAY) {
                                                    while (token != JsonToken.END_ARRAY) {

                                                        token = jsonParser.nextToken(); // advance to the next token
                                                        // we have a source  to store in the database!
                                                        if (token == JsonToken.START_OBJECT) {
                                                            sourceItem = new FeedItem();
                                                            // Now process it
                                                            while (token != JsonToken.END_OBJECT) {
                                                                token = jsonParser.nextToken();
                                                                // An error while reading one field is logged and the
                                                                // loop goes on with the next token instead of ending
                                                                // the whole parse.
                                                                try {
                                                                    // JSON fields are stored in FeedItem fields as they
                                                                    // stand: "id" in title, "title" in subtitle,
                                                                    // "category" in imageUrl, "source_visible" in link
                                                                    // and "category_visible" in date.
                                                                    if (JsonToken.FIELD_NAME.equals(token)
                                                                            && "id".equalsIgnoreCase(jsonParser.getCurrentName())) {
                                                                        token = jsonParser.nextToken(); // Jump to value
                                                                        sourceItem.setTitle(jsonParser.getText());
                                                                    } else if (JsonToken.FIELD_NAME.equals(token)
                                                                            && "title".equalsIgnoreCase(jsonParser.getCurrentName())) {
                                                                        token = jsonParser.nextToken(); // Jump to value
                                                                        sourceItem.setSubtitle(jsonParser.getText());
                                                                    } else if (JsonToken.FIELD_NAME.equals(token)
                                                                            && "category".equalsIgnoreCase(jsonParser.getCurrentName())) {
                                                                        token = jsonParser.nextToken(); // Jump to value
                                                                        sourceItem.setImageUrl(jsonParser.getText());
                                                                    } else if (JsonToken.FIELD_NAME.equals(token)
                                                                            && "source_visible".equalsIgnoreCase(jsonParser.getCurrentName())) {
                                                                        token = jsonParser.nextToken(); // Jump to value
                                                                        sourceItem.setLink(jsonParser.getText());
                                                                    } else if (JsonToken.FIELD_NAME.equals(token)
                                                                            && "category_visible".equalsIgnoreCase(jsonParser.getCurrentName())) {
                                                                        token = jsonParser.nextToken(); // Jump to value
                                                                        sourceItem.setDate(jsonParser.getText());
                                                                        // An item is added when "category_visible" is read;
                                                                        // items without that field are dropped.
                                                                        allFetchedItems.add(sourceItem);
                                                                    }
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                // An empty sources array inserts nothing, but the
                                                // status below still becomes success.
                                                if (allFetchedItems.size() > 0) {
                                                    categoryStore.insertCategories(allFetchedItems, currentCategory);
                                                }
                                                // Success is set after any "sources" field, so one
                                                // category with an empty list is enough to report
                                                // success.
                                                statusMessage = "fetch_local_categories_succeeded";
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Skips unhandled top-level containers so their inner fields are never
                            // matched as "categories".
                            jsonParser.skipChildren();
                        }
                    }
                    try {
                        jsonParser.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        closeFailed = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        jsonParser.close();
                    } catch (IOException ie) {
                        ie.printStackTrace();

                    }
                    if (closeFailed)
                        statusMessage = "fetch_local_categories_succeeded";
                    else
                        statusMessage = "fetch_local_categories_failed";
                }
            } else {
                // Same outcome as a failed parse: the failure status with no table changes.
                statusMessage = "fetch_local_categories_failed";
            }
            return "";
        }
    }

    /**
     * Fetches the categories of one source and stores them in a table named from that source's id,
     * showing a spinner dialog while it runs.
     */
    private class SourceCategoriesTask extends AsyncTask<String, Void, String> {
        /**
         * Keeps the last fetched body; overwritten on every run.
         */
        String lastResponse = " ";
        ProgressDialog dialog;

        public SourceCategoriesTask() {
            super();
        }

        @Override
        protected String doInBackground(String... cats) {
            return loadSourceCategories(cats);
        }

        @Override
        protected void onPostExecute(String result) {
            reportResult(result);
        }

        protected void onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                progressDialog = new ProgressDialog(context, android.R.style.Theme_Material_Light_Dialog_Alert);
            else
                progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(context.getString(R.string.info_title_sources));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getString(R.string.info_message_first_time));
            progressDialog.show();
            // Kept per task so this task closes its own dialog even if the shared field is later
            // replaced.
            dialog = progressDialog;
            super.onPreExecute();
        }

        protected void reportResult(String result) {
            super.onPostExecute(result);
            if (!this.isCancelled()) {
                // The dialog is closed only on normal completion; a cancelled task leaves it to
                // cancelTasks.
                if (dialog != null)
                    dialog.cancel();
                Message handlerMessage = new Message();
                Bundle msgBundle = new Bundle();
                msgBundle.putString("handler_has_message", statusMessage);
                handlerMessage.setData(msgBundle);
                handler.sendMessage(handlerMessage);
            }
        }

        /**
         * sourceId is copied once at the start, so a new fetchSourceCategories call during a run
         * does not change the request or the table key.
         */
        protected String loadSourceCategories(String... cats) {
            closeFailed = false;
            // Failure stays unless the "categories" array is found and stored.
            statusMessage = "fetch_local_source_categories_failed";
            HttpFetcher fetcher = new HttpFetcher(context);
            String id = sourceId;
            // The id is appended as it stands, so for the id "12" the request is
            // "local-source?source=12".
            String requestString = "local-source?source=" + id;
            lastResponse = fetcher.fetch("local", requestString);

            JsonFactory jfactory = new JsonFactory();
            JsonParser jsonParser = null;

            // A null or empty body skips parsing and reports failure.
            if (lastResponse != null && !lastResponse.isEmpty()) {
                try {
                    jsonParser = jfactory.createParser(lastResponse);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    // We do all the processing in the outer while loop.. after
                    // every token the jsonParser will be advanced to the next token
                    jsonParser.nextToken();

                    while (!jsonParser.isClosed()) {
                        JsonToken token = jsonParser.nextToken();
                        if (token == null) {
                            break;
                        }
                        // Now get to the categories
                        if (JsonToken.FIELD_NAME.equals(token) && "categories".equalsIgnoreCase(jsonParser.getCurrentName())) {
                            token = jsonParser.nextToken();

                            if (token == JsonToken.START_ARRAY) {
                                FeedItem sourceItem;
                                // One list collects every item in the array, since all of them go
                                // into the same table.
                                List<FeedItem> allFetchedItems = new ArrayList<>();
                                while (token != JsonToken.END_ARRAY) {

                                    token = jsonParser.nextToken(); // advance to the next token
                                    if (token == JsonToken.START_OBJECT) {
                                        sourceItem = new FeedItem();
                                        // Now process it
                                        while (token != JsonToken.END_OBJECT) {
                                            token = jsonParser.nextToken();
                                            if (JsonToken.FIELD_NAME.equals(token)
                                                    && "id".equalsIgnoreCase(jsonParser.getCurrentName())) {
                                                token = jsonParser.nextToken(); // Jump to value
                                                sourceItem.setTitle(jsonParser.getText());
                                                // The table key comes from the requested id, not
                                                // from the "id" value just read, so every item in
                                                // this response shares one table, for example
                                                // "source12" when the id is "12".
                                                currentSourceKey = "source" + id;
                                                // The table is created in the category store, which
                                                // receives the items below, and also in the source
                                                // store, which this task does not write to itself.
                                                if (!categoryStore.tableExists(currentSourceKey)) {
                                                    categoryStore.createTable(currentSourceKey);
                                                }
                                                if (!sourceStore.tableExists(currentSourceKey))
                                                    sourceStore.createTable(currentSourceKey);
                                            } else if (JsonToken.FIELD_NAME.equals(token)
                                                    && "title".equalsIgnoreCase(jsonParser.getCurrentName())) {
                                                token = jsonParser.nextToken(); // Jump to value
                                                sourceItem.setSubtitle(jsonParser.getText());
                                            } else if (JsonToken.FIELD_NAME.equals(token)
                                                    && "category".equalsIgnoreCase(jsonParser.getCurrentName())) {
                                                token = jsonParser.nextToken(); // Jump to value
                                                sourceItem.setImageUrl(jsonParser.getText());
                                            } else if (JsonToken.FIELD_NAME.equals(token)
                                                    && "source_visible".equalsIgnoreCase(jsonParser.getCurrentName())) {
                                                token = jsonParser.nextToken(); // Jump to value
                                                sourceItem.setLink(jsonParser.getText());
                                            } else if (JsonToken.FIELD_NAME.equals(token)
                                                    && "category_visible".equalsIgnoreCase(jsonParser.getCurrentName())) {
                                                token = jsonParser.nextToken(); // Jump to value
                                                sourceItem.setDate(jsonParser.getText());
                                                // Same field mapping as the category task; an item
                                                // is added only when "category_visible" is read.
                                                allFetchedItems.add(sourceItem);
                                            }
                                        }
                                    }
                                }
                                // The insert happens once, after the whole array, even when the
                                // list is empty; the target is whatever currentSourceKey holds at
                                // that moment.
                                categoryStore.insertCategories(allFetchedItems, currentSourceKey);
                                // Success is set as soon as a "categories" array has been read and
                                // inserted, regardless of how many items it held.
                                statusMessage = "fetch_local_source_categories_succeeded";
                            }
                        } else {
                            // Skips unhandled top-level containers so their inner fields cannot be
                            // matched.
                            jsonParser.skipChildren();
                        }
                    }
                    try {
                        jsonParser.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        closeFailed = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        jsonParser.close();
                    } catch (IOException ie) {
                        ie.printStackTrace();

                    } if (closeFailed)
                        statusMessage = "fetch_local_source_categories_succeeded";
                    else
                        statusMessage = "fetch_local_source_categories_failed";
                }
            } else {
                // Covers a null or empty response; no table is created or written.
                statusMessage = "fetch_local_source_categories_failed";
            }
            // The return value is unused; the outcome is reported through statusMessage.
            return "";
        }
    }
}
