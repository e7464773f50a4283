/*
 * Runs a wizard step that checks push delivery: a tap on the button asks the API to send a request
 * to the contact whose id is the robot_id resource, and the screen walks through a chain of int
 * states while it waits for a push to come back as a local broadcast. The field state is shared by
 * the click handler, background tasks, delayed Handler runnables and the push receiver, and each
 * change is followed by updateState, which redraws the widgets from it. Delayed timers move the
 * state to RECEIVING after 5 s and judge a failure after 25 s, unless the receiver has set
 * COMPLETE first. Once the state is COMPLETE or FAIL, the same button stores the outcome and moves
 * on to WizardLocationActivity.
 */
package ru.priveza.ui.activity.start;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.dao.Settings;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.model.ContactInfo;
import ru.priveza.ui.anim.ProgressbarAnimation;
import ru.priveza.ui.dialog.Tips;
import ru.priveza.utils.AndroidUtils;
import ru.priveza.utils.FontUtils;
import ru.priveza.utils.GA;

public class WizardPushActivity extends Activity {
    protected static final Logger logger = LoggerFactory.getLogger("GS.StartPushTest");
    LocalPushReceiver pushReceiver;
    /**
     * Current stage of the check; after writing it, callers run updateState (directly or through a
     * later step) so the widgets follow it.
     */
    int state = INITIAL;

    /**
     * The numeric order matters: initRobotLabel and initRobotCircle test state >= WAIT_RESPONSE,
     * so WAIT_RESPONSE, RECEIVING, COMPLETE and FAIL all show the robot side green; renumbering
     * would change that.
     */
    static final int INITIAL = 0;
    static final int SENDING = 1;
    static final int DELIVERING = 2;
    static final int WAIT_RESPONSE = 3;
    static final int RECEIVING = 4;
    static final int COMPLETE = 5;
    static final int FAIL = 6;
    /**
     * Counts taps that started a check; startOnFailTimer lets the first failure return to INITIAL
     * for a retry and turns any later failure into FAIL.
     */
    int attempt = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("onCreate");
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

        GA.Wizard.sendView("Wizard Notifications");


        setContentView(R.layout.wizard_push_test);
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the final states a tap records the result as the string "true" or "false"
                // under wizard.push_complete and leaves this screen; in any other state that
                // accepts taps it starts a new check.
                if (state == COMPLETE || state == FAIL) {

                    GA.Wizard.sendEvent("wizard", "notifications_next_button_pressed", state == COMPLETE ? "success" : "fail");
                    Settings.getInstance().putString("wizard.push_complete", state == COMPLETE ? "true" : "false");
                    startActivity(new Intent(WizardPushActivity.this, WizardLocationActivity.class));
                    finish();
                    return;
                }

                startRequest();
            }
        });

        // Registered before any check can start, so a push that arrives during the first attempt
        // is already caught.
        registerPushReceiver();
        FontUtils.setupRobotoFont(this);

        TextView label = (TextView) findViewById(R.id.meLabel);
        // With msisdn 12345 the label reads "+12345 (" followed by the wizard_push_my text and
        // ")".
        label.setText("+" + Settings.getInstance().getMsisdn() + " (" + getString(R.string.wizard_push_my) + ")");

        // Fetches the robot contact off the main thread and stores it in the app cache; an
        // ApiException is only logged, so the wizard goes on without it.
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    ContactInfo contact = App.getApiMgr(getApplicationContext()).getContact(getResources().getInteger(R.integer.robot_id), false, null);
                    App.getAppCache(getApplicationContext()).putContact(contact);
                } catch (ApiException e) {
                    logger.error("", e);
                }
                return null;
            }
        }.execute((Void[]) null);


        findViewById(R.id.support).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {App.openSupport(WizardPushActivity.this, "wizard_location");
            }
        });

        // Both start hidden and appear 500 ms later with animations, so the button cannot be
        // tapped in that first half second. updateState is not run here, so the layout's own
        // defaults show until the first check.
        findViewById(R.id.button).setVisibility(View.GONE);
        findViewById(R.id.message).setVisibility(View.INVISIBLE);


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                WizardPushActivity.this.findViewById(R.id.button).setVisibility(View.VISIBLE);
                final Animation animation = AnimationUtils.loadAnimation(WizardPushActivity.this, R.anim.in_from_bottom);
                // Replaces whatever duration the in_from_bottom resource declares.
                animation.setDuration(600);
                WizardPushActivity.this.findViewById(R.id.button).startAnimation(animation);
                WizardPushActivity.this.findViewById(R.id.message).setVisibility(View.VISIBLE);
                final Animation messageAnimation = AnimationUtils.loadAnimation(WizardPushActivity.this, R.anim.fade_in);
                WizardPushActivity.this.findViewById(R.id.message).startAnimation(messageAnimation);


            }
        }, 500);

        GA.Wizard.sendEvent("wizard", "notifications_wifi_connection", AndroidUtils.isWifiConnected(this) ? "yes" : "no");
        // The device token is read here only for this event; startOnFailTimer reads it again when
        // choosing the failure alert.
        GA.Wizard.sendEvent("wizard", "notifications_registration_result", Settings.getInstance().getDeviceToken() != null ? "success" : "fail");

