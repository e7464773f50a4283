/*
 * Shows a single contact's screen. The contact and its history come from AppCache first and are
 * then refreshed through LoadContactTask, ManualCheckEventsTask or LoadHistoryTask. Their
 * listeners write the results back into the shared contact and history fields and then call
 * updateHistory, which rebuilds the rows inside activityRootView. Check-ins and requests run
 * through one SendMessageTask held in sendMessageTask, which also serves as a busy flag: the send
 * buttons ignore clicks while it is set, and SendMessageListener clears it when the send finishes,
 * is cancelled or fails. The lifecycle order matters: onAttach captures the manager, onCreateView
 * inflates rootView, onActivityCreated builds the helpers that need the activity, onResume shows
 * the contact named in the activity intent and registers LocalPushReceiver, and onPause
 * unregisters it.
 */
package ru.priveza.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.AppUpdateHelper;
import ru.priveza.R;
import ru.priveza.asynctask.contact.DeleteHistoryItemTask;
import ru.priveza.asynctask.contact.LoadContactTask;
import ru.priveza.asynctask.contact.LoadHistoryTask;
import ru.priveza.asynctask.contact.ManualCheckEventsTask;
import ru.priveza.asynctask.contact.MessagePackage;
import ru.priveza.asynctask.contact.SendMessageBackgroundTask;
import ru.priveza.asynctask.contact.SendMessageTask;
import ru.priveza.asynctask.listener.SavePlaceListener;
import ru.priveza.asynctask.listener.TaskResultListener;
import ru.priveza.asynctask.place.QuickAccuracyLocationRequestTask;
import ru.priveza.dao.AppCache;
import ru.priveza.dao.AutoReplyMgr;
import ru.priveza.dao.PlacesMgr;
import ru.priveza.dao.Settings;
import ru.priveza.model.ContactInfo;
import ru.priveza.model.HistoryItem;
import ru.priveza.model.Live;
import ru.priveza.model.Position;
import ru.priveza.tracking.LiveHandler;
import ru.priveza.tracking.LocationMgr;
import ru.priveza.tracking.TrackingChannel;
import ru.priveza.ui.MainActivityManager;
import ru.priveza.ui.activity.CheckinActivity;
import ru.priveza.ui.activity.MainActivity;
import ru.priveza.ui.activity.WebViewActivity;
import ru.priveza.ui.adapter.ContactViewAdapter;
import ru.priveza.ui.anim.OpenScaler;
import ru.priveza.ui.anim.TextTypeAnimation;
import ru.priveza.ui.dialog.ChooseContactDialog;
import ru.priveza.ui.dialog.ContactActivityDialogBuilder;
import ru.priveza.ui.dialog.IMChooser;
import ru.priveza.ui.element.DirectionViewer;
import ru.priveza.ui.element.StatusBar;
import ru.priveza.utils.AndroidUtils;
import ru.priveza.utils.CalendarUtil;
import ru.priveza.utils.GA;
import ru.priveza.utils.GoogleLinkUtils;
import ru.priveza.utils.IntervalDateFormat;
import ru.priveza.utils.NavitelUtils;
import ru.priveza.utils.Utils;

public class ContactFragment extends Fragment {

    protected static final Logger logger = LoggerFactory.getLogger("GS.ContactFragment");

    /**
     * Int extra read from the activity intent in onResume. A missing value gives 0, and
     * showContact then skips the cache path and calls loadContact(0).
     */
    public static final String EXTRA_CONTACT_ID = "contactId";
    public static final String EXTRA_FROM_CHECKIN_FLAG = "fromCheckin";
    /**
     * One-shot boolean extra. onResume removes it from the intent before opening the check-in
     * screen, so a later resume does not open that screen again.
     */
    public static final String EXTRA_GOTO_CHECKIN = "gotoCheckin";

    private static final int SEND_DELAY = 2000;
    private static final int FAST_SEND_DURATION = 5000;
    private static final int MAX_PROGRESS_BAR = 100;
    /**
     * Inflated in onCreateView. Every view lookup in this fragment goes through it, so no method
     * that touches views may run before onCreateView.
     */
    private View rootView;

    /**
     * Holds the long-pressed history row between onCreateContextMenu and onContextItemSelected.
     * The row's tag is the HistoryItem that the chosen menu action works on.
     */
    private View contextMenuView = null;

    private SendMessageTask sendMessageTask;

    /**
     * Container for the history rows. updateHistory empties and refills it in list order, so child
     * 0 always shows history.get(0), the newest item.
     */
    private ViewGroup activityRootView;
    private DirectionViewer directionViewer;

    private MainActivityManager manager;

    private ContactInfo contact;
    /**
     * Newest-first list (needConfirmBeforeSend treats index 0 as the latest message). It is
     * replaced by cache reads, load results and send responses, and grown in place when an older
     * page is loaded.
     */
    private List<HistoryItem> history;

    private ContactViewAdapter viewAdapter;
    private AppCache appCache;

    private AutoReplyMgr autoReplyMgr;
    private ContactActivityDialogBuilder dialogBuilder;

    private LiveHandler liveHandler;
    /**
     * Registered in onResume and unregistered in onPause with the filter built in
     * onActivityCreated, so pushes are only handled while the screen is in the foreground.
     */
    private LocalPushReceiver pushReceiver;
    private IntentFilter pushReceiverFilter;
    private PlacesMgr placesMgr;

    /**
     * Pull down re-checks events and pull up loads older history. updateHistory decides which
     * directions are enabled.
     */
    private PullToRefreshScrollView scrollView;

    private StatusBar statusBar;

    public ContactFragment() {
        // Requesting an options menu here makes the framework call onCreateOptionsMenu and
        // onPrepareOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement MainActivityManager, or this cast throws
        // ClassCastException when the fragment is attached.
        manager = (MainActivityManager) activity;
    }

