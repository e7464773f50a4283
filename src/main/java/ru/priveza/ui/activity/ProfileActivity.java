/*
 * Shows a screen where the user sets a display name and photo, and saves them to the server as the
 * current user. onCreate may prefill both from the device profile, and then LoadUserInfoTask
 * fetches the server's current user and overwrites them where the server has values. Picking a
 * photo opens ChoosePhotoDialogBuilder; its result comes back through onActivityResult to
 * LoadUserPhotoTask, which fills newPhotoBitmap. SaveUserTask sends the name and newPhotoBitmap,
 * as Base64 JPEG, through the API manager. newPhotoBitmap and capturedImageURI are the state
 * shared across these steps. The FROM_WIZARD_EXTRA flag switches the screen into a wizard step
 * with a single continue button.
 */
package ru.priveza.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.dao.Settings;
import ru.priveza.dao.api.exception.ApiAuthException;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.dao.api.exception.ApiIOException;
import ru.priveza.dao.api.exception.ApiJsonException;
import ru.priveza.model.UserInfo;
import ru.priveza.ui.activity.start.WizardFinishActivity;
import ru.priveza.ui.anim.ProgressbarAnimation;
import ru.priveza.ui.dialog.ChoosePhotoDialogBuilder;
import ru.priveza.utils.AndroidUtils;
import ru.priveza.utils.FontUtils;
import ru.priveza.utils.GA;
import ru.priveza.utils.ImageUtils;
import ru.priveza.utils.Utils;

/**
 * All changes apply to user profile:
 * create and update profile
 */
public class ProfileActivity extends Activity {

    /**
     * Boolean intent extra. When true, onCreate hides the header and social buttons, shows the
     * single continue button and the progress bar, and that button goes on to
     * WizardFinishActivity.
     */
    public static final String FROM_WIZARD_EXTRA = "fromWizard";

    /**
     * Edge in pixels of the output photo. It is the resample bound when decoding and the width and
     * height of the rounded display bitmap.
     */
    private static final int PHOTO_SIZE = 480;

    /**
     * Bundle key that keeps the capture URI across activity recreation, so onActivityResult and
     * LoadUserPhotoTask can still reach the file.
     */
    private static final String EXTRA_CAPTURED_IMAGE_URI="capturedImageURI";

    protected static final Logger logger = LoggerFactory.getLogger("GSUserInfo");

    private View cancelButton;
    private View saveButton;
    private EditText nameEditField;
    private ImageView photoImageView;
    private UserInfo profile;
    private Bitmap profilePhoto;
    /**
     * Corner radius in pixels on the 480-pixel bitmap, computed once in onCreate so the corner
     * looks about 3 dp once the bitmap is scaled into the view.
     */
    private int photoBorderRadius;
    /**
     * Unrounded source photo that SaveUserTask uploads; null means no photo is sent. It is set by
     * the device-profile prefill or by LoadUserPhotoTask, and recycled after a successful save.
     */
    private Bitmap newPhotoBitmap;

    /**
     * Capture file URI taken from the chooser builder before its dialog shows. The file is deleted
     * once a photo is loaded, or when any activity result is not OK.
     */
    private Uri capturedImageURI;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("onCreate");
        setContentView(R.layout.profile);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        float photoViewSize = getResources().getDimension(R.dimen.user_info_photo_size);
        // getDimension returns pixels as a float, so this is float division. Example: a 120 px
        // view at density 2.0 gives scale 480/120 = 4 and radius (int)(3*2*4) = 24 px, which is 6
        // px (3 dp) after scaling down.
        float photoSizeScale = PHOTO_SIZE/photoViewSize;
        photoBorderRadius = (int) (3*dm.density*photoSizeScale);

        photoImageView = (ImageView) findViewById(R.id.photo);
        nameEditField  = (EditText) findViewById(R.id.nameField);
        saveButton = findViewById(R.id.save);
        cancelButton = findViewById(R.id.cancel);

        // The device profile may be null; every later use checks for that.
        profile = AndroidUtils.getProfile(this);

