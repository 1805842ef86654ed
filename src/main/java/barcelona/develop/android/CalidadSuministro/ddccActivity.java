/*
 * Hosts MainMenuFragment as its single fragment. On each start it configures tracking and opens
 * any URL passed in the "web" extra. Activity results are forwarded to the fragment registered
 * under fragment_compra.
 */
package barcelona.develop.android.CalidadSuministro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import barcelona.develop.android.CalidadSuministro.tracking.Tracker;

public class ddccActivity extends SingleFragmentActivity {

    /**
     * The "web" extra is removed from the launching intent, so later onStart calls do not open the
     * same link again.
     */
    private void openWebLink() {
        Intent intent = getIntent();
        Bundle param = intent.getExtras();
        intent.removeExtra("web");
        if (param != null) {
            String web = param.getString("web");
            if (web != null) {
                Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(web));
                startActivity(intent2);
            }
        }
    }

    private void setupTracking() {
        Tracker.start(this);
        Tracker.check(this);
        Tracker.TrackerEvent event = new Tracker.TrackerEvent(7, 10);
        event.setMarket(this.getString(R.string.market));
        Tracker.configure(event);


    }
    @Override
    public Fragment createFragment() {
        return MainMenuFragment.newInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Results are forwarded only when a fragment exists under that id.
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_compra);
        if (fragment != null) {
            MainMenuFragment fg = ((MainMenuFragment) fragment);
            fg.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onStart() {
        // Runs on every start, so tracking setup and the link check repeat each time the activity
        // returns to the foreground.
        super.onStart();
        setupTracking();
        openWebLink();
    }
}
