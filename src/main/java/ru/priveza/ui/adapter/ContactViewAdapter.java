/*
 * Shows one contact in the hosting activity: a header with name, photo, unviewed counter and
 * request and check-in buttons; speech bubbles for the last position and any pending request; and
 * history rows. Every lookup goes through context.findViewById, so the activity's layout must hold
 * all the ids used. updateContact stores the contact and redraws the header and the bubbles. A
 * Handler repeatedly redraws the bubbles while a request awaits an answer, and destroy drops any
 * pending redraw. hideTips and showTips share hiddenTips, so a view is shown again only if it was
 * hidden by this adapter.
 */
package ru.priveza.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import ru.priveza.utils.Utils;
import ru.priveza.utils.AndroidUtils;
import com.obtevex.android.ImageDownloader;

import java.util.Date;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.dao.Settings;
import ru.priveza.model.ContactInfo;
import ru.priveza.model.HistoryItem;
import ru.priveza.model.Position;
import ru.priveza.ui.activity.UserLocationActivity;
import ru.priveza.ui.element.StatusBar;
import ru.priveza.utils.AgoDateFormat;

public class ContactViewAdapter {
    
    /**
     * Text and shadow colours for the header buttons in their disabled and enabled states, chosen
     * in updateHeaderRequestButton.
     */
    public static final int DISABLED_HEADER_COLOR = Color.parseColor("#3a73a8");
    public static final int ENABLED_HEADER_COLOR = Color.parseColor("#FFFFFF");
    
    public static final int DISABLED_HEADER_SHADOW_COLOR = Color.parseColor("#8bc3ea");
    public static final int ENABLED_HEADER_SHADOW_COLOR = Color.parseColor("#326485");

    /**
     * Formats position and request times relative to now for the bubbles and history rows.
     */
    private AgoDateFormat dateFormat;
    private Activity context;
    private ContactInfo contact;
    private DisplayMetrics displayMetrics;
    /**
     * When true, updateHeaderRequestButton disables the request button even if check-in is
     * possible.
     */
    private boolean historyEmpty;
    private Fragment fragment;
    /**
     * Set only by the two-argument updateContact and read by updateUnviewedBall. The
     * three-argument overload passes its count directly to updateHeader.
     */
    private int unviewed;
    /**
     * A Handler built without a looper argument posts to the thread that created the adapter, so
     * the delayed redraws run there.
     */
    private final Handler handler = new Handler();
    private View hiddenTips;
    
    /**
     * The fragment (null for the widget) gets the history rows' context menu.
     */
    public ContactViewAdapter(Fragment fragment, Activity context) {
        this(context);
        this.fragment = fragment;
    }

    public ContactViewAdapter(Activity context) {
        this.context = context;
        dateFormat = new AgoDateFormat(context);
        // Display metrics are read once here; only the density is used, to scale photo corners and
        // borders.
        displayMetrics = new DisplayMetrics();
        Display display = context.getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
    }

    public void updateContact(ContactInfo contact, int unviewed, boolean historyEmpty){
        this.contact = contact;
        this.historyEmpty = historyEmpty;
        updateHeader(unviewed);
        updateSpeechBubble();
    }
    
    /**
     * Passes historyEmpty as false, so the request button depends only on the contact having a
     * device type.
     */
    public void updateContact(ContactInfo contact, int unviewed) {
        this.unviewed = unviewed;
        updateContact(contact, unviewed, false);
    }

    /**
     * Stores the contact without redrawing anything.
     */
    public void setContact(ContactInfo contact) {
        this.contact = contact;
    }

    public void updateHeader(int unviewed){

        updatePhotoAndName();
        updateHeaderRequestButton();
        
        // The counter appears only with a contact and a positive count. A count of 3 shows "3"; 0
        // or a missing contact hides it.
        if(contact != null && unviewed > 0) {
            context.findViewById(R.id.unviewed).setVisibility(View.VISIBLE);
            ((TextView)context.findViewById(R.id.unviewed)).setText(""+unviewed);
        } else {
            context.findViewById(R.id.unviewed).setVisibility(View.GONE);
        }
    }

