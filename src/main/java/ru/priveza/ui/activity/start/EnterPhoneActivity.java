/*
 * Collects the phone number for registration. The country code and the number are prefilled from
 * the SIM, and the country can be changed through CountriesActivity. The OK button's look follows
 * whether the country code plus the number form a valid msisdn. After the user confirms the
 * formatted number, it is stored as the candidate msisdn and SendPhoneTask is started.
 * EnterCodeActivity later reads that stored number back.
 */
package ru.priveza.ui.activity.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.AppUpdateHelper;
import ru.priveza.R;
import ru.priveza.asynctask.auth.SendPhoneTask;
import ru.priveza.dao.Settings;
import ru.priveza.ui.dialog.Tips;
import ru.priveza.utils.AndroidUtils;
import ru.priveza.utils.CountryCodesUtil;
import ru.priveza.utils.CountryCodesUtil.CountryItem;
import ru.priveza.utils.FontUtils;
import ru.priveza.utils.FormatUtils;
import ru.priveza.utils.GA;
import ru.priveza.utils.Utils;

public class EnterPhoneActivity extends Activity {
	protected static final Logger logger = LoggerFactory.getLogger("GS.EnterPhone");
	EditText phoneEdit;
	EditText countryCode;
	Animation fadeInAnimation;
    Button button;
	/**
	 * Both country pickers use this request code, and onActivityResult only handles this one.
	 */
	public static final int REQUEST_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		setContentView(R.layout.enter_phone);

		GA.Unregistered.sendView("Phone");

		phoneEdit = (EditText) findViewById(R.id.msisdn);
		countryCode = (EditText) findViewById(R.id.countryCode);
		findViewById(R.id.phoneNumber).setVisibility(View.GONE); // ui.activity.EnterPhoneActivity's field in the shared layout
		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        button = (Button)findViewById(R.id.okButton);

		phoneEdit.addTextChangedListener(createPhoneNumberEditListener());
		button.setOnClickListener(createButtonOnClickListener());

		((TextView)findViewById(R.id.infoText)).setText(Html.fromHtml(getString(R.string.enter_phone_footer_text2)));

