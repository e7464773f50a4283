/*
 * Receives raw WebSocket text and sends it down one of two paths. Text containing a "message" key
 * whose JSON has userId and name becomes an app-private ordered broadcast carrying contact
 * details. Anything else, including JSON that fails to parse, goes to TrackingMessage and, if it
 * is valid, to the sender's TrackingChannel from the LiveHandler. The current user's id is read
 * once, at construction, and is used to drop tracking messages the user sent.
 */
package ru.priveza.asynctask.listener;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.dao.Settings;
import ru.priveza.tracking.LiveHandler;
import ru.priveza.tracking.TrackingChannel;
import ru.priveza.tracking.TrackingMessage;
import ru.priveza.tracking.WebSocket;
import ru.priveza.utils.Utils;

public class WebSocketListener implements WebSocket.MessageListener
{
    protected static final Logger logger = LoggerFactory.getLogger("GS.WebSocketListener");

    public static final String INTENT_ACTION = "ru.priveza.intent.action.WEB_SOCKET_EVENT"; //$NON-NLS-1$

    LiveHandler liveHandler;
    Context context;
    /**
     * Captured once in the constructor, so this listener does not see a user switch made
     * afterwards.
     */
    private int currentId;

    public WebSocketListener(Context context, LiveHandler liveHandler)
    {
        this.context = context;
        this.liveHandler = liveHandler;
        this.currentId = Settings.getInstance().getCurrentUser().getId();
    }

    @Override
    public void onMessage(String message)
    {
        // Null or empty text is ignored entirely.
        if (!Utils.isEmpty(message)) {

            try {
                // The substring check filters cheaply before full JSON parsing. Any parse or field
                // error here is logged, and the text then falls through to tracking parsing; this
                // includes errors thrown from the JSON handler when time or event is missing.
                if (message.contains("\"message\"")) { //$NON-NLS-1$
                    JSONObject json = new JSONObject(message);
                    if (json.has("userId") && json.has("name")) { //$NON-NLS-1$//$NON-NLS-2$
                        onMessage(json);
                        return;
                    }
                }
            } catch (Exception e) {
                logger.error("", e); //$NON-NLS-1$
            }

            TrackingMessage trackingMessage = TrackingMessage.fromString(message);
            if (trackingMessage != null) {
                // Messages without positive sender and receiver ids are dropped, and so are
                // messages the current user sent.
                if (trackingMessage.getReceiverId() <= 0 || trackingMessage.getSenderId() <= 0) {
                    return;
                }
                if (trackingMessage.getSenderId() == currentId) {
                    return;
                }
                logger.debug("onTrackingMessage from " + trackingMessage.getSenderId() + ", " + trackingMessage); //$NON-NLS-1$//$NON-NLS-2$
                TrackingChannel trackingChannel = liveHandler.getTrackingChannel(trackingMessage.getSenderId());
                // The channel receives the raw string rather than the parsed TrackingMessage.
                trackingChannel.onMessage(message);
            }
        }
    }

    /**
     * Builds the broadcast intent: contactId sits directly on the intent, and every other field
     * goes in a nested bundle under messageExtras. time and event are required and throw
     * JSONException if absent; photo, liveTo, address and comment are copied only when present.
     */
    private void onMessage(JSONObject json) throws JSONException
    {
        logger.debug("on WebSocket Message: " + json); //$NON-NLS-1$

        try {
            // Blocks the calling thread for one second before building the broadcast; an interrupt
            // only ends the wait early.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }

        int userId = json.getInt("userId"); //$NON-NLS-1$
        String userName = json.getString("name"); //$NON-NLS-1$
        String time = json.getString("time"); //$NON-NLS-1$

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        intent.putExtra("contactId", userId); //$NON-NLS-1$
        bundle.putString("name", userName); //$NON-NLS-1$
        bundle.putString("time", time); //$NON-NLS-1$
        bundle.putString("event", json.getString("event")); //$NON-NLS-1$//$NON-NLS-2$
        // Always tagged socket, since this path only handles text that arrived over the WebSocket.
        bundle.putString("delivery", "socket"); //$NON-NLS-1$ //$NON-NLS-2$

        if (json.has("photo")) { //$NON-NLS-1$
            bundle.putString("photo", json.getString("photo")); //$NON-NLS-1$//$NON-NLS-2$
        }

        if (json.has("liveTo")) { //$NON-NLS-1$
            bundle.putString("liveTo", json.getString("liveTo"));//$NON-NLS-1$//$NON-NLS-2$
        }

        if (json.has("address")) { //$NON-NLS-1$
            bundle.putString("address", json.getString("address")); //$NON-NLS-1$ //$NON-NLS-2$
        }

        if (json.has("comment")) { //$NON-NLS-1$
            bundle.putString("comment", json.getString("comment")); //$NON-NLS-1$//$NON-NLS-2$
        }

        intent.putExtra("messageExtras", bundle); //$NON-NLS-1$
        intent.setAction(INTENT_ACTION);

        // Without a context the intent is built but never sent.
        if (context != null) {
            // Ordered delivery runs this app's receivers one at a time, letting any of them abort
            // the rest. No other app gets it.
            intent.setPackage(context.getPackageName());
            context.sendOrderedBroadcast(intent, null);
        }
    }
}
