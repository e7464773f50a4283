/*
 * Runs the wait for a registration code after a phone number has been sent. If Settings does not
 * mark a code as awaited, onCreate calls cancel and goes back to phone entry. Otherwise it starts
 * the inbox task and registers a local receiver, then starts a pool task that polls every 50 ms.
 * Progress is derived from the stored send time, so it survives leaving and re-entering the
 * screen. Codes typed by hand (exactly 3 characters) and codes broadcast on the same action both
 * reach AuthCodeReceiver, which runs SendCodeTask. The polling task then sees the shared Settings
 * state: authentication loads contacts and opens StartActivity, while a cleared waiting flag shows
 * a failure dialog that returns to EnterPhoneActivity.
 */
package ru.priveza.ui.activity;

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

import ru.priveza.utils.Utils;
import ru.priveza.utils.AndroidUtils;
import ru.priveza.utils.FormatUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.asynctask.auth.CheckSmsInboxTask;
import ru.priveza.asynctask.auth.SendCodeTask;
import ru.priveza.dao.Settings;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.model.ContactInfo;
import ru.priveza.phone.PhoneDataMgr;

public class EnterCodeActivity extends Activity {
    protected static final Logger logger = LoggerFactory.getLogger("GS.EnterCode");

    private TextView topText;
    private TextView progressLabel;
    private EditText codeEdit;

    private ProgressBar progressBar;

    // listener, то который наблюдает за приходом sms
    private AuthCodeReceiver authCodeReceiver;

    // задача, чтение SMS из инбокса
    private CheckSmsInboxTask checkSmsInboxTask;

    // блок ввода кода, показываем после 15 секунд ожидания
    private View enterCodeLayout;

    // задача "послать код регистрации на сервер"
    private SendCodeTask sendCodeTask;

    // анимация, которой выезжает поле ввода кода
    private Animation enterCodeShowAnimation;

    // Set in onDestroy: a recreated screen runs its own wait, so this one's ends.
    private volatile boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.debug("onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_code);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

        topText = (TextView) findViewById(R.id.topText);
        codeEdit = (EditText) findViewById(R.id.codeEdit);
        progressLabel = (TextView) findViewById(R.id.progressLabel);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        enterCodeLayout = findViewById(R.id.enterCodeLayout);

        enterCodeShowAnimation = AnimationUtils.loadAnimation(this, R.anim.enter_code_scale);

        authCodeReceiver = new AuthCodeReceiver();

        // This first instance is only a placeholder that is never executed: the receiver cancels
        // it and replaces it with a fresh task on the first code.
        sendCodeTask = new SendCodeTask(this, codeEdit);

        if (!Settings.getInstance().isWaitingRegistrationCode()) {
            cancel();
        } else {

            // время ожидания кода 1 минута
            progressBar.setMax(60000);

            String formattedPhoneNumber = FormatUtils.getFormattedPhoneNumber(
                    Settings.getInstance().getCandidateMsisdn());

            topText.setText(Html.fromHtml(
                    getString(R.string.enter_code_text, formattedPhoneNumber)));
            progressBar.setProgress(calculateProgress());
            codeEdit.addTextChangedListener(createCodeEditListener());
            // Both SMS-derived codes and codes typed by hand arrive through this action, as local
            // broadcasts: no other app reaches the receiver.
            LocalBroadcastManager.getInstance(this).registerReceiver(authCodeReceiver, new IntentFilter(AuthCodeReceiver.AUTH_SMS_INTENT));
            checkSmsInboxTask = new CheckSmsInboxTask(this);
            // The polling tasks loop for minutes, so they run on the pool: on the default serial
            // executor they would hold back SendCodeTask.
            checkSmsInboxTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

            // таск, запущенный после отображения экрана
            // тикает прогрессбар и показывает поле ввода кода,
            // останавливается если состояние аутентификации на true,
            // или показывает диалог ошибки если ожидание кода сброшено
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // Runs off the UI thread and polls every 50 ms. The loop ends when the
                    // activity finishes or is destroyed, when authentication succeeds, or when the
                    // waiting flag is cleared.
                    while (!isFinishing() && !destroyed) {

                        // ждем 50 миллисекунд
                        sleep(50L);

                        // The bar is refreshed from the clock on every tick rather than
                        // incremented, so a paused or restarted screen shows the true elapsed
                        // time.
                        progressBar.setProgress(calculateProgress());

                        // после 15 секунд отображаем "ввод кода"
                        if (calculateProgress() > 15000) {
                            // showEnterCode is reached on every tick past 15 s; its visibility
                            // check keeps it from posting the reveal animation again once the
                            // block is shown.
                            showEnterCode();
                        }

                        // если авторизовались удачно, закрываем экран
                        if (Settings.getInstance().isAuthenticated()) {
                            // Called on this worker thread, so the contact download inside it
                            // blocks only the poller, and no further ticks run before the screen
                            // finishes.
                            onSuccessAuthorization();
                            break;
                        }

                        // если ожидание регистрационной СМС сброшено, значит,
                        // не пришла смска :(
                        if (!Settings.getInstance().isWaitingRegistrationCode()) {
                            showFailedDialog();
                            break;
                        }
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    private void onSuccessAuthorization() {
        // The caller is the background poller, so view changes must be posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressLabel.setText(R.string.enter_code_success);
                enterCodeLayout.setVisibility(View.GONE);
            }
        });

        logger.debug("load contacts");
        // загружаем контакты сразу после входа
        try {
            // A failed download is only logged; the user still proceeds to StartActivity without
            // cached contacts.
            List<ContactInfo> contacts = App.getApiMgr(this).getContactsAndSync(PhoneDataMgr
                    .getInstance(this).getContacts());
            App.getAppCache(this).putContacts(contacts);
        } catch (ApiException e) {
            logger.error(e.getMessage());
        }

        App.setMsisdnForACRA();

        progressBar.setProgress(calculateProgress());
        // The bar fills in 1000 ms steps before the next screen opens. Because this runs on the
        // polling thread, the 30 ms sleeps do not freeze the UI.
        forceCompleteProgress();
        startActivity(new Intent(getApplicationContext(), StartActivity.class));
        finish();
    }

