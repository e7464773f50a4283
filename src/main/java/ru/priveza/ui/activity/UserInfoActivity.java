/*
 * Shows and edits the current user's name and photo. On creation it fetches the user from the API
 * in a background task, stores the user in Settings, fills the name field and downloads the stored
 * picture. A photo picked from the gallery or taken with the camera is decoded and cropped square,
 * then shown with rounded corners, and the square bitmap is kept in a shared field. Saving sends
 * the name and that bitmap, Base64-encoded as JPEG, then either moves on to StartActivity during
 * the first-run wizard or closes. The tasks share newPhotoBitmap and capturedImageURI with the UI
 * thread.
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
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import ru.priveza.utils.Utils;
import ru.priveza.utils.AndroidUtils;
import com.obtevex.android.ImageDownloader;
import ru.priveza.utils.ImageUtils;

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
import ru.priveza.phone.PhoneDataMgr;
import ru.priveza.ui.dialog.ChoosePhotoDialogBuilder;

public class UserInfoActivity extends Activity {

    /**
     * Bundle key for the camera capture URI, so the camera result can still find its file after
     * the activity is recreated.
     */
    private static final String EXTRA_CAPTURED_IMAGE_URI = "capturedImageURI";
    protected static final Logger logger = LoggerFactory.getLogger("GS");
    /**
     * Side length in pixels for decoded, cropped and downloaded photo bitmaps.
     */
    private static final int PHOTO_SIZE = 480;
    /**
     * Corner radius in bitmap pixels, set in onCreate and used to round both downloaded and newly
     * picked photos.
     */
    private int photoBorderRadius;

    private ImageView photoImageView;
    private EditText nameEditField;

    private Button saveButton;
    private View closeButton;
    /**
     * Square-cropped bitmap of the last picked photo, written by LoadUserPhotoTask on a background
     * thread and read by SaveUserTask; while null no photo is encoded and photoBase64 stays null.
     */
    private Bitmap newPhotoBitmap;

    /**
     * Camera output URI, obtained from ChoosePhotoDialogBuilder when the photo chooser opens; its
     * content is deleted once the photo is loaded or the pick is cancelled.
     */
    private Uri capturedImageURI;

    /**
     * Returns either the updated UserInfo or an ApiException; the Object result lets onPostExecute
     * tell them apart with instanceof.
     */
    private class SaveUserTask extends AsyncTask<Void, Void, Object> {

        private ProgressDialog dialog;
        private String name;
        private String photoBase64;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(UserInfoActivity.this, "", UserInfoActivity.this.getString(R.string.sending_data, true));
            // The name is read here on the UI thread, so doInBackground never touches the view.
            name = nameEditField.getText().toString();
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                if (newPhotoBitmap != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // JPEG at quality 80, encoded with Base64.DEFAULT, which wraps the output with
                    // line breaks.
                    newPhotoBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    photoBase64 = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
                }
            } catch (Exception e) {
                return new ApiException(e);
            }
            try {
                return App.getApiMgr(getApplicationContext()).updateCurrentUser(name, photoBase64);
            } catch (ApiException e) {
                logger.error("", e);
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object response) {
            // Results that arrive after the activity starts finishing or the task is cancelled
            // change nothing on screen.
            if (!isFinishing() && !isCancelled()) {
                if (response instanceof ApiException) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // IO failures get a connection message; every other ApiException, including a
                    // wrapped encoding failure, gets a generic message and an ACRA report.
                    if (response instanceof ApiIOException) {
                        Toast.makeText(UserInfoActivity.this, R.string.server_communication_error, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(UserInfoActivity.this, R.string.error_message, Toast.LENGTH_LONG).show();
                        AndroidUtils.sendACRALog((ApiException) response);
                    }
                } else {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // After a successful save the uploaded bitmap's memory is released.
                    if (newPhotoBitmap != null && !newPhotoBitmap.isRecycled()) {
                        newPhotoBitmap.recycle();
                    }
                    logger.debug("setCurrentUser: " + response);
                    Toast.makeText(UserInfoActivity.this, R.string.user_info_saved, Toast.LENGTH_LONG).show();
                    // During the first-run wizard the user is sent forward to StartActivity with a
                    // slide animation; otherwise the screen closes.
                    if (!Settings.getInstance().isWizardCompleted()) {
                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        startActivityForResult(new Intent(getApplicationContext(), StartActivity.class), 0);
                        finish();
                    } else {
                        close();
                    }
                    // finish() does not end this method, so the returned user is stored in both
                    // branches.
                    Settings.getInstance().setCurrentUser((UserInfo) response);
                }
            }
        }

    }

    /**
     * Fetches the current user; returns a UserInfo or the ApiException that the call threw.
     */
    private class LoadUserInfoTask extends AsyncTask<Void, Void, Object> {

        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(UserInfoActivity.this, "", getString(R.string.receiving_data, true));
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                return App.getApiMgr(UserInfoActivity.this).getCurrentUser();
            } catch (ApiException e) {
                logger.error(e.getMessage());
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object response) {
            if (!isFinishing() && !isCancelled()) {
                // Dismissing can throw if the dialog's window is gone; the failure just drops the
                // reference so loading continues.
                try {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    dialog = null;
                }
                // An auth failure logs out and restarts at StartActivity; JSON errors are reported
                // to ACRA; other API errors leave the form as it is.
                if (response instanceof ApiException) {
                    if (response instanceof ApiAuthException) {
                        Toast.makeText(UserInfoActivity.this, R.string.error_auth, Toast.LENGTH_LONG).show();
                        Settings.getInstance().logout();
                        startActivityForResult(new Intent(getApplicationContext(), StartActivity.class), 0);
                        finish();
                    }
                    if (response instanceof ApiJsonException) {
                        AndroidUtils.sendACRALog((Exception) response);
                    }
                } else {
                    UserInfo user = (UserInfo) response;
                    logger.debug("setCurrentUser: " + user);
                    Settings.getInstance().setCurrentUser(user);
                    // Name and picture are applied only when non-empty, so a name prefilled from
                    // the phone profile in onCreate survives an empty server value.
                    if (!Utils.isEmpty(user.getName())) {
                        nameEditField.setText(user.getName());
                        AndroidUtils.cursorToEnd(nameEditField);
                    }
                    if (!Utils.isEmpty(user.getPicture())) {
                        long startTime = System.currentTimeMillis();
                        // The server picture gets the same PHOTO_SIZE square and corner radius as
                        // a freshly picked photo, so both look alike.
                        ImageDownloader.RoundedCornerBitmapWithShadowProcessor imageProcessor = new ImageDownloader.RoundedCornerBitmapWithShadowProcessor(user.getPicture(), PHOTO_SIZE, PHOTO_SIZE, photoBorderRadius, 0);
                        App.getImageDownloader().download(user.getPicture(), photoImageView, imageProcessor);
                        findViewById(R.id.photoHintLabel).setVisibility(View.GONE);
                        logger.debug("download picture: " + (System.currentTimeMillis() - startTime) + "ms");
                    }
                }
            }
        }

    }

    /**
     * Turns the photo chooser's result intent into a preview bitmap and an upload bitmap.
     */
    private class LoadUserPhotoTask extends AsyncTask<Intent, Void, Bitmap> {

        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(UserInfoActivity.this, "", UserInfoActivity.this.getString(R.string.receiving_data, true));
        }

        @Override
        protected Bitmap doInBackground(Intent... params) {
            Bitmap resultBitmap = null;
            Intent data = params[0];
            try {
                // A non-null intent is a gallery result: a Bitmap in the "data" extra is used as
                // is, otherwise the content URI is decoded, resampled to PHOTO_SIZE. A null intent
                // means the camera wrote to capturedImageURI.
                if (data != null) { // photo from gallery
                    if (data.hasExtra("data") && data.getParcelableExtra("data") instanceof Bitmap) {
                        resultBitmap = (Bitmap) data.getParcelableExtra("data");
                    } else {
                        resultBitmap = ImageUtils.decodeResampled(UserInfoActivity.this, data.getData(), PHOTO_SIZE);
                    }
                } else { // photo from camera
                    resultBitmap = ImageUtils.decodeResampled(UserInfoActivity.this, capturedImageURI, PHOTO_SIZE);
                }
                // The square crop is kept for upload; the rounded, shadowed copy assigned next is
                // only for display.
                newPhotoBitmap = ImageUtils.getCroppedToSquareBitmap(resultBitmap);
                resultBitmap = ImageUtils.getResizedRoundedCornerWithShadowBitmap(newPhotoBitmap, PHOTO_SIZE, PHOTO_SIZE, photoBorderRadius, 0);
            } catch (Exception e) {
                // Failures are logged and sent to ACRA; if no bitmap was produced, onPostExecute
                // shows an error message.
                String msg = "Error dispatching file " + capturedImageURI + ", data: " + data;
                logger.error(msg, e);
                AndroidUtils.sendACRALog(msg, e);
            } finally {
                // The capture entry is deleted whether or not decoding succeeded, and also after a
                // gallery pick, because the URI is reserved whenever the chooser opens.
                if (capturedImageURI != null) {
                    getContentResolver().delete(capturedImageURI, null, null);
                }
            }
            return resultBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (!isFinishing()) {
                try {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    dialog = null;
                }
                // A null bitmap means decoding or processing failed before producing a result.
                if (bitmap == null) {
                    Toast.makeText(UserInfoActivity.this, R.string.error_message, Toast.LENGTH_LONG).show();
                } else {
                    photoImageView.setImageBitmap(bitmap);
                    findViewById(R.id.photoHintLabel).setVisibility(View.GONE);
                }
            }
        }
    }

    private final View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An empty name is rejected with a short message and no request is sent.
            if (Utils.isEmpty(nameEditField.getText())) {
                Toast.makeText(UserInfoActivity.this, R.string.user_info_missing_name, Toast.LENGTH_SHORT).show();
            } else {
                new SaveUserTask().execute((Void) null);
            }
        }
    };

    private final View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            close();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_settings);

        // scale the photo corner radius from view size to bitmap size
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float photoViewSize = getResources().getDimension(R.dimen.user_info_photo_size);
        // Worked example: with density 2.0 and a photo view dimension of 240px, the radius is 1.5
        // * 2 * 2.0 * (480 / 240) = 12 bitmap pixels. PHOTO_SIZE / photoViewSize is a float division,
        // so the ratio keeps its fraction until the final int cast.
        photoBorderRadius = (int) (1.5f * 2 * metrics.density * (PHOTO_SIZE / photoViewSize));

        photoImageView = (ImageView) findViewById(R.id.photo);
        nameEditField = (EditText) findViewById(R.id.nameField);
        saveButton = (Button) findViewById(R.id.save);
        closeButton = findViewById(R.id.closeButton);

        // No stored user name marks the first run: the button reads "continue", the close button
        // is hidden and the name is prefilled from the phone profile when one exists.
        if (Settings.getInstance().getUserName() == null) {
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            saveButton.setText(R.string.user_info_continue);
            closeButton.setVisibility(View.GONE);
            // prefill user name
            String profileName = PhoneDataMgr.getInstance(this).getProfileName();
            if (profileName != null) {
                nameEditField.setText(profileName);
            }
        } else {
            // Returning users get the vertical open animation instead of the sideways one.
            overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_top);
        }
        closeButton.setOnClickListener(closeListener);
        saveButton.setOnClickListener(saveListener);

        // Each social button opens its connect page through openConnectUrl, which also closes this
        // screen.
        findViewById(R.id.vkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openConnectUrl(R.string.connect_vk_url);
            }
        });
        findViewById(R.id.fbButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openConnectUrl(R.string.connect_fb_url);
            }
        });
        findViewById(R.id.gpButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openConnectUrl(R.string.connect_gp_url);
            }
        });

        findViewById(R.id.photoBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ChoosePhotoDialogBuilder dialogBuilder = new ChoosePhotoDialogBuilder(UserInfoActivity.this);
                    // The capture URI is taken before the dialog shows so it is already set when a
                    // camera result arrives; any failure here is only logged and no chooser
                    // appears.
                    capturedImageURI = dialogBuilder.getCaptureUri();
                    final AlertDialog dialog = dialogBuilder.create();
                    if (dialog != null) {
                        dialog.show();
                    }
                } catch (Exception e) {
                    logger.error("", e);
                }
            }
        });

        // User data is fetched on every creation, recreation included.
        new LoadUserInfoTask().execute((Void) null);
    }

    private void openConnectUrl(int urlId) {
        // The access token is passed, URL-encoded, as a query parameter of the browser URL, and
        // this activity finishes once the browser is launched.
        String url = getString(urlId) + "?source=app&accessToken=" + Uri.encode(Settings.getInstance().getAccessToken());
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        browse.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(browse);
        finish();
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set in both branches before leaving.
        setResult(Activity.RESULT_OK);
        if (getIntent().getAction() != null) {
            // started by an intent action: move task into background
            moveTaskToBack(true);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        // Sets the exit animation each time the activity pauses.
        overridePendingTransition(R.anim.in_from_top, R.anim.out_to_bottom);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when set, so a camera result delivered after recreation can still locate its
        // file.
        if (capturedImageURI != null) {
            outState.putString(EXTRA_CAPTURED_IMAGE_URI, capturedImageURI.toString());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The key is present only when a capture URI existed at save time.
        if (savedInstanceState.containsKey(EXTRA_CAPTURED_IMAGE_URI)) {
            capturedImageURI = Uri.parse(savedInstanceState.getString(EXTRA_CAPTURED_IMAGE_URI));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are ignored, even when successful.
        if (resultCode == RESULT_OK) {
            // Only SELECT_PHOTO_REQUEST_CODE starts photo loading. Other successful results are ignored.
            if (requestCode == ChoosePhotoDialogBuilder.SELECT_PHOTO_REQUEST_CODE) {
                new LoadUserPhotoTask().execute(data);
            }
        } else {
            // On a cancelled or failed result the reserved capture entry is removed.
            if (capturedImageURI != null) {
                getContentResolver().delete(capturedImageURI, null, null);
            }
        }
    }

    /**
     * Mirrors onBackPressed but always calls finish(); super.onBackPressed() is Activity's own
     * handler, so RESULT_OK must be set here first.
     */
    private void close() {
        setResult(Activity.RESULT_OK);
        if (getIntent().getAction() != null) {
            // started by an intent action: move task into background
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
        finish();
    }

}
