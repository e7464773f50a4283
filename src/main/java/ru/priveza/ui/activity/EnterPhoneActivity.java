/*
 * Collects the phone number to register. The country code is filled in from the device, or 7 when
 * none is found, and then replaced by the SIM number when that is valid. As the user types, the
 * shown country name follows the leading 1–3 digits. On OK the number is checked and confirmed in
 * a dialog, stored as the candidate in Settings, and sent by SendPhoneTask. A feedback link opens
 * WebViewActivity with diagnostic details appended to the URL.
 */
package ru.priveza.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import ru.priveza.utils.Utils;
import ru.priveza.utils.AndroidUtils;
import ru.priveza.utils.FormatUtils;

import java.net.URLEncoder;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.AppUpdateHelper;
import ru.priveza.R;
import ru.priveza.asynctask.auth.SendPhoneTask;
import ru.priveza.dao.Settings;
import ru.priveza.utils.CountryCodesUtil;

/**
 * Класс ввода нового МСИСДН.
 * Шлет на сервер телефон.
 */
public class EnterPhoneActivity extends Activity {
    protected static final Logger logger =
            LoggerFactory.getLogger("GS.EnterPhone");

    EditText phoneEdit;
    Button button;
    ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        setContentView(R.layout.enter_phone);

        phoneEdit = (EditText) findViewById(R.id.phoneNumber);
        button = (Button) findViewById(R.id.okButton);
        scrollView = (ScrollView) findViewById(R.id.scroll);
        // The layout also holds the wizard screen's number row and info link.
        ((View) findViewById(R.id.countryCode).getParent()).setVisibility(View.GONE);
        findViewById(R.id.showInfo).setVisibility(View.GONE);

        phoneEdit.requestFocus();
        // The watcher is attached before the initial text is set, so both init calls below also
        // trigger the country-name lookup.
        phoneEdit.addTextChangedListener(createPrefixChangedListener());

        button.setOnClickListener(createButtonOnClickListener());

        // Order matters: the country code is written first, then a valid SIM number overwrites it
        // in the same field.
        initCurrentCountryCode();
        initCurrentPhoneNumber();

        // The cursor is moved after the field is filled, so typing continues at the end of the
        // prefilled digits.
        AndroidUtils.cursorToEnd(phoneEdit);

        AppUpdateHelper.getInstance(this).checkForUpdate();
    }

    private void initCurrentPhoneNumber() {
        String phone = Utils.getValidMsisdn(AndroidUtils.getCurrentSimNumber(this));
        if (phone != null) {
            phoneEdit.setText(phone);
        }
    }


    private View.OnClickListener createButtonOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation runs on click; an invalid number only shows a dialog, and nothing is
                // stored.
                String phone = getValidPhone();
                if (phone == null) {
                    showWrongNumberDialog();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EnterPhoneActivity.this);
                    builder.setMessage(getString(R.string.enter_phone_confirm_number,
                            FormatUtils.getFormattedPhoneNumber(phone)))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {
                                    // The number is read from the field again at confirmation
                                    // time; the field was already validated when this dialog
                                    // opened.
                                    Settings.getInstance().setCandidateMsisdn(getValidPhone());

                                    App.setMsisdnForACRA();

                                    // шлем телефон на сервер

                                    new SendPhoneTask(EnterPhoneActivity.this).execute((Void[]) null);
                                }
                            })
                            .setNegativeButton(R.string.enter_phone_edit, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        };

    }

    private void showWrongNumberDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(EnterPhoneActivity.this);
        builder.setMessage(R.string.enter_phone_wrong_number)
                .setPositiveButton(R.string.enter_phone_and_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * @return номер, если в нем не меньше 11 символов и он не начинается с 0, иначе null
     */
    private String getValidPhone() {
        // The length is counted on the raw text. For example, a 10-character entry, or any entry
        // starting with "0", yields null before Utils.getValidMsisdn is consulted.
        return phoneEdit.getText().length() < 11 ||
                phoneEdit.getText().toString().startsWith("0") ? null :
                Utils.getValidMsisdn(phoneEdit.getText().toString());
    }

    /**
     * Показывает страну по введенному коду.
     *
     * @return слушатель
     */
    private TextWatcher createPrefixChangedListener() {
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
                // проверяем префиксы из 1-3 первых цифр, побеждает последний найденный код
                String value = phoneEdit.getText().toString();
                boolean ok = false;
                // For "380…" the prefixes "3", "38" and "380" are tried in turn, and each match
                // overwrites the label. An entry shorter than three characters tries only as many
                // prefixes as it has characters.
                for (int j = 0; j < 3; j++) {
                    if (value.length() > j) {
                        int code = Utils.toInt(value.substring(0, j + 1), 0);
                        String country = CountryCodesUtil.
                                getCountryByCode(getApplicationContext(), code);

                        if (country != null) {
                            ok = true;
                            setCountryName(code, country);
                        }
                    }
                }

                // No match, including an empty field, clears the label.
                if (!ok) {
                    setCountryName(0, null);
                }
            }
        };
    }

    /**
     * Подставляет код текущей страны; если его не удалось определить, используется код 7.
     */
    private void initCurrentCountryCode() {
        String country = CountryCodesUtil.getCountryDisplayName(this);
        int code = CountryCodesUtil.getCountryPhoneCode(this);

        if (code == 0) {
            code = 7;
            // With no detected code, the device display name is dropped and the name is looked up
            // for 7 instead, so the label stays consistent with the code.
            country = CountryCodesUtil.getCountryByCode(this, code);
        }

        // Setting the text fires the prefix watcher; the call below then overwrites its label with
        // this country name.
        phoneEdit.setText("" + code);
        setCountryName(code, country);

    }

    private void setCountryName(int code, String country) {
        if (country != null) {
            TextView textView = (TextView) findViewById(R.id.countryName);

            // The label reads as the name followed by the code, for example "Name (+7)".
            textView.setText(country + " (+" + code + ")");
        } else {
            TextView textView = (TextView) findViewById(R.id.countryName);

            textView.setText("");
        }
    }

    public void goFeedback(View v) {
        try {
            Intent i = new Intent(this, WebViewActivity.class);
            String info = "version:" + AndroidUtils.getAppVersionName(this)
                    + ", locale:" + Locale.getDefault()
                    + ",enteredMsisdn:" + Settings.getInstance().getCandidateMsisdn()
                    + ",code:" + CountryCodesUtil.getCountryPhoneCode(this)
                    + ",countryIso:" + CountryCodesUtil.getCountryIsoBySim(this);

            // The email and the info string are URL-encoded as UTF-8 so their commas, colons and
            // spaces survive as query values.
            String url = getString(R.string.feedback_uri) + "?email=" +
                    URLEncoder.encode(Settings.getInstance().getEmail(this), "UTF-8") + "&info=" +
                    URLEncoder.encode(info, "UTF-8");
            logger.debug("feedback url:" + url);
            i.putExtra("url", url);
            i.putExtra("title", getString(R.string.enter_phone_feedback_title));
            startActivity(i);
        } catch (Exception e) {
            // Any failure while building or starting the feedback screen is reported as a crash
            // log rather than thrown.
            AndroidUtils.sendACRALog(e);
        }
    }
}
