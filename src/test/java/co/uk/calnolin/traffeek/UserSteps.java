/*
 * Drives the app's screens through Robolectric the way a user would: it makes an account and signs
 * in, sets a last known network location, opens MainActivity, then feeds timed GPS fixes and
 * clicks through Dashboard, Routes, AddARoute and DriveRoute. Each click and fix ends by idling
 * the paused main looper, so work posted during the step has run before the next one starts.
 * Before each test, AsyncTask work is set to run inline on the calling thread, and the Signal
 * shadow is reset. A test can set Signal.lost so that every HTTP request fails. signInSomewhere
 * must run first, because fix, dashboard, routes and drive use the gps and main it sets.
 */
package co.uk.calnolin.traffeek;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

// Helpers for driving the app's screens as a user would, against the back-end stand-in (stubs/start).
@Config(shadows = UserSteps.Signal.class, instrumentedPackages = "org.apache.http.impl.client")
abstract class UserSteps {
    /**
     * Base-36 text of System.nanoTime when the class loads, so every test in the run shares it; a
     * value of 1295 would give "zz".
     */
    static final String RUN = Long.toString(System.nanoTime(), 36);

    // A signed-in user at a place of this test's own, with the map open (signInSomewhere)
    String id;
    /**
     * JUnit builds a new instance for each test, so each test gets its own place; index 0 is the
     * latitude and index 1 the longitude.
     */
    double[] here = somewhere();
    ShadowLocationManager gps;
    MainActivity main;
    /**
     * Starts at the time the test instance is built; each fix moves it 600000 ms (ten minutes)
     * ahead.
     */
    long clock = System.currentTimeMillis();

    /**
     * Signs in first, so MYID is already in prefs, and sets the last known location before
     * setupActivity runs the activity's create, start and resume, so it is there when the activity
     * starts.
     */
    void signInSomewhere() {
        id = signIn();
        gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        gps.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(LocationManager.NETWORK_PROVIDER, here[0], here[1]));
        main = Robolectric.setupActivity(MainActivity.class);
        idle();
    }

    /** A GPS fix, ten minutes after the last one. */
    void fix(double latitude, double longitude) {
        Location location = at(LocationManager.GPS_PROVIDER, latitude, longitude);
        // Each fix is ten minutes after the one before: a clock of 1,000,000 gives 1,600,000, then
        // 2,200,000.
        location.setTime(clock += 600000);
        // Converts the same milliseconds to nanoseconds so that wall time and elapsed time move
        // together; about 1.7e12 ms times 1e6 is 1.7e18, which still fits in a long.
        location.setElapsedRealtimeNanos(clock * 1000000);
        // The shadow hands the fix to the registered listeners; the idle that follows runs
        // whatever they posted to the main looper.
        gps.simulateLocation(location);
        idle();
    }

    Dashboard dashboard() {
        click(main, R.id.goDashboard);
        // Consumes the next activity start recorded on main, so each call needs a fresh click.
        return opened(main, Dashboard.class);
    }

    Routes routes() {
        Dashboard dashboard = dashboard();
        click(dashboard, R.id.doRoutes);
        return opened(dashboard, Routes.class);
    }

    /** Adds a route on AddARoute, drives it with LocationServices running, and saves it on DriveRoute. */
    DriveRoute drive(AddARoute add, String name, double[]... fixes) {
        type(add, R.id.routename, name);
        click(add, R.id.doAddRoute);
        DriveRoute drive = opened(add, DriveRoute.class);
        // DriveRoute must have called startService for LocationServices; if it did not, the intent
        // is null and this line throws before the assert.
        Intent service = shadowOf(drive).getNextStartedService();
        assertEquals(LocationServices.class.getName(), service.getComponent().getClassName());
        // Robolectric only records startService calls, so the service is created and started here,
        // with flags 0 and startId 1. It must exist before the fixes are sent, or nothing in it
        // would receive them.
        Robolectric.buildService(LocationServices.class, service).create().startCommand(0, 1);
        for (double[] point : fixes) {
            // Each point is {latitude, longitude}, sent ten minutes after the previous one.
            fix(point[0], point[1]);
        }
        click(drive, R.id.doSaveRoute);
        return drive;
    }

    /**
     * Takes the whole path from MainActivity, through Dashboard, Routes and AddARoute, to a saved
     * DriveRoute.
     */
    void addRoute(String name, double[]... fixes) {
        Routes routes = routes();
        click(routes, R.id.doAddRoute);
        drive(opened(routes, AddARoute.class), name, fixes);
    }

    @Before
    public void runTasksInLine() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // lost is static, so it would carry over from one test to the next unless it is cleared
        // here.
        Signal.lost = false;
    }

    /** The phone's signal: once lost, each request fails as it does with no network. */
    @Implements(AbstractHttpClient.class)
    public static class Signal {
        static boolean lost;
        @RealObject AbstractHttpClient client;

        @Implementation
        public HttpResponse execute(HttpUriRequest request) throws IOException {
            if (lost) {
                throw new UnknownHostException(request.getURI().getHost());
            }
            // The @Direct reflector calls the real execute and skips this shadow; calling
            // client.execute instead would come back here and recurse.
            return Reflector.reflector(Client.class, client).execute(request);
        }

        @ForType(AbstractHttpClient.class)
        interface Client {
            @Direct
            HttpResponse execute(HttpUriRequest request) throws IOException;
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity screen, int id) {
        // Throws NullPointerException if the id is not on this screen.
        screen.findViewById(id).performClick();
        idle();
    }

    /**
     * Does not idle, unlike click; the text is only read when a later click runs.
     */
    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static int visibility(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    /** The screen that {@code from} opened last, started from the intent it sent. */
    static <T extends Activity> T opened(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T started = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return started;
    }

    static SharedPreferences prefs() {
        // signIn reads MYID from this private preferences file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    }

    static String serverLog() throws Exception {
        // The path is resolved against the working directory, and the whole log is read in one go.
        return new String(Files.readAllBytes(Paths.get("stubs/server/requests.log")), "UTF-8");
    }

    /** Makes an account on LoginCreate and signs in with it on LoginEek; returns the stored MYID. */
    static String signIn() {
        // nanoTime makes each email new, because register.php refuses an address it already holds.
        String email = "driver" + System.nanoTime() + "@mail.example";
        LoginCreate create = Robolectric.setupActivity(LoginCreate.class);
        type(create, R.id.myEmail, email);
        type(create, R.id.myPassword, "secret");
        click(create, R.id.doCreate);
        LoginEek eek = Robolectric.setupActivity(LoginEek.class);
        type(eek, R.id.myEmail, email);
        type(eek, R.id.myPassword, "secret");
        click(eek, R.id.doLogin);
        // Gives "" when the login did not store a MYID.
        return prefs().getString("MYID", "");
    }

    static Location at(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** A place of this run's own, far from what earlier runs left on the server. */
    static double[] somewhere() {
        long n = System.nanoTime();
        // For a non-negative n, latitude falls in -60 to 59.9 and longitude in -170 to 169.9, in
        // steps of 0.1°. Worked example: n = 123456789 gives 123456789 % 1200 = 789, so latitude
        // is 18.9; then 123456789 / 1200 = 102880, and 102880 % 3400 = 880, so longitude is -82.0.
        // A step of 0.1° in latitude is about 11.1 km, beyond the server's NEAR_KM of 10.
        return new double[] {-60 + (n % 1200) / 10.0, -170 + (n / 1200 % 3400) / 10.0};
    }

    static GoogleMap map(FragmentActivity screen) {
        // Throws NullPointerException if the screen has no fragment with the id map.
        return ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }
}