        boolean fromWizard = getIntent().getBooleanExtra(FROM_WIZARD_EXTRA, false);
        if (fromWizard) {
            findViewById(R.id.headerButtons).setVisibility(View.GONE);
            findViewById(R.id.button).setVisibility(View.VISIBLE);

            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

            findViewById(R.id.progressContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.progress).setVisibility(View.VISIBLE);

            findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // execute runs onPreExecute at once on this thread, so the task reads the name
                    // before finish() is called. The name is also kept locally under "user_name",
                    // but only when it is non-empty.
                    new SaveUserTask().execute((Void[])null);
                    if (!Utils.isEmpty(nameEditField.getText().toString()))
                        Settings.getInstance().putString("user_name", nameEditField.getText().toString());
                    startActivity(new Intent(ProfileActivity.this, WizardFinishActivity.class));
                    finish();

                    // The label is "skip" when the name field is empty and "success" otherwise.
                    GA.Wizard.sendEvent("wizard", "user_info_setting_result",
                            Utils.isEmpty(nameEditField.getText().toString()) ? "skip" : "success");
                }
            });

            findViewById(R.id.socialButtons).setVisibility(View.GONE);

            GA.Wizard.sendView("Wizard User Info");
            GA.Wizard.sendEvent("wizard", "google_profile", profile != null ? "exists" : "no");
        } else {
            GA.Main.sendView("User Info");
        }

        // The prefill happens only when Settings holds no user picture and the device profile has
        // a name. A failure while decoding is logged, and the default image stays.
        if (Utils.isEmpty(Settings.getInstance().getUserPicture()) && profile != null && profile.getName() != null) {
            logger.debug("profile " + profile);
            nameEditField.setText(profile.getName());
            if (fromWizard) findViewById(R.id.socialButtons).setVisibility(View.GONE);

            if (profile.getPicture() != null) {
                try {
                    long ts = System.currentTimeMillis();
                    newPhotoBitmap = ImageUtils.decodeFromURI(this, Uri.parse(profile.getPicture()));
                    if (newPhotoBitmap != null) {
                        // The rounded, shadowed copy is only for display. newPhotoBitmap keeps the
                        // raw decode for upload, and it is not cropped to a square on this path.
                        Bitmap createdImage = ImageUtils.getResizedRoundedCornerWithShadowBitmap(newPhotoBitmap, PHOTO_SIZE, PHOTO_SIZE, photoBorderRadius, 0);
                        if (createdImage != null)
                            photoImageView.setImageBitmap(createdImage);
                        logger.debug("created image from profile (" + (System.currentTimeMillis() - ts) + "ms)");
                    }
                } catch (Exception ex) {
                    logger.error("", ex);
                }
            }
        }

        cancelButton.setOnClickListener(closeListener);
        saveButton.setOnClickListener(saveListener);

        findViewById(R.id.vkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openConnectUrl(R.string.connect_vk_url);
            }
        });
        findViewById(R.id.fbButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openConnectUrl(R.string.connect_fb_url);
            }
        });
        findViewById(R.id.gpButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openConnectUrl(R.string.connect_gp_url);
            }
        });

        findViewById(R.id.photoBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ChoosePhotoDialogBuilder builder = new ChoosePhotoDialogBuilder(ProfileActivity.this);
                    // The URI is read before the dialog is shown so it is already stored when the
                    // chooser's result arrives.
                    capturedImageURI = builder.getCaptureUri();
                    AlertDialog dialog = builder.create();
                    if (dialog != null) dialog.show();
                } catch (Exception ex) {
                    logger.error("", ex);
                }
            }
        });

        // The server fetch completes after the prefill above, so a non-empty server name and
        // picture replace the prefilled values.
        new LoadUserInfoTask().execute((Void[])null);

        FontUtils.setupRobotoFont(this);

        // Sets the initial colour. From here on, every edit of the name recomputes it through the
        // watcher.
        updateButtonCompleteState();
        nameEditField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateButtonCompleteState();
            }
        });
    }

    private void updateButtonCompleteState() {
        // Green when the name is non-empty, otherwise the blue selector. It affects R.id.button,
        // which is visible only in wizard mode.
        findViewById(R.id.button).setBackgroundResource(!Utils.isEmpty(nameEditField.getText().toString()) ? R.color.start_green : R.drawable.blue_button_selector);
    }

    private void openConnectUrl(int urlId) {
        // The access token is URL-encoded into the query string. The activity closes once the
        // browser is started.
        String connectUrl = getString(urlId) + "?source=app&accessToken=" + Uri.encode(Settings.getInstance().getAccessToken());
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(connectUrl));
        browser.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        startActivity(browser);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The animation restarts on every resume, even when the progress view was never made
        // visible outside wizard mode.
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
        ProgressbarAnimation anim = new ProgressbarAnimation(progressBar, 40, 60); // animate progress from 40% to 60%
        anim.setDuration(800);
        progressBar.startAnimation(anim);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only when a chooser has been opened; otherwise the key stays absent.
        if (capturedImageURI != null) {
            outState.putString(EXTRA_CAPTURED_IMAGE_URI, capturedImageURI.toString());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The key is missing when no capture URI was saved, so capturedImageURI keeps its current
        // value.
        if (savedInstanceState.containsKey(EXTRA_CAPTURED_IMAGE_URI)) {
            capturedImageURI = Uri.parse(savedInstanceState.getString(EXTRA_CAPTURED_IMAGE_URI));
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any non-OK result, whatever the request code, deletes the prepared capture file if there
        // is one.
        if (resultCode == RESULT_OK) {
            // Only SELECT_PHOTO_REQUEST_CODE loads a photo; other successful results are ignored.
            if (requestCode == ChoosePhotoDialogBuilder.SELECT_PHOTO_REQUEST_CODE) {
                new LoadUserPhotoTask().execute(data);
            }
        } else {
            //cancel and delete photo
            if (capturedImageURI != null) getContentResolver().delete(capturedImageURI, null, null);
        }
    }

    /**
     * Turns a chooser result into a photo off the UI thread. It sets newPhotoBitmap to the square
     * crop and returns the rounded copy for display, or null when decoding fails.
     */
    private class LoadUserPhotoTask extends AsyncTask<Intent, Void, Bitmap> {

        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(ProfileActivity.this, "" ,
                    getString(R.string.loading, true));
        }

        @Override
        protected Bitmap doInBackground(Intent... intents) {
            Bitmap resultBitmap = null;
            Intent data = intents[0];
            try {
                // There are three sources: a Bitmap in the "data" extra, else the intent's content
                // URI resampled to PHOTO_SIZE, or, when the intent is null, the capture file.
                if (data != null) {
                    if (data.hasExtra("data") && data.getParcelableExtra("data") instanceof Bitmap) {
                        resultBitmap = (Bitmap) data.getParcelableExtra("data");
                    } else {
                        resultBitmap = ImageUtils.decodeResampled(ProfileActivity.this, data.getData(), PHOTO_SIZE);
                    }
                } else {
                    resultBitmap = ImageUtils.decodeResampled(ProfileActivity.this, capturedImageURI, PHOTO_SIZE);
                }

                // Cropping to a square first means the uploaded photo is square, while the view
                // shows the rounded copy built from it.
                newPhotoBitmap = ImageUtils.getCroppedToSquareBitmap(resultBitmap);
                resultBitmap =  ImageUtils.getResizedRoundedCornerWithShadowBitmap(newPhotoBitmap, PHOTO_SIZE, PHOTO_SIZE, photoBorderRadius, 0);
            } catch (Exception ex) {
                // Failures are logged and also sent through sendACRALog along with the URI and the
                // intent for diagnosis.
                String msg = "Error dispatching file " + capturedImageURI + ", data: " + data;
                logger.error(msg, ex);
                AndroidUtils.sendACRALog(msg, ex);
            } finally {
                // The capture file is deleted whether decoding succeeded or failed; the pixels
                // already live in the bitmap.
                if (capturedImageURI != null)
                    getContentResolver().delete(capturedImageURI, null, null);
            }

            return resultBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // UI updates are skipped when the activity is closing. A failure while dismissing the
            // dialog is swallowed.
            if (isFinishing()) return;

            try {
                if (dialog.isShowing()) dialog.dismiss();
            } catch (Exception ex) {
                dialog = null;
            }

            // A null result means decoding failed, so a generic error toast is shown instead.
            if (bitmap == null)
                Toast.makeText(ProfileActivity.this, R.string.error_common, Toast.LENGTH_LONG).show();
            else
                photoImageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Saving needs a non-empty name; an empty field only shows a toast.
     */
    private final View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (Utils.isEmpty(nameEditField.getText())) {
                Toast.makeText(ProfileActivity.this, R.string.user_info_missing_name, Toast.LENGTH_SHORT).show();
            } else {
                new SaveUserTask().execute((Void[])null);
            }
        }
    };

    /**
     * Uploads name and photo. doInBackground returns either the server's UserInfo or an
     * ApiException as a value, so onPostExecute can branch on the type on the UI thread.
     */
    private class SaveUserTask extends AsyncTask<Void, Void, Object> {

        private ProgressDialog dialog;
        private String name;
        private String photoBase64;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(ProfileActivity.this, "" ,
                    getString(R.string.sending, true));
            // The name is read here, on the UI thread, because views must not be touched from
            // doInBackground.
            name = nameEditField.getText().toString();
        }

        @Override
        protected Object doInBackground(Void... voids) {

            try {
                // JPEG at quality 80, then Base64. photoBase64 stays null when there is no new
                // photo, and null is passed on to updateCurrentUser.
                if (newPhotoBitmap != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    newPhotoBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    byte[] byteArray = stream.toByteArray();
                    photoBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
                }
            } catch (Exception ex) {
                // A compression failure is wrapped as an ApiException so it takes the same error
                // path as API failures.
                return new ApiException(ex);
            }

            Object result;
            try {
                result = App.getApiMgr(getApplicationContext()).updateCurrentUser(name, photoBase64);
            } catch (ApiException ex) {
                logger.error("", ex);
                return ex;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object response) {
            if (isFinishing() || isCancelled()) return;

            // IO failures show error_io. Any other ApiException shows a generic error and is
            // reported through sendACRALog.
            if (response instanceof ApiException) {
                if (dialog.isShowing()) dialog.dismiss();
                if (response instanceof ApiIOException)
                    Toast.makeText(ProfileActivity.this, R.string.error_io, Toast.LENGTH_LONG).show();
                else {
                    Toast.makeText(ProfileActivity.this, R.string.error_common, Toast.LENGTH_LONG).show();
                    AndroidUtils.sendACRALog((ApiException)response);
                }
            } else {
                if (dialog.isShowing()) dialog.dismiss();
                // The bitmap is recycled only after a successful save, and the activity finishes
                // right after, so nothing reads it again.
                if (newPhotoBitmap != null && !newPhotoBitmap.isRecycled()) newPhotoBitmap.recycle();

                logger.debug("setCurrentUser: " + response);

                Toast.makeText(ProfileActivity.this, R.string.user_info_saved, Toast.LENGTH_LONG).show();
                finish();

                // The returned user becomes the current user in Settings, and its picture decides
                // the event label.
                Settings.getInstance().setCurrentUser((UserInfo)response);
                GA.Main.sendEvent("settings", "update_profile", ((UserInfo)response).getPicture() != null ? "photo_and_name" : "name");
            }
        }

    }

    /**
     * Fetches the server's current user to fill the form. An ApiException is returned as a value
     * instead of thrown.
     */
    private class LoadUserInfoTask extends AsyncTask<Void, Void, Object> {

        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(ProfileActivity.this, "" ,
                    getString(R.string.loading, true));
        }

        @Override
        protected Object doInBackground(Void... voids) {
            Object result;
            try {
                result = App.getApiMgr(ProfileActivity.this).getCurrentUser();
            } catch (ApiException ex) {
                logger.error(ex.getMessage());
                return ex;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object response) {
            if (isFinishing() || isCancelled()) return;

            try {
                if (dialog.isShowing()) dialog.dismiss();
            } catch (Exception ex) {
                dialog = null;
            }

            if (response instanceof ApiException) {
                // An auth failure logs out, opens StartActivity and closes this screen. JSON
                // errors are reported. Other API errors leave the form as it is.
                if (response instanceof ApiAuthException) {
                    Toast.makeText(ProfileActivity.this, R.string.error_auth,
                            Toast.LENGTH_LONG).show();
                    Settings.getInstance().logout();
                    startActivityForResult(new Intent(getApplicationContext(), StartActivity.class), 0);
                    finish();
                }
                if (response instanceof ApiJsonException) {
                    AndroidUtils.sendACRALog((Exception)response);
                }
            } else {
                UserInfo user = (UserInfo) response;
                logger.debug("setCurrentUser: " + user);
                Settings.getInstance().setCurrentUser(user);

                // A server name replaces the field only when it is non-empty.
                if (!user.isEmptyName())
                    nameEditField.setText(user.getName());

                // ImageLoader only updates the view, not newPhotoBitmap, so saving without picking
                // a photo uploads the prefilled bitmap or no photo at all.
                if (!Utils.isEmpty(user.getPicture())) {
                    long ts = System.currentTimeMillis();
                    ImageLoader.getInstance().displayImage(user.getPicture(), photoImageView);
                    logger.debug("download picture: " + (System.currentTimeMillis() - ts) + "ms");
                }
            }
        }

    }

    /**
     * Closes the screen without saving.
     */
    private final View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

}
