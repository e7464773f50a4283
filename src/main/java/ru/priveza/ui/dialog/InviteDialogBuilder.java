/*
 * Builds an invite dialog that lists every app able to send plain text, in a preferred order, plus
 * a button to pick a phone contact. create() queries the apps, sorts them by the rank map, drops
 * the skipped packages and inflates one row per app. Clicking a row sends the invite text straight
 * to that app and closes the dialog. It then reports the package used to the app's API manager off
 * the main thread. The built dialog is kept in a field so row clicks can dismiss it.
 */
package ru.priveza.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.ui.activity.ContactListActivity;

public class InviteDialogBuilder {

    // ==== SETTINGs ===============================================================================================================================================
    private static final Map<String, Integer> ORDER_APPS = new HashMap<String, Integer>() {{
        put("com.google.android.apps.plus", 2); // Google +
        put("com.vkontakte.android", 3); // VK
        put("com.facebook.katana", 4); // Facebook
        put("com.android.mms", 5); // SMS
        put("com.whatsapp", 6); // WhatsApp
        put("com.android.email", 7); // Default Email
        put("com.google.android.gm", 8); // Gmail
        put("com.skype.raider", 8); // Skype
    }};


    /**
     * Only these mail packages get EXTRA_SUBJECT; every other app receives just the text.
     */
    private static final List<String> SUBJECT_COMPATIBLE = new ArrayList<String>() {{
        add("com.android.email");
        add("com.google.android.gm");
    }};


    /**
     * Packages never shown, even though they accept a text/plain send.
     */
    private static final List<String> SKIP_APPS = new ArrayList<String>() {{
        add("com.sec.android.app.FileTransferClient");
        add("com.sec.android.app.FileShareClient");
        add("com.sec.android.socialhub");
        add("com.sec.android.app.memo");
        add("com.android.bluetooth"); // Bluetooth
        add("la.droid.qr");
        add("com.google.android.googlequicksearchbox");
        add("com.glympse.android.glympse");
    }};

    // ==== STATIC =================================================================================================================================================
    protected final static Logger logger = LoggerFactory.getLogger("GS");

    // ==== FIELDS =================================================================================================================================================
    Activity context;

    /**
     * Set by create() and null until then, which the row listener checks before dismissing.
     */
    AlertDialog dialog;

    // ==== CONSTRUCTORS ===========================================================================================================================================
    public InviteDialogBuilder(Activity context) {
        this.context = context;
    }

    // ==== OTHER METHODS ==========================================================================================================================================

    public AlertDialog create() {
        PackageManager pm = context.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Every activity that accepts ACTION_SEND with text/plain. The same action and type are
        // built again on each click in createOnClickListener.
        List<ResolveInfo> showApps = pm.queryIntentActivities(intent, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Inflated without a parent because the dialog hosts it through setView.
        View view = context.getLayoutInflater().inflate(R.layout.invite_dialog, null);

        View addContact = view.findViewById(R.id.addContact);
        addContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                // The picked contact comes back to the activity's onActivityResult with request
                // code PICK_CONTACT.
                context.startActivityForResult(intent, ContactListActivity.PICK_CONTACT);
            }
        });

        ViewGroup list = (ViewGroup) view.findViewById(R.id.list);

        // Empties the list container before it is filled with one row per app.
        list.removeAllViews();
        // Collections.sort is stable, so apps of equal rank, including all unranked ones, keep the
        // order the query returned.
        Collections.sort(showApps, createComparator());
        for (ResolveInfo resolveInfo : showApps) {
            logger.debug(resolveInfo.activityInfo.packageName + "");
            // Skipping happens after sorting and does not change any rank; a skipped app simply
            // gets no row.
            if (SKIP_APPS.contains(resolveInfo.activityInfo.packageName + "")) {
                continue;
            }
            logger.debug(resolveInfo.activityInfo.packageName + "");

            View row = context.getLayoutInflater().inflate(R.layout.invite_dialog_row, null);

            TextView label = (TextView) row.findViewById(R.id.label);
            label.setText(resolveInfo.loadLabel(pm));

            ImageView icon = (ImageView) row.findViewById(R.id.icon);
            icon.setImageDrawable(resolveInfo.loadIcon(pm));

            // Each row gets its own listener bound to its ResolveInfo.
            row.setOnClickListener(createOnClickListener(resolveInfo));
            list.addView(row);
        }

        builder.setView(view);
        this.dialog = builder.create();
        return dialog;
    }

    private View.OnClickListener createOnClickListener(final ResolveInfo resolveInfo) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityInfo activity = resolveInfo.activityInfo;
                // Targets the exact activity, so the system shows no chooser.
                ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                if (SUBJECT_COMPATIBLE.contains(activity.applicationInfo.packageName + "")) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.invite_message_subject));
                }
                intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.invite_message_text_public));

                intent.setComponent(name);

                final String packageName = activity.applicationInfo.packageName;

                // The dialog is closed before the target app starts.
                if (dialog != null) {
                    dialog.dismiss();
                }
                context.startActivity(intent);

                // The usage report runs in an AsyncTask, off the main thread. The event name
                // carries the package, e.g. intent_invite_via_com.whatsapp.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        App.getApiMgr(context).onResult("intent_invite_via_" + packageName);
                        return null;
                    }
                }.execute();
            }
        };
    }

    private Comparator<ResolveInfo> createComparator() {
        return new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo o1, ResolveInfo o2) {
                // Looks up both ranks, where null means unranked. Worked cases: ranks 3 and 5
                // compare as -1, ranked against unranked gives -1, and two unranked give 0.
                Integer o1P = ORDER_APPS.get(o1.activityInfo.packageName + "");
                Integer o2P = ORDER_APPS.get(o2.activityInfo.packageName + "");

                // apps without a configured order go last
                return o1P == null ? (o2P == null ? 0 : 1) : (o2P == null ? -1 : o1P.compareTo(o2P));
            }
        };
    }
}