    public void updatePhotoAndName() {
        ((TextView)context.findViewById(R.id.contactName)).setText(contact != null ? contact.getName() : "...");

        if(contact != null && !Utils.isEmpty(contact.getPicture())) {
            // The photo size is already in pixels; the other sizes scale with density. For
            // example, at density 2.0 the corner radius 5 becomes 10 px and the border 4 becomes 8 px.
            int width = (int) context.getResources().getDimension(R.dimen.contact_photo_size);
            int cornerSize = (int)(5 * displayMetrics.density);
            int border = (int)(4 * displayMetrics.density);
            ImageDownloader.RoundedCornerBitmapWithShadowProcessor imageProcessor = new ImageDownloader.RoundedCornerBitmapWithShadowProcessor(contact.getPicture(), width, width, cornerSize, border);
            
            App.getImageDownloader().download(contact.getPicture(), (ImageView) context.findViewById(R.id.contactPhoto), imageProcessor);
        } else {
            ((ImageView) context.findViewById(R.id.contactPhoto)).setImageResource(R.drawable.nouserpic);
        }
    }
    
    /**
     * Shows the unviewed counter when there is something unviewed, popping it in when animate.
     */
    public void updateUnviewedBall(boolean animate) {
        View ball = context.findViewById(R.id.unviewed);
        // Uses the stored field rather than a parameter, so it reflects the last two-argument
        // updateContact.
        boolean show = contact != null && unviewed > 0;
        ball.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show && animate) {
            ball.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
        }
    }

    /**
     * The loaded contact has been marked viewed on the server; a status bar is handed in only
     * when it held something unviewed, and then tells so.
     */
    public void setViewed(StatusBar statusBar) {
        if (statusBar != null) {
            statusBar.showText(context.getString(R.string.contact_statusbar_updated), true, true);
        }
    }

    public void updateHeaderButtons() {
        updateHeaderRequestButton();
    }

    /** Hides the empty-history hint while a message goes out; showTips brings it back. */
    public void hideTips() {
        View tips = context.findViewById(R.id.emptyView);
        if (tips != null && tips.getVisibility() == View.VISIBLE) {
            tips.setVisibility(View.GONE);
            hiddenTips = tips;
        }
    }

    public void showTips() {
        if (hiddenTips != null) {
            hiddenTips.setVisibility(View.VISIBLE);
            hiddenTips = null;
        }
    }

    /**
     * After a request, redraws the bubbles every 10 s while the answer is awaited, so the waiting
     * mark goes when its 5 minutes are over.
     */
    public void startingCallStatusUpdating() {
        // Drops any redraw still pending, so repeated requests never leave more than one redraw
        // chain running.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The chain stops if the contact has gone or no longer has a request time.
                if (contact == null || contact.getRequestedTime() == null) {
                    return;
                }
                updateSpeechBubble();
                // A request made 4 minutes ago gets a redraw and is rescheduled for 10 s later.
                // Once 5 minutes have passed, the redraw still runs, hides the waiting mark, and
                // is not rescheduled.
                if (System.currentTimeMillis() - contact.getRequestedTime().getTime() < 5 * 60 * 1000l) {
                    handler.postDelayed(this, 10000);
                }
            }
        }, 10000);
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }

    /** For the widget: taps on the bubble and photo go to the card itself. */
    public void setNoClickable() {
        for (int id : new int[] {R.id.upperSpeechBubble, R.id.photo}) {
            View view = context.findViewById(id);
            // Passing a null listener does not change clickability, so the next line is needed to
            // stop the view taking taps.
            view.setOnClickListener(null);
            view.setClickable(false);
        }
    }

    private void updateHeaderRequestButton() {
        // Check-in needs a contact with a device type. The request button also needs a non-empty
        // history, so a contact with a device type but no history keeps check-in enabled and the
        // request button disabled.
        boolean checkinDisabled = contact == null || contact.getDeviceType() == null;
        boolean buttonDisabled = checkinDisabled || historyEmpty;
        
        ((ImageView)context.findViewById(R.id.requestButton))
            .setImageResource(buttonDisabled ? R.drawable.where_are_you_button_disabled : R.drawable.where_are_you_button);
        ((TextView)context.findViewById(R.id.requestButtonText))
            .setTextColor(buttonDisabled ? DISABLED_HEADER_COLOR : ENABLED_HEADER_COLOR);
        ((TextView)context.findViewById(R.id.requestButtonText))
            .setShadowLayer(1, 0, 1, buttonDisabled ? DISABLED_HEADER_SHADOW_COLOR : ENABLED_HEADER_SHADOW_COLOR);

        ((ImageView)context.findViewById(R.id.checkinButton))
            .setImageResource(checkinDisabled ? R.drawable.check_in_button_disabled : R.drawable.check_in_button);
        ((TextView)context.findViewById(R.id.checkinButtonText))
            .setTextColor(checkinDisabled ? DISABLED_HEADER_COLOR : ENABLED_HEADER_COLOR);
        ((TextView)context.findViewById(R.id.checkinButtonText))
            .setShadowLayer(1, 0, 1, checkinDisabled ? DISABLED_HEADER_SHADOW_COLOR : ENABLED_HEADER_SHADOW_COLOR);
    }
    
    public void updateSpeechBubble(){
        View upperSpeechBubble = context.findViewById(R.id.upperSpeechBubble);
        // With no contact, both bubbles, the dotted line and the corner icon are all hidden.
        if(contact == null) {
            upperSpeechBubble.setVisibility(View.GONE);
            context.findViewById(R.id.lowerSpeechBubble).setVisibility(View.GONE);
            context.findViewById(R.id.dottedLine).setVisibility(View.GONE);
            context.findViewById(R.id.speechBubbleCornerIcon).setVisibility(View.GONE);
        } else {
            final Position pos = contact.getPosition();
            if(pos != null) {
                upperSpeechBubble.setVisibility(View.VISIBLE);
                context.findViewById(R.id.dottedLine).setVisibility(View.VISIBLE);
                
                TextView address = (TextView)context.findViewById(R.id.address);
                // A position name takes priority and uses the label style. Otherwise the address
                // is shown, in label style only when isJust holds.
                if (!Utils.isEmpty(pos.getName())) {
                    address.setText(pos.getName());
                    address.setTextAppearance(context, R.style.ContactLabelStyle);
                } else {
                    address.setText(pos.getAddress());
                    address.setTextAppearance(context, pos.isJust() ? R.style.ContactLabelStyle : R.style.ContactAddressStyle);
                }
                
                
                upperSpeechBubble.setOnClickListener(createCheckinOnClickListener(pos, true));
                // setOnClickListener makes a view clickable, so clickability has to be set after
                // it. Otherwise bubbles for positions that fail isCorrect would still open the
                // map.
                upperSpeechBubble.setClickable(pos.isCorrect());
                
                View attachedPhoto = context.findViewById(R.id.photo);
                // The attached photo opens its URI on tap, and is hidden when the position has no
                // picture.
                if(!Utils.isEmpty(pos.getPicture())){
                    attachedPhoto.setVisibility(View.VISIBLE);
                    attachedPhoto.setClickable(true);
                    attachedPhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AndroidUtils.openUri(context, pos.getPicture());
                        }
                    });
                }
                else {
                    attachedPhoto.setVisibility(View.GONE);
                }
                
                
            } else {
                context.findViewById(R.id.dottedLine).setVisibility(View.GONE);
                upperSpeechBubble.setVisibility(View.GONE);
            }

            // The waiting mark shows when a request is under 5 minutes old and either no position
            // is known or the known position predates the request. A request made 2 minutes ago,
            // with a position timed before it, shows the mark.
            boolean waitingResponse = 
                    contact.getRequestedTime() != null 
                    && System.currentTimeMillis() - contact.getRequestedTime().getTime() < 5 * 60 * 1000l 
                    && (contact.getPosition() == null 
                    || contact.getPosition().getTime().before(contact.getRequestedTime()));
            
            context.findViewById(R.id.waitResponse).setVisibility(waitingResponse ? View.VISIBLE : View.GONE);
            
            // The corner icon stays visible whenever either bubble is showing, and is hidden only
            // when there is neither a request nor a position.
            if(contact.isHasRequest()) {
                context.findViewById(R.id.lowerSpeechBubble).setVisibility(View.VISIBLE);
                context.findViewById(R.id.speechBubbleCornerIcon).setVisibility(View.VISIBLE);
            } else {
                context.findViewById(R.id.lowerSpeechBubble).setVisibility(View.GONE);
                context.findViewById(R.id.speechBubbleCornerIcon).setVisibility(pos != null ? View.VISIBLE : View.GONE);
            }
            TextView comment = (TextView)context.findViewById(R.id.comment);
            if(pos != null && pos.getComment() != null) {
                comment.setVisibility(View.VISIBLE);
                // The trailing " - " separates the comment from the relative time shown in
                // activeTime.
                comment.setText(pos.getComment() + " - ");
            } else {
                comment.setVisibility(View.GONE);
            }
            ((TextView)context.findViewById(R.id.activeTime)).setText(pos != null ? dateFormat.format(pos.getTime()) : "");
            ((TextView)context.findViewById(R.id.speechBubbleActiveTime)).setText(contact.getRequestTime() != null ? dateFormat.format(contact.getRequestTime()) : "");
        }
    }

    /**
     * Builds the same extras as the bubble and history listeners, for callers outside this
     * adapter. pos must be non-null, since every label extra is read from it.
     */
    public static Intent createPositionIntent(Activity context, int contactId, Position pos, boolean useSession) {
        Intent intent = new Intent(context, UserLocationActivity.class);
        intent.putExtra("contactID", contactId);
        intent.putExtra("labelName", pos.getName());
        intent.putExtra("labelAddress", pos.getAddress());
        intent.putExtra("labelLat", pos.getLat());
        intent.putExtra("labelLon", pos.getLng());
        intent.putExtra("labelRadius", pos.getRadius());
        intent.putExtra("useSession", useSession);
        return intent;
    }

    /**
     * The contact id is read when the tap happens, so the listener uses whichever contact is
     * current then. useSession is true for the bubble and false for history rows.
     */
    private View.OnClickListener createCheckinOnClickListener(final Position pos, final boolean isFromSpeechBubble) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserLocationActivity.class);
                
                intent.putExtra("contactID", contact.getId());
                intent.putExtra("labelName", pos.getName());
                intent.putExtra("labelAddress", pos.getAddress());
                intent.putExtra("labelLat", pos.getLat());
                intent.putExtra("labelLon", pos.getLng());
                intent.putExtra("labelRadius", pos.getRadius());
                intent.putExtra("useSession", isFromSpeechBubble);
                
                context.startActivity(intent);
            }
        };
    }
    
    /**
     * Binds one history row of the fragment: the row keeps its item as its tag for the context
     * menu.
     */
    public void updateHistoryItem(View view, HistoryItem item, int index) {
        // The row is bound first and only then tagged and registered, so a null item or view skips
        // both steps. Widget use, with no fragment, gets no context menu.
        updateHistoryItem(view, item);
        if (item == null || view == null)
            return;
        view.setTag(item);
        if (fragment != null) {
            fragment.registerForContextMenu(view);
        }
    }

    public void updateHistoryItem(View view, final HistoryItem item) {
        // A null item or view leaves the row exactly as it was.
        if (item == null || view == null)
            return;

        String address = (item.getPosition() != null) ? item.getPosition().getAddress()
                : null;
        String name = (item.getPosition() != null) ? item.getPosition().getName()
                : null;

        TextView nameTextView = ((TextView) view.findViewById(R.id.name));
        // The row text is the position name in bold if there is one, otherwise the address,
        // otherwise the "where are you" prompt.
        if (!Utils.isEmpty(name)) {
            nameTextView.setText(name);
            nameTextView.setTextAppearance(context, R.style.bold);
            view.setClickable(true);
        } else {
            if (Utils.isEmpty(address)) {
                nameTextView.setText(context.getString(R.string.where_are_you));
                nameTextView.setTextAppearance(context,
                        R.style.ContactWhereAreYouStyle);
                view.setClickable(false);
            } else {
                nameTextView.setText(address);
                view.setClickable(true);
            }
        }

        Date eventTime = item.getTime();
        String timeString = eventTime != null ? dateFormat.format(eventTime) : "";
        ((TextView) view.findViewById(R.id.time)).setText(timeString);

        ImageView imageView = (ImageView) view.findViewById(R.id.icon);
        // Incoming items show the contact's picture and outgoing ones show the user's own picture
        // from Settings. Without a URL, the placeholder is used.
        String userPicURL = item.isIncoming() ? (contact != null ? contact.getPicture() : null) : Settings.getInstance().getUserPicture();
        if(!Utils.isEmpty(userPicURL)) {
            int width = (int) context.getResources().getDimension(R.dimen.contact_list_icon_width);
            // The corner is scaled by density and truncated: at density 1.5 it is 7 px. History
            // icons pass a border of 0, unlike the header photo.
            int cornerSize = (int)(5 * displayMetrics.density);

            ImageDownloader.RoundedCornerBitmapWithShadowProcessor imageProcessor = new ImageDownloader.RoundedCornerBitmapWithShadowProcessor(userPicURL, width, width, cornerSize, 0);

            App.getImageDownloader().download(userPicURL, imageView, imageProcessor);
        } else {
            imageView.setImageResource(R.drawable.nouserpic);
        }

        String photoUrl = item.getPosition() != null ? item.getPosition().getPicture() : null;
        if(!Utils.isEmpty(photoUrl)){
            ImageView photoView = (ImageView)view.findViewById(R.id.photo);
            photoView.setVisibility(View.VISIBLE);
            photoView.setClickable(true);
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AndroidUtils.openUri(context, photoUrl);
                }
            });
        }
        // This line sets the row's final clickability, which depends only on whether a position
        // exists. It overrides the values set above, so an item with a position but no name or
        // address still opens the map.
        view.setClickable(item.getPosition() != null);
        if(item.getPosition() != null){
            view.setOnClickListener(createCheckinOnClickListener(item.getPosition(), false));
        }
    }
}
