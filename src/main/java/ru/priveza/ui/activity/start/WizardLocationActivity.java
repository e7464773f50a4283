/*
 * The wizard step that finds the device's location on a Google map and offers to save it as the
 * home placemark. An int state moves from INITIAL to SEARCH and then to COMPLETE or FAIL, and it
 * drives the label, the button and every delayed callback. startLocationSearch posts polls through
 * check; each poll calls checkLocationComplete, which accepts a recent, accurate fix. Meanwhile
 * the map listener in initMap moves the camera and records accuracy through onLocation. If the
 * search is still running after SEARCH_TIMEOUT, an alert offers one retry, and a second timeout
 * sets FAIL. Either outcome writes "wizard.location_complete" before moving on to ProfileActivity.
 */
package ru.priveza.ui.activity.start;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.asynctask.listener.SavePlaceListener;
import ru.priveza.dao.Settings;
import ru.priveza.ui.activity.ProfileActivity;
import ru.priveza.ui.anim.ProgressbarAnimation;
import ru.priveza.ui.dialog.Tips;
import ru.priveza.utils.AndroidUtils;
import ru.priveza.utils.FontUtils;
import ru.priveza.utils.FormatUtils;
import ru.priveza.utils.GA;

public class WizardLocationActivity extends FragmentActivity {

    protected static final Logger logger = LoggerFactory.getLogger("GS.StartLocation");

    /**
     * Milliseconds; used for the search bar's maximum and animation length, the last poll, and the
     * delay before each timeout alert.
     */
    public static final int SEARCH_TIMEOUT = 25000;

    GoogleMap googleMap;

    TextView accuracyView;

    /**
     * The last fix accuracy in metres, truncated to int. It is 0 until the first fix, which lets
     * the second-failure event tell "not_found" from "low_accuracy".
     */
    int accuracy;

    /**
     * The WiFi warning is shown at most once; the next press searches even with WiFi off.
     */
    boolean wifiAlert;

    Animation fadeOutAnimation;

    static final int INITIAL = 0;

    static final int SEARCH = 1;

    static final int COMPLETE = 2;

    static final int FAIL = 3;

    /**
     * One of the four constants above; changed by updateState and directly by
     * checkLocationComplete.
     */
    int state = INITIAL;

    // Set when the failure alert restarts the search: the second timeout alone ends it.
    boolean retried;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("onCreate");

        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

        setContentView(R.layout.wizard_location);

        GA.Wizard.sendView("Wizard Location");

