/*
 * Lets the user rename a contact through an edit dialog, then renames it on the server and
 * refreshes the cache. showDialog inflates the edit layout with the current name prefilled, and
 * its OK button passes the id as a string plus the typed text to a new task. doInBackground checks
 * connectivity, parses the id and keeps it and the name in fields. It calls the server only for a
 * nonzero id and a non-empty name. onPostExecute shows error toasts, or updates the cached
 * contact's name and then either hands it to the listener or reopens ContactListActivity.
 */
package ru.priveza.asynctask.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import ru.priveza.utils.Utils;
import ru.priveza.utils.AndroidUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.asynctask.listener.TaskResultListener;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.dao.api.exception.ApiIOException;
import ru.priveza.dao.api.exception.ApiNoConnectionException;
import ru.priveza.model.ContactInfo;
import ru.priveza.ui.activity.ContactListActivity;

public class RenameContactTask extends AsyncTask<String, Void, Object> {
  protected static Logger logger = LoggerFactory.getLogger("GS");
  Activity activity;
  ProgressDialog progressDialog;
  /**
   * Both fields are set in doInBackground and read in onPostExecute to tell whether a rename was
   * actually sent.
   */
  int contactId;
  String name;
  TaskResultListener listener;

  public RenameContactTask (Activity activity) {
    this.activity = activity;
  }

  /**
   * With a listener the task reports to it instead of reopening the contact list.
   */
  public RenameContactTask (Activity activity, TaskResultListener listener) {
    this(activity);
    this.listener = listener;
  }

  @Override
  protected void onPreExecute () {
    progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.contacts_loading));
  }

  public static void showDialog(final Activity activity, final int contactId, String contactName) {
    showDialog(activity, contactId, contactName, null);
  }

  public static void showDialog(final Activity activity, final int contactId, String contactName, final TaskResultListener listener) {
    LayoutInflater factory = activity.getLayoutInflater();
    final View contactEdit = factory.inflate(R.layout.contact_edit, null);
    final EditText contactNameEditField = (EditText)contactEdit.findViewById(R.id.contactName);
    contactNameEditField.setText(contactName);
    // Puts the cursor after the prefilled name; for "Home" the selection is 4.
    contactNameEditField.setSelection(contactNameEditField.getText().length());
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setCancelable(true)
        .setTitle(R.string.contact)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            // The id travels as a string because the task's parameters are Strings, and
            // doInBackground parses it back with Utils.toInt.
            new RenameContactTask(activity, listener).execute("" + contactId, contactNameEditField.getText().toString());
          }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        })
        .setView(contactEdit);
    AlertDialog alert = builder.create();
    alert.show();
  }

  protected Object doInBackground (String... params) {
    Object res = null;
    try {
      // Thrown before the fields are set, so on this path contactId stays 0, but the error branch
      // handles it first anyway.
      if(!AndroidUtils.hasInternetConnection(activity))throw new ApiNoConnectionException();
      // If the id is 0 or the name is empty, the server call is skipped, and onPostExecute reports
      // nothing.
      contactId = Utils.toInt(params[0], 0);
      name = params[1];
      if (contactId != 0 && !Utils.isEmpty(name)) {
        App.getApiMgr(activity).renameContact(contactId, name);
        // The whole contact list is reloaded from the server after the rename, not just the
        // renamed entry.
        App.getAppCache(activity).putContacts(App.getApiMgr(activity).getContacts());
      }
    } catch (ApiException e) {
      logger.error("", e);
      res = e;
    }
    return res;
  }

  @Override
  protected void onPostExecute (Object res) {
    if (activity.isFinishing() || isCancelled()) return;
    try {
      if (progressDialog != null) progressDialog.dismiss();
    } catch (Exception e) {
      logger.error("", e);
    }
    if (res != null && res instanceof ApiException) { // error
      ApiException e = (ApiException)res;
      if (e instanceof ApiNoConnectionException)
        Toast.makeText(activity, R.string.error_no_internet, Toast.LENGTH_LONG).show();
      else if (e instanceof ApiIOException)
        Toast.makeText(activity, R.string.error_io, Toast.LENGTH_LONG).show();
      else
        AndroidUtils.sendACRALog(e);
      if (listener != null) listener.onError(e.getMessage());
    } else if (contactId != 0 && !Utils.isEmpty(name)) {
      logger.debug("contact renamed...");
      // The cached copy is renamed locally as well; if the contact is not in the cache, the
      // listener receives null.
      ContactInfo contact = App.getAppCache(activity).getContact(contactId);
      if (contact != null) contact.setName(name);
      Toast.makeText(activity, R.string.contacts_renamed, Toast.LENGTH_LONG).show();
      if (listener != null) {
        listener.onSuccess(contact);
        // Returning here skips the navigation below, so with a listener the current activity stays
        // open.
        return;
      }
      Intent intent = new Intent(activity, ContactListActivity.class);
      activity.startActivity(intent);
      activity.finish();
    }
  }


}