//        statistics view
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                App.getApiMgr(getApplicationContext()).onResult("wizard_notifications_view");
                return null;
            }
        }.execute((Void[]) null);

    }

    @Override
    protected void onResume() {
        super.onResume();

        final ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        // Runs on every resume, not only the first, so returning to the screen replays the 800 ms
        // progress animation.
        final ProgressbarAnimation animation = new ProgressbarAnimation(progress, 0, 20f);
        animation.setDuration(800);
        progress.startAnimation(animation);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The receiver is registered in onCreate and kept while the screen is left for a while,
        // so a push that comes meanwhile still counts. Unregistering a receiver that is no longer
        // registered throws, so any exception is logged and ignored.
        if (pushReceiver != null) {
            try {
                unregisterReceiver(pushReceiver);
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }


    private void registerPushReceiver() {
        pushReceiver = new LocalPushReceiver();

        IntentFilter pushReceiveFilter = new IntentFilter();
        pushReceiveFilter.addAction("ru.priveza.intent.action.PUSH");
        // 0 is the default priority, so this receiver gets no precedence over other receivers for
        // the same action.
        pushReceiveFilter.setPriority(0);
        registerReceiver(pushReceiver, pushReceiveFilter);
    }

    private void startRequest() {

        // SENDING makes the button unclickable in initButton, which stops a second tap from
        // starting a parallel check.
        state = SENDING;
        attempt++;

        GA.Wizard.sendEvent("wizard", "notifications_check_button_pressed", "attempt-" + attempt);

        updateState();
        sendRequestToRobot();
    }


    private void sendRequestToRobot() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Any exception from the registration check, the sleeps or the API request sets ok
                // to false, which onPostExecute treats as a connection error.
                boolean ok = true;
                try {

                    ((App) getApplicationContext()).checkGCMRegistration();

                    // The two pauses keep SENDING and then DELIVERING on screen about 1.5 s each,
                    // so a successful run takes at least 3 s before onPostExecute.
                    Thread.sleep(1500);

                    App.getApiMgr(getApplicationContext()).request(getResources().getInteger(R.integer.robot_id));

                    // Called on the worker thread; onRequestSent posts its work to the UI thread
                    // because it touches views.
                    onRequestSent();

                    Thread.sleep(1500);

                } catch (Exception e) {
                    ok = false;
                    logger.error("", e);
                }
                return ok;
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                if (ok) {
                    // The robot's push may already have come during the pause above.
                    if (state != COMPLETE)
                        state = WAIT_RESPONSE;

                    // Timed from onPostExecute: RECEIVING starts 5 s later, and the check in
                    // startOnFailTimer runs 25 s later, that is 20 s after RECEIVING. If a push
                    // has set COMPLETE by then, neither changes anything.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state != COMPLETE) {
                                state = RECEIVING;
                                ((App)getApplicationContext()).playReadSound();
                                updateState();
                            }
                        }
                    }, 5000);

                    startOnFailTimer();
                } else {
                    // Back to INITIAL, so the check button becomes usable again.
                    state = INITIAL;
                    showConnectionErrorAlert();
                }
                // One redraw covers both branches: WAIT_RESPONSE (or COMPLETE) on success, INITIAL
                // on failure.
                updateState();
            }
        }.execute();
    }


    private void startOnFailTimer() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // Acts only while the check is still in RECEIVING; a push that set COMPLETE, or a
                // finishing activity, makes this timer do nothing.
                if (state == RECEIVING && !isFinishing()) {

                    // The support button is revealed on every failure path, and no shown code
                    // hides it again.
                    findViewById(R.id.support).setVisibility(View.VISIBLE);


                    // A missing device token ends in FAIL at once, whatever the attempt count;
                    // otherwise attempt 1 goes back to INITIAL and attempt 2 or more ends in FAIL.
                    // Example: the first tap times out, state becomes INITIAL, a second tap makes
                    // attempt 2, and a second timeout gives FAIL.
                    if (Settings.getInstance().getDeviceToken() == null) {
                        showGCMNoRegisteredAlert();
                        state = FAIL;
                        updateState();
                    } else {
                        if (attempt == 1) {

                            state = INITIAL;
                            showFirstFailAlert();

                        } else {
                            state = FAIL;
                            showSecondFailAlert();
                        }
                        updateState();
                    }
                }
            }
        }, 25*1000);
    }

    /**
     * Sets DELIVERING from the UI thread, since the caller runs in the background task.
     */
    private void onRequestSent() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                state = DELIVERING;
                updateState();
            }
        });
    }

    private void showConnectionErrorAlert() {
        Tips.showAlert(this, getString(R.string.error), getString(R.string.error_no_internet));
    }

    private void showFirstFailAlert() {

        Tips.showAlert(this, getString(R.string.wizard_push_alert_fail_title), getString(R.string.wizard_push_alert_fail_message));
    }

    private void showSecondFailAlert() {

        Tips.showAlert(this, getString(R.string.wizard_push_alert_fail_title), "" + getString(R.string.wizard_push_alert_second_fail_message));
        GA.Wizard.sendEvent("wizard", "notifications_check_result", "notification_not_received");

    }

    private void showGCMNoRegisteredAlert() {

        Tips.showAlert(this, getString(R.string.wizard_push_alert_fail_title), "" + getString(R.string.wizard_push_alert_fail_device_registration));
        GA.Wizard.sendEvent("wizard", "notifications_check_result", "no_registration");
    }



    /**
     * Redraws every stage-dependent widget from state; each init method sets its views for every
     * case and they touch different views, so repeated calls give the same result in any order.
     */
    private void updateState() {

        initButton();
        initOutcomingArrow();
        initIncomingArrow();
        initMeLabel();
        initRobotLabel();
        initRobotCircle();
        initDeliveryCounter();
        initMeCircle();
        initMessage();
    }

    private void initMeLabel() {

        TextView meLabel = (TextView) findViewById(R.id.meLabel);
        // The phone label hides while the outgoing arrow animates, and its icon turns green only
        // on COMPLETE.
        meLabel.setVisibility((state == SENDING || state == DELIVERING) ? View.INVISIBLE : View.VISIBLE);
        Drawable ico = getResources().getDrawable(state == COMPLETE ? R.drawable.phone_ico_green : R.drawable.phone_ico);
        meLabel.setCompoundDrawablesWithIntrinsicBounds(ico, null, null, null);
    }

    private void initRobotLabel() {

        TextView robotLabel = (TextView) findViewById(R.id.robotLabel);
        // Hidden while the incoming arrow animates; the icon is green from WAIT_RESPONSE on, by
        // the constant order.
        robotLabel.setVisibility((state == RECEIVING) ? View.INVISIBLE : View.VISIBLE);
        Drawable ico = getResources().getDrawable(state >= WAIT_RESPONSE ? R.drawable.phone_ico_green : R.drawable.phone_ico);
        robotLabel.setCompoundDrawablesWithIntrinsicBounds(ico, null, null, null);
    }

    private void initDeliveryCounter() {
        findViewById(R.id.counter).setVisibility(state == WAIT_RESPONSE ? View.VISIBLE : View.INVISIBLE);
    }

    private void initMessage() {


        TextView message = (TextView) findViewById(R.id.message);

        // COMPLETE swaps the message view for messageComplete; SENDING and DELIVERING share one
        // text, and FAIL has no branch, so the last text set stays.
        if (state == COMPLETE) {
            message.setVisibility(View.GONE);
            findViewById(R.id.messageComplete).setVisibility(View.VISIBLE);
        } else {
            message.setVisibility(View.VISIBLE);
            findViewById(R.id.messageComplete).setVisibility(View.GONE);

            if (state == INITIAL) {
                message.setText(getString(R.string.wizard_push_state_initial));
            } else if (state == SENDING) {
                message.setText(getString(R.string.wizard_push_state_sending));
            } else if (state == DELIVERING) {
                message.setText(getString(R.string.wizard_push_state_sending));
            } else if (state == WAIT_RESPONSE) {
                message.setText(getString(R.string.wizard_push_state_wait));
            } else if (state == RECEIVING) {
                message.setText(getString(R.string.wizard_push_state_receiving));
            }

        }
    }

    private void initButton() {

        // The button takes taps only in INITIAL, COMPLETE and FAIL and shows its progress view in
        // every other state; the background is green for COMPLETE, yellow for FAIL and the blue
        // selector otherwise.
        findViewById(R.id.button).setClickable(state == INITIAL || state == COMPLETE || state == FAIL);
        findViewById(R.id.buttonText).setVisibility(state == INITIAL ? View.VISIBLE : View.GONE);
        findViewById(R.id.buttonProgress).setVisibility((state == INITIAL || state == COMPLETE || state == FAIL) ? View.GONE : View.VISIBLE);
        findViewById(R.id.buttonCompleteText).setVisibility((state == COMPLETE || state == FAIL) ? View.VISIBLE : View.GONE);
        findViewById(R.id.button).setBackgroundResource(state == COMPLETE ? R.color.start_green : (state == FAIL ? R.color.start_yellow : R.drawable.blue_button_selector));
    }


    private void initRobotCircle() {
        findViewById(R.id.robotCircle).setBackgroundResource(state >= WAIT_RESPONSE ? R.drawable.circle_green : R.drawable.circle_gray);
    }

    private void initMeCircle() {
        findViewById(R.id.meCircle).setBackgroundResource(state == COMPLETE ? R.drawable.circle_green : R.drawable.circle_gray);
    }

    private void initOutcomingArrow() {
        ImageView image = (ImageView) findViewById(R.id.outArrow);
        // Reset to gray first so each call starts from a known image; the progress drawable is
        // cast to AnimationDrawable and started for SENDING and DELIVERING, and every state after
        // them shows green.
        image.setImageResource(R.drawable.connect_out_gray);

        if (state == SENDING || state == DELIVERING) {
            image.setImageResource(R.drawable.connect_out_progress);
            ((AnimationDrawable) image.getDrawable()).start();
        } else if (state != INITIAL) {
            image.setImageResource(R.drawable.connect_out_green);
        }
    }

    private void initIncomingArrow() {
        ImageView image = (ImageView) findViewById(R.id.inArrow);
        // Gray by default, animated only in RECEIVING and green only in COMPLETE, so FAIL and the
        // waiting states keep it gray.
        image.setImageResource(R.drawable.connect_inbound_gray);

        if (state == RECEIVING) {
            image.setImageResource(R.drawable.connect_in_progress);
            ((AnimationDrawable) image.getDrawable()).start();
        } else if (state == COMPLETE) {
            image.setImageResource( R.drawable.connect_inbound_green);
        }
    }




    public class LocalPushReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores pushes once the activity is finishing; otherwise any push with this action
            // counts as success whatever the current state, and the pending timers then see
            // COMPLETE and do nothing.
            if (!isFinishing()) {
                Bundle extras = intent.getBundleExtra("messageExtras");

                String event = extras.getString("event");
                logger.debug("on Push received: " + event);

                state = COMPLETE;
                updateState();


                GA.Wizard.sendEvent("wizard", "notifications_check_result", "success");


                // Clears every notification one second after the push is handled, not at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        ((App) getApplicationContext()).getNotificationMgr().cancelAllNotifications();
                    }
                }, 1000);
            }
        }
    }

}
