/*
 * Shows the user's contact list in a fragment. It also serves as a launcher for adding, inviting,
 * places, feedback, settings and the other menu screens. Contacts are read from the app cache and
 * handed to a ContactListAdapter, and UpdateContactListTask reloads them from the server when
 * needUpdate reports the cache as stale. Picking a phone contact runs AddContactTask, and renaming
 * or deleting through the context menu reruns the update task on success. The services are set in
 * onActivityCreated and the activity manager in onAttach, so every list update depends on both
 * having run.
 */
package ru.priveza.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.asynctask.contact.AddContactTask;
import ru.priveza.asynctask.contact.DeleteContactTask;
import ru.priveza.asynctask.contact.RenameContactTask;
import ru.priveza.asynctask.listener.TaskResultListener;
import ru.priveza.dao.AppCache;
import ru.priveza.dao.Settings;
import ru.priveza.dao.api.ApiMgr;
import ru.priveza.dao.api.exception.ApiAuthException;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.dao.api.exception.ApiIOException;
import ru.priveza.dao.api.exception.ApiNoConnectionException;
import ru.priveza.model.ContactInfo;
import ru.priveza.phone.PhoneDataMgr;
import ru.priveza.ui.MainActivityManager;
import ru.priveza.ui.activity.AboutActivity;
import ru.priveza.ui.activity.MarkListActivity;
import ru.priveza.ui.activity.MyPlacemarksActivity;
import ru.priveza.ui.activity.SettingsActivity;
import ru.priveza.ui.activity.UserInfoActivity;
import ru.priveza.ui.adapter.ContactListAdapter;
import ru.priveza.ui.element.AutoReplyControl;
import ru.priveza.utils.AndroidUtils;

