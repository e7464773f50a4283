/*
 * Builds three alert dialogs for an activity; only the robot-info dialog reads the contact given
 * to setContact. Callers show the returned Dialog themselves.
 */
package ru.priveza.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import ru.priveza.R;
import ru.priveza.model.ContactInfo;
import ru.priveza.utils.CalendarUtil;

/**
 * The contact page's dialogs: robot info, a contact without the app, and the confirmation of a
 * send at night or in the morning.
 */
public class ContactActivityDialogBuilder {

    private final Activity context;
    /**
     * May be null; the robot-info dialog then has no title and an empty name in its text.
     */
    private ContactInfo contact;

    public ContactActivityDialogBuilder(Activity context) {
        this.context = context;
    }

    public void setContact(ContactInfo contact) {
        this.contact = contact;
    }

    public Dialog createRobotInfoDialog() {
        return new AlertDialog.Builder(context)
                .setTitle(contact != null ? contact.getName() : null)
                .setMessage(context.getString(R.string.robot_info_text, contact != null ? contact.getShortName() : ""))
                .setCancelable(true)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    public Dialog createNoDeviceDialog() {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.contact_invite_title)
                .setMessage(R.string.contact_no_device_text)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    public Dialog createConfirmSendDialog(DialogInterface.OnClickListener sendListener) {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.send_confirm)
                .setMessage(CalendarUtil.isNightTime()
                        ? R.string.contact_already_sleep : R.string.contact_still_sleep)
                .setCancelable(true)
                .setPositiveButton(R.string.contact_send_anyway, sendListener)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
