/*
 * Lists places near the device's map location and hands the one the user picks to MainActivity as
 * intent extras: coordinates, name, radius, comment, pattern, live duration and an optional Base64
 * photo. On resume, initialLocationPrepare either loads at once from a fresh fix or leaves
 * autoUpdateAllowed set so positionChanged runs one load on the first accurate update. Pulling
 * from the start reloads the list; pulling from the end appends places not in nearPlaces.
 * loadNearPlacesTask marks a load in progress, and both updateStatus and onBackPressed read it.
 * While quick capture is on, the accelerometer listener opens the camera when the phone is held
 * vertically.
 */
package ru.priveza.ui.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.asynctask.listener.SavePlaceListener;
import ru.priveza.asynctask.place.LoadNearPlacesTask;
import ru.priveza.dao.PlacesMgr;
import ru.priveza.dao.Settings;
import ru.priveza.model.Coordinates;
import ru.priveza.model.Place;
import ru.priveza.model.Position;
import ru.priveza.ui.adapter.CheckinViewAdapter;
import ru.priveza.ui.dialog.CheckinDialogBuilder;
import ru.priveza.ui.dialog.Tips;
import ru.priveza.ui.element.LiveBar;
import ru.priveza.ui.element.SimpleCamera;
import ru.priveza.ui.element.StatusBar;
import ru.priveza.ui.map.MapController;
import ru.priveza.ui.map.MapFragment;
import ru.priveza.ui.map.MapListener;
import ru.priveza.utils.Accelerometer;
import ru.priveza.utils.AndroidUtils;
import ru.priveza.utils.NearPlaceSearchHelper;

public class CheckinActivity extends FragmentActivity {

    protected final static Logger logger = LoggerFactory.getLogger("GS.Checkin");

    /**
     * Intent extra keys for the checkin intent built in checkin(Place, String, int, int);
     * EXTRA_LIVE carries milliseconds and EXTRA_PATTERN the contact id.
     */
    public static final String EXTRA_LAT = "lat";
    public static final String EXTRA_LON = "lon";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_RADIUS = "radius";
    public static final String EXTRA_COMMENT = "comment";
    public static final String EXTRA_PATTERN = "pattern";
    public static final String EXTRA_LIVE = "live";

    public static final String EXTRA_PHOTO = "photo";

    private StatusBar statusBar;
    private PullToRefreshScrollView scrollView;
    private List<Place> nearPlaces = new ArrayList<Place>();

    private PlacesMgr placesMgr;
    private CheckinViewAdapter viewAdapter;
    private MapController mapController;
    private LiveBar liveBar;
    private SimpleCamera camera;
    private Accelerometer accelerometer;

