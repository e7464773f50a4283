/*
 * Shows one contact as a small overlay card. The contact id is kept in a static field set by
 * setContactId, and onResume looks it up in the app cache. The screen closes at once when the
 * contact has neither a position nor a pending request. Otherwise it fills the card through
 * ContactViewAdapter. A swipe down or the back key plays a hide animation whose end calls finish.
 * openApp opens MainActivity for the contact instead.
 */
package ru.priveza.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.model.ContactInfo;
import ru.priveza.ui.TouchListener;
import ru.priveza.ui.adapter.ContactViewAdapter;

public class WidgetActivity extends Activity {

    protected static final Logger logger = LoggerFactory.getLogger("GS.Widget");

    private ContactViewAdapter viewAdapter;
    private Animation hideAnimation;
    /**
     * Static, so an id set before the activity starts is visible to every instance; the last
     * setContactId call wins.
     */
    private static int contactId;
    private ContactInfo contact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.debug("onCreate");

        setContentView(R.layout.widget);
        viewAdapter = new ContactViewAdapter(null, this);

        hideAnimation = createHideAnimation();
        findViewById(R.id.widget_in).setOnTouchListener(new TouchListener(TouchListener.SWIPE_DOWN,
                new Runnable() {
                    @Override
                    public void run() {
                        hide();
                    }
                }));
    }

    public static void setContactId(int contactId) {
        WidgetActivity.contactId = contactId;
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.debug("onResume " + contactId);

        // An id missing from the cache leaves contact null, so nothing is shown and openApp does
        // nothing.
        contact = App.getAppCache(this).getContact(contactId);
        if (contact != null) {
            logger.debug("contact.getPosition(): " + contact.getPosition());
            logger.debug("contact.isHasRequest(): " + contact.isHasRequest());
            // Without a position or a request there is nothing to show, so the widget closes
            // immediately.
            if (contact.getPosition() == null && !contact.isHasRequest()) {
                logger.debug("is exipred");
                finish();
            } else {
                contact.setViewed(false);
                viewAdapter.setContact(contact);
                viewAdapter.updateSpeechBubble();
                viewAdapter.updatePhotoAndName();
                viewAdapter.setNoClickable();
            }
        }
    }

    private Animation createHideAnimation() {
        Animation hideAnimation = AnimationUtils.loadAnimation(this, R.anim.hide_widget_anim);
        hideAnimation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Finishing only after the animation ends lets the slide-out play in full before
                // the window goes away.
                close(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return hideAnimation;
    }

    public void hide() {
        findViewById(R.id.widget).startAnimation(hideAnimation);
    }

    public void close(View v) {
        finish();
    }

    public void openApp(View v) {
        // The isFinishing check stops a second launch of MainActivity once the widget is already
        // closing.
        if (contact != null && !isFinishing()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("contactId", contact.getId());
            if (contact.isHasRequest()) {
                // Tells MainActivity to go to the check-in flow when this contact has a pending
                // request.
                intent.putExtra("gotoCheckin", true);
            }
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back plays the same hide animation as a swipe down instead of closing at once.
        hide();
    }

}
