/*
 * Robolectric tests for filing traffic reports and seeing them on the map, in the reports list, on
 * the dashboard and on the profile screen. Each test first calls signInSomewhere, then drives
 * screens with the click and opened helpers. It checks view visibility, toasts and the requests
 * found in serverLog, calling idle where a result only appears after it. The report helper files
 * one whole report per call.
 */
package co.uk.calnolin.traffeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapAndReportsTest extends UserSteps {

    @Before
    public void setUp() {
        signInSomewhere();
    }

    /** Reports traffic through the Report screen: flow, cause, sub-cause (for causes 2 and 3), delay. */
    void report(int... buttons) {
        click(main, R.id.goReport);
        Report report = opened(main, Report.class);
        for (int button : buttons) {
            click(report, button);
        }
    }

    @Test
    public void reportGoesThroughItsStepsToTheServer() throws Exception {
        click(main, R.id.goReport);
        Report report = opened(main, Report.class);
        // The buttons map to query values as the last assertion shows: btn12 gives flow=2, btn22
        // picks cause 2 and shows the sub-cause step report3a, btn3a1 makes it cause=21, and btn43
        // gives delay=3.
        click(report, R.id.btn12);
        assertEquals(View.VISIBLE, visibility(report, R.id.report2));
        click(report, R.id.btn22);
        assertEquals(View.VISIBLE, visibility(report, R.id.report3a));
        click(report, R.id.btn3a1);
        assertEquals(View.VISIBLE, visibility(report, R.id.report4));
        report.findViewById(R.id.btn43).performClick();
        // The sending panel must be visible straight after the delay choice and gone only after
        // idle, when the thanks panel replaces it.
        assertEquals(View.VISIBLE, visibility(report, R.id.reportsending));
        idle();
        assertEquals(View.GONE, visibility(report, R.id.reportsending));
        assertEquals(View.VISIBLE, visibility(report, R.id.reportthanks));
        assertTrue(serverLog().contains("traffic.php?id=" + id + "&lat=" + here[0] + "&lng=" + here[1] + "&flow=2&cause=21&delay=3"));
    }

    @Test
    public void causeOneSkipsTheSubCause() throws Exception {
        click(main, R.id.goReport);
        Report report = opened(main, Report.class);
        click(report, R.id.btn11);
        click(report, R.id.btn21);
        assertEquals(View.GONE, visibility(report, R.id.report3a));
        assertEquals(View.GONE, visibility(report, R.id.report3b));
        assertEquals(View.VISIBLE, visibility(report, R.id.report4));
        click(report, R.id.btn41);
        // Cause 1 is sent as plain cause=1 with no sub-cause digit; btn11 and btn41 give flow=1
        // and delay=1.
        assertTrue(serverLog().contains("&flow=1&cause=1&delay=1"));
    }

    @Test
    public void reportThatCannotBeSentIsNotThanked() {
        click(main, R.id.goReport);
        Report report = opened(main, Report.class);
        click(report, R.id.btn11);
        click(report, R.id.btn21);
        // With Signal.lost set the send is expected to fail: the delay step stays on screen, no
        // thanks panel appears, and a retry toast is shown.
        Signal.lost = true;
        click(report, R.id.btn41);
        assertEquals(View.GONE, visibility(report, R.id.reportthanks));
        assertEquals(View.VISIBLE, visibility(report, R.id.report4));
        assertEquals("Report not sent, please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mapShowsNearReportsColouredByTitleAndReloadsAfterAMove() {
        report(R.id.btn11, R.id.btn21, R.id.btn41);
        report(R.id.btn12, R.id.btn23, R.id.btn3b2, R.id.btn42);
        report(R.id.btn13, R.id.btn22, R.id.btn3a3, R.id.btn43);
        fix(here[0] + 1, here[1]); // over 100 km away: the map reloads there
        // Only one marker is loaded at the moved position, compared with the four shown once the
        // map is back at here.
        assertEquals(1, map(main).markers.size());
        report(R.id.btn11, R.id.btn21, R.id.btn41);
        fix(here[0] + 1.01, here[1]); // about 1 km further: no reload
        // Still the first move's latitude, matched with zero tolerance, so the small second move
        // did not reload the map.
        assertEquals(here[0] + 1, MainActivity.latitude, 0);
        fix(here[0], here[1]);

        GoogleMap map = map(main);
        List<String> shown = new ArrayList<String>();
        for (MarkerOptions marker : map.markers) {
            shown.add(marker.title + ":" + marker.icon.resourceId);
        }
        // The position marker comes first, then the three starting reports in filing order. Each
        // title and icon follows the flow button: btn11 slow and green, btn12 heavy and amber,
        // btn13 stationary and red. The report filed at the moved spot is absent.
        assertEquals(List.of("You are here:" + R.drawable.mapdot, "Slow Moving Traffic:" + R.drawable.markergreen,
                "Heavy Traffic:" + R.drawable.markeramber, "Stationary Traffic:" + R.drawable.markerred), shown);
        assertEquals(here[0], map.cameraPosition.target.latitude, 0);
    }

    @Test
    public void reportsListShowsNearReportsColouredByType() {
        report(R.id.btn12, R.id.btn21, R.id.btn42);
        report(R.id.btn13, R.id.btn23, R.id.btn3b1, R.id.btn43);
        Dashboard dashboard = dashboard();
        click(dashboard, R.id.doReports);
        Reports reports = opened(dashboard, Reports.class);
        ListView list = reports.getListView();
        ListAdapter rows = list.getAdapter();
        assertEquals(2, rows.getCount());
        View heavy = rows.getView(0, null, list);
        assertEquals("Heavy Traffic", ((TextView) heavy.findViewById(R.id.title)).getText().toString());
        // The summary comes from cause btn21 and the detail from delay btn42; title colours are
        // compared as full ARGB ints and differ between the heavy and stationary rows.
        assertEquals("Volume of traffic", ((TextView) heavy.findViewById(R.id.summary)).getText().toString());
        assertEquals("Delay of 15 to 30 minutes", ((TextView) heavy.findViewById(R.id.detail)).getText().toString());
        assertEquals(0xFFFFFF05, ((TextView) heavy.findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(0xFFFD0001, ((TextView) rows.getView(1, null, list).findViewById(R.id.title)).getCurrentTextColor());
    }

    @Test
    public void dashboardOpensEachScreenAndMapClosesIt() {
        Dashboard dashboard = dashboard();
        int[] buttons = {R.id.doRoutes, R.id.doProfile, R.id.doReports, R.id.doSettings, R.id.goReport};
        Class<?>[] screens = {Routes.class, Profile.class, Reports.class, Settings.class, Report.class};
        // buttons and screens are paired by index, and each click must start exactly the paired
        // screen.
        for (int i = 0; i < buttons.length; i++) {
            click(dashboard, buttons[i]);
            assertEquals(screens[i].getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        }
        click(dashboard, R.id.goMap);
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void profileShowsTheSignedInEmail() {
        Dashboard dashboard = dashboard();
        click(dashboard, R.id.doProfile);
        Profile profile = opened(dashboard, Profile.class);
        assertEquals(prefs().getString("MYEMAIL", "?"), text(profile, R.id.myEmail));
        // The default of ? can only match a missing preference if the label is also ?, which the
        // domain check then rules out.
        assertTrue(text(profile, R.id.myEmail).endsWith("@mail.example"));
    }
}