    /**
     * Allows one automatic load in positionChanged. Each resume sets it, and it is cleared by that
     * load, by a pull from the start, by touching a list item, or by an accurate fix at resume.
     */
    boolean autoUpdateAllowed;
    /**
     * Non-null while a load runs; the completion listeners set it back to null, and updateStatus
     * changes the status text only when it is null or cancelled.
     */
    private LoadNearPlacesTask loadNearPlacesTask;
    /**
     * Position where the last full load succeeded; updateStatus shows the list as in sync while
     * the device stays within distance 80 of it.
     */
    private Coordinates syncLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.debug("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkin);

        scrollView = (PullToRefreshScrollView) findViewById(R.id.scroller);
        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // A pull from the start reloads the whole list and turns off the automatic reload;
                // a pull from the end only appends places.
                if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                    loadNearPlaces();
                    autoUpdateAllowed = false;

                }
                if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                    loadMorePlaces();
                }
            }
        });
        statusBar = new StatusBar(this);

        placesMgr = ((App) getApplicationContext()).getPlacesMgr();

        liveBar = new LiveBar(this, findViewById(R.id.liveBarContainer), findViewById(R.id.liveProgress));

        // The listener unregisters the accelerometer on each vertical detection, so every code
        // path that re-arms quick capture calls register() again.
        accelerometer = new Accelerometer(this, createAccelerometerListener());

        viewAdapter = new CheckinViewAdapter(this, new CheckinViewAdapter.ItemClickListener() {
            @Override
            public void onClick(View view) {
                checkin((Place) view.getTag());
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                autoUpdateAllowed = false;
                return false;
            }

            @Override
            public boolean onLongClick(View view) {
                openDetailDialog((Place) view.getTag());
                return true;
            }
        });

        camera = new SimpleCamera(this, new SimpleCamera.Listener() {
            @Override
            public void onPhotoDetach() {
                // Re-arms vertical detection once the photo is removed, so raising the phone can
                // take a new one.
                accelerometer.register();
            }
        });
        camera.setView((ImageView) findViewById(R.id.photo));
        camera.setContainerView(findViewById(R.id.photoContainer));

        MapFragment mapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        mapController = mapFragment.getMapController();
        mapController.initLastMapState();
        setMapListeners();

        ((ImageButton) findViewById(R.id.backButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button keeps the activity alive by sending the whole task to the
                // background instead of finishing.
                CheckinActivity.this.moveTaskToBack(true);
            }
        });

        // Starts a background fetch of the user's places when the app cache holds none.
        checkMyPlacesInCache();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (NearPlaceSearchHelper.isSearchIntent(intent)) {
            Location loc = mapController.getMyLocation();
            final String query = NearPlaceSearchHelper.getQuery(intent);
            statusBar.showProgress();
            NearPlaceSearchHelper.startSearch(this, query, loc, new NearPlaceSearchHelper.SearchListener() {
                @Override
                public void onFinish(List<Place> nearPlaces) {
                    if (nearPlaces != null &&!nearPlaces.isEmpty()) {
                        statusBar.showText(CheckinActivity.this.getString(R.string.checkin_search_results), true);
                    } else {
                        statusBar.showText(CheckinActivity.this.getString(R.string.checkin_no_search_result));
                    }
                    viewAdapter.showSearchResults(query, nearPlaces);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.debug("onResume ");
        long startTime = System.currentTimeMillis();

        // Search results appear without the slide-in animation.
        if (!NearPlaceSearchHelper.isSearchIntent(getIntent())) {
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }

        // The tip dialog arms the accelerometer only after it is dismissed, through the Runnable.
        if (Tips.photo.isNeedCameraAccTip()) {
            Tips.photo.showCameraTipDialog(this, new Runnable() {
                @Override
                public void run() {
                    accelerometer.register();
                }
            });
        }

        camera.update();
        // Quick capture is armed only when no photo is attached yet, and registration waits 1000
        // ms after resume.
        if (camera.getPhoto() == null && Settings.getInstance().isQuickCaptureEnabled()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    accelerometer.register();
                }
            }, 1000);
        }

        liveBar.reset();

        // Only a pull from the start is allowed until a full load succeeds and switches the mode
        // to BOTH.
        scrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        App.checkLocationIsOn(this);

        initialLocationPrepare();

        logger.debug("onResume ("+(System.currentTimeMillis()-startTime)+"ms)");
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        long start = System.currentTimeMillis();

        MapFragment mapFragment = getMapFragment();
        // If the map type in Settings differs from the shown fragment's, the fragment is replaced,
        // and listeners and the last map state are applied to the new controller.
        if (mapFragment != null && mapFragment.getMapType() != Settings.getInstance().getMapType()) {
            recreateMapFragment();
            setMapListeners();
            mapController.initLastMapState();
        }

        // The search button is disabled for 500 ms; the same delayed Runnable then turns
        // my-location tracking on.
        findViewById(R.id.searchButton).setClickable(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.searchButton).setClickable(true);
                mapController.enableMyLocation();
            }
        }, 500);
        logger.debug("onResumeFragments ("+(System.currentTimeMillis()-start)+"ms)");
    }

    @Override
    protected void onPause() {
        logger.debug("onPause");
        super.onPause();
        // Detection stays active for 1000 ms after pause, and location tracking stops 500 ms after
        // the map state is saved.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                accelerometer.unregister();
            }
        }, 1000);

        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        mapController.saveMapState();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mapController.disableMyLocation();
            }
        }, 500);
    }

    // ======================== MENU ====================================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu, and with it the quick-capture toggle, exists only after the camera tip is
        // confirmed; _invalidateOptionsMenu rebuilds it at that point.
        if (Tips.photo.isCameraAccConfirmed()) {
            getMenuInflater().inflate(R.menu.checkin_menu, menu);
            menu.findItem(R.id.quickCapture).setChecked(Settings.getInstance().isQuickCaptureEnabled());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.quickCapture) {
            // The stored setting is written from the old checked state, then the item is flipped,
            // and the accelerometer follows the new state.
            Settings.getInstance().setQuickCaptureEnable(!item.isChecked());
            item.setChecked(!item.isChecked());
            if (item.isChecked()) {
                accelerometer.register();
            } else {
                accelerometer.unregister();
            }
        }
        return true;
    }

    // =========================== BUTTONS ==============================================================================

    public void openHardwareSearch(View v) {
        onSearchRequested();
    }

    // ====================== LOAD =====================================================================================

    private void loadNearPlaces() {
        // A full reload resets the list, then adds the pattern checkin for the last contact and
        // the history place for this location ahead of the fetched places.
        if (mapController.getMyLocation() != null) {
            final Coordinates location = new Position(mapController.getMyLocation());
            statusBar.showProgress();
            viewAdapter.reset();

            final Place lastCheckin = placesMgr.getHistoryPlace(location);

            viewAdapter.addPlace(placesMgr.getPatternCheckin(Settings.getInstance().getLastContactId()));
            viewAdapter.addPlace(lastCheckin);

            // A load still running would append its places to the list reset above.
            if (loadNearPlacesTask != null) loadNearPlacesTask.cancel(true);
            loadNearPlacesTask = new LoadNearPlacesTask(this, location, new LoadNearPlacesTask.CompleteListener() {
                @Override
                public void onComplete(List<Place> result) {
                    // This runs on completion whether or not the load succeeded, so the refresh
                    // spinner always stops and the task marker clears.
                    loadNearPlacesTask = null;
                    scrollView.onRefreshComplete();
                    if (result != null) {
                        // Drops the history place from the result so it does not appear twice in
                        // the list.
                        if (lastCheckin != null) result.remove(lastCheckin);
                        viewAdapter.addPlaces(result);
                        // Records where and what was loaded: updateStatus compares against
                        // syncLocation, and loadMorePlaces excludes nearPlaces.
                        syncLocation = location;
                        nearPlaces.clear();
                        nearPlaces.addAll(result);
                        // Enabling pull from the end is what allows loadMorePlaces to run after a
                        // successful load.
                        scrollView.setMode(PullToRefreshBase.Mode.BOTH);
                        viewAdapter.showMoreLabel();
                    } else {
                        Toast.makeText(CheckinActivity.this, R.string.checkin_loading_error, Toast.LENGTH_LONG).show();
                    }
                    updateStatus();
                }
            });
            loadNearPlacesTask.execute((Void[]) null);
        } else {
            // Nothing to load without a location; a pull that asked for it ends here.
            scrollView.onRefreshComplete();
        }
    }

    /**
     * Appends server places not already in nearPlaces, plus recent checkins stored near the
     * location. It then returns to start-only pull and hides the more label, so more places can be
     * loaded once per full reload.
     */
    private void loadMorePlaces() {
        if (mapController.getMyLocation() != null) {
            final Coordinates location = new Position(mapController.getMyLocation());
            statusBar.showProgress();
            loadNearPlacesTask = new LoadNearPlacesTask(this, location, new LoadNearPlacesTask.CompleteListener() {
                @Override
                public void onComplete(List<Place> result) {
                    loadNearPlacesTask = null;
                    scrollView.onRefreshComplete();
                    if (result != null) {
                        viewAdapter.addPlaces(result);
                        // add from db
                        viewAdapter.addPlaces(placesMgr.getLastCheckinsNear(location));
                        scrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        viewAdapter.hideMoreLabel();
                    } else {
                        Toast.makeText(CheckinActivity.this, R.string.checkin_loading_error, Toast.LENGTH_LONG).show();
                    }
                    updateStatus();
                }
            });
            // skip places already shown by loadNearPlaces
            loadNearPlacesTask.setExceptList(nearPlaces);
            loadNearPlacesTask.execute((Void[]) null);
        } else {
            scrollView.onRefreshComplete();
        }
    }

    /**
     * Example: after a load at A, a fix 50 from A shows the sync text and hides the arrow, while a
     * fix 120 away shows the update prompt and the arrow. Nothing changes while a load is running.
     */
    protected void updateStatus() {
        if (loadNearPlacesTask == null || loadNearPlacesTask.isCancelled()) {
            Location loc = mapController.getMyLocation();
            if (syncLocation != null && loc != null && syncLocation.distance(new Position(loc)) <= 80 ) {
                statusBar.showText(getString(R.string.checkin_statusbar_sync), true);
                viewAdapter.hideSyncArrow();
            } else {
                statusBar.showText(getString(R.string.checkin_update_places));
                viewAdapter.showSyncArrow();
            }
        }
    }

    // ================================ KEYS ================================================================================================
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        logger.debug("keyUp: " + keyCode);
        // Volume key releases are consumed, so the default handling never receives them; their
        // presses toggle the live bar in onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        logger.debug("onKeyDown: " + keyCode);
        // Volume down disables the live bar and volume up enables it; all other keys go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            liveBar.disable();
            result = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            liveBar.enable();
            result = true;
        }
        if (!result) {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        if (loadNearPlacesTask != null) {
            loadNearPlacesTask.cancel(true);
            loadNearPlacesTask = null;
        } else {
            scrollView.onRefreshComplete();
            updateStatus();
            if (NearPlaceSearchHelper.isSearchIntent(getIntent())) {
                getIntent().setAction(null);
                viewAdapter.hideSearchResults();
            } else {
                moveTaskToBack(true);
            }
        }
    }

    // ================================ MAP FRAGMENT ===================================================================================================

    private void recreateMapFragment() {
        // Removes the current map fragment and adds a new one under the tag "mapFragment". The
        // controller and listeners are then rebuilt from the new fragment.
        logger.debug("recreateMapFragment");
        FragmentManager fm = getSupportFragmentManager();
        MapFragment mapFrag = getMapFragment();
        FragmentTransaction ft = fm.beginTransaction();
        if (mapFrag != null) {
            ft.remove(mapFrag);
        }

        mapFrag = new MapFragment();
        ft.add(R.id.mapFragment, mapFrag, "mapFragment");
        ft.commit();

        // Applies the transaction immediately, so the controller is read from the new fragment and
        // not the removed one.
        fm.executePendingTransactions();

        mapController = mapFrag.getMapController();
        mapController.initLastMapState();
        setMapListeners();
    }

    private MapFragment getMapFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // The tag is checked first because recreated fragments are added with it; the fragment
        // from the layout is found by id.
        MapFragment mapFrag = (MapFragment) fm.findFragmentByTag("mapFragment");
        if (mapFrag == null) {
            mapFrag = (MapFragment) fm.findFragmentById(R.id.mapFragment);
        }
        return mapFrag;
    }

    private void setMapListeners() {
        mapController.addMyLocationListener(new MapListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Location updates are ignored in search mode, so a reload cannot overwrite the
                // search results.
                if (location != null && !isSearchMode()) {
                    positionChanged(location);
                }
            }

            @Override
            public void onCameraChange(boolean byUser) {
            }
        });

        mapController.addMyLocationOnClickListener(new Runnable() {
            @Override
            public void run() {
                // Tapping the my-location marker offers to save the current coordinates as a
                // place; the completion callback does nothing here.
                App.showSavePlaceDialog(CheckinActivity.this, null,
                        mapController.getMyLocation().getLatitude(), mapController.getMyLocation().getLongitude(), new SavePlaceListener() {
                            @Override
                            public void complete(String placeName, int userplace) {

                            }
                        });
            }
        });
    }

    private boolean isSearchMode() {
        return NearPlaceSearchHelper.isSearchIntent(getIntent());
    }

    private Accelerometer.VerticalDetectListener createAccelerometerListener() {
        return new Accelerometer.VerticalDetectListener() {
            @Override
            public void onChanged(int x, int y, int z) {}

            // Unregistering first gives one detection per registration. The phone vibrates for 40
            // ms only when quick capture is on and photo checkins exist, and then either shows the
            // tip or opens the camera.
            @Override
            public void onVerticalPosition() {
                accelerometer.unregister();
                if (Settings.getInstance().isQuickCaptureEnabled() && Tips.photo.hasPhotoCheckins()) {
                    AndroidUtils.vibrate(getApplicationContext(), 40);
                    if (!Tips.photo.isCameraAccConfirmed()) {
                        Tips.photo.showCameraTipDialog(CheckinActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                accelerometer.register();
                                try {
                                    // Confirming the tip makes the quick-capture menu available,
                                    // so the menu is rebuilt; any exception from this call is
                                    // ignored.
                                    _invalidateOptionsMenu();
                                } catch (Exception ex) {}
                            }
                        });
                    } else {
                        camera.open();
                    }
                }
            }
        };
    }

    /**
     * Calls invalidateOptionsMenu, which the platform provides from Honeycomb on, as the TargetApi
     * annotation declares.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void _invalidateOptionsMenu() {
        super.invalidateOptionsMenu();
    }

    // ================================ LOCATION ===================================================================================================

    private void initialLocationPrepare() {
        // Example: a three-minute-old fix with 50 m accuracy is actual, so the list shows it, and
        // if it passes isAccuracy the auto update is cleared before loading.
        autoUpdateAllowed = true;
        boolean noLocation = true;
        Location lastLoc = mapController.getMyLocation();
        viewAdapter.reset();
        if (lastLoc == null || placesMgr.isWrongLocation(new Position(lastLoc))) {
            noLocation = true;
        } else {
            noLocation = false;
        }
        // The map is centred on the user only for a usable fix; a null or wrong fix is just
        // logged.
        if (!noLocation) {
            mapController.fitMyLocation();
        } else {
            logger.debug("ERROR Location : "+lastLoc);
        }

        boolean actual = isActualLocation(lastLoc);
        logger.debug("last location (actual: "+actual+"): "+lastLoc);

        // The adapter shows the position only when it is actual; otherwise it gets null.
        viewAdapter.updateMyLocation(actual ? new Position(lastLoc) : null);

        if (actual) {
            Position tmpPosition = new Position(lastLoc);
            // An accurate fix clears autoUpdateAllowed because loadNearPlaces below already uses
            // it. A rough fix leaves it set, so positionChanged reloads once when the first
            // accurate fix arrives.
            if (tmpPosition.isAccuracy()) {
                autoUpdateAllowed = false;
                // The position takes the name of the user's own place within 80 of it, if there is
                // one.
                Place mp = placesMgr.getMyPlaceInRadius(tmpPosition, 80);
                if (mp != null) tmpPosition.setName(mp.getName());
                viewAdapter.updateMyLocation(tmpPosition);

            }
            loadNearPlaces();
        }
    }

    private boolean isActualLocation(Location location) {
        // A fix counts as actual when it is not wrong, its accuracy is under 3500 m, and it is
        // younger than 600000 ms (10 minutes); a 9-minute-old fix at 100 m passes, an
        // 11-minute-old one does not.
        return location != null && !placesMgr.isWrongLocation(new Position(location)) && location.getAccuracy() < 3500 && System.currentTimeMillis() - location.getTime() < 1000L*60*10;
    }

    /**
     * Names the position after a nearby own place, shows it and centres the map, or shows no
     * location when the fix is wrong. The automatic load runs at most once per resume.
     */
    private void positionChanged(Location location) {
        logger.debug("position changed ("+location.getProvider()+"), acc="+location.getAccuracy()+ "m, "+location.getLatitude()+","+location.getLongitude());
        Position newLoc = new Position(location);
        if (newLoc.isAccuracy()) {
            Place mp = placesMgr.getMyPlaceInRadius(newLoc, 80);
            if (mp != null) newLoc.setName(mp.getName());
        }
        if (!placesMgr.isWrongLocation(newLoc)) {
            viewAdapter.updateMyLocation(newLoc);
            mapController.fitMyLocation();
            // The status is refreshed only for fixes with a radius under 3500.
            if (newLoc.getRadius() < 3500) {
                updateStatus();
            }
        } else
        {
            viewAdapter.updateMyLocation(null);
        }

        if (autoUpdateAllowed && newLoc.isAccuracy()) {
            logger.debug("auto update started");
            autoUpdateAllowed = false;
            loadNearPlaces();
        }
    }



    // ================================ CHECKIN ===================================================================================================
    private void checkin(Place place) {
        // An incorrect or null place becomes null, which means check in at the current position.
        // Live minutes come from the default duration (index 0) when the live bar is on, and 0
        // otherwise.
        String comment = place != null && place instanceof Position ? ((Position)place).getComment() : null;
        checkin(place == null || !place.isCorrect() ? null : place, comment, liveBar.isEnabled() ? Settings.getInstance().getLiveDuration(0) : 0, 0);
    }

    private void checkin(Place place, String comment, int liveMin, int contactId) {
        logger.debug("checkin in "+place);
        App.setLastCheckinTime(this);
        if (place == null) {
            // Without an actual current fix, the location settings dialog is shown and no checkin
            // is sent.
            if (!isActualLocation(mapController.getMyLocation())) {
                Tips.checkin.showLocationSettingsDialog(this, true);
                return;
            }
            place = new Position(mapController.getMyLocation());
            if (comment == null) {
                comment = ((Position)place).getComment();
            }
            if (!place.isAccuracy() && Tips.checkin.needLocationSettingsTip()) {
                Tips.checkin.showLocationSettingsDialog(this, false);
            }
        }


        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(EXTRA_LAT, place.getLat());
        intent.putExtra(EXTRA_LON, place.getLng());
        intent.putExtra(EXTRA_ID, place.getId());
        intent.putExtra(EXTRA_NAME, place.getName());
        intent.putExtra(EXTRA_RADIUS, place.getRadius());
        intent.putExtra(EXTRA_COMMENT, comment);
        if (contactId == 0) {
            // A contact id of 0 is replaced by the pattern index found for the comment.
            contactId = Settings.getInstance().getPatternIndex(comment);
        }
        // Example: liveMin 0 with contact 3 live-enabled for 15 minutes gives 15*60*1000 = 900000
        // ms; liveMin 30 gives 1800000 ms. The result is cast to int.
        intent.putExtra(EXTRA_LIVE, (int) ((liveMin == 0 && contactId > 0 && Settings.getInstance().getLiveEnabled(contactId) ? Settings.getInstance().getLiveDuration(contactId) : liveMin) * 60 * 1000L));
        intent.putExtra(EXTRA_PATTERN, contactId);
        intent.putExtra("fromCheckin", true);
        // An attached photo is sent as Base64 and counted as a photo checkin.
        if (camera.getPhoto() != null) {
            logger.debug("send photo");
            intent.putExtra(EXTRA_PHOTO, camera.getPhotoBase64());
            Tips.photo.onPhotoCheckin();
        }

        startActivity(intent);
        // After MainActivity is started, this screen is sent to the background rather than
        // finished.
        moveTaskToBack(true);
    }

    private void openDetailDialog(final Place place) {
        CheckinDialogBuilder builder = new CheckinDialogBuilder(this, mapController, new CheckinDialogBuilder.OkListener() {
            @Override
            public void okPressed(String comment, int liveMin, int contactId) {
                checkin(place != null && place.isCorrect() ? place : null, comment, liveMin, contactId);
            }
        });
        // The dialog preselects the pattern matching a Position's comment, or 0 for other places.
        builder.create(liveBar.isEnabled(),
                place != null && place instanceof Position ? Settings.getInstance().getPatternIndex(((Position) place).getComment()) : 0,
                camera).show();
    }


    private void checkMyPlacesInCache() {
        if (App.getAppCache(this).getMyPlaces() == null) {
            new AsyncTask<Void,Void,Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // A failure is only logged, so the cache stays empty and the next onCreate
                    // tries again.
                    try {
                        App.getAppCache(getApplicationContext()).putMyPlaces(App.getApiMgr(getApplicationContext()).getMyPlaces());
                    } catch (Exception ex) {
                        logger.error("", ex);
                    }
                    return null;
                }
            }.execute((Void[]) null);
        }
    }

}
