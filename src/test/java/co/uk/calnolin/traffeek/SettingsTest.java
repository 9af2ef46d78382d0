/*
 * Robolectric tests for the settings screen and per-route notification times. setUp adds one route
 * named Work, so the settings list holds exactly one row and routeNotifications always opens that
 * row's SettingsRoute. rows collects each list item's text. pickTime sets a time in the picker,
 * confirms it and then calls idle.
 */
package co.uk.calnolin.traffeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends UserSteps {

    @Before
    public void setUp() {
        signInSomewhere();
        addRoute("Work", here);
    }

    Settings settings() {
        Dashboard dashboard = dashboard();
        click(dashboard, R.id.doSettings);
        return opened(dashboard, Settings.class);
    }

    SettingsRoute routeNotifications() {
        Settings settings = settings();
        shadowOf(settings.getListView()).performItemClick(0);
        return opened(settings, SettingsRoute.class);
    }

    List<String> rows(SettingsRoute screen) {
        List<String> times = new ArrayList<String>();
        for (int i = 0; i < screen.getListAdapter().getCount(); i++) {
            // Each item's toString shows its row index and its time, for example 0 08:00.
            times.add(screen.getListAdapter().getItem(i).toString());
        }
        return times;
    }

    void pickTime(EditNotification edit, int hour, int minute) {
        click(edit, R.id.notificationTime);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void settingsToggleCycleAndComeBackOnTheNextLoad() throws Exception {
        Settings settings = settings();
        assertEquals(1, settings.getListAdapter().getCount());
        // Before any change there is one route row and auto incident reads OFF.
        assertEquals("OFF", text(settings, R.id.autoIncident));
        click(settings, R.id.autoIncident);
        click(settings, R.id.dailyNotifications);
        // Two clicks return daily notifications to its starting state, which the request and the
        // reload show as NO and OFF.
        click(settings, R.id.dailyNotifications);
        List<String> radii = new ArrayList<String>();
        for (int i = 0; i < 6; i++) {
            click(settings, R.id.notificationRadius);
            radii.add(text(settings, R.id.notificationRadius));
        }
        // The radius cycles 1, 5, 10, 15, 20, 25 miles and wraps after 25. Six clicks from a start
        // of 5 miles give this list, and the seventh click lands on 10 miles.
        assertEquals(List.of("10 miles", "15 miles", "20 miles", "25 miles", "1 mile", "5 miles"), radii);
        click(settings, R.id.notificationRadius);
        // One request carries all three settings, with the space in 10 miles form-encoded as +.
        assertTrue(serverLog().contains("settingsupdate.php?id=" + id + "&aid=ON&notifications=NO&radius=10+miles"));

        // A newly opened Settings screen shows the saved values rather than the defaults.
        Settings again = settings();
        assertEquals("ON", text(again, R.id.autoIncident));
        assertEquals("OFF", text(again, R.id.dailyNotifications));
        assertEquals("10 miles", text(again, R.id.notificationRadius));
        shadowOf(again.getListView()).performItemClick(0);
        assertEquals(SettingsRoute.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newNotificationStartsAt0730WithNoDaysAndIsSaved() throws Exception {
        SettingsRoute notifications = routeNotifications();
        click(notifications, R.id.addNotification);
        EditNotification edit = opened(notifications, EditNotification.class);
        assertEquals("07:30", text(edit, R.id.notificationTime));
        assertEquals("N", text(edit, R.id.monday));
        pickTime(edit, 7, 53);
        // Picked times move up to a quarter-hour mark: 7:53 gives 08:00 here, and the next test
        // shows 18:08 giving 18:15, 7:41 giving 07:45, and 23:53 wrapping to 00:00.
        assertEquals("08:00", text(edit, R.id.notificationTime));
        click(edit, R.id.monday);
        click(edit, R.id.friday);
        click(edit, R.id.friday);
        assertEquals("Y", text(edit, R.id.monday));
        // Each day toggles between N and Y, so Monday clicked once is Y and Friday clicked twice
        // is back to N.
        assertEquals("N", text(edit, R.id.friday));
        click(edit, R.id.doSave);
        assertEquals("Details Saved!", ShadowToast.getTextOfLatestToast());
        // The new entry is sent as notification=0, and days are sent as 1 or 0, so only mon=1
        // here.
        assertTrue(serverLog().contains("updatenotification.php?user=" + id + "&route=" + Settings.chosenID
                + "&notification=0&notificationtime=08:00&sun=0&mon=1&tue=0&wed=0&thur=0&fri=0&sat=0"));

        assertEquals(List.of("0 08:00"), rows(routeNotifications()));

        // Saving again from the same screen with Signal.lost set must report failure instead of
        // Details Saved!.
        Signal.lost = true;
        click(edit, R.id.doSave);
        assertEquals("Details not saved, please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowOpensItsNotificationAndAnEditKeepsItsPlaceByTime() {
        for (int[] time : new int[][] {{18, 8}, {7, 41}}) {
            SettingsRoute notifications = routeNotifications();
            click(notifications, R.id.addNotification);
            EditNotification edit = opened(notifications, EditNotification.class);
            pickTime(edit, time[0], time[1]);
            click(edit, R.id.sunday);
            click(edit, R.id.doSave);
        }
        SettingsRoute notifications = routeNotifications();
        // Rows are ordered by time, not by the order added: 18:15 was saved first yet is row 1.
        assertEquals(List.of("0 07:45", "1 18:15"), rows(notifications));
        shadowOf(notifications.getListView()).performItemClick(1);
        EditNotification edit = opened(notifications, EditNotification.class);
        assertEquals("18:15", text(edit, R.id.notificationTime));
        assertEquals("Y", text(edit, R.id.sunday));
        assertEquals("N", text(edit, R.id.saturday));
        pickTime(edit, 23, 53);
        assertEquals("00:00", text(edit, R.id.notificationTime));
        click(edit, R.id.doSave);
        // Moved to 00:00, the edited entry now sorts first and 07:45 drops to row 1.
        assertEquals(List.of("0 00:00", "1 07:45"), rows(routeNotifications()));
    }
}