		findViewById(R.id.feedbackLink).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AndroidUtils.sendSupportEmail(EnterPhoneActivity.this, getString(R.string.enter_phone_support_subject));
			}
		});

		// The country code must be filled first, because initCurrentPhoneNumber strips that code
		// from the SIM number.
		initCurrentCountryCode();
		initCurrentPhoneNumber();

		findViewById(R.id.countrySelector).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(EnterPhoneActivity.this, CountriesActivity.class), REQUEST_CODE);
			}
		});

		findViewById(R.id.showInfo).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				EnterPhoneActivity.this.findViewById(R.id.showInfo).setVisibility(View.GONE);
				EnterPhoneActivity.this.findViewById(R.id.info).setVisibility(View.VISIBLE);
				EnterPhoneActivity.this.findViewById(R.id.info).startAnimation(fadeInAnimation);
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(phoneEdit.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
				GA.Unregistered.sendEvent("registration", "info_link_pressed", null);
			}
		});

        AppUpdateHelper.getInstance(this).checkForUpdate();

        FontUtils.setupRobotoFont(this);
	}

	/**
	 * The keyboard is brought up again on every resume so the number field is ready for typing.
	 */
	public void onResume() {
		super.onResume();
		AndroidUtils.showSoftInput(phoneEdit);
	}

	public void onStop() {
		super.onStop();
	}

	private void initCurrentPhoneNumber() {
		// A null result means no valid SIM number, and the field is then left as it is.
		String phone = Utils.getValidMsisdn(AndroidUtils.getCurrentSimNumber(this));

		if (phone != null) {
			// The "+" is removed before comparing. For example, with "+7" in the code field, a SIM
			// number starting with "7" loses that leading "7". With an empty code field, every
			// number starts with "", so nothing is stripped.
			String code = Utils.removeNonDigits(countryCode.getText().toString());
			if (phone.startsWith(code)) {
				phone = phone.substring(code.length());
			}
			phoneEdit.setText(phone);
			AndroidUtils.cursorToEnd(phoneEdit);
		}

		GA.Unregistered.sendEvent("registration", "getting_sim_number_automatically", (phone != null) ? "yes" : "no");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results from the country picker are handled, and a cancelled pick leaves the
		// current country as it was.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
			String country = data.getStringExtra(CountriesActivity.COUNTRY);
			logger.debug("selected: " + country);
			CountryItem countryItem = CountryCodesUtil.getCountry(country);
			// An iso the table doesn't know leaves the name and code fields unchanged.
			if (countryItem != null) {
				logger.debug("found country: " + countryItem.displayName + "/" + countryItem.code);
				((TextView)findViewById(R.id.countryName)).setText(countryItem.displayName);
				countryCode.setText("+" + countryItem.code);
			}

		}
	}

	private OnClickListener createButtonOnClickListener() {
		return new OnClickListener() {
			public void onClick(View view) {
				// A null result means the combined code and number are not valid, so only an alert
				// is shown.
				final String phone = getValidMsisdn();
				if (phone == null) {
					Tips.showAlert(EnterPhoneActivity.this, getString(R.string.enter_phone_wrong_number_title),
							getString(R.string.enter_phone_wrong_number));
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(EnterPhoneActivity.this);
					builder.setMessage(getString(R.string.enter_phone_confirm_number,
							FormatUtils.getFormattedPhoneNumber(phone))).setPositiveButton(
							getString(R.string.continue_), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// The fields are re-read here, and the result becomes the
									// candidate msisdn that EnterCodeActivity formats and shows.
									Settings.getInstance().setCandidateMsisdn(getValidMsisdn());
									App.setMsisdnForACRA();
									GA.Unregistered.sendEvent("registration", "ok_button_pressed", null);
									new SendPhoneTask(EnterPhoneActivity.this).execute((Void[]) null);
								}
							}).setNegativeButton(R.string.enter_phone_edit, new DialogInterface.OnClickListener() {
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

	private String getValidMsisdn() {
		// Joins the raw field texts, so "+7" followed by "123" becomes "+7123", and leaves
		// validation to Utils.getValidMsisdn.
		String msisdn = countryCode.getText().toString() + phoneEdit.getText().toString();
		return Utils.getValidMsisdn(msisdn);
	}

	private TextWatcher createPhoneNumberEditListener() {
		return new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
                (findViewById(R.id.okButton)).setBackgroundResource(getValidMsisdn()!=null ? R.drawable.white_button_selector : R.drawable.white_button_disabled_bg);
                ((Button) findViewById(R.id.okButton)).setTextColor(getResources().getColor(getValidMsisdn()!=null?R.color.welcome_blue_text_color:R.color.offline_color));
			}
		};
	}

	private void initCurrentCountryCode() {
		// The country table must be loaded before the SIM-based lookups below.
		CountryCodesUtil.init(this);
		String countryDisplayName = CountryCodesUtil.getCountryDisplayName(this);
		int code = CountryCodesUtil.getCountryPhoneCode(this);
		// A code of zero or less means no country was found from the SIM, so the fields keep their
		// layout defaults.
		if (code > 0) {
			logger.debug("country by sim: " + countryDisplayName + "(" + code + ")");
			countryCode.setText("+" + code);
			((TextView)findViewById(R.id.countryName)).setText(countryDisplayName);
		}
		GA.Unregistered.sendEvent("registration", "getting_country_code_automatically", (code > 0) ? "yes" : "no");
		// Tapping the code field opens the same country picker as the country selector.
		countryCode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(EnterPhoneActivity.this, CountriesActivity.class), REQUEST_CODE);
			}
		});
	}

}
