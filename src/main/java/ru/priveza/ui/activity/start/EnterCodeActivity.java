/*
 * Waits for the registration code for the number stored as the candidate msisdn, and falls back to
 * phone entry when no registration is pending. A three-character code, whether typed or broadcast
 * locally, goes to AuthCodeReceiver, which runs a SendCodeTask. A pool-thread loop polls Settings
 * every 50 ms and redraws the countdown bar. When Settings reports success, the loop confirms
 * contacts access, preloads contacts and opens StartActivity. When the wait ends without success,
 * it shows a failure dialog that leads back to EnterPhoneActivity. Settings is the shared state
 * between the task, the receiver and this loop.
 */
package ru.priveza.ui.activity.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.TimeConstants;
import ru.priveza.asynctask.auth.SendCodeTask;
import ru.priveza.dao.Settings;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.model.ContactInfo;
import ru.priveza.ui.activity.StartActivity;
import ru.priveza.utils.AndroidUtils;
import ru.priveza.utils.FontUtils;
import ru.priveza.utils.FormatUtils;
import ru.priveza.utils.GA;

public class EnterCodeActivity extends Activity{
    final protected static Logger logger = LoggerFactory.getLogger("GS.EnterCode");

    private EditText codeEdit;
    private ProgressBar progressBar;
    private Animation enterCodeShowAnimation;
    private View enterCodeLayout;
    private AuthCodeReceiver authCodeReceiver;
    /**
     * Starts out created but not executed, and the receiver swaps in a fresh instance for each new
     * code unless the current one is RUNNING.
     */
    private SendCodeTask sendCodeTask;
    // Set in onDestroy: a recreated screen runs its own wait, so this one's ends.
    private volatile boolean destroyed;

    protected void onCreate(Bundle savedInstanceState) {
        logger.debug("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_code);

        GA.Unregistered.sendView("SMS");
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

        codeEdit = (EditText)findViewById(R.id.codeEdit);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        enterCodeShowAnimation = AnimationUtils.loadAnimation(this, R.anim.enter_code_scale);
        authCodeReceiver = new AuthCodeReceiver();
        sendCodeTask = new SendCodeTask(this, codeEdit);

        findViewById(R.id.feedbackLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidUtils.sendSupportEmail(EnterCodeActivity.this, getString(R.string.enter_code_support_subject));
            }
        });

        FontUtils.setupRobotoFont(this);

