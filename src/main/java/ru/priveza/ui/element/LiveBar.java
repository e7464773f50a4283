/*
 * Drives the "live" toggle bar for the current pattern; the enabled flag and the duration in
 * minutes are stored in Settings per pattern, and arrival places are kept in PlacesMgr. Tapping
 * the label or touching the selector toggles it, and the duration area opens a popup whose choices
 * save a duration and enable the bar. With a tipProgress view the bar shows briefly after each
 * action and then collapses back to that view; without one, hide does nothing. A duration equal to
 * ARRIVAL_DURATION_VALUE means "until arrival at a place" rather than a time.
 */
package ru.priveza.ui.element;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.dao.PlacesMgr;
import ru.priveza.dao.Settings;
import ru.priveza.model.Place;
import ru.priveza.ui.dialog.ArrivalDialogBuilder;
import ru.priveza.ui.dialog.Tips;
import ru.priveza.utils.AndroidUtils;

public class LiveBar {

    public static final int HIDE_TIMEOUT = 2500;
    /**
     * This exact value is treated as arrival mode by getDurationLabel and setDurationLabels
     * instead of being shown as 1 h 59 min.
     */
    public static final int ARRIVAL_DURATION_VALUE = 119;
    protected static final Logger logger = LoggerFactory.getLogger("GS.LiveBar");

    private Activity context;
    private View mainView;
    private View tipProgress; //optional
    private TextView duration;
    private ImageView selector;
    private boolean isEnabled;

    private ArrivalDialogBuilder arrivalDialogBuilder;

    private PlacesMgr placesMgr;
    private int contactId;

    private View menuIco;
    private TextView label;

    /**
     * This is stamped by each show; the delayed runnable in hide collapses the bar only if no
     * later show has happened.
     */
    long lastActiveTime;
    /**
     * The field stays 0 until selectPattern runs; it is the key for every Settings and PlacesMgr
     * lookup here.
     */
    private int pattern;

