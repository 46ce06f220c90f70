package nl.branotor.mocambique;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer's entries, in the order selectDrawerItem numbers them: social, the local heading,
 * the twelve news categories, events, weather, settings, rate, share and exit.
 */
public class SourceRegistry {

    private static final int[] LABELS = {R.string.label_social, R.string.label_local,
            R.string.label_news, R.string.label_international, R.string.label_sports,
            R.string.label_entertainment, R.string.label_business, R.string.label_technology,
            R.string.label_crazynews, R.string.label_lifestyle, R.string.label_health,
            R.string.label_politics, R.string.label_science, R.string.label_diverse,
            R.string.label_events, R.string.label_weather, R.string.label_settings,
            R.string.label_rate, R.string.label_share, R.string.label_exit};

    static final List<String> entries = new ArrayList<>();

    static void load(Context context) {
        entries.clear();
        for (int label : LABELS) {
            entries.add(context.getString(label));
        }
    }
}
