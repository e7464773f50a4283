/*
 * Builds a dialog that lets the user take a new photo with any camera app or pick an existing
 * image from any app that offers image content. The constructor reserves an empty MediaStore image
 * row, and its Uri is handed to camera apps as their output location. create() lists one entry per
 * matching activity and starts the chosen one with SELECT_PHOTO_REQUEST_CODE. The calling activity
 * then receives the result, and for a camera shot it reads the image from getCaptureUri().
 */
package ru.priveza.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import ru.priveza.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.R;

public class ChoosePhotoDialogBuilder {

    // ==== SETTINGs =======================================================================================================================================================
    public static final int SELECT_PHOTO_REQUEST_CODE = 3;

    // ==== STATIC =========================================================================================================================================================
    protected final static Logger logger = LoggerFactory.getLogger("GS");

    private static final String TEMP_FILE_NAME = "temp_photo.jpg";

    // ==== FIELDS =========================================================================================================================================================
    Uri capturedImageURI;
    /**
     * Values shared by every reserved row; only the title is set.
     */
    private static final ContentValues CONTENT_VALUES = new ContentValues();

    static {
        CONTENT_VALUES.put(MediaStore.Images.Media.TITLE, TEMP_FILE_NAME);
    }

    Activity context;

    // ==== CONSTRUCTORS ===================================================================================================================================================
    public ChoosePhotoDialogBuilder(Activity context) {
        this.context = context;
        // Each builder reserves its own row up front. insert can return null, and then camera apps
        // get no output location.
        capturedImageURI = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, CONTENT_VALUES);
    }

    // ==== GETTERS ========================================================================================================================================================

    public Uri getCaptureUri() {
        return capturedImageURI;
    }

    // ==== OTHER METHODS ==================================================================================================================================================

    public AlertDialog create() {
        // Stays null if building fails, so callers get null instead of an exception.
        AlertDialog alertDialog = null;
        try {
            final List<Intent> intents = new ArrayList<Intent>();
            final List<String> names = new ArrayList<String>();

            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (capturedImageURI != null) {
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageURI);
            }
            final PackageManager packageManager = context.getPackageManager();
            // One entry per camera activity that handles the capture. Each copy is pinned to its
            // activity with setComponent, so starting it shows no system chooser.
            final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
            for (ResolveInfo res : listCam) {
                final Intent intent = new Intent(captureIntent);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                CharSequence cs = res.loadLabel(packageManager);
                // A null label skips the entry in both lists together, so the two lists stay the
                // same length.
                if (cs != null) {
                    // Intents are kept in the order of names, so two apps with the same label each
                    // launch their own.
                    intents.add(intent);
                    names.add(cs.toString());
                }
            }

            final Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
            pickIntent.setType("image/*");
            // Second group: activities that return image content, listed after the camera entries.
            final List<ResolveInfo> listPick = packageManager.queryIntentActivities(pickIntent, 0);
            for (ResolveInfo res : listPick) {
                final Intent intent = new Intent(pickIntent);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

                CharSequence cs = res.loadLabel(packageManager);
                if (cs != null) {
                    intents.add(intent);
                    names.add(cs.toString());
                }
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle(R.string.user_info_select_photo);
            builder.setCancelable(true);

            builder.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // The item index follows the order of names, which matches the list given to
                    // setItems and the list of intents.
                    Intent intent = intents.get(item);
                    context.startActivityForResult(intent, SELECT_PHOTO_REQUEST_CODE);
                }
            });

            // Calls cancel() rather than dismiss(), so the cancel listener below also runs and
            // removes the reserved row.
            builder.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            // Cancelled, nothing will be captured: the empty row inserted for the camera goes.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Choosing an item dismisses the dialog without cancelling it, so after a
                    // choice the row is kept for the camera to fill.
                    if (capturedImageURI != null) context.getContentResolver().delete(capturedImageURI, null, null);
                }
            });
            alertDialog = builder.create();
        } catch (Exception e) {
            logger.error("Choose Photo dialog error", e);
            // Failures are logged locally and also reported through AndroidUtils.sendACRALog
            // before null is returned.
            AndroidUtils.sendACRALog("Choose Photo dialog error", e);
        }
        return alertDialog;
    }
}
