/*
 * Decides on launch whether the main screen can open at once or the local sources must be fetched
 * first. onStart checks the database for stored posts and the stored consent value, then opens
 * PrimaryActivity, shows a consent dialog, or asks LocalSyncManager to fetch with the database,
 * the two stores and messageHandler. The handler turns the fetch result into either opening
 * PrimaryActivity or an error dialog, and onStop cancels outstanding fetch tasks.
 */
package nl.branotor.mocambique;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

public class InitialisationActivity extends Activity {

    private GeneralDatabaseHelper database;
    private CategoryDatabase categoryStore;
    private HeadlinesDatabase headlineStore;
    private SharedPreferences preferences;
    private Handler messageHandler;
    private LocalSyncManager fetchManager;

    /**
     * finish removes this screen, so back from PrimaryActivity does not return here.
     */
    private void openPrimaryActivity() {
        startActivity(new Intent(this, PrimaryActivity.class));
        finish();
    }

    /**
     * Reuses the objects built in onCreate, so it must not run before onCreate.
     */
    public void startFetch() {
        fetchManager.fetchSources(database, categoryStore, headlineStore, messageHandler);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.initialisation);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (database == null) {
            database = new GeneralDatabaseHelper(this);
        }
        if (categoryStore == null) {
            categoryStore = new CategoryDatabase(this);
        }
        if (headlineStore == null) {
            headlineStore = new HeadlinesDatabase(this);
        }
        // Created in onCreate on the main thread with no explicit looper, so messages are
        // delivered on that thread and may show dialogs or start activities. Messages with no
        // "handler_has_message" string, or with any other value, are ignored.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                String messageString = data.getString("handler_has_message");
                if (messageString != null) {
                    if (messageString.equalsIgnoreCase("fetch_local_sources_succeeded")) {
                        openPrimaryActivity();
                    }
                    if (messageString.equalsIgnoreCase("fetch_local_sources_failed")) {
                        // Show error dialog
                        ErrorDialog noInternetDialog = new ErrorDialog(InitialisationActivity.this, getString(R.string.info_title_connection_error), getString(R.string.info_message_error_initialisation));
                        noInternetDialog.show();
                    }
                }
            }
        };
        fetchManager = new LocalSyncManager(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Any post in "db_np_app_table" skips both consent and fetching. onStart runs again each
        // time the screen comes back into view, so an interrupted fetch is requested anew.
        if (database.countNewsPosts("db_np_app_table") > 0) {
            openPrimaryActivity();
        } else {
            // A missing preference reads as 0, so consent is asked for until a value of at least 1
            // has been stored.
            int consentValue = preferences.getInt("consent_ads_cookies", 0);
            if (consentValue < 1) {
                ConsentDialog consentDialog = new ConsentDialog(InitialisationActivity.this, InitialisationActivity.this, preferences);
                consentDialog.show();
            } else {
                startFetch();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pending fetch tasks are cancelled whenever the screen stops; the next onStart checks the
        // database again and may start a new fetch.
        if (fetchManager != null) {
            fetchManager.cancelTasks();
        }
    }
}
