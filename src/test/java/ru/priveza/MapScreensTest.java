/*
 * Robolectric tests of the older map screens, the mark screens and the send-location screen, run
 * against the stub TestServer's legacy places API. setUp starts the server, logs a user in, grants
 * location permissions and clears the MarkManager singleton. Location fixes go through the shadow
 * LocationManager with fix, and touches are dispatched as MotionEvents with tap. waitUntil polls a
 * condition while idling the main looper, because the screens do their server work off the test
 * thread. Where a screen only reads or deletes places, the test creates them through APIManager
 * directly.
 */
package ru.priveza;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.priveza.api.APIManager;
import ru.priveza.api.data.places.DeleteContactPlaceRequest;
import ru.priveza.api.data.places.GetContactPlacesRequest;
import ru.priveza.api.data.places.GetContactPlacesResponse;
import ru.priveza.api.data.places.PostContactPlaceRequest;
import ru.priveza.dao.Settings;
import ru.priveza.data.manager.MarkManager;
import ru.priveza.ui.activity.MainActivity;
import ru.priveza.ui.activity.MarkActivity;
import ru.priveza.ui.activity.MarkListActivity;
import ru.priveza.ui.activity.SendLocationActivity;
import ru.priveza.ui.activity.StartActivity;
import ru.priveza.ui.activity.UserLocationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older map screens against the stub server's legacy places API: a contact's position on the
 * map, saving it as a mark, the mark list, and the send-location screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

    /**
     * The point used throughout; map asserts give it as GeoPoint microdegrees, 55753900 and
     * 37620800.
     */
    private static final double LAT = 55.7539;
    private static final double LON = 37.6208;

    private int me;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        me = TestServer.login("79161234567", "Иван");
        // Both location permissions are granted up front so the screens can listen for fixes
        // without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // MarkManager is a process-wide singleton: each test starts without the last one's list
        Field instance = MarkManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void contactPositionOpensOnMapAndBalloonOpensMark() throws Exception {
        int anna = TestServer.createUser("79160000001", "Анна").getInt("id");
        TestServer.addContact(me, anna, "Аня");
        // The trailing pairs give the check-in a name and a radius; the name is what the contact
        // page and the map header show.
        TestServer.checkin(anna, me, LAT, LON, "name", "Площадь", "radius", "120");
        // the contact page: the app's start opens the main screen on the last contact
        Settings.getInstance().setLastContactId(anna);
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        // Polls until the contact page shows the check-in's name. contactPage returns a blank View
        // until the page exists, so early polls just come back false.
        waitUntil(() -> Start.texts(contactPage(main)).contains("Площадь"));
        // the page's direction waits up to 10 s for an accurate fix on AsyncTask's serial executor,
        // which the next tests share: the fix it takes as its end ends it here
        fix(main, LAT, LON);
        // The empty body works because each call to getNextStartedActivity consumes one intent
        // already started, until none are left.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // only what the tap starts counts
        }
        contactPage(main).findViewById(R.id.upperSpeechBubble).performClick();
        // Tapping the upper bubble must open UserLocationActivity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UserLocationActivity.class.getName(), intent.getComponent().getClassName());

        UserLocationActivity a = Robolectric.buildActivity(UserLocationActivity.class, intent).setup().get();
        idle();
        assertEquals("Площадь", ((TextView) a.findViewById(R.id.header)).getText().toString());
        MapView map = (MapView) a.findViewById(R.id.mapView);
        // GeoPoint takes microdegrees, LAT and LON times one million; the map opens on a single
        // point at zoom 15.
        assertEquals(new GeoPoint(55753900, 37620800), map.getMapCenter());
        assertEquals(15, map.getZoomLevel());

        // a tap on the marker opens the balloon and hides the map controls
        Point p = map.getProjection().toPixels(map.getMapCenter(), null);
        // The marker's pixel comes from the map projection of the centre, and the tap lands 5 px
        // above it.
        tap(map, p.x, p.y - 5);
        TextView title = (TextView) a.findViewById(com.readystatesoftware.mapviewballoons.R.id.balloon_item_title);
        assertEquals("Площадь", title.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.mapControls).getVisibility());

        // Tapping the balloon opens MarkActivity with the place's name and coordinates as
        // labelName and labelLat.
        a.findViewById(com.readystatesoftware.mapviewballoons.R.id.balloon_inner_layout).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MarkActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Площадь", next.getStringExtra("labelName"));
        assertEquals(LAT, next.getDoubleExtra("labelLat", 0), 1e-9);
    }

    @Test
    public void iAmButtonFramesMeWithTheLabelAndBack() {
        // Opens the map on a label directly, without going through the contact page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserLocationActivity.class)
                .putExtra("labelName", "Площадь").putExtra("labelLat", LAT).putExtra("labelLon", LON);
        UserLocationActivity a = Robolectric.buildActivity(UserLocationActivity.class, intent).setup().get();
        idle();
        MapView map = (MapView) a.findViewById(R.id.mapView);
        a.findViewById(R.id.iAmButton).performClick();
        // Progress stays visible until a fix arrives.
        assertEquals(View.VISIBLE, a.findViewById(R.id.progress).getVisibility());

        fix(a, 55.7601, 37.6186);
        assertEquals(View.GONE, a.findViewById(R.id.progress).getVisibility());
        // With both points known, the map centres on their midpoint in integer microdegrees,
        // (55753900+55760100)/2 = 55757000 and (37620800+37618600)/2 = 37619700, and zooms out
        // below 15 to frame both.
        assertEquals(new GeoPoint((55753900 + 55760100) / 2, (37620800 + 37618600) / 2), map.getMapCenter());
        assertTrue(map.getZoomLevel() < 15);

        // A second press goes back to the label alone at zoom 15.
        a.findViewById(R.id.iAmButton).performClick();
        assertEquals(new GeoPoint(55753900, 37620800), map.getMapCenter());
        assertEquals(15, map.getZoomLevel());
    }

    @Test
    public void markIsSavedFromThePoint() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarkActivity.class)
                .putExtra("labelName", "Площадь").putExtra("labelAddress", "Красная площадь, Москва")
                .putExtra("labelLat", LAT).putExtra("labelLon", LON);
        MarkActivity a = Robolectric.buildActivity(MarkActivity.class, intent).setup().get();

        a.findViewById(R.id.saveMarkButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) dialog.findViewById(R.id.markName);
        // The save dialog's name field starts with the label name.
        assertEquals("Площадь", name.getText().toString());
        name.setText("Дача");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The screen's own name view changes once the save has gone through.
        waitUntil(() -> "Дача".equals(((TextView) a.findViewById(R.id.markName)).getText().toString()));
        // the saved mark was fetched into the mark list
        waitUntil(() -> MarkManager.getInstance(a).isMarkListAvailable());
        // Reads the stored places straight from the API to check that the server holds one place
        // with the edited name and the label's latitude.
        List<GetContactPlacesResponse.Place> places = APIManager.sendGetContactPlaces(new GetContactPlacesRequest()).getPlaces();
        assertEquals(1, places.size());
        assertEquals("Дача", places.get(0).getName());
        assertEquals(LAT, places.get(0).getLatitude(), 1e-9);

        a.findViewById(R.id.markListButton).performClick();
        assertEquals(MarkListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void marksAreListedAndDeletedUnlessTheServerRefuses() throws Exception {
        // Two places are created on the server before the list screen opens.
        APIManager.sendPostContactPlace(new PostContactPlaceRequest("Дом", LAT, LON));
        APIManager.sendPostContactPlace(new PostContactPlaceRequest("Работа", 55.7494, 37.5398));
        MarkListActivity a = Robolectric.buildActivity(MarkListActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.markListView);
        waitUntil(() -> Start.texts(list).contains("Работа"));
        assertTrue(Start.texts(list).contains("Дом"));

        // delete long-presses the row and picks the first context-menu entry.
        delete(a, list, "Дом");
        waitUntil(() -> !Start.texts(list).contains("Дом"));
        assertTrue(Start.texts(list).contains("Работа"));

        // deleted elsewhere meanwhile: the server refuses, the row stays and the user is told
        long id = APIManager.sendGetContactPlaces(new GetContactPlacesRequest()).getPlaces().get(0).getID();
        APIManager.sendDeleteContactPlace(new DeleteContactPlaceRequest(id));
        delete(a, list, "Работа");
        // The refused delete must show error_mark_deleting and keep the row.
        waitUntil(() -> a.getString(R.string.error_mark_deleting).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Start.texts(list).contains("Работа"));
    }

    @Test
    public void sendLocationListsNearPlacesAndReturnsThePicked() {
        SendLocationActivity a = Robolectric.buildActivity(SendLocationActivity.class).setup().get();
        ViewGroup rows = (ViewGroup) a.findViewById(R.id.placesRootView);
        // Near places are searched around this fix.
        fix(a, LAT, LON);
        waitUntil(() -> Start.texts(rows).contains("ГУМ"));
        // the nearest place takes the first row, the current position
        assertEquals("Красная площадь", ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());

        // whole kilometres are rounded: about 2950 m away
        assertEquals("3 " + a.getString(R.string.km), distanceOf(rows, "Парк Горького"));

        // Row 0 is the current position, so the search for the tapped row starts at 1.
        View gum = null;
        for (int i = 1; i < rows.getChildCount(); i++) {
            if ("ГУМ".equals(((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
                gum = rows.getChildAt(i);
            }
        }
        tap(gum, 5, 5);
        // the tapped row keeps its highlight a moment past the click
        assertFalse(gum.getBackground() instanceof ColorDrawable);
        // Advancing main-looper time by 200 ms must bring back the plain ColorDrawable background
        // and leave the result set.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(gum.getBackground() instanceof ColorDrawable);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        // The result holds the tapped place's name and latitude.
        assertEquals("ГУМ", result.getStringExtra(SendLocationActivity.EXTRA_NAME));
        assertEquals(55.7547, result.getDoubleExtra(SendLocationActivity.EXTRA_LAT, 0), 1e-9);
        assertEquals(0, result.getLongExtra(SendLocationActivity.EXTRA_ID, -1)); // a near place is nobody's own
        assertTrue(a.isFinishing());
    }

    @Test
    public void rightSwipeClosesSendLocationWithoutResult() {
        SendLocationActivity a = Robolectric.buildActivity(SendLocationActivity.class).setup().get();
        View list = a.findViewById(R.id.scroller);
        long t = SystemClock.uptimeMillis();
        // A rightward drag of 260 px with 8 px of vertical drift over 80 ms must close the screen
        // with RESULT_CANCELED.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 150, 104, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 280, 108, 0));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    private static String distanceOf(ViewGroup rows, String name) {
        // Starts at 1 to skip the current-position row, and fails the test instead of returning
        // null when the name is not listed.
        for (int i = 1; i < rows.getChildCount(); i++) {
            if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
                return ((TextView) rows.getChildAt(i).findViewById(R.id.distance)).getText().toString();
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static View contactPage(MainActivity main) {
        Fragment page = main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + MainActivity.CONTACT);
        // Returns a blank View while the page fragment or its view does not exist yet, so callers
        // polling with Start.texts see no text instead of a null pointer.
        return page != null && page.getView() != null ? page.getView() : new View(main);
    }

    /** Long-press on the row showing name, then "delete" in its context menu. */
    private static void delete(Activity a, ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                row.performLongClick();
                AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
                ListView items = menu.getListView();
                // Clicks item 0 of the dialog's list, the delete entry in this menu.
                items.performItemClick(null, 0, items.getItemIdAtPosition(0));
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** A GPS fix as the location manager hands it to its listeners. */
    private static void fix(Activity a, double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // A 30 m accuracy and current time stamps make the fix look fresh and accurate; the
        // contact-page test relies on this to end that page's wait for an accurate fix.
        location.setAccuracy(30);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow hands the location to the registered listeners, and idle then runs what they
        // posted.
        shadowOf((LocationManager) a.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    private static void tap(View v, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // Down and up come 50 ms apart at one point, short enough to count as a tap rather than a
        // long press.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void idle() {
        // Runs only what is already due on the main looper, without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background tasks finish and their results reach the main thread. */
    private static void waitUntil(BooleanSupplier done) {
        // Up to 750 rounds of a 20 ms sleep plus a main-looper idle, about 15 s in all. The sleep
        // gives real background threads time to work, and the idle delivers what they posted.
        for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with an exception instead of being swallowed.
                throw new IllegalStateException(e);
            }
            idle();
        }
        // Fails the test if the condition never held within the rounds.
        assertTrue(done.getAsBoolean());
    }
}
