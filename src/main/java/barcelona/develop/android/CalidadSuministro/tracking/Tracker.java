/*
 * Counts launches and records the first launch time in the default SharedPreferences, then shows a
 * rate-the-app dialog once enough days and launches have passed. start must run on each launch for
 * the counts to grow. configure must run before check, or check returns at once. Either dialog
 * button stores an answer, which keeps check silent from then on.
 */
package barcelona.develop.android.CalidadSuministro.tracking;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import barcelona.develop.android.CalidadSuministro.R;

/**
 * Rate-this-app prompt. start counts launches, configure sets the criteria, and check asks once,
 * after enough days since the first launch and enough launches, to rate the app in the store.
 * The answer is kept in the default SharedPreferences so the user is not asked again.
 */
public class Tracker {

    private static final String FIRST_LAUNCH = "tracker_first_launch";
    private static final String LAUNCH_TIMES = "tracker_launch_times";
    private static final String ANSWERED = "tracker_answered";
    /**
     * Milliseconds in a day, 86,400,000, used to turn the time since the first launch into whole
     * days.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Null until configure runs; a later configure replaces it for every caller.
     */
    private static TrackerEvent criteria;

    public static class TrackerEvent {
        final int installDays;
        final int launchTimes;
        String market;

        public TrackerEvent(int installDays, int launchTimes) {
            this.installDays = installDays;
            this.launchTimes = launchTimes;
        }

        public void setMarket(String url) {
            market = url;
        }
    }

    public static void start(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // The first launch time is written only once, so later starts never move it.
        if (!preferences.contains(FIRST_LAUNCH)) {
            editor.putLong(FIRST_LAUNCH, System.currentTimeMillis());
        }
        // A single apply commits the counter and, on a first launch, the time put above.
        editor.putInt(LAUNCH_TIMES, preferences.getInt(LAUNCH_TIMES, 0) + 1).apply();
    }

    public static void configure(TrackerEvent event) {
        criteria = event;
    }

    /** Does nothing before configure has run. */
    public static void check(final Context context) {
        if (criteria == null) return;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getBoolean(ANSWERED, false)) return;
        long now = System.currentTimeMillis();
        // Integer division gives whole days: a first launch 2.9 days ago gives 2. With no stored
        // first launch the default is now, which gives 0 days.
        long days = (now - preferences.getLong(FIRST_LAUNCH, now)) / DAY_MILLIS;
        // Both thresholds must be met: with 3 days and 5 launches required, 4 launches after 10
        // days still return without a dialog.
        if (days < criteria.installDays || preferences.getInt(LAUNCH_TIMES, 0) < criteria.launchTimes) return;

        final String market = criteria.market;
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the two buttons set the answered flag, so a dialog closed any other
                        // way is shown again on a later check.
                        preferences.edit().putBoolean(ANSWERED, true).apply();
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(market)));
                    }
                })
                .setNegativeButton(R.string.rate_negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit().putBoolean(ANSWERED, true).apply();
                    }
                })
                .show();
    }
}
