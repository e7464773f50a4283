package ru.priveza.asynctask.contact;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Pair;
import android.widget.Toast;

import com.obtevex.Utils;
import com.obtevex.android.AndroidUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.dao.Settings;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.dao.api.exception.ApiIOException;
import ru.priveza.dao.api.exception.ApiInvalidParamException;
import ru.priveza.dao.api.exception.ApiNoConnectionException;
import ru.priveza.model.ContactInfo;
import ru.priveza.ui.activity.ContactActivity;

/**
 * Adds one contact from a (msisdn, name) pair. The background step returns either the added
 * ContactInfo or the ApiException it caught, and onPostExecute branches on which of the two it
 * got.
 */
public class AddContactTask extends AsyncTask<Pair<String,String>, Void, Object> {
  protected static Logger logger = LoggerFactory.getLogger("GS.AddContactTask");
  Activity activity;
  ProgressDialog progressDialog;
  String msisdn;

  public AddContactTask (Activity activity) {
    this.activity = activity;
  }

  @Override
  protected void onPreExecute () {
    progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.contacts_adding));
  }

  protected Object doInBackground (Pair<String,String>... contact) {
    Object o = null;
    try {
      msisdn = contact[0].first;
      String name = contact[0].second;
      // An empty name falls back to the number, so the contact is never sent with a blank name.
      if (Utils.isEmpty(name)) name = msisdn;
      o = App.getApiMgr(activity).addContact(msisdn, name);
    } catch (ApiException e) {
      logger.error(e.getMessage());
      o = e;
    }
    return o;
  }

  @Override
  protected void onPostExecute (Object res) {
    // Returns before touching the dialog or the activity once the activity is finishing or the
    // task was cancelled.
    if (activity.isFinishing() || isCancelled()) return;
    try {
      if (progressDialog != null) progressDialog.dismiss();
    } catch (Exception e) {
      logger.error("", e);
    }
    if (res != null && res instanceof ApiException) { // error
      ApiException e  = (ApiException)res;
      if (e instanceof ApiNoConnectionException)
        Toast.makeText(activity, R.string.error_no_internet, Toast.LENGTH_LONG).show();
      else if (e instanceof ApiIOException)
        Toast.makeText(activity, R.string.error_io, Toast.LENGTH_LONG).show();
      else if (e instanceof ApiInvalidParamException){
        Toast.makeText(activity, R.string.contacts_adding_missing_number, Toast.LENGTH_LONG).show();
        // msisdn was stored in a field during doInBackground so it can be attached to this report.
        AndroidUtils.sendACRALog(e.getMessage() + "(msisdn:" + msisdn + ")");
      }else {
        Toast.makeText(activity, R.string.error_message, Toast.LENGTH_LONG).show();
        AndroidUtils.sendACRALog(e);
      }
    } else {
      // Any result that is not an ApiException is treated as the added ContactInfo.
      ContactInfo contact = (ContactInfo)res;
      logger.debug("contact added: " + contact);
      Settings.getInstance().updateLastActionTime();
      App.getAppCache(activity).putContact(contact);
      Intent intent = new Intent(activity, ContactActivity.class);
      intent.putExtra("contactId", contact.getId());
      activity.startActivity(intent);
      activity.finish();
    }
  }
}