    public LiveBar(Activity context, View mainView, View tipProgress) {
        this.context = context;
        this.mainView = mainView;
        this.tipProgress = tipProgress;

        placesMgr = ((App) context.getApplicationContext()).getPlacesMgr();
        arrivalDialogBuilder = new ArrivalDialogBuilder(context);

        contactId = Settings.getInstance().getLastContactId();

        // With a tip view the bar starts hidden and only appears on show.
        if(tipProgress != null) this.mainView.setVisibility(View.GONE);

        //LiveBar ui
        duration = (TextView) this.mainView.findViewById(R.id.duration);
        selector = (ImageView) this.mainView.findViewById(R.id.selector);
        menuIco = this.mainView.findViewById(R.id.menuIco);
        this.mainView.findViewById(R.id.liveWidget).setVisibility(View.VISIBLE);
        label = (TextView) this.mainView.findViewById(R.id.liveLabel);

        //set clicks
        label.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 if(isEnabled()) disable();
                 else enable();
            }
        });
        selector.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(isEnabled()) disable();
                else enable();
                // Returning false leaves the touch event unconsumed for the view's other handling.
                return false;
            }
        });
        this.mainView.findViewById(R.id.durationClickable).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMenu(duration);
            }
        });

        setDefaults();
        // pattern is still 0 here, so the labels first show pattern 0's duration.
        setDurationLabels(Settings.getInstance().getLiveDuration(pattern));
    }

    private void setDefaults() {
        Place home = placesMgr.getHome(context);
        // This runs only while a home exists and pattern 1 has no arrival place: it assigns home,
        // enables pattern 1 and stores the arrival marker as its duration. Later constructions
        // find the place set and change nothing.
        if(home != null && placesMgr.getArrivalPlace(1) == null) {
            placesMgr.setArrivalPlace(1, home);
            Settings.getInstance().setLiveEnabled(1, true);
            Settings.getInstance().setLiveDuration(1, ARRIVAL_DURATION_VALUE); //~2 hour
        }
    }

    public void selectPattern(int pattern) {
        this.pattern = pattern;
        setEnabled(Settings.getInstance().getLiveEnabled(pattern));
        setDurationLabels(Settings.getInstance().getLiveDuration(pattern));
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
        menuIco.setVisibility(isEnabled ? View.VISIBLE : View.INVISIBLE);
        selector.setImageResource(isEnabled ? R.drawable.selector_on : R.drawable.selector_off);
        duration.setTextColor(isEnabled? context.getResources().getColor(R.color.holo_blue) : context.getResources().getColor(R.color.gray_color));
        if(tipProgress != null) tipProgress.setVisibility(isEnabled? View.VISIBLE:View.GONE);
        // Every call writes the flag back to Settings, including the one in selectPattern, which
        // writes back the value it just read.
        Settings.getInstance().setLiveEnabled(pattern, isEnabled);
        setDurationLabels(Settings.getInstance().getLiveDuration(pattern)); //update label
    }

    public void enable() {
        setEnabled(true);
        show();
        playChangeSound();
        if(!Tips.live.isInfoViewed()) Tips.live.showInfo(context);
    }

    public void disable() {
        setEnabled(false);
        show();
        playChangeSound();
    }

    public boolean isEnabled() {
        return isEnabled;
    }


    private void show() {
        lastActiveTime = System.currentTimeMillis();
        this.mainView.setVisibility(View.VISIBLE);
        hide();
    }

    private void hide() {
        final long start = System.currentTimeMillis();
        if(tipProgress != null) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // Rapid actions extend the bar. With shows at t=0 and t=1000, the first
                    // runnable near 2499 sees start 0 < lastActiveTime 1000 and does nothing, and
                    // the second collapses the bar near 3499.
                    if (start >= lastActiveTime) {
                        mainView.setVisibility(View.GONE);
                        tipProgress.setVisibility(isEnabled() ? View.VISIBLE : View.GONE);
                    }
                }
            }, HIDE_TIMEOUT-1);
        }
    }

    /**
     * Examples: 30 gives "30 " plus the minutes string; 60 gives the one-hour string; 120 gives "2
     * " plus the 2–4 hours string; 300 gives "5 " plus the 5–12 hours string.
     */
    private String getDurationLabel(int min) {
        String durationText;
        if(min < 60) durationText = min  + " " + context.getString(R.string.live_duration_min);
        else {
            int hour = min/60;
            if(hour == 1) durationText = context.getString(R.string.live_duration_1hour);
            else if(hour <= 4) durationText = hour + " " + context.getString(R.string.live_duration_2_4_hours);
            else durationText = hour + " " + context.getString(R.string.live_duration_5_12_hours);
        }

        //override text for arrival
        if( min == ARRIVAL_DURATION_VALUE) {
            // 119 first yields the one-hour text and is then replaced by arrival wording: a
            // generic text, a "to" text with the upper-cased place name, or the home text.
            Place arrivalPlace = placesMgr.getArrivalPlace(pattern);
            durationText = context.getString(R.string.live_to_arrival_place);
            if (arrivalPlace != null && arrivalPlace.getName() != null) {
                durationText = context.getString(R.string.live_to_place) + " " + arrivalPlace.getName().toUpperCase();
                if(arrivalPlace.isHome(context)) durationText = context.getString(R.string.live_to_home);
                // Named arrival texts are capped at 8 characters plus a dot, so a 12-character
                // text becomes its first 8 characters and ".".
                if(durationText.length() > 8) durationText = durationText.substring(0, 8) + ".";
            }
        }
        return durationText;
    }

    private void playChangeSound() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Half of the notification stream volume is passed as the key-press effect volume.
        float volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) / 2;
        audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_SPACEBAR, volume);
    }

    public void reset() {
        setEnabled(false);
        if (tipProgress!=null) tipProgress.setVisibility(View.GONE);
        mainView.setVisibility(View.GONE);
    }

    private void changeDuration(int min) {
        Settings.getInstance().setLiveDuration(pattern, min);
        show();
        // enable also shows the bar and plays the sound, so turning the bar on from the menu goes
        // through the same path as a tap.
        if (!isEnabled()) enable();
        setDurationLabels(min);
    }

    private void setDurationLabels(int duration) {
        this.duration.setText(getDurationLabel(duration));
        // The main label switches between arrival wording and time wording to match the duration.
        if(duration == ARRIVAL_DURATION_VALUE) label.setText(context.getString(R.string.live_label_to_arrival));
        else label.setText(context.getString(R.string.live_label_to_time));
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void showMenu(View view) {
        // PopupMenu exists only from Honeycomb on; older systems only log an error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            show();
            AndroidUtils.vibrate(context);
            PopupMenu popup = new PopupMenu(context, view);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.live_duration_menu, popup.getMenu());
            // For pattern 0 the fourth menu item, at index 3, is hidden.
            if(pattern == 0) {
                popup.getMenu().getItem(3).setVisible(false);
            }
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    boolean match = false;
                    switch (item.getItemId()) {
                        case R.id.live_30min:
                            changeDuration(30);
                            match = true;
                            break;
                        case R.id.live_1h:
                            changeDuration(60);
                            match = true;
                            break;
                        case R.id.live_2h:
                            changeDuration(120);
                            match = true;
                            break;
                        case R.id.live_arrival:
                            // Offered places come from the contact id captured at construction.
                            // The second changeDuration runs after the place is stored, so the
                            // label is rebuilt with the new place's name.
                            arrivalDialogBuilder.create(placesMgr.getArrivalOfferedPlaces(contactId), new ArrivalDialogBuilder.SelectListener() {
                                public void onSelected(Place arrivalPlace) {
                                    changeDuration(ARRIVAL_DURATION_VALUE);
                                    placesMgr.setArrivalPlace(pattern, arrivalPlace);
                                    changeDuration(ARRIVAL_DURATION_VALUE);
                                    logger.debug("selected arrival place: " + arrivalPlace);
                                }
                            }).show();
                            match = true;
                            break;
                    }
                    // Unmatched ids return false so the popup does not consume the click.
                    return match;
                }
            });

        } else {
            logger.error("not supported"); //fail
        }
    }
}
