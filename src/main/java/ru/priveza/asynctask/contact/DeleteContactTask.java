/*
 * Asks the user to confirm a deletion, then deletes the contact on the server and refreshes the
 * cached contact list. showDialog builds the confirmation dialog, and its OK button starts a new
 * task with the contact id. doInBackground checks connectivity, deletes the contact and reloads
 * all contacts into AppCache. It returns null on success or the caught ApiException. onPostExecute
 * dismisses the progress dialog, shows a toast for the error kind, then either notifies the
 * listener or reopens ContactListActivity and finishes the current activity.
 */
package ru.priveza.asynctask.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import ru.priveza.utils.AndroidUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.asynctask.listener.TaskResultListener;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.dao.api.exception.ApiIOException;
import ru.priveza.dao.api.exception.ApiNoConnectionException;
import ru.priveza.ui.activity.ContactListActivity;

public class DeleteContactTask extends AsyncTask<Integer, Void, Object> {
  protected static Logger logger = LoggerFactory.getLogger("GS");
  Activity activity;
  ProgressDialog progressDialog;
  TaskResultListener listener;

  public DeleteContactTask (Activity activity) {
    this.activity = activity;
  }

  /**
   * With a listener the task reports to it instead of reopening the contact list.
   */
  public DeleteContactTask (Activity activity, TaskResultListener listener) {
    this(activity);
    this.listener = listener;
  }

  @Override
  protected void onPreExecute () {
    progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.contacts_deleting));
  }

  /**
   * Same as the overload below, but with no listener, so success reopens the contact list.
   */
  public static void showDialog(final Activity activity, final int contactId) {
    showDialog(activity, contactId, null);
  }

  public static void showDialog(final Activity activity, final int contactId, final TaskResultListener listener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage(R.string.confirm_contact_delete)
        .setTitle(android.R.string.dialog_alert_title)
        .setCancelable(true)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            // Each OK click creates a fresh task, because an AsyncTask instance can be executed
            // only once.
            new DeleteContactTask(activity, listener).execute(contactId);
          }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });
    AlertDialog alert = builder.create();
    alert.show();
  }

  protected Object doInBackground (Integer... contactId) {
    Object res = null;
    try {
      // Missing connectivity is raised as ApiNoConnectionException, so it reaches the same error
      // branch as server failures.
      if(!AndroidUtils.hasInternetConnection(activity))throw new ApiNoConnectionException();
      App.getApiMgr(activity).deleteContact(contactId[0]);
      // Runs only if the delete succeeded; a failing delete leaves the cache as it was.
      App.getAppCache(activity).putContacts(App.getApiMgr(activity).getContacts());
    } catch (ApiException e) {
      logger.error("", e);
      res = e;
    }
    // A null result means success.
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
      else if(e.getErrorCode() == ApiException.CANNOT_DELETE_LAST_OBJECT_ERROR_CODE) // can't delete last contact
        Toast.makeText(activity, R.string.contacts_cannot_delete_last, Toast.LENGTH_LONG).show();
      else
        AndroidUtils.sendACRALog(e);
      if (listener != null) listener.onError(e.getMessage());
    } else if (listener != null) {
      // Success carries no payload; the listener must read the refreshed cache itself.
      listener.onSuccess(null);
    } else {
      logger.debug("contact deleted...");
      Intent intent = new Intent(activity, ContactListActivity.class);
      activity.startActivity(intent);
      activity.finish();
    }
  }


}