        accuracyView = (TextView) findViewById(R.id.accuracy);

        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeOutAnimation.setDuration(700);

        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // initButton makes the button unclickable during SEARCH, so presses arrive only in
                // INITIAL, COMPLETE or FAIL.
                if (state==COMPLETE||state==FAIL) {
                    if (state==COMPLETE) {
                        // A COMPLETE state is only reached through checkLocationComplete, which
                        // needs the map, so googleMap is set and holds the accepted fix here.
                        App.showSavePlaceDialog(WizardLocationActivity.this, getString(R.string.placemark_home), googleMap.getMyLocation().getLatitude(), googleMap.getMyLocation().getLongitude(), new SavePlaceListener() {

                            @Override
                            public void complete(String placemarkKey, int code) {
                                // Only OK and CANCEL from the save dialog advance the wizard,
                                // logged as "success_place" and "success". Any other code leaves
                                // the user here.
                                if (code==SavePlaceListener.OK || code==SavePlaceListener.CANCEL) {
                                    Settings.getInstance().putString("wizard.location_complete", "true");
                                    GA.Wizard.sendEvent("wizard", "location_next_button_pressed", code==SavePlaceListener.OK?"success_place":"success", null);
                                    gotoNext();
                                }
                            }
                        });
                    } else {
                        // Stored as "false" so that the finish screen shows the location row in
                        // yellow; the wizard moves on anyway.
                        Settings.getInstance().putString("wizard.location_complete", "false");
                        GA.Wizard.sendEvent("wizard", "location_next_button_pressed", "fail", null);
                        
                        if (Settings.getInstance().getBoolean("no_google_services")) {
                            GA.Wizard.sendEvent("wizard", "location_install_google_services", null);
                        }
                        
                        gotoNext();
                    }
                } else {
                    // INITIAL: start the search. If a precondition below stops it, state stays
                    // INITIAL and the next press tries again.
                    startLocationSearch();
                }
            }
        });

        findViewById(R.id.support).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                App.openSupport(WizardLocationActivity.this, "wizard_location");
            }
        });

        initMap();

        FontUtils.setupRobotoFont(this);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                App.getApiMgr(getApplicationContext()).onResult("wizard_location_view");
                return null;
            }
        }.execute((Void[])null);

    }

    /**
     * Finishing this activity after the start keeps it out of the back stack, so Back from the
     * profile does not return to the map.
     */
    private void gotoNext() {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("fromWizard", true);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        final ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        // Runs on every resume and moves the overall wizard bar from 20 to 40.
        ProgressbarAnimation progressAnim = new ProgressbarAnimation(progress, 20, 40);
        progressAnim.setDuration(800);
        progress.startAnimation(progressAnim);

    }

    /**
     * The maximum equals SEARCH_TIMEOUT, so the bar fills at one unit per millisecond and is full
     * exactly when the timeout fires.
     */
    private void startLocationProgress() {
        final ProgressBar progress = (ProgressBar) findViewById(R.id.locationProgress);
        progress.setVisibility(View.VISIBLE);
        progress.setMax(SEARCH_TIMEOUT);
        ProgressbarAnimation progressAnim = new ProgressbarAnimation(progress, 0, SEARCH_TIMEOUT);
        progressAnim.setDuration(SEARCH_TIMEOUT);
        progress.startAnimation(progressAnim);
    }

    /**
     * Runs from the current position to full in 7 s. updateState(COMPLETE) fires 6800 ms after
     * this starts and then hides the bar.
     */
    private void quickFinishLocationProgress() {
        final ProgressBar progress = (ProgressBar) findViewById(R.id.locationProgress);
        ProgressbarAnimation progressAnim = new ProgressbarAnimation(progress, progress.getProgress(), SEARCH_TIMEOUT);
        progressAnim.setDuration(7000);
        progress.startAnimation(progressAnim);
    }

    private void startLocationSearch() {
        // Without internet only an alert is shown and state is unchanged.
        if (!AndroidUtils.hasInternetConnection(this)) {
            Tips.showAlert(this, getString(R.string.error), getString(R.string.error_no_internet));
            return;
        }
        
        // The label is "location_disabled" when location is off, otherwise "wifi_on" or
        // "wifi_off".
        GA.Wizard.sendEvent("wizard", "location_check_button_pressed", App.checkLocationIsOn(this) ? (AndroidUtils.isWiFiEnabled(this)?"wifi_on":"wifi_off") :"location_disabled");

        // These guards are checked in order, and only the last branch starts a search. With
        // location off or no Google services, only the support link is shown.
        if (!App.checkLocationIsOn(this)) {
            findViewById(R.id.support).setVisibility(View.VISIBLE);
        } else if (!App.hasGoogleServices(this)) {
            findViewById(R.id.support).setVisibility(View.VISIBLE);
        } else if (!wifiAlert && !AndroidUtils.isWiFiEnabled(this)) {
            Tips.showAlert(this, getString(R.string.wizard_location_alert_turnwifi_title), getString(R.string.wizard_location_alert_turnwifi_message));
            wifiAlert = true;
        } else {
            startLocationProgress();

            updateState(SEARCH);

            findViewById(R.id.intro).startAnimation(fadeOutAnimation);

            if (googleMap != null) {
                googleMap.setMyLocationEnabled(true);
            }

            // The 700 ms delay matches the fade-out duration set in onCreate, so the intro is
            // removed once it is invisible.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.intro).setVisibility(View.GONE);
                }
            }, 700);

            // Polls at 3, 7, 15, 20 and 25 s after the start; each poll does nothing unless state
            // is still SEARCH.
            check(3000);
            check(7000);
            check(15000);
            check(20000);
            check(SEARCH_TIMEOUT);

            // Posted after the 25 s poll with the same delay, so that poll runs first; if it
            // accepts a fix, state is COMPLETE and no alert appears.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // retried is set only by the alert's click, so the search started from the
                    // alert skips this alert and is ended by the inner timer instead.
                    if (state == SEARCH && !retried && !isFinishing()) {
                        try {
                            findViewById(R.id.support).setVisibility(View.VISIBLE);
                            Tips.showAlert(WizardLocationActivity.this, getString(R.string.wizard_location_alert_fail_title), getString(R.string.wizard_location_alert_fail_message), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    retried = true;
                                    startLocationSearch();
                                    // Runs SEARCH_TIMEOUT after the retry. If state is still
                                    // SEARCH, the second alert is shown and FAIL makes the button
                                    // clickable so the user can move on. The event carries
                                    // accuracy: 0 gives "not_found", while 120 gives
                                    // "low_accuracy" with the value 120.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (state == SEARCH) {
                                                try {
                                                    if (!isFinishing()) {
                                                        Tips.showAlert(WizardLocationActivity.this, getString(R.string.wizard_location_alert_second_fail_title), getString(R.string.wizard_location_alert_second_fail_message));
                                                        updateState(FAIL);
                                                        GA.Wizard.sendEvent("wizard", "location_check_result", accuracy > 0 ? "low_accuracy" : "not_found", Long.valueOf(accuracy));
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                        }
                                    }, SEARCH_TIMEOUT);
                                }
                            });
                        } catch (Exception e) {
                        }
                    }
                }
            }, SEARCH_TIMEOUT);
        }
    }

    /**
     * Schedules a single poll; nothing is scheduled when there is no map.
     */
    private void check(long delay) {
        if (googleMap != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (state == SEARCH && !isFinishing()) {
                        checkLocationComplete();
                    }
                }
            }, delay);
        }
    }

    /**
     * Accepts a fix with accuracy under 60 m taken less than 60 s ago; for example, 45 m taken 10
     * s ago passes, while 80 m fails and waits for the next poll. Returns whether the fix was
     * accepted.
     */
    private boolean checkLocationComplete() {
        boolean result = false;

        Location loc = googleMap.getMyLocation();

        if (loc != null) {

            if (loc.getAccuracy() < 60 && System.currentTimeMillis() - loc.getTime() < 60000) {
                // The event value is the accuracy field set by onLocation, not the accuracy of
                // loc.
                GA.Wizard.sendEvent("wizard", "location_check_result", "success", Long.valueOf(accuracy));
                logger.debug("location found, wait 5 sec and complete");
                result = true;
                // The search ends now, so later polls and the timeout do nothing; the screen
                // shows COMPLETE once the bar is full.
                state = COMPLETE;
                quickFinishLocationProgress();
                // The 6800 ms delay lets the 7 s bar animation nearly finish before
                // updateState(COMPLETE) hides it and shows the completion label.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateState(COMPLETE);
                    }
                }, 6800);
            }
        }

        return result;
    }

    /**
     * Records whether Google services are available in "no_google_services", which the FAIL button
     * branch reads. Without them there is no map, and check and the search are never run.
     */
    private void initMap() {
        if (App.hasGoogleServices(this)) {
            Settings.getInstance().putBoolean("no_google_services", false);
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            googleMap = mapFragment.getMap();
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);

            CameraPosition.Builder builder = new CameraPosition.Builder();
            builder.target(new LatLng(65.88961985172226, 51.9265365)).zoom(2f);
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));

            // Fixes arrive only after startLocationSearch enables the my-location layer.
            googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

                @Override
                public void onMyLocationChange(Location loc) {
                    logger.debug("on change location: " + loc);

                    onLocation(loc);
                }
            });

            GA.Wizard.sendEvent("wizard", "map_created", "success", null);
        } else {
            Settings.getInstance().putBoolean("no_google_services", true);
            findViewById(R.id.support).setVisibility(View.VISIBLE);
            GA.Wizard.sendEvent("wizard", "map_created", "no google services", null);
            GA.Wizard.sendEvent("wizard", "location_check_result", "platform_error");
        }
    }

    private void onLocation(Location loc) {
        accuracyView.setText(getString(R.string.checkin_accuracy_is, FormatUtils.formatDistance(this, (int) loc.getAccuracy())));

        // Zoom tiers by accuracy: under 100 m gives 17, under 500 m gives 15, under 1500 m gives
        // 13, and anything else gives 11; for example, 300 m gives 15.
        float zoom = loc.getAccuracy() < 100 ? 17.0f : (loc.getAccuracy() < 500 ? 15 : (loc.getAccuracy() < 1500 ? 13 : 11));

        googleMap.animateCamera(createCameraPosition(loc, zoom));

        accuracy = (int) loc.getAccuracy();
    }

    private static CameraUpdate createCameraPosition(Location loc, float zoom) {
        CameraPosition.Builder builder = new CameraPosition.Builder();

        builder.target(new LatLng(loc.getLatitude(), loc.getLongitude())).zoom(zoom);

        return CameraUpdateFactory.newCameraPosition(builder.build());
    }

    /**
     * The field is set before the redraw because initLabel and initButton read this.state rather
     * than the parameter.
     */
    private void updateState(int state) {
        this.state = state;

        initLabel();
        initButton();
    }

    private void initLabel() {
        findViewById(R.id.completeLabel).setVisibility(state == COMPLETE ? View.VISIBLE : View.GONE);
        // The search label shows in both INITIAL and SEARCH.
        findViewById(R.id.searchLabel).setVisibility(state != COMPLETE && state != FAIL ? View.VISIBLE : View.GONE);
        findViewById(R.id.failLabel).setVisibility(state == FAIL ? View.VISIBLE : View.GONE);

        int textColor = getResources().getColor(state == COMPLETE ? R.color.start_green_text : android.R.color.darker_gray);
        accuracyView.setTextColor(textColor);
        // The accuracy text is hidden first and shown again only outside SEARCH, when the search
        // bar's animation is also stopped and the bar hidden.
        findViewById(R.id.accuracy).setVisibility(View.GONE);

        if (state != SEARCH) {
            findViewById(R.id.locationProgress).clearAnimation();
            findViewById(R.id.locationProgress).setVisibility(View.GONE);
            findViewById(R.id.accuracy).setVisibility(View.VISIBLE);
        }

    }

    private void initButton() {
        // Unclickable during SEARCH so that a second search cannot start while timers from the
        // first are pending.
        findViewById(R.id.button).setClickable(state != SEARCH);

        findViewById(R.id.buttonText).setVisibility(state == INITIAL ? View.VISIBLE : View.GONE);
        findViewById(R.id.buttonProgress).setVisibility(state == SEARCH ? View.VISIBLE : View.GONE);
        findViewById(R.id.buttonCompleteText).setVisibility((state == COMPLETE || state == FAIL) ? View.VISIBLE : View.GONE);

        // Green for COMPLETE, yellow for FAIL, and the blue selector for INITIAL and SEARCH.
        findViewById(R.id.button).setBackgroundResource(
                (state == COMPLETE ? R.color.start_green : (state == FAIL ? R.color.start_yellow : R.drawable.blue_button_selector)));

    }

}