    /**
     * Returns true, consuming the back press, only when a send task exists and both the send panel
     * and its cancel button are visible. In that case it marks the task as cancelled by the user
     * rather than leaving the screen. Otherwise it returns false so the activity handles back
     * normally.
     */
    public boolean onBackPressed() {
        boolean sending = rootView.findViewById(R.id.sendPanel).getVisibility() == View.VISIBLE;
        boolean cancelVisible =
                rootView.findViewById(R.id.cancelSendButton).getVisibility() == View.VISIBLE;

        if (sendMessageTask != null && sending && cancelVisible) {
            sendMessageTask.setUserCanceled(true);
            return true;
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.contact_fragment, container, false);
        activityRootView = (ViewGroup) rootView.findViewById(R.id.contactRootView);

        final SlidingDrawer slidingDrawer = (SlidingDrawer) rootView.findViewById(R.id.slidingDrawer);

        scrollView = (PullToRefreshScrollView) rootView.findViewById(R.id.pull_refresh_scrollview);

        // Once opened, the drawer is locked and the activity is told to lock as well, so the
        // drawer cannot be dragged shut. The sendView click below is the only path back, and it
        // releases both locks before closing.
        slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                slidingDrawer.lock();
                manager.lockContactActivity(true);
            }
        });

        rootView.findViewById(R.id.sendView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingDrawer.unlock();
                slidingDrawer.animateClose();
                manager.lockContactActivity(false);
            }
        });

        //Contacts button
        rootView.findViewById(R.id.contactsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manager.toggleContactList();
            }
        });

        //Checkin button
        rootView.findViewById(R.id.checkinButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sendMessageTask == null) {
                    openCheckinActivity(null);
                }
            }
        });

        //"I'm here" button
        rootView.findViewById(R.id.imHere).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sendMessageTask == null) {
                    openCheckinActivity(null);
                }
            }
        });

        //Request button
        rootView.findViewById(R.id.requestButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null position passed to SendMessageTask in sendRequest marks the message as a
                // location request rather than a check-in.
                if (sendMessageTask == null) {
                    sendRequest();
                }
            }
        });

        //Settings button
        rootView.findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The contact's settings page gets the access token appended as an extra query
                // parameter only when the URL does not already mention it. For example, "…?id=5"
                // becomes "…?id=5&accessToken=" followed by the token.
                String url = contact != null ? contact.getSettingsPage() : null;
                if (url != null) {
                    if (!url.contains("accessToken")) {
                        String accessToken =
                                "&accessToken=" + Settings.getInstance().getAccessToken();
                        url = url + accessToken;
                    }
                    if (contact != null) {
                        Intent intent = new Intent(getActivity(), WebViewActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("hor_transition", true);
                        intent.putExtra("title", contact.getName());
                        startActivity(intent);
                        GA.Main.sendView("App Settings");
                    }
                }
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Start time for the debug log at the end of this method, which reports how long the setup
        // took.
        long startTime = System.currentTimeMillis();

        // These helpers need the activity or its application, which is why they are built here
        // rather than in the constructor.
        placesMgr = ((App) getActivity().getApplicationContext()).getPlacesMgr();
        appCache = App.getAppCache(getActivity());
        viewAdapter = new ContactViewAdapter(this, getActivity());
        autoReplyMgr = new AutoReplyMgr(getActivity());
        statusBar = new StatusBar(getActivity(), rootView);
        dialogBuilder = new ContactActivityDialogBuilder(getActivity());

        liveHandler = ((App) getActivity().getApplicationContext()).getLiveHandler();

        ((App) getActivity().getApplication()).checkGCMRegistration();

        AppUpdateHelper.getInstance(getActivity()).checkForUpdate();

        // The receiver listens for three app actions at priority 0. Its abortBroadcast calls stop
        // an ordered broadcast of these actions from reaching lower-priority receivers.
        pushReceiver = new LocalPushReceiver();
        pushReceiverFilter = new IntentFilter();
        pushReceiverFilter.addAction("ru.priveza.intent.action.PUSH");
        pushReceiverFilter.addAction("ru.priveza.intent.action.WEB_SOCKET_EVENT");
        pushReceiverFilter.addAction("ru.priveza.intent.action.CHECK_EVENTS_TASK");
        pushReceiverFilter.setPriority(0);

        // Unlike the other views, the direction indicator is looked up in the activity's layout,
        // not in rootView.
        directionViewer = new DirectionViewer(
                getActivity(), getActivity().findViewById(R.id.direction), null);

        //UP - PULL DOWN
        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Pull-down refresh works on the last contact id stored in Settings, not on the
                // contact field. On success it re-reads both contact and history from appCache,
                // marks them viewed, refreshes the adapter, the header and the contact list,
                // restores the watcher flag and redraws.
                if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                    final int contactId = Settings.getInstance().getLastContactId();
                    new ManualCheckEventsTask(getActivity(), contactId, statusBar,
                            new TaskResultListener(){

                        @Override
                        public void onSuccess(Object result) {
                            scrollView.onRefreshComplete();
                            logger.debug("onRefreshComplete");
                            statusBar.showUpdated(new Date());

                            contact = appCache.getContact(contactId);
                            history = appCache.getHistory(contactId);
                            appCache.setContactViewedTime(contactId);
                            appCache.setViewed(contact);
                            viewAdapter.updateContact(
                                    contact, appCache.getUnviewed());
                            manager.updateContactList();
                            viewAdapter.updateHeader(appCache.getUnviewed());
                            viewAdapter.updateUnviewedBall(true);

                            // The contact read back from the cache can be null, so the watcher
                            // flag is only set when it exists.
                            if (contact != null) {
                                contact.setWatcher(liveHandler.isWatcher(contactId));
                            }
                            updateHistory();
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onError(String errorMessage) {
                            scrollView.onRefreshComplete();
                        }
                    }).execute();
                }
                // Pull-up paging. It does nothing when no contact has been chosen yet (last id 0
                // or less).
                if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                    final int contactId = Settings.getInstance().getLastContactId();
                    if (contactId <= 0) {
                        return;
                    }
                    // A history of 15 or more items is treated as already paged: its size becomes
                    // the offset and the result is appended. Otherwise the offset is 0 and the
                    // result replaces the list. For example, 30 items load from offset 30 and can
                    // grow to 45, while 10 items trigger a full reload.
                    final int loadedCount = history != null && history.size() >= 15 ? history.size() : 0;

                    new LoadHistoryTask(
                            getActivity(), contactId, loadedCount, new TaskResultListener() {
                                @Override
                                public void onSuccess(Object result) {
                                    scrollView.onRefreshComplete();

                                    if (loadedCount > 0) {
                                        // Appends to the existing list object in place, then
                                        // stores it back under the contact id so the cache holds
                                        // the grown list.
                                        history.addAll((List) result);
                                    } else {
                                        history = (List<HistoryItem>) result;
                                    }
                                    appCache.putHistory(contactId, history);

                                    updateHistory();
                                }

                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void onError(String errorMessage) {
                                    scrollView.onRefreshComplete();
                                }
                            }).execute();
                }
            }
        });

        logger.debug("onCreate time " + (System.currentTimeMillis() - startTime));

        // When static auto-reply is on, the user gets a notification about it and the contact list
        // is toggled once on creation.
        if (autoReplyMgr.isStaticEnabled()) {
            ((App) getActivity().getApplicationContext()).getNotificationMgr().notifyAutoReplyEnabled();
            manager.toggleContactList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        logger.debug("onResume");

        // The contact id comes from the activity intent each time the fragment resumes, so the
        // intent decides which contact is shown.
        final int contactID = getActivity().getIntent().getIntExtra(EXTRA_CONTACT_ID, 0);
        showContact(contactID);
        // Registered after the contact is shown, so pushes are matched against the contact that is
        // current now.
        getActivity().registerReceiver(pushReceiver, pushReceiverFilter);

        if (getActivity().getIntent().getBooleanExtra(EXTRA_GOTO_CHECKIN, false)) {
            logger.debug("force goto checkin");

            // Removing the extra before opening the screen makes the forced check-in happen only
            // once per intent.
            getActivity().getIntent().removeExtra(EXTRA_GOTO_CHECKIN);
            openCheckinActivity(null);
        }
        GA.Main.sendViewSingle("Main");

        if (contact != null) {
            // Only watch-on events have an effect. They set the watcher flag on the fragment's
            // contact field at the moment the event arrives, push it into the adapter and redraw.
            // Position and watch-off events are ignored.
            liveHandler.getTrackingChannel(contact.getId()).addListener(new TrackingChannel.MessageListener() {
                @Override
                public void onPosition(Position position) {
                }

                @Override
                public void onWatch(boolean on) {
                    if (on) {
                        logger.debug("update watching ico");
                        contact.setWatcher(true);
                        viewAdapter.setContact(contact);
                        updateHistory();
                    }
                }

                @Override
                public String getSourceName() {
                    return "CONTACT_SCREEN";
                }
            });
        }
    }

    public ContactInfo getContact() {
        return contact;
    }

    /**
     * For a positive id, this records the id as the last contact, scrolls to the top and shows
     * cached data at once. It draws only the first 7 rows, then decides through needUpdate whether
     * to load from the server. For 0 or a negative id it only calls loadContact(0). Both paths
     * schedule a full redraw after 500 ms and check for Google Play Services.
     */
    public void showContact(final int contactID) {
        if (contactID > 0) {
            logger.debug("show Contact " + contactID);
            // Compared before Settings is overwritten. The result is used again below to reset the
            // unviewed marker only when the user switched contacts.
            boolean contactChanged = (Settings.getInstance().getLastContactId() != contactID);
            if (contactChanged) {
                Settings.getInstance().setLastContactId(contactID);
            }
            scrollView.scrollTo(0, 0);
            contact = appCache.getContact(contactID);

            if (contact != null) {
                dialogBuilder.setContact(contact);

                //robot info
                if (contact.isRobot() && !Settings.getInstance().getBoolean("robot.info.showed." + contact.getId())) {
                    dialogBuilder.createRobotInfoDialog().show();
                    Settings.getInstance().putBoolean("robot.info.showed." + contact.getId(), true);
                }
                contact.setWatcher(liveHandler.isWatcher(contact.getId()));
            }

            history = appCache.getHistory(contactID);
            viewAdapter.updateContact(contact, appCache.getUnviewed());

            // A partial draw keeps the first display quick. The full list is drawn by the delayed
            // task further down.
            updateHistory(false);
            if (contactChanged) {
                viewAdapter.updateUnviewedBall(true);
            }

            updateDirection();

            // A stored update time of 0 or less is shown as no time at all, by passing null.
            statusBar.showUpdated(
                    appCache.getContactsUpdateTime() > 0 ?
                            new Date(appCache.getContactsUpdateTime()) : null);

            if (needUpdate()) {
                // When a reload is needed and a cached contact was last viewed at least 10800000
                // ms (3 hours) ago, the load waits 1500 ms. For example, a contact viewed 4 hours
                // ago is delayed, while one viewed 1 hour ago, or one not cached, loads at once.
                if (contact != null &&
                        System.currentTimeMillis() - appCache.getContactViewedTime(contactID)
                                >= 10800000L) {
                    logger.debug("delay 1.5s for read");
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The delayed load runs only if the fragment is still attached, the
                            // same contact is still the last one chosen and the app is still
                            // running. This avoids loading a contact the user has already left.
                            if (getActivity() != null &&
                                    contactID == Settings.getInstance().getLastContactId() &&
                                    AndroidUtils.isAppRunning(
                                            getActivity(), App.class.getPackage().getName())) {
                                loadContact(contactID);
                            } else {
                                logger.debug("no read, contact changed or app closed");
                            }
                        }
                    }, 1500);
                } else {
                    loadContact(contactID);
                }
            }

            clearNotification();
        } else {
            loadContact(0);
        }

        // redraw the full history shortly after showing the contact
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateHistory();
                        }
                    });
                }
                return null;
            }
        }.execute((Void[]) null);

        // Checked on every showContact. When Play Services is missing or outdated, the library's
        // error dialog is shown with request code 1.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (status != ConnectionResult.SUCCESS) {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, getActivity(), 1);
            dialog.show();
        }
    }

    /**
     * The indicator is hidden first and shown again only after a position exists and a quick
     * location fix arrives. A contact without a position leaves it hidden.
     */
    private void updateDirection() {
        directionViewer.hide();
        if (contact != null && contact.getPosition() != null) {
            directionViewer.updatePosition(contact.getPosition());
            if (getActivity() != null) {
                new QuickAccuracyLocationRequestTask(getActivity(),
                        new QuickAccuracyLocationRequestTask.CompleteListener() {
                            @Override
                            public void onComplete(Location location) {
                                directionViewer.updateLocation(location);
                                directionViewer.updateAndShow();
                            }
                        }).execute();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registerReceiver call in onResume. Both must stay in matching lifecycle
        // callbacks, or the receiver leaks or is unregistered twice.
        getActivity().unregisterReceiver(pushReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.contact, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        logger.debug("onPrepareOptionsMenu");

        IMChooser imChooser = new IMChooser(getActivity());
        // The IM entry is hidden on every prepare and shown again only when a default IM exists
        // for the contact's number, with that value as its title.
        menu.findItem(R.id.openIM).setVisible(false);

        if (contact != null && imChooser.getDefaultIM(contact.getMsisdn()) != null) {
            menu.findItem(R.id.openIM).setVisible(true);
            menu.findItem(R.id.openIM).setTitle(imChooser.getDefaultIM(contact.getMsisdn()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Every item first needs a valid number and telephony support. If either is missing, a
        // toast is shown and no item is handled, including the IM entries.
        String phone = (contact != null ? contact.getMsisdn() : null);
        phone = Utils.getValidMsisdn(phone);

        if (phone == null || !AndroidUtils.hasTelephony(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.contacts_adding_error_number),
                    Toast.LENGTH_LONG).show();
            return super.onOptionsItemSelected(menuItem);
        }

        switch (menuItem.getItemId()) {
            case R.id.chooseIm: {
                IMChooser imChooser = new IMChooser(getActivity());
                imChooser.create(phone).show();
                break;
            }

            case R.id.openIM: {
                IMChooser imChooser = new IMChooser(getActivity());
                imChooser.openDefaultIM(phone);
                break;
            }

            case R.id.call: {
                // ACTION_DIAL only opens the dialer with the number filled in, prefixed with "+".
                // It does not place the call.
                phone = "+" + Utils.getValidMsisdn(phone);
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                GA.Main.sendEvent("activity", "open_caller", null);
                startActivity(callIntent);
                break;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Builds a Position from the check-in extras and sends it to the current contact. Missing
     * extras default to coordinates 0, id -1, radius 0 and live 0. The whole call is ignored while
     * another send is running.
     */
    public void sendCheckin(Intent data) {
        if (sendMessageTask == null) {
            double lat = data.getDoubleExtra("lat", 0d);
            double lon = data.getDoubleExtra("lon", 0d);
            int markID = data.getIntExtra("id", -1);
            String markName = data.getStringExtra("name");
            String photo = data.getStringExtra("photo");
            int radius = data.getIntExtra("radius", 0);
            int live = data.getIntExtra("live", 0);
            int pattern = data.getIntExtra("pattern", 0);

            logger.debug("live " + live);
            // A check-in that names a place (positive id or non-null name) drops the accuracy
            // radius. For example, id 7 with radius 50 sends radius 0, while id -1, no name and
            // radius 50 keeps 50.
            if (markID > 0 || markName != null) {
                radius = 0;
            }
            String comment = data.getStringExtra("comment");
            final Position position = new Position();
            position.setLatitude(lat);
            position.setLongitude(lon);
            position.setRadius(radius);
            position.setId(markID);

            // A positive live value attaches a Live of that value, together with the arrival place
            // that placesMgr finds for the pattern.
            if (live > 0) {
                position.setLive(new Live(live));
                position.getLive().setArrival(placesMgr.getArrivalPlace(pattern));
            }

            position.setName(markName);
            position.setComment(comment);
            position.setPicture(photo);

            if (contact != null) {
                // Online, the send goes through SendMessageTask and blocks further sends. Offline,
                // a dialog offers to send the position by SMS instead, and cancelling simply
                // closes it. With no contact nothing is sent.
                if (AndroidUtils.hasInternetConnection(getActivity())) {
                    sendMessageTask = new SendMessageTask(contact.getId(),
                            position, getActivity(), rootView, new SendMessageListener(contact.getId(), position));
                    sendMessageTask.execute();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setTitle(getActivity().getString(R.string.checkin_no_connect_title))
                            .setMessage(getActivity().getString(R.string.checkin_no_connect_message))
                            .setCancelable(true)
                            .setPositiveButton(getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Settings.getInstance().setContactsAccess();

                                            GoogleLinkUtils.sendSMS(
                                                    getActivity(), contact.getMsisdn(), position);
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton(getString(android.R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }

    public void openCheckinActivity(View view) {
        // Contacts with no device type get the no-device dialog instead. Without Google services
        // the method does nothing at all.
        if (contact == null || contact.getDeviceType() == null) {
            dialogBuilder.createNoDeviceDialog().show();
        } else {
            if (App.hasGoogleServices(getActivity())) {
                viewAdapter.hideTips();
                // At night or in the morning, and when the last message is more than 3 hours old,
                // the user must confirm before the check-in screen opens.
                if (needConfirmBeforeSend()) {
                    dialogBuilder.createConfirmSendDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            startActivity(
                                    new Intent(getActivity(), CheckinActivity.class));
                        }
                    }).show();
                } else {
                    startActivity(new Intent(getActivity(), CheckinActivity.class));
                }
                // Called only for its side effect of getting the LocationMgr instance. The
                // returned value is discarded.
                LocationMgr.getInstance(getActivity());
            }
        }
    }

    /**
     * Returns false (no server load) only when the contact and its history are cached, the contact
     * is viewed, its position is absent, not live or cached no more than 180000 ms (3 minutes)
     * ago, and the base info is missing or viewed. For example, a viewed contact whose live
     * position was cached 5 minutes ago returns true.
     */
    private boolean needUpdate() {
        if (contact != null && history != null && contact.isViewed()
                && (contact.getPosition() == null || !contact.getPosition().isLive()
                || System.currentTimeMillis() - contact.getCacheTime() <= 180000L)) {
            ContactInfo baseInfo = appCache.getBaseContactInfo(contact.getId());
            return baseInfo != null && !baseInfo.isViewed();
        }

        return true;
    }

    /**
     * Confirmation is needed only at night or in the morning, as CalendarUtil judges it, and when
     * there is no history or the newest item is over 3 hours old. For example, at night with a
     * last message 1 hour old, no confirmation is asked; with one 5 hours old, it is.
     */
    private boolean needConfirmBeforeSend() {
        Date lastMessage = null;

        if (history != null && !history.isEmpty()) {
            lastMessage = history.get(0).getTime();
        }

        return (CalendarUtil.isNightTime() || CalendarUtil.isMorningTime()) &&
                (lastMessage == null || ((System.currentTimeMillis() - lastMessage.getTime()) > 10800000L));
    }

    /**
     * A null or empty list counts as empty, and so does a single incoming item. updateHistory
     * shows the empty view in either case.
     */
    private boolean isEmptyHistory() {
        return !(history != null && !history.isEmpty()) ||
                (history.size() == 1 && history.get(0).isIncoming());
    }

    //Functions on contact buttons click listener

    private void sendRequest() {
        // Sends a request (null position) to the current contact. It shows the no-device dialog
        // for contacts without a device type and asks for confirmation under the same rule as
        // check-ins. The call-status updating starts only on the path without confirmation.
        if (contact != null) {
            if (contact.getDeviceType() == null) {
                dialogBuilder.createNoDeviceDialog().show();
            } else {
                viewAdapter.hideTips();
                if (needConfirmBeforeSend()) {
                    dialogBuilder.createConfirmSendDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            sendMessageTask = new SendMessageTask(contact.getId(),
                                    null, getActivity(), rootView, new SendMessageListener(contact.getId(), null));
                            sendMessageTask.execute();
                        }
                    }).show();
                } else {
                    sendMessageTask = new SendMessageTask(contact.getId(), null, getActivity(),
                            rootView, new SendMessageListener(contact.getId(), null));
                    sendMessageTask.execute();

                    viewAdapter.startingCallStatusUpdating();
                }
            }
        }
    }

    private void sendOk() {
        if (contact != null) {
            List<HistoryItem> updatedHistory = new ArrayList<HistoryItem>();
            updatedHistory.add(new HistoryItem("Ok"));
            updatedHistory.addAll(history);

            history.clear();
            history.addAll(updatedHistory);
            appCache.putHistory(contact.getId(), updatedHistory);

            viewAdapter.updateHeaderButtons();
            updateHistory();

            TaskResultListener sendListener = new TaskResultListener() {

                @Override
                public void onSuccess(Object result) {
                    if (history != null) {
                        history.get(0).setTime(new Date());
                        appCache.putHistory(contact.getId(), history);
                    }
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        updateHistory();
                    }
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onError(String errorMessage) {

                }
            };
            new SendMessageBackgroundTask(getActivity(), sendListener)
                    .execute(MessagePackage.createAccept(contact.getId()));

            try {
                activityRootView.getChildAt(0).startAnimation(new OpenScaler(getActivity()
                        .getApplicationContext(), 1, 1, 0, 1, 700, activityRootView.getChildAt(0)));
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Lets the adapter release whatever it holds once the fragment is destroyed.
        viewAdapter.destroy();
    }

    private boolean isUpperSpeechBubbleVisible() {
        return rootView.findViewById(R.id.upperSpeechBubble).getVisibility() == View.VISIBLE;
    }


    private boolean isLowerSpeechBubbleVisible() {
        return rootView.findViewById(R.id.lowerSpeechBubble).getVisibility() == View.VISIBLE;
    }

    /**
     * True when a speech bubble is visible, rows exist and the newest history item is incoming
     * with no message. updateHistory then hides the first row.
     */
    private boolean isNeedHideFirstItem() {
        return (isUpperSpeechBubbleVisible() || isLowerSpeechBubbleVisible()) &&
                activityRootView.getChildCount() > 0 &&
                history != null && history.size() > 0 &&
                history.get(0).isIncoming() && history.get(0).getMessage() == null;
    }

    /**
     * Stamps the current time as this contact's invite time. The first time this runs, as tracked
     * by a Settings flag, it also reports "sms_invite" in the background, and the flag keeps that
     * report to once.
     */
    private void updateInviteTime() {
        long startTime = System.currentTimeMillis();
        appCache.setContactInviteTime(contact.getId(), System.currentTimeMillis());
        logger.debug("setContactInviteTime (" + (System.currentTimeMillis() - startTime) + "ms)");

        if (!Settings.getInstance().getBoolean("sms_invite_action_pushed")) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    App.getApiMgr(getActivity().getApplicationContext()).onResult("sms_invite");
                    Settings.getInstance().putBoolean("sms_invite_action_pushed", true);
                    return null;
                }
            }.execute((Void[]) null);
        }
    }

    public Date getLastInviteTime() {
        // A negative stored time is first replaced by the current time. A stored 0 comes back as
        // null, and any other value as a Date. For example, -1 becomes "now" and returns now,
        // while 0 returns null.
        if (appCache.getContactInviteTime(contact.getId()) < 0) {
            updateInviteTime();
        }
        long time = appCache.getContactInviteTime(contact.getId());
        return time == 0 ? null : new Date(time);
    }

    /**
     * Used instead of the history when the contact has no device type. With an invite time it
     * shows the sent time, the remind button and the second text. Without one it shows the invite
     * button and the first text rendered as HTML.
     */
    private void showInvite() {
        rootView.findViewById(R.id.emptyView).setVisibility(View.GONE);

        View view = rootView.findViewById(R.id.invite);
        view.setVisibility(View.VISIBLE);

        Date time = getLastInviteTime();
        TextView sentTime = (TextView) rootView.findViewById(R.id.sentTime);
        TextView inviteText = (TextView) rootView.findViewById(R.id.inviteText);
        TextView inviteText2 = (TextView) rootView.findViewById(R.id.inviteText2);

        inviteText2.setText(getString(R.string.invite_text2, contact.getShortName()));

        if (time != null) {
            sentTime.setVisibility(View.VISIBLE);

            sentTime.setText(getString(R.string.invite_sent_time,
                    new IntervalDateFormat(getActivity()).format(time)));
            logger.debug("" + time);

            rootView.findViewById(R.id.inviteButton).setVisibility(View.GONE);
            rootView.findViewById(R.id.inviteRemindButton).setVisibility(View.VISIBLE);

            inviteText.setText(getString(R.string.invite_second_text, contact.getShortName()));

            inviteText2.setVisibility(View.GONE);
        } else {
            sentTime.setVisibility(View.GONE);
            rootView.findViewById(R.id.inviteButton).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.inviteRemindButton).setVisibility(View.GONE);

            inviteText2.setVisibility(View.VISIBLE);

            inviteText.setText(Html.fromHtml(getString(R.string.invite_first_text, contact.getShortName())));
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The row is remembered so onContextItemSelected can read the same HistoryItem from its
        // tag. Every row that registers for a context menu must carry a HistoryItem tag.
        contextMenuView = v;

        super.onCreateContextMenu(menu, v, menuInfo);
        HistoryItem h = (HistoryItem) contextMenuView.getTag();

        logger.debug("h " + h);

        getActivity().getMenuInflater().inflate(R.menu.history_item_menu, menu);

        // Items without a position disable the first three entries of history_item_menu, leaving
        // the rest usable.
        if (h.getPosition() == null) {
            menu.getItem(0).setEnabled(false);
            menu.getItem(1).setEnabled(false);
            menu.getItem(2).setEnabled(false);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Without a remembered row there is nothing to act on, so the selection is not handled.
        if (contextMenuView != null) {
            final HistoryItem historyItem = (HistoryItem) contextMenuView.getTag();

            switch (item.getItemId()) {
                case R.id.history_item_route:
                    if (historyItem.getPosition() != null) {
                        // The route starts from the last known location, or from 0,0 when no fix
                        // is known yet.
                        Location myLocation = LocationMgr.getInstance(getActivity()).getLastLocation();

                        AndroidUtils.openGoogleNavigation(getActivity(), historyItem.getPosition().getLat(),
                                historyItem.getPosition().getLng(),
                                myLocation != null ? myLocation.getLatitude() : 0,
                                myLocation != null ? myLocation.getLongitude() : 0);
                    }
                    return true;

                case R.id.history_forward:
                    if (historyItem.getPosition() != null) {
                        forwardMessage(historyItem);
                    }
                    return true;

                case R.id.history_item_save:
                    logger.debug("save");
                    if (historyItem.getPosition() != null) {
                        App.showSavePlaceDialog(getActivity(), historyItem.getPosition().getName(),
                                historyItem.getPosition().getLatitude(),
                                historyItem.getPosition().getLongitude(), new SavePlaceListener() {

                                    @Override
                                    public void complete(String name, int post) {
                                        // Only a post value of 1 triggers a reload of the current
                                        // contact after saving the place.
                                        if (post == 1) {
                                            loadContact(contact.getId());
                                        }
                                    }
                                });
                    }
                    return true;

                case R.id.history_item_delete:
                    logger.debug("delete");
                    if (contact != null && getActivity() != null) {
                        // The item id is narrowed to int for the task. The result goes through
                        // loadContactListener, so the screen refreshes exactly as after a normal
                        // load.
                        new DeleteHistoryItemTask(getActivity(),
                                statusBar, loadContactListener).execute(contact.getId(), (int) historyItem.getId());
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        return false;
    }

    /**
     * Offers every cached contact except the current one, then forwards the item's position to the
     * first contact chosen. The send does not set sendMessageTask, so it does not block the send
     * buttons.
     */
    private void forwardMessage(final HistoryItem item) {
        List<ContactInfo> contactInfoList = new ArrayList<ContactInfo>();

        for (ContactInfo info : appCache.getContacts()) {
            if (info.getId() != contact.getId()) {
                contactInfoList.add(info);
            }
        }

        new ChooseContactDialog(getActivity(), new ChooseContactDialog.OnChooseListener() {
            @Override
            public void onChoose(List<Integer> contactIds) {
                // a contact never opened here is only in the cached list
                final ContactInfo contact = appCache.getContact(contactIds.get(0)) != null
                        ? appCache.getContact(contactIds.get(0)) : appCache.getBaseContactInfo(contactIds.get(0));
                if (contact != null) {
                    logger.debug("forward position to " + contact.getId());

                    Position position = new Position(item.getPosition());
                    // An incoming position is relabelled with the current contact's short name and
                    // an "@", and any "@" already in the place name is removed. Its id is reset to
                    // 0. For example, short name S and place "Cafe@Main" become "S@CafeMain".
                    // Without a name, the address is used after the "@".
                    if (item.isIncoming()) {
                        if (position.getName() != null) {
                            position.setName(ContactFragment.this.contact.getShortName()
                                    + "@" + position.getName().replaceAll("@", ""));
                        } else {
                            position.setName(ContactFragment.this.contact.getShortName() + "@" + position.getAddress());
                        }
                        position.setId(0);
                    }
                    new SendMessageTask(contact.getId(),
                            position, getActivity(), rootView, new SendMessageTask.SendMessageTaskResultListener() {
                        @Override
                        public void onFinish() {

                        }

                        @Override
                        public void onSuccess(Object result) {
                            // On success a dialog offers to open the recipient's screen. This
                            // relies on the host activity being a MainActivity.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                            builder.setCancelable(true)
                                    .setTitle(getActivity().getString(R.string.checkin_forward_complete_title))
                                    .setPositiveButton(getActivity().getString(R.string.checkin_forward_complete_ok_button, contact.getShortName()),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialogInterface, int i) {
                                                    ((MainActivity)getActivity()).openContact(contact.getId());
                                                }
                                            })
                                    .setNegativeButton(R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onError(String errorMessage) {

                        }
                    }).execute();
                }
            }
        }).show(getString(R.string.forward), contactInfoList);
    }

    public void updateHistory() {
        updateHistory(true);
    }

    /**
     * Does nothing once the activity is gone or finishing. Otherwise it rebuilds all rows from the
     * history field, with update=false limiting the draw to 7 rows. It shows the invite for
     * contacts without a device and the empty view when the history is empty.
     */
    public void updateHistory(boolean update) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        activityRootView.removeAllViews();

        // Pull-up paging is offered only when the list is a positive multiple of 15, the page
        // size. For example, 30 items enable both directions, while 31 or 0 allow pull-down only.
        if (history != null && history.size() > 0 && history.size() % 15 == 0) {
            scrollView.setMode(PullToRefreshBase.Mode.BOTH);
        } else {
            scrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }

        // Both panels are hidden first, so only the branch below that applies turns one of them
        // back on.
        rootView.findViewById(R.id.emptyView).setVisibility(View.GONE);
        rootView.findViewById(R.id.invite).setVisibility(View.GONE);

        if (contact != null && contact.getDeviceType() == null) {
            showInvite();
        } else if (!isEmptyHistory()) {
            int index = 0;

            // The user's own live session with this contact, if any, is attached to the first
            // outgoing item that has a position, and to no later item.
            Live out = liveHandler.getLive(contact != null ? contact.getId() : 0);
            boolean outAdd = false;

            // Marks the live-start items before the rows are built, so the adapter can show them
            // when each row is drawn.
            setLiveStartInHistory(history);

            for (HistoryItem item : history) {
                if (out != null && !outAdd && !item.isIncoming() && item.getPosition() != null) {
                    item.getPosition().setLive(out);
                    outAdd = true;
                }

                // Each row is inflated fresh on every redraw, and activityRootView becomes its
                // parent when the row is added.
                View view = getActivity().getLayoutInflater().inflate(R.layout.activity_list_item, null);
                viewAdapter.updateHistoryItem(view, item, index);

                activityRootView.addView(view);

                index++;
                // a partial update shows only the first items
                if (index == 7 && !update) {
                    break;
                }
            }

            if (isNeedHideFirstItem()) {
                activityRootView.getChildAt(0).setVisibility(View.GONE);
            }
        } else {
            rootView.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the first incoming item whose time is within 10000 ms (10 seconds) of the contact's
     * live start. It then marks the first outgoing item within 10 seconds of the user's own live
     * start. Only one item is marked for each.
     */
    private void setLiveStartInHistory(List<HistoryItem> list) {
        if (contact == null || list == null) {
            return;
        }

        if (contact.getPosition() != null && contact.getPosition().isLive()) {
            for (HistoryItem h : list) {
                if (h.isIncoming() && h.getPosition() != null &&
                        Math.abs(h.getTime().getTime() -
                                contact.getPosition().getLive().getStart().getTime()) < 10000) {
                    h.getPosition().setStartLive(true);
                    break;
                }
            }
        }

        Live live = liveHandler.getLive(contact.getId());
        if (live != null) {
            for (HistoryItem h : history) {
                if (!h.isIncoming() && h.getPosition() != null &&
                        Math.abs(h.getTime().getTime() - live.getStart().getTime()) < 10000) {
                    h.getPosition().setStartLive(true);
                    break;
                }
            }
        }
    }

    /**
     * Shared by LoadContactTask and DeleteHistoryItemTask. A result replaces the contact field and
     * moves its history into the history field and cache. It then marks the contact viewed,
     * refreshes the header and markers, redraws and updates the direction indicator.
     */
    private TaskResultListener<ContactInfo> loadContactListener = new TaskResultListener<ContactInfo>() {
        @Override
        public void onSuccess(ContactInfo result) {
            scrollView.onRefreshComplete();
            statusBar.showUpdated(new Date());

            contact = result;
            history = contact.getHistory();

            appCache.putHistory(contact.getId(), contact.getHistory());
            // The history is detached before the contact is cached, so the history is kept only in
            // the separate history cache.
            contact.setHistory(null);
            appCache.putContact(contact);
            contact.setWatcher(liveHandler.isWatcher(contact.getId()));
            // The status bar is handed to the adapter only when the loaded contact is unviewed; a
            // viewed contact passes null.
            viewAdapter.setViewed(contact.isViewed() ? null : statusBar);
            appCache.setContactViewedTime(contact.getId());
            appCache.setViewed(contact);
            viewAdapter.updateContact(contact, appCache.getUnviewed());
            viewAdapter.updateHeader(appCache.getUnviewed());
            updateHistory();
            viewAdapter.updateUnviewedBall(true);
            updateDirection();
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(String errorMessage) {
            scrollView.onRefreshComplete();
        }
    };

    /**
     * A progress dialog is shown only when there is no contact on screen yet, and it is passed to
     * the task. If the task executor rejects the work, the error is only logged and the contact
     * stays as it was.
     */
    private void loadContact(int contactID) {
        ProgressDialog progressDialog = null;

        if (contact == null) {
            progressDialog = ProgressDialog.show(getActivity(),
                    "", getActivity().getString(R.string.loading));
        }
        try {
            new LoadContactTask(
                    getActivity(), contactID, statusBar, progressDialog, loadContactListener)
                    .execute();
        } catch (RejectedExecutionException e) {
            logger.error("", e);
        }
    }

    private void clearNotification() {
        // Contacts being watched keep their notification. For all others it is cancelled under the
        // contact's id.
        if (contact != null && !contact.isWatcher()) {
            ((App) getActivity().getApplicationContext()).getNotificationMgr()
                    .cancelNotification(contact.getId());
        }
    }

    /**
     * Posts an otherwise empty notification with the default sound under the contact's id as the
     * notification id, so the phone makes its usual notification sound.
     */
    private void playSoundNotification(final int contactId) {
        NotificationManager notificationManager;
        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification();
        notification.defaults = Notification.DEFAULT_SOUND;

        notificationManager.notify(contactId, notification);
    }

    /**
     * Handles push and socket events. The header and contact list are refreshed for any contact,
     * and the rest runs only for the contact on screen. Delivered and read events trigger a
     * delayed reload. A new position or "ok" event is animated and then reloaded, and any other
     * event is treated as an incoming request.
     */
    public class LocalPushReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int contactId = intent.getIntExtra("contactId", 0);
            Bundle extras = intent.getBundleExtra("messageExtras");

            String event = extras.getString("event");

            if (contact != null) {
                viewAdapter.updateHeader(appCache.getUnviewed());
            }

            manager.updateContactList();

            // Events for other contacts stop here, after the header and list refresh that apply to
            // every contact.
            if (contact == null || contact.getId() != contactId) {
                return;
            }

            if ("delivered".equalsIgnoreCase(event)) {
                // Delivered and read events are consumed here, so lower-priority receivers of an
                // ordered broadcast do not handle them.
                abortBroadcast();
                onDeliveryProcess(contactId, false);
                return;
            }

            if ("read".equalsIgnoreCase(event)) {
                abortBroadcast();
                onDeliveryProcess(contactId, true);
                return;
            }

            // The event time is parsed from the "time" extra. The current time is used when it is
            // missing or cannot be read.
            final Date time = new Date(Utils.toLong(extras.getString("time"),
                    System.currentTimeMillis()));

            // An event within 5000 ms of the last handled notification is dropped as a repeat. For
            // example, with the last one at 100000 ms, an event stamped 103000 is ignored while
            // one at 106000 is handled.
            if (Math.abs(Settings.getInstance().getLastNotificationTime() - time.getTime()) < 5000) {
                logger.debug("Push notificaton expired, return");
                return;
            }

            contact.setViewed(false);
            viewAdapter.updateHeader(appCache.getUnviewed());

            logger.debug("receive Push for active contact");
            clearNotification();
            final String address = extras.getString("address");
            final String comment = extras.getString("comment");
            viewAdapter.showTips();
            // An address or an "ok" event becomes a new position. It is typed out into the address
            // row, and the contact is reloaded when that animation ends. Any other event marks a
            // pending request and reloads at once.
            if (address != null || "ok".equalsIgnoreCase(event)) {
                Position position = new Position();
                position.setName(address);
                position.setComment(comment);
                position.setTime(time);

                contact.setPosition(position);
                viewAdapter.setContact(contact);
                viewAdapter.updateSpeechBubble();

                TextView row = (TextView) rootView.findViewById(R.id.address);
                TextTypeAnimation textTypeAnimation = new TextTypeAnimation(row, position.generateDisplayMessage());

                textTypeAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        loadContact(contactId);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                row.startAnimation(textTypeAnimation);

            } else {
                contact.setHasRequest(true);
                contact.setRequestTime(time);

                viewAdapter.updateSpeechBubble();

                loadContact(contactId);
            }
            // The extras are removed so the same push is not processed again from the activity
            // intent.
            getActivity().getIntent().removeExtra("messageExtras");

            playSoundNotification(contactId);
            AndroidUtils.vibrate(context, 150);

            // Records the time that the 5-second repeat check above compares against.
            Settings.getInstance().updateNotificationTime();

            abortBroadcast();
        }

        /**
         * Waits 1 second off the UI thread. Then, on the UI thread, a read event plays the read
         * sound and vibrates for 100 ms, and both event kinds reload the contact.
         */
        private void onDeliveryProcess(final int contactId, final boolean read) {
            logger.debug((read ? "Read" : "Delivered")+ " event Push");

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {}
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    if (read && getActivity() != null) {
                        ((App) getActivity().getApplicationContext()).playReadSound();
                        AndroidUtils.vibrate(getActivity(), 100);
                    }

                    loadContact(contactId);
                }
            }.execute((Void[]) null);
        }
    }

    /**
     * Result handler for sends started from this screen. A null position means a request and a
     * non-null one a check-in. onSuccess applies the server's history and the contact's state, and
     * onFinish redraws. Every ending clears sendMessageTask so the next send is allowed.
     */
    private class SendMessageListener implements SendMessageTask.SendMessageTaskResultListener<List<HistoryItem>> {
        private final int contactId;
        private final Position position;

        private SendMessageListener(int contactId, Position position) {
            this.contactId = contactId;
            this.position = position;
        }

        @Override
        public void onSuccess(List<HistoryItem> res) {
            // The server's response replaces the history field even when no contact is set. It is
            // drawn by onFinish.
            history = res;

            logger.debug("response history size:" + history.size());

            if (contact != null) {
                contact.setViewed(true);
                statusBar.showUpdated(new Date());

                // A check-in clears the contact's pending request flag, while a request records
                // when it was made.
                if (position != null) {
                    contact.setHasRequest(false);
                } else {
                    contact.setRequestedTime(new Date());
                }
                Settings.getInstance().updateLastActionTime();
                boolean hasComment = false;

                if (position != null) {
                    if (contact != null) {
                        GA.Main.sendEvent("activity", "checkin",
                                contact.isRobot() ? "robot" : contact.isApp() ? "app" : "user");
                        // The label is chosen in this order: "comment" when a comment is present
                        // and lacks the live speed text, then "photo", then "simple" for an
                        // unnamed position with an id of 0 or less, and "place" otherwise. For
                        // example, no comment, no picture, id 0 and no name give "simple".
                        GA.Main.sendEvent("activity", "checkin_position",
                                (hasComment = position.getComment() != null
                                        && !position.getComment().contains(getString(R.string.live_kmh))) ?
                                        "comment"
                                        : position.getPicture() != null ? "photo" : position.getId() <= 0
                                        && position.getName() == null ? "simple" : "place");
                    }
                } else {
                    if (contact != null) {
                        GA.Main.sendEvent(
                                "activity", "request", contact.isRobot() ? "robot" : contact.isApp() ? "app" : "user");
                    }
                }

                if (getActivity() != null) {
                    ((App) getActivity().getApplication()).startCheckUpdatesTask();
                }

                // A live check-in starts tracking for the recipient once the server has accepted
                // it.
                if (position != null && position.isLive()) {
                    ((App) getActivity().getApplicationContext()).startTracking(contactId, position);
                }

                // A contact marked as Navitel also gets the position by SMS; for a request the
                // position passed is null.
                if (contact.isNavitel()) {
                    NavitelUtils.sendSMS(getActivity(), contact.getMsisdn(), position);
                }
            }
        }

        @Override
        public void onCancel() {
            // Clearing the task on cancel or error unblocks the send buttons and the back-press
            // check.
            sendMessageTask = null;
        }

        @Override
        public void onError(String errorMessage) {
            sendMessageTask = null;
        }

        @Override
        public void onFinish() {
            viewAdapter.updateSpeechBubble();
            updateHistory();

            // The history can have no rows, for example when the invite or empty view is shown.
            // getChildAt(0) is then null, and the resulting exception is caught and logged instead
            // of crashing.
            try {
                activityRootView.getChildAt(0)
                        .startAnimation(new OpenScaler(getActivity().getApplicationContext(),
                                1, 1, 0, 1, 700, activityRootView.getChildAt(0)));
            } catch (Exception e) {
                logger.error("", e);
            }
            // Cleared last, after the redraw, so the send buttons are unblocked only once the
            // response is on screen.
            sendMessageTask = null;
        }
    }
}
