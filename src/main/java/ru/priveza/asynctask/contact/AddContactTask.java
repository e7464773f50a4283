/*
 * Adds a contact on the server in the background while a progress dialog is shown, then reports
 * the outcome on the UI thread. doInBackground puts either the server's result or the caught
 * ApiException into one Object, and onPostExecute branches on its runtime type. With a listener,
 * the result is replaced by a list that holds the added contact first and then the other contacts.
 * Without one, the added contact is cached and MainActivity is opened on it. msisdn is kept in a
 * field so the error report in onPostExecute can include it.
 */
package ru.priveza.asynctask.contact;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Pair;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.priveza.utils.Utils;
import ru.priveza.utils.AndroidUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.asynctask.listener.TaskResultListener;
import ru.priveza.dao.Settings;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.dao.api.exception.ApiIOException;
import ru.priveza.dao.api.exception.ApiInvalidParamException;
import ru.priveza.dao.api.exception.ApiNoConnectionException;
import ru.priveza.model.ContactInfo;
import ru.priveza.ui.activity.MainActivity;

public class AddContactTask extends AsyncTask<Pair<String,String>, Void, Object> {
  protected static Logger logger = LoggerFactory.getLogger("GS.AddContactTask");
  Activity activity;
  ProgressDialog progressDialog;
  /**
   * Written in doInBackground and read in onPostExecute, where it is appended to the
   * invalid-parameter log.
   */
  String msisdn;
  TaskResultListener<List<ContactInfo>> listener;

  public AddContactTask (Activity activity) {
    this.activity = activity;
  }

  /**
   * The listener gets the user's contacts with the added one first, or the error's message.
   */
  public AddContactTask (Activity activity, TaskResultListener<List<ContactInfo>> listener) {
    this(activity);
    this.listener = listener;
  }

  @Override
  protected void onPreExecute () {
    progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.contacts_adding));
  }

  protected Object doInBackground (Pair<String,String>... contact) {
    Object result = null;
    try {
      // Only the first pair is used; it holds the number and the display name.
      msisdn = contact[0].first;
      String name = contact[0].second;
      // An empty name falls back to the number, so ("123", "") is sent as number "123" with name
      // "123".
      if (Utils.isEmpty(name)) name = msisdn;
      result = App.getApiMgr(activity).addContact(msisdn, name);
      if (listener != null) {
        // On this path the result is always reshaped into a list, so the cast only has to hold
        // here.
        ContactInfo added = (ContactInfo) result;
        List<ContactInfo> contacts = new ArrayList<ContactInfo>();
        contacts.add(added);
        for (ContactInfo c : App.getApiMgr(activity).getContacts()) {
          // Contacts are compared by id, so the added one is not listed twice and stays at index
          // 0.
          if (c.getId() != added.getId()) contacts.add(c);
        }
        result = contacts;
      }
    } catch (ApiException e) {
      logger.error(e.getMessage());
      result = e;
    }
    return result;
  }

  @Override
  protected void onPostExecute (Object res) {
    // When the activity is finishing or the task was cancelled, nothing further happens, and the
    // listener is not called either.
    if (activity.isFinishing() || isCancelled()) return;
    try {
      if (progressDialog != null) progressDialog.dismiss();
    } catch (Exception e) {
      logger.error("", e);
    }
    // The first matching subtype decides the toast; only invalid-parameter and unclassified errors
    // are sent as ACRA logs.
    if (res != null && res instanceof ApiException) { // error
      ApiException e  = (ApiException)res;
      if (e instanceof ApiNoConnectionException)
        Toast.makeText(activity, R.string.error_no_internet, Toast.LENGTH_LONG).show();
      else if (e instanceof ApiIOException)
        Toast.makeText(activity, R.string.error_io, Toast.LENGTH_LONG).show();
      else if (e instanceof ApiInvalidParamException){
        Toast.makeText(activity, R.string.contacts_adding_missing_number, Toast.LENGTH_LONG).show();
        AndroidUtils.sendACRALog(e.getMessage() + "(msisdn:" + msisdn + ")");
      }else {
        Toast.makeText(activity, R.string.error_message, Toast.LENGTH_LONG).show();
        AndroidUtils.sendACRALog(e);
      }
      if (listener != null) listener.onError(e.getMessage());
    } else if (listener != null) {
      // The cast matches doInBackground, which returns a list whenever a listener is set.
      listener.onSuccess((List<ContactInfo>) res);
    } else {
      // Without a listener, res is still the ContactInfo returned by addContact.
      ContactInfo contact = (ContactInfo)res;
      logger.debug("contact added: " + contact);
      // Updates the last action time, which PeriodicalCheckEventsTask compares with the last
      // notification time.
      Settings.getInstance().updateLastActionTime();
      App.getAppCache(activity).putContact(contact);
      Intent intent = new Intent(activity, MainActivity.class);
      intent.putExtra("contactId", contact.getId());
      activity.startActivity(intent);
      activity.finish();
    }
  }
}
