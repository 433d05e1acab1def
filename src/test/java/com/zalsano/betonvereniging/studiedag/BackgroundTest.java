/*
 * A single Robolectric test runs through the app's background behaviour in order, each step
 * relying on the state the previous one left. The server runs on event data whose dates span today
 * and which gains three location areas, each tied to an action. Simulated location fixes drive
 * LocationTrackingService, pushes go through Steps.push, and connectivity broadcasts restart
 * uploads. Stopping the server at the end makes the favorites send fail, so a retry alarm appears.
 * Helpers start services from the intents the app queued and read titles and texts from the shown
 * notifications.
 */
package com.zalsano.betonvereniging.studiedag;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.activities.MessagesActivity;
import com.zalsano.betonvereniging.studiedag.activities.NotificationActivity;
import com.zalsano.betonvereniging.studiedag.activities.VideoActivity;
import com.zalsano.betonvereniging.studiedag.service.FavoritesAlarmReceiver;
import com.zalsano.betonvereniging.studiedag.service.FavoritesSendService;
import com.zalsano.betonvereniging.studiedag.service.LocationTrackingService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What happens beside the screens: the location tracking that CoreApplication's receivers run
 * (an area's video and message in front, an area's message from the background), pushes (stored, shown, a
 * duplicate dropped) and the notifications list, the uploads that start again when the
 * network comes back, and the device's registration sent again after a failure.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The event is on today; two areas with an action each.
        SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        long now = System.currentTimeMillis();
        // The replacements come in pairs of anchor text and new text; startServer throws if an
        // anchor is missing. The start date is set one day before now and the end date one day
        // after, so the event is running. The geolocations and beacon_actions are inserted just
        // before myContent.
        AppDriver.startServer("\"event.dateStart\": \"10-03-2027\"", "\"event.dateStart\": \"" + day.format(new Date(now - 86400000L)) + "\"",
                "\"event.dateEnd\": \"11-03-2027\"", "\"event.dateEnd\": \"" + day.format(new Date(now + 86400000L)) + "\"",
                "\"myContent\": [", "\"geolocations\": [{\"id\": 1, \"latitude\": 52.0907, \"longitude\": 5.1214, \"radius\": 150, \"action_id\": 1},"
                        + " {\"id\": 2, \"latitude\": 52.0851, \"longitude\": 5.1145, \"radius\": 150, \"action_id\": 2},"
                        + " {\"id\": 3, \"latitude\": 52.0800, \"longitude\": 5.1100, \"radius\": 150, \"action_id\": 3}],"
                        + " \"beacon_actions\": [{\"id\": 1, \"actionType\": 4, \"actionTitle\": \"Welkom bij De Werf\", \"actionMessage\": \"Bekijk de film over de studiedag.\","
                        + " \"actionUrl\": \"https://www.youtube.com/watch?v=studiedag27\"},"
                        + " {\"id\": 2, \"actionType\": 1, \"actionTitle\": \"Centraal Museum\", \"actionMessage\": \"Met je badge gratis naar binnen.\"},"
                        + " {\"id\": 3, \"actionType\": 1, \"actionTitle\": \"Probe Museum\", \"actionMessage\": \"Probe: gratis naar binnen met je badge.\"}],"
                        + " \"myContent\": [");
    }

    @AfterClass
    public static void stopServer() {
        AppDriver.server.stop();
    }

    @Test
    public void locationPushesAndTheNetworkWorkBesideTheScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user allows the location and has it on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled because walkTo makes its fixes on that provider.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ActivityController<MainActivity> home = AppDriver.startApp();
        MainActivity main = home.get();

        // Walking into the venue's area offers its video.
        runTracking(app, LocationTrackingService.class.getName());
        // This point is 0.0001 degrees off area 1 in both directions: about 11 m north and 7 m
        // east at this latitude, roughly 13 m in all, well inside the 150 m radius. The areas are
        // more than 500 m apart, so each fix falls in only one of them.
        walkTo(locations, 52.0906, 5.1213);
        Intent[] started = new Intent[1];
        // The intent is stored in an array because a lambda cannot assign a local variable.
        AppDriver.runUntil("the area's action", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        NotificationActivity offer = Robolectric.buildActivity(NotificationActivity.class, started[0]).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.texts(dialog.getWindow().getDecorView()).contains("Bekijk de film over de studiedag."));
        // The positive button of area 1's action, which has a URL, leads to VideoActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActivityController<VideoActivity> video = AppDriver.follow(offer, VideoActivity.class);
        AppDriver.runUntil("the video", () -> AppDriver.texts(video.get()).contains("Video studiedag27\nAfspelen is hier niet mogelijk."));

        // In front, an area's message is shown with an OK button.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires the alarm the app scheduled next; the following runTracking then waits for the
        // service start that comes after it.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        runTracking(app, LocationTrackingService.class.getName());
        walkTo(locations, 52.0801, 5.1101);
        AppDriver.runUntil("the area's message in front", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The video activity is still in front, so the action comes as an activity with a dialog
        // rather than a notification.
        Robolectric.buildActivity(NotificationActivity.class, started[0]).setup();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // AppDriver puts buttons in brackets, so the dialog shows the title, the message and an OK
        // button, in that order.
        assertEquals("[Probe Museum, Probe: gratis naar binnen met je badge., [OK]]", AppDriver.texts(dialog.getWindow().getDecorView()).toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // From the background, the next area's message is a notification.
        video.pause();
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        runTracking(app, LocationTrackingService.class.getName());
        walkTo(locations, 52.0852, 5.1146);
        AppDriver.runUntil("the area's message", () -> titles().contains("Centraal Museum"));
        assertTrue(texts().contains("Met je badge gratis naar binnen."));

        // A push is shown once; the same push again is dropped.
        Steps.push(51, "Zaal Maas is open");
        // The same notification id again must be dropped, which the count of 1 below checks.
        Steps.push(51, "Zaal Maas is open");
        Steps.push(52, "Lunch in de foyer");
        assertEquals(1, count(titles(), "Zaal Maas is open"));
        assertTrue(titles().contains("Lunch in de foyer"));

        // Back online, the uploads start again.
        setOnline(app, false);
        setOnline(app, true);
        List<String> services = new ArrayList<>();
        // getNextStartedService removes each intent it returns. Since runTracking drained the
        // queue earlier, this holds the services started since then, mostly by the connectivity
        // change.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            services.add(service.getComponent().getShortClassName() + " " + service.getStringExtra("start_source"));
        }
        assertTrue(services.toString(), services.contains(".service.UploadSuggestAndSwipeService inet_change")
                && services.contains(".service.FavoritesSendService null"));

        // The notifications list holds the pushes, once each, with the event's own.
        home.resume();
        AppDriver.openModule(main, "Meldingen");
        MessagesActivity messages = AppDriver.follow(main, MessagesActivity.class).get();
        View list = messages.findViewById(R.id.notifications_list_view);
        AppDriver.runUntil("the notifications", () -> AppDriver.rows(list).contains("Lunch in de foyer"));
        assertEquals(1, count(AppDriver.rows(list), "Zaal Maas is open"));
        // "Bijna begonnen" is not one of this test's pushes; it comes from the event's own
        // notifications.
        assertTrue(AppDriver.rows(list).contains("Bijna begonnen"));

        // The device's registration that cannot reach the server is sent again later.
        AppDriver.server.stop();
        // Starts the service directly with flags 0 and start id 1, with the server already down.
        Robolectric.buildService(FavoritesSendService.class).create().startCommand(0, 1);
        AppDriver.runUntil("the retry alarm", () -> {
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                // Matching with endsWith accepts the action with whatever prefix is put before the
                // receiver's constant.
                if (shadowOf(alarm.operation).getSavedIntent().getAction().endsWith(FavoritesAlarmReceiver.ACTION_SEND_FAVORITES_ALARM)) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Runs the tracking service as the system does for the start the app asked for.
     */
    private static void runTracking(Application app, String service) {
        Intent[] start = new Intent[1];
        AppDriver.runUntil("the tracking", () -> {
            // Drains every queued service start and keeps the last one for the given class, so a
            // later call waits for a new start.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                if (next.getComponent().getClassName().equals(service)) {
                    start[0] = next;
                }
            }
            return start[0] != null;
        });
        // The service is built with the app's own start intent, so it sees the extras the app put
        // in it.
        Robolectric.buildService(LocationTrackingService.class, start[0]).create().startCommand(0, 1);
    }

    private static void walkTo(LocationManager locations, double latitude, double longitude) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        // The shadow delivers the fix to the listeners registered with the LocationManager.
        shadowOf(locations).simulateLocation(fix);
    }

    private static void setOnline(Application app, boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are state, network type, subtype 0, available, and connected (which
        // follows online).
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, online));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling runs the receivers on the main looper, so the services they start are queued
        // before the caller reads them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The titles of the notifications that the phone shows.
     */
    private static List<String> titles() {
        return extras(Notification.EXTRA_TITLE);
    }

    private static List<String> texts() {
        return extras(Notification.EXTRA_TEXT);
    }

    private static List<String> extras(String key) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> values = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // There is one entry per notification; String.valueOf turns a missing extra into
            // "null" rather than failing.
            values.add(String.valueOf(notification.extras.getCharSequence(key)));
        }
        return values;
    }

    private static int count(List<String> texts, String text) {
        int count = 0;
        for (String t : texts) {
            count += t.equals(text) ? 1 : 0;
        }
        return count;
    }
}
