/*
 * Shows an auto-reply row whose tap opens AutoReplyActivity and whose detail text reflects the
 * state held by AutoReplyMgr. setPosition hands a position to AutoReplyMgr.enable and redraws once
 * that call completes. update reports any pending manager change to the callback and then redraws
 * the text, colour and icon.
 */
package ru.priveza.ui.element;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ru.priveza.R;
import ru.priveza.dao.AutoReplyMgr;
import ru.priveza.model.Position;
import ru.priveza.ui.activity.AutoReplyActivity;

public class AutoReplyControl {
    Activity context;
    AutoReplyMgr autoReplyMgr;
    TextView detailText;
    Runnable onChangeListener;
    private boolean changed;

    public AutoReplyControl(final View autoreplyLayout, final Runnable onChangeListener) {
        // The cast requires the layout to be inflated with an Activity context; any other context
        // makes the constructor throw ClassCastException.
        this.context = (Activity) autoreplyLayout.getContext();
        autoReplyMgr = new AutoReplyMgr(context);
        detailText = (TextView)autoreplyLayout.findViewById(R.id.autoreplyDetail);
        this.onChangeListener = onChangeListener;
        autoreplyLayout.findViewById(R.id.autoreply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, AutoReplyActivity.class));
            }
        });

        // The boolean resource only sets visibility; the click listener is attached either way.
        if (context.getResources().getBoolean(R.bool.autoreply_enabled)) autoreplyLayout.setVisibility(View.VISIBLE);
        else autoreplyLayout.setVisibility(View.GONE);
    }

    public void setPosition(Position position) {
        // A null position changes nothing in the manager and only refreshes the display.
        if(position == null) update();
        else {
            // A position with no name gets its address as its name before it is passed to the
            // manager.
            if(position.getName() == null) position.setName(position.getAddress());
            autoReplyMgr.enable(position, new AutoReplyMgr.EnablingCompleteListener() {
                @Override
                public void onComplete(boolean hasLocationPermission) {
                    update();
                }
            });
        }
    }

    public void update() {
        // The listener runs before resetChanges, so each manager change is reported once; later
        // calls stay quiet until the manager is flagged again.
        if(autoReplyMgr.isChanged()) {
            onChangeListener.run();
            autoReplyMgr.resetChanges();
        }

        // This clears the icon that only the location branch sets, so it does not linger after the
        // state changes.
        detailText.setCompoundDrawablesWithIntrinsicBounds(null,null,null, null);
        detailText.setTextColor(context.getResources().getColor(autoReplyMgr.isStaticEnabled()? R.color.light_gray_bg : R.color.gray_color));
        // Static mode wins when both static and location report enabled.
        if(autoReplyMgr.isStaticEnabled()) {
            detailText.setText(autoReplyMgr.getPosition().generateDisplayMessage());
            detailText.setText(autoReplyMgr.getPosition().generateDisplayMessage());
        }
        else if(autoReplyMgr.isLocationEnabled()) {
            detailText.setText("Моя позиция");
            detailText.setCompoundDrawablesWithIntrinsicBounds(null,null,context.getResources().getDrawable( R.drawable.autoreplay_location_small),null);
        }
        else detailText.setText("Выключен");
    }
}
