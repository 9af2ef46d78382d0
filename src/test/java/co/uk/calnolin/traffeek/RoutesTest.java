/*
 * Robolectric tests for saved routes: adding one by driving it, stopping location recording, the
 * per-row dialog, the route menu, and the traffic view limited to one route. Each test first calls
 * signInSomewhere. chooseRow clicks a list row and returns the latest dialog. That dialog's
 * positive button opens MyRoute and its negative button deletes the route.
 */
package co.uk.calnolin.traffeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RoutesTest extends UserSteps {

    @Before
    public void setUp() {
        signInSomewhere();
    }

    AlertDialog chooseRow(Routes routes, int row) {
        shadowOf(routes.getListView()).performItemClick(row);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void shortNameStaysAndDrivenRouteIsSavedWithItsPoints() throws Exception {
        Routes routes = routes();
        click(routes, R.id.doAddRoute);
        AddARoute add = opened(routes, AddARoute.class);
        type(add, R.id.routename, "A");
        click(add, R.id.doAddRoute);
        // A one-letter name is refused: the add button neither starts a screen nor closes
        // AddARoute.
        assertNull(shadowOf(add).getNextStartedActivity());
        assertFalse(add.isFinishing());

        DriveRoute drive = drive(add, "Home to work", here, new double[] {here[0] + 0.02, here[1]});
        assertTrue(add.isFinishing());
        // Two points are recorded, here and then 0.02 degrees further north. Each becomes a
        // lng-then-lat object with both values as strings, and the objects are joined by a comma.
        String locs = "{\"lng\":\"" + here[1] + "\",\"lat\":\"" + here[0] + "\"},{\"lng\":\"" + here[1] + "\",\"lat\":\"" + (here[0] + 0.02) + "\"}";
        assertEquals(locs, prefs().getString("DRIVEROUTE", ""));
        assertEquals(LocationServices.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // The name is form-encoded, so spaces become +. In locs each { becomes BRACO, } becomes
        // BRACC and each double quote becomes QUOTE, so {"lng" is sent as BRACOQUOTElngQUOTE. This
        // new route goes out with route=0.
        assertTrue(serverLog().contains("routeedit.php?id=" + id + "&route=0&name=Home+to+work&locs="
                + locs.replace("{", "BRACO").replace("}", "BRACC").replace("\"", "QUOTE")));
        assertTrue(drive.isFinishing());
    }

    @Test
    public void leavingTheDriveWithBackStopsRecording() {
        ActivityController<DriveRoute> drive = Robolectric.buildActivity(DriveRoute.class).setup();
        drive.get().onBackPressed();
        // Back is pressed, then the activity is taken through pause, stop and destroy;
        // LocationServices must still be stopped.
        drive.pause().stop().destroy();
        assertEquals(LocationServices.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void routeRowEditsOrDeletesAndTheListReloads() {
        addRoute("School run", here);
        Routes routes = routes();
        assertEquals(1, routes.getListAdapter().getCount());
        chooseRow(routes, 0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(MyRoute.class.getName(), shadowOf(routes).getNextStartedActivity().getComponent().getClassName());

        chooseRow(routes, 0).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // After the delete and idle, the list has been reloaded with no rows.
        assertEquals(0, routes.getListAdapter().getCount());
    }

    @Test
    public void routeMenuOpensTrafficAndEditWithTheRouteName() {
        addRoute("Gym", here);
        Routes routes = routes();
        chooseRow(routes, 0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        MyRoute menu = opened(routes, MyRoute.class);
        click(menu, R.id.doViewTraffic);
        assertEquals(RouteTraffic.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        click(menu, R.id.doEditRoute);
        AddARoute edit = opened(menu, AddARoute.class);
        assertEquals("Gym", text(edit, R.id.routename));
    }

    @Test
    public void routeTrafficShowsReportsNearTheRouteOnly() {
        double[] far = {here[0] + 1, here[1]};
        addRoute("Commute", here, new double[] {here[0] + 0.05, here[1]});
        click(main, R.id.goReport);
        Report near = opened(main, Report.class);
        click(near, R.id.btn12);
        click(near, R.id.btn21);
        click(near, R.id.btn42);
        // One degree north puts the second report about 111 km from a route that spans only 0.05
        // degrees from here.
        fix(far[0], far[1]);
        click(main, R.id.goReport);
        Report away = opened(main, Report.class);
        click(away, R.id.btn13);
        click(away, R.id.btn21);
        click(away, R.id.btn43);

        Routes routes = routes();
        chooseRow(routes, 0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        MyRoute menu = opened(routes, MyRoute.class);
        click(menu, R.id.doViewTraffic);
        RouteTraffic traffic = opened(menu, RouteTraffic.class);
        List<String> shown = new ArrayList<String>();
        for (MarkerOptions marker : map(traffic).markers) {
            shown.add(marker.title + ":" + marker.icon.resourceId);
        }
        // Only the heavy report filed beside the route is shown after the position marker; the
        // stationary one filed far away is left out.
        assertEquals(List.of("You are here:" + R.drawable.mapdot, "Heavy Traffic:" + R.drawable.markeramber), shown);
    }
}
