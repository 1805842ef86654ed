package barcelona.develop.android.CalidadSuministro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app in Robolectric, the Android host here: the real manifest and resources, the
 * launcher activity, the 2.5 s wait screen, then prints what the main menu shows. The default
 * test run leaves it out; run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        ddccActivity activity = Robolectric.buildActivity(ddccActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        System.out.println("Calidad de Suministro - " + activity.getTitle());
        printButtons(activity.findViewById(R.id.screen_main));
    }

    private static void printButtons(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) {
            Button button = (Button) view;
            System.out.println("[" + button.getText() + "]" + (button.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printButtons(group.getChildAt(i));
        }
    }
}