    private void showFailedDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(EnterCodeActivity.this);
                builder.setMessage(R.string.enter_code_fail)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                startActivityForResult(new Intent(getApplicationContext(),
                                        EnterPhoneActivity.class), 0);
                                finish();
                            }
                        });
                AlertDialog alert = builder.create();
                // The dialog is posted, so the activity may have started finishing by the time it
                // runs; showing a dialog for a finishing window is avoided here.
                if (!isFinishing()) {
                    alert.show();
                }
            }
        });

        // The log is sent from the polling thread whether or not the dialog was shown.
        AndroidUtils.sendACRALog("No registration SMS for " +
                Settings.getInstance().getCandidateMsisdn());
    }

    @Override
    protected void onResume() {
        super.onResume();

        logger.debug("onResume");

        // Returning to the screen snaps the bar to the current elapsed time instead of waiting for
        // the next 50 ms tick.
        progressBar.setProgress(calculateProgress());
    }

    @Override
    protected void onDestroy() {
        logger.debug("onDestroy");
        super.onDestroy();
        // The flag is volatile because the polling loop reads it from a pool thread; once set,
        // that loop exits on its next check.
        destroyed = true;
        if (checkSmsInboxTask != null) {
            // cancel(true) interrupts the inbox task's thread so it stops with the screen.
            checkSmsInboxTask.cancel(true);
        }

        if (authCodeReceiver != null) {
            // The receiver was never registered when onCreate took the cancel branch; the local
            // manager then has nothing to remove.
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(authCodeReceiver);
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    private void showEnterCode() {
        // This check runs on the polling thread against the current visibility; the change itself
        // is applied later on the UI thread.
        if (enterCodeLayout.getVisibility()!= View.VISIBLE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    enterCodeLayout.setVisibility(View.VISIBLE);
                    // Focus moves to the revealed block so the user can type the code without
                    // tapping first.
                    enterCodeLayout.requestFocus();
                    progressLabel.setText(R.string.enter_code_input_label);

                    enterCodeLayout.startAnimation(enterCodeShowAnimation);
                }
            });
        }
    }

    private TextWatcher createCodeEditListener() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1,
                                          int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Reads the field, not the editable argument. The broadcast fires whenever the
                // text becomes exactly 3 characters: typing a fourth does nothing, and deleting
                // back to three sends again.
                String code = codeEdit.getText().toString();
                if (code.length() == 3) {
                    Intent i = new Intent();
                    i.putExtra(AuthCodeReceiver.AUTH_CODE_EXTRA_PARAM, code);
                    i.setAction(AuthCodeReceiver.AUTH_SMS_INTENT);
                    i.setPackage(getPackageName());
                    // Going through the same local action as inbox codes means the receiver's
                    // duplicate-send guard covers typed codes too.
                    LocalBroadcastManager.getInstance(EnterCodeActivity.this).sendBroadcast(i);
                }
            }
        };
    }

    /**
     * Считает прогресс ожидания кода по времени, прошедшему с отправки,
     * поэтому при каждом заходе на экран прогресс актуален.
     *
     * @return прошедшее время в мс, не больше 60000
     */
    private int calculateProgress() {
        // Progress is counted from 3 s before the stored send time. For example, a code sent
        // 10,000 ms ago gives 13,000, so the 15,000 threshold for showing manual entry is crossed
        // 12 s after sending.
        long startTime = Settings.getInstance().getRegistrationCodeSendTime()
                - 3000L;   // 3 sec before send
        long current = System.currentTimeMillis();
        int progress = (int) (current - startTime);
        // Anything past one minute is pinned to 60000, the bar's max.
        if (progress > 60000L) {
            progress = 60000;
        }

        return progress;
    }

    private void forceCompleteProgress() {
        int progress = calculateProgress();
        // Starting from the real progress, each 30 ms step adds 1000. From 20,000 this takes 40
        // steps, about 1.2 s. The final step can pass 60000, for example 59,500 becomes 60,500.
        while (progress < 60000L) {
            progress += 1000;
            progressBar.setProgress(progress);
            sleep(30L);
        }
    }

    private void cancel() {
        // The pending code is reset before leaving, so reopening this screen takes the cancel
        // branch of onCreate.
        Settings.getInstance().resetRegistrationCode();

        // Shared by the back button, the confirm dialog and onCreate; finish() closes this screen
        // so phone entry replaces it.
        startActivityForResult(new Intent(this, EnterPhoneActivity.class), 0);
        finish();
    }

    /**
     * The view argument is not read; onBackPressed passes null.
     */
    public void goBack(View v) {
        // Leaving while still waiting asks for confirmation first, because cancel discards the
        // pending registration code.
        if (Settings.getInstance().isWaitingRegistrationCode()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.enter_code_confirm_cancel)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            cancel();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            cancel();
        }
    }

    @Override
    public void onBackPressed() {
        // System back goes through the same confirm-then-cancel path as the on-screen back button.
        goBack(null);
    }

    /**
     * Спит в таске
     */
    private void sleep(long ms) {
        try {
            // An interrupt is only logged, and the caller carries on; the polling loop stops on
            // its own conditions, not on interruption.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            logger.error("", e);
        }
    }

    /**
     * Ресивер, который ловит интент с кодом авторизации
     */
    public class AuthCodeReceiver extends BroadcastReceiver {
        public static final String AUTH_SMS_INTENT =
                "ru.priveza.intent.action.AUTH_SMS";
        public static final String AUTH_CODE_EXTRA_PARAM = "code";

        @Override
        public void onReceive(final Context context, Intent intent) {
            // Local broadcasts are delivered on the main thread, so the views below can be touched
            // directly.
            final String code = intent.getStringExtra(AUTH_CODE_EXTRA_PARAM);

            logger.debug("AuthCodeReceiver.onReceive, sendCodeTask.status:" + sendCodeTask.getStatus());

            if (!isFinishing()) {
                // An empty field means the code did not come from typing, so the label announces a
                // received SMS instead.
                if (Utils.isEmpty(codeEdit.getText())) {
                   progressLabel.setText(R.string.enter_code_sms_received);
                }

                // An AsyncTask runs only once, so each code gets a new instance; the previous
                // finished or never-started one is cancelled first. A code that arrives while a
                // send is running is dropped and only logged.
                if (sendCodeTask.getStatus() != AsyncTask.Status.RUNNING) {
                    sendCodeTask.cancel(true);
                    sendCodeTask = new SendCodeTask(EnterCodeActivity.this,
                            codeEdit);
                    // execute uses the default serial executor, so the polling tasks were moved to
                    // the thread pool to keep it free.
                    sendCodeTask.execute(new String[]{code});
                } else {
                    logger.debug("SendCodeTask already started");
                }
            }
        }
    }
}
