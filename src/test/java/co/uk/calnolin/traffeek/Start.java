/*
 * Resolves the launch intent from the package manager, loads that class by name, and runs the
 * activity through its full setup with the intent. It then reads from the activity's shadow the
 * first screen it started.
 */
package co.uk.calnolin.traffeek;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The app's start (README): launches the manifest's launcher screen and says what it shows and opens next.
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws if the launcher class is not an Activity.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity shown = Robolectric.buildActivity(screen, launch).setup().get();
        Intent next = shadowOf(shown).getNextStartedActivity();
        // When no screen was started, the opens part is left out; a short name such as .Login
        // loses its dots and prints as Login.
        System.out.println("App " + shown.getApplication().getClass().getSimpleName() + " shows " + screen.getSimpleName()
                + (next == null ? "" : " and opens " + next.getComponent().getShortClassName().replace(".", "")));
    }
}