        // cancel resets the code state and switches to EnterPhoneActivity, so nothing below runs
        // on that path.
        if(!Settings.getInstance().isWaitingRegistrationCode())
            cancel();// если инициализация регистрации не была произведена - включаемся на ввод номера
        else {
            // The bar is measured in milliseconds elapsed since the code was sent, and
            // calculateProgress caps it at this maximum.
            progressBar.setMax(TimeConstants.REG_CODE_LIVE_TIME);

            String formattedPhoneNumber = FormatUtils.getFormattedPhoneNumber(Settings.getInstance().getCandidateMsisdn());
            ((TextView) findViewById(R.id.message)).setText(Html.fromHtml(getString(R.string.enter_code_text, formattedPhoneNumber)));

            progressBar.setProgress(calculateProgress());

            codeEdit.addTextChangedListener(createCodeEditListener());

            // Local: only this app's own code (typed, SMS or inbox) reaches the receiver.
            LocalBroadcastManager.getInstance(this).registerReceiver(authCodeReceiver, new IntentFilter(AuthCodeReceiver.AUTH_SMS_INTENT));

            (new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // The loop exits when the screen is finishing or destroyed, on authentication,
                    // or once Settings stops waiting for a code. It breaks right after either
                    // outcome, so each handler runs at most once.
                    while(!isFinishing() && !destroyed){
                        sleep(50);
                        progressBar.setProgress(calculateProgress());
                        if(Settings.getInstance().isAuthenticated()) {
                            // Runs on this pool thread, so the network calls inside
                            // onSuccessAuthorization stay off the UI thread.
                            onSuccessAuthorization();
                            break;
                        }else if(!Settings.getInstance().isWaitingRegistrationCode()){
                            showFailedDialog();
                            break;
                        }
                    }
                    return null;
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null); // not serial: it waits for SendCodeTask

        }
    }

    /**
     * Posts the contacts-access confirmation and the move to StartActivity to the UI thread, then
     * loads contacts synchronously on the calling background thread. The UI part and the loading
     * therefore run concurrently.
     */
    private void onSuccessAuthorization() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                App.confirmContactsAccess(EnterCodeActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(calculateProgress());
                        // The bar fills in sleeping steps, so off the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                forceCompleteProgress();
                                startActivity(new Intent(getApplicationContext(), StartActivity.class));
                                finish();
                            }
                        }).start();
                    }
                });
            }
        });
        
        logger.debug("load contacts");
        try {
            // The contact list is cached first, and then one full contact is fetched for the
            // stored last contact id.
            List<ContactInfo> contacts = App.getApiMgr(this).getContacts();
            App.getAppCache(this).putContacts(contacts);
            int lastContactId = Settings.getInstance().getLastContactId();
            // A non-positive id means none is stored, so the first contact in the list is used
            // instead. With an empty or null list the id stays non-positive and no single contact
            // is fetched.
            if(lastContactId <= 0){
                if(contacts != null && !contacts.isEmpty())
                    lastContactId = contacts.get(0).getId();
                logger.debug("getFirstContactId from list:"+lastContactId);
            }
            if(lastContactId > 0)
                App.getAppCache(this).putContact(App.getApiMgr(this).getContact(lastContactId));
            logger.debug("data loaded");
        } catch (ApiException e) {
            // An API failure is only logged, so navigation to StartActivity still happens, just
            // without preloaded contacts.
            logger.error(e.getMessage());
        }
        App.setMsisdnForACRA();

    }

    /**
     * Builds the dialog on the UI thread because it is called from the polling thread. OK sends
     * the user back to phone entry.
     */
    private void showFailedDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(EnterCodeActivity.this);
                builder.setMessage(R.string.enter_code_fail)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                                startActivityForResult(new Intent(getApplicationContext(), EnterPhoneActivity.class), 0);
                                EnterCodeActivity.this.finish();
                            }
                        });
                AlertDialog alert = builder.create();
                // Skips showing the dialog if the screen is already finishing, so the dialog is
                // never shown for a closing window.
                if(!isFinishing())
                    alert.show();
            }
        });
    }

    protected void onResume(){
        super.onResume();
        logger.debug("onResume");

        progressBar.setProgress(calculateProgress());

    }

    protected void onDestroy() {
        logger.debug("onDestroy");
        super.onDestroy();
        // Setting this flag ends the polling loop on its next pass.
        destroyed = true;

        // The receiver is only registered in the waiting branch, so any exception from
        // unregistering is logged and does not stop onDestroy.
        if(authCodeReceiver != null)
            try{
                LocalBroadcastManager.getInstance(this).unregisterReceiver(authCodeReceiver);
            }catch (Exception e) {
                logger.error("", e);
            }
    }

    private TextWatcher createCodeEditListener() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String code = codeEdit.getText().toString();
                // Fires once the field holds exactly three characters and is enabled, and sends
                // the code through the same local broadcast path that the receiver handles.
                if (code.length() == 3 && codeEdit.isEnabled()){
                    logger.debug("textChanged "+code);
                    Intent intent = new Intent();
                    intent.putExtra(AuthCodeReceiver.AUTH_CODE_EXTRA_PARAM, code);
                    intent.setAction(AuthCodeReceiver.AUTH_SMS_INTENT);
                    LocalBroadcastManager.getInstance(EnterCodeActivity.this).sendBroadcast(intent);
                }
            }
        };
    }

    public class AuthCodeReceiver extends BroadcastReceiver {
        public static final String AUTH_CODE_EXTRA_PARAM = "code";
        public static final String AUTH_SMS_INTENT = "ru.priveza.intent.action.AUTH_SMS";


        /**
         * Ignores codes once the screen is finishing or already authenticated, and otherwise shows
         * the code in the field. An AsyncTask can be executed only once, so a non-running task is
         * cancelled and replaced with a fresh one for this code. A code that arrives while a send
         * is RUNNING is only logged and dropped.
         */
        public void onReceive(Context context, Intent intent) {
            String code = intent.getStringExtra(AUTH_CODE_EXTRA_PARAM);
            logger.debug("AuthCodeReceiver.onReceive, code:" + code + ", sendCodeTask.status:" + sendCodeTask.getStatus());
            if(!isFinishing() && !Settings.getInstance().isAuthenticated()){
                codeEdit.setText(code);
                if(sendCodeTask.getStatus() != AsyncTask.Status.RUNNING) {
                    sendCodeTask.cancel(true);
                    sendCodeTask = new SendCodeTask(EnterCodeActivity.this, codeEdit);
                    sendCodeTask.execute(code);
                }else
                    logger.debug("SendCodeTask already started");
            }
        }
    }

    /**
     * Returns the milliseconds since the code was sent, plus a 3 s head start, capped at
     * REG_CODE_LIVE_TIME. For example, a code sent 10 s ago gives 13000.
     */
    private int calculateProgress() {
        long startTime = Settings.getInstance().getRegistrationCodeSendTime()-3*1000L;
        long current = System.currentTimeMillis();
        int progress =  (int) (current - startTime);
        if(progress > TimeConstants.REG_CODE_LIVE_TIME)
            progress = TimeConstants.REG_CODE_LIVE_TIME;
        return progress;
    }

    /**
     * Adds 1000 every 30 ms until the maximum is reached. A bar 3000 short of full therefore takes
     * three steps, about 90 ms, before StartActivity opens.
     */
    private void forceCompleteProgress() {
        int progress = calculateProgress();
        while(progress < TimeConstants.REG_CODE_LIVE_TIME){
            progress += 1000;
            progressBar.setProgress(progress);
            sleep(30);
        }
    }

    /**
     * Resets the stored registration code before opening phone entry, then finishes this screen.
     */
    private void cancel() {
        Settings.getInstance().resetRegistrationCode();
        startActivityForResult(new Intent(EnterCodeActivity.this, EnterPhoneActivity.class), 0);
        EnterCodeActivity.this.finish();
    }

    /**
     * While a code is still awaited, the user must confirm before the registration is dropped.
     * Otherwise cancel runs straight away. The View argument is not read, which is why
     * onBackPressed can pass null.
     */
    public void goBack(View v) {
        if(Settings.getInstance().isWaitingRegistrationCode()){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.enter_code_confirm_cancel)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            cancel();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }else
            cancel();
    }

    @Override
    public void onBackPressed() {
        goBack(null);
    }


    private void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            logger.error("", ex);
        }
    }

}