public class ContactListFragment extends Fragment {
    protected static Logger logger = LoggerFactory.getLogger("GS.ContactListFragment");
    /**
     * Holds the view that was last long-pressed, set in onCreateContextMenu; onContextItemSelected
     * reads the ContactInfo stored in its tag.
     */
    private View contextMenuView = null;
    /**
     * Request code for the phone-number picker, matched in onActivityResult; it differs from
     * EDIT_USER_INFO (3) so the two results can be told apart.
     */
    public static final int PICK_CONTACT = 2;
    /** SERVICE ***/
    private ApiMgr apiMgr;
    private AppCache appCache;
    private PhoneDataMgr phoneDataMgr;
    /** LISTENERS */
    private TaskResultListener contactModificationListener = new TaskResultListener() {
        @Override
        public void onSuccess(Object data) {
            new UpdateContactListTask().execute();
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(String error) {
        }
    };
    /** VIEW ***/
    private List<ContactInfo> contacts;
    /**
     * Replaced with a new adapter on each updateContactList call, and later updates go to
     * whichever adapter was created last.
     */
    private ContactListAdapter listAdapter;
    private AutoReplyControl autoReplyControl;
    private AlertDialog addContactDialog;

    /** ACTIVITIES **/
    private MainActivityManager manager;
    private final static int EDIT_USER_INFO = 3;

    public ContactListFragment() {
        // Needed so the host calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement MainActivityManager, or this cast throws
        // ClassCastException on attach.
        manager = (MainActivityManager)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.contact_list_fragment, container, false);

        result.findViewById(R.id.addContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picks from phone-number rows, so the returned URI names a single number, which
                // getPhoneContactByUri resolves in onActivityResult.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                startActivityForResult(intent, PICK_CONTACT);
            }
        });
        result.findViewById(R.id.invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_message_public));
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.settings_invite_via)));
            }
        });
        result.findViewById(R.id.places).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), MyPlacemarksActivity.class));
            }
        });
        result.findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.openSupport(getActivity(), "menu");
            }
        });
        result.findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
            }
        });

        // The warning marker is made visible only when the flag is set; otherwise it keeps the
        // layout's own visibility.
        if(Settings.getInstance().isSettingsWarning()) {
            result.findViewById(R.id.settingsWarn).setVisibility(View.VISIBLE);
        }

        // Whenever the auto-reply mode changes, the adapter is refilled from the cache; this uses
        // listAdapter, which updateContactList assigns from onActivityCreated.
        autoReplyControl = new AutoReplyControl(result.findViewById(R.id.autoreply), new Runnable() {
            @Override
            public void run() {
                logger.debug("onchanged autoreply mode");
                listAdapter.updateContacts(appCache.getContacts());
            }
        });
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        logger.debug("onResume");
        // Refreshes the auto-reply control on each resume; the control is created in onCreateView,
        // which runs before onResume.
        autoReplyControl.update();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        apiMgr = App.getApiMgr(getActivity());
        appCache = App.getAppCache(getActivity());
        phoneDataMgr = PhoneDataMgr.getInstance(getActivity());
        // Must come after the services are assigned above, because updateContactList and the task
        // read appCache, apiMgr and phoneDataMgr.
        updateContactList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contact_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        contextMenuView = v;
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.contact_list_context, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.settings:
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.add_contact:
                intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                startActivityForResult(intent, PICK_CONTACT);
                break;
            case R.id.marks:
                startActivity(new Intent(getActivity(), MarkListActivity.class));
                break;
            // EDIT_USER_INFO matches no case in onActivityResult, so returning from that screen
            // changes nothing here.
            case R.id.edit_user:
                startActivityForResult(new Intent(getActivity(), UserInfoActivity.class), EDIT_USER_INFO);
                break;
            case R.id.about:
                startActivity(new Intent(getActivity(), AboutActivity.class));
        }

        // Returns the superclass result even for items already handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {
            case (PICK_CONTACT):
                // A cancelled pick leaves the list as it was.
                if (resultCode == Activity.RESULT_OK) {
                    ContactInfo info = PhoneDataMgr.getInstance(getActivity().getApplicationContext()).getPhoneContactByUri(data.getData());
                    if (info == null) {
                        Toast.makeText(getActivity(), getString(R.string.error_common), Toast.LENGTH_LONG).show();
                    } else {
                        // The pair holds the picked number first and the name second. On success
                        // the cache takes the returned list, the last action time is refreshed,
                        // the view is rebuilt, and the first contact in that list is opened.
                        new AddContactTask(getActivity(), new TaskResultListener<List<ContactInfo>>() {
                            @Override
                            public void onSuccess(List<ContactInfo> contacts) {
                                if (addContactDialog != null) {
                                    addContactDialog.dismiss();
                                }
                                Settings.getInstance().updateLastActionTime();
                                App.getAppCache(getActivity()).putContacts(contacts);
                                updateContactList();
                                manager.openContact(contacts.get(0).getId());
                            }

                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onError(String error) {
                            }
                        }).execute(new Pair(info.getMsisdn(), info.getName()));
                    }
                }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        boolean result = true;
        // Relies on the long-pressed view carrying its ContactInfo as its tag.
        ContactInfo contact = (ContactInfo) contextMenuView.getTag();
        switch (aItem.getItemId()) {
            case R.id.contact_rename:
                RenameContactTask.showDialog(getActivity(), contact.getId(), contact.getName(), contactModificationListener);
                break;
            case R.id.contact_delete:
                DeleteContactTask.showDialog(getActivity(), contact.getId(), contactModificationListener);
                break;
            default:
                // Items this menu does not define go to the superclass, and its answer is
                // returned.
                result = super.onContextItemSelected(aItem);
        }
        return result;
    }

    public AutoReplyControl getAutoReplyControl() {
        return autoReplyControl;
    }

    public void updateContactList() {
        // Does nothing once the fragment is detached, because the add-contact callback can call
        // this after its activity is gone.
        if (getActivity() != null) {
            logger.debug("update contacts view");
            contacts = appCache.getContacts();
            // The adapter is rebuilt before the task starts so that the task's onPostExecute
            // updates this new adapter. execute runs onPreExecute at once on this thread, so with
            // no cached contacts the progress dialog appears before the cached branch below is
            // skipped.
            listAdapter = new ContactListAdapter(this, Settings.getInstance().getLastContactId());
            if (needUpdate()) {
                new UpdateContactListTask().execute();
            }
            if (contacts != null) {
                listAdapter.updateContacts(contacts);
            }
        }
    }

    /**
     * Reports a reload when a contacts sync is pending or an action came after the cache's contact
     * time. For example, an action at 500 against a cache time of 400 gives true, while equal
     * times give false.
     */
    private boolean needUpdate() {
        boolean result = true;
        if (Settings.getInstance().isNeedContactsSync()) {
            logger.debug("isNeedContactsSync");
        } else if (Settings.getInstance().getLastActionTime() > appCache.getContactsUpdateTime()) {
            logger.debug("was new action");
        } else {
            result = false;
        }
        return result;
    }

    /**
     * TASKS
     */

    public class UpdateContactListTask extends AsyncTask<Void, Void, Object> {
        /**
         * Created only when no contacts were cached, so it stays null otherwise.
         */
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            if (contacts == null) {
                logger.debug("not contacts in cache, update from server");
                progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.loading));
            }
            // Asks for contacts access with no callback; the sync branch in doInBackground runs
            // only when access has been recorded as granted.
            if (!Settings.getInstance().isHasContactsAccess()) {
                App.confirmContactsAccess(getActivity(), null);
            }
        }

        @Override
        protected Object doInBackground(Void... params) {
            Object result;
            try {
                // Uploads phone contacts only when a sync is pending and access is granted. The
                // sync time is recorded only after that call returns, so a failing call leaves the
                // sync pending.
                if (Settings.getInstance().isNeedContactsSync() && Settings.getInstance().isHasContactsAccess()) {
                    result = apiMgr.getContactsAndSync(phoneDataMgr.getContacts());
                    Settings.getInstance().setContactsSyncTime();
                } else {
                    result = apiMgr.getContacts();
                }
            } catch (ApiException ex) {
                logger.error("", ex);
                result = ex;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The dialog is closed before the activity check below, so it closes even when the
            // rest is skipped. Any error from dismissing is logged instead of thrown.
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception ex) {
                logger.error("", ex);
            }

            // The task can finish after the fragment has left its activity, so beyond the dialog
            // nothing touches the UI in that case.
            if (getActivity() == null || getActivity().isFinishing() || isCancelled()) {
                return;
            }

            // A list result replaces the field, is stored in the cache and is pushed to the
            // current adapter.
            if (result instanceof List) {
                contacts = (List) result;
                appCache.putContacts(contacts);
                logger.debug("loaded contacts, size " + contacts.size());
                listAdapter.updateContacts(contacts);
            } else if (result instanceof ApiException) {
                ApiException ex = (ApiException) result;
                // A rejected login clears the session and sends the user to the start screen.
                if (ex instanceof ApiAuthException) {
                    Toast.makeText(getActivity(), R.string.error_auth, Toast.LENGTH_LONG).show();
                    Settings.getInstance().logout();
                    manager.openStartActivity();
                } else if (ex instanceof ApiNoConnectionException || ex instanceof ApiIOException) {
                    // Network failures show a toast only when nothing is cached, so an existing
                    // list stays on screen without a message.
                    if (contacts == null) {
                        Toast.makeText(getActivity(), R.string.error_no_internet, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Any other API error is passed to the crash-report log without notifying the
                    // user.
                    AndroidUtils.sendACRALog(ex);
                }
            }
        }
    }
}
