/*
 * Wraps an Autobahn WebSocketConnection to a per-user channel URL: a configured base followed by
 * an md5 hash of the user id and SALT. connect opens the socket with a handler that pings on open,
 * URL-decodes incoming text for the MessageListener, and schedules delayed reconnects after a
 * close. reconnect either pings a live socket or tears it down and connects again. Both steps are
 * gated by the app open time and a 5-minute throttle kept in Settings.
 */
package ru.priveza.tracking;

import android.content.Context;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketHandler;

import java.net.URLDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.R;
import ru.priveza.dao.Settings;
import ru.priveza.utils.Utils;

public class WebSocket
{
  private final static String SALT = "CHANNEL_SALT_PLACEHOLDER";
  protected final static Logger logger = LoggerFactory.getLogger("GS.WebSocket");
  private Context context;
  /**
   * Stays null when no user is logged in at construction, which turns connect into a no-op.
   */
  String url;
  private WebSocketConnection   webSocketConnection;
  private MessageListener messageListener;
  int connectionAttempts;


  public WebSocket(Context context)
  {
    this.context = context;
    if (Settings.getInstance().getCurrentUser() != null) {
      String hash = generateChannelHash(Settings.getInstance().getCurrentUser().getId());
      // The system property priveza.ws.url, if set, overrides the string resource as base.
      url = System.getProperty("priveza.ws.url", context.getString(R.string.ws_channel_url)) + hash;
    }
    webSocketConnection = new WebSocketConnection();
  }

  private static String generateChannelHash(int cid)
  {
    return Utils.md5("user:" + cid + ":" + SALT);
  }

  public void setMessageListener(MessageListener ml)
  {
    messageListener = ml;
  }

  public void connect()
  {
    long startTime = System.currentTimeMillis();
    if (url == null) {
      logger.debug("empty url, return");
      return;
    }

    // Recreated here because disconnect clears the field.
    if (webSocketConnection == null) webSocketConnection = new WebSocketConnection();

    try {
      logger.debug("connecting…");
      webSocketConnection.connect(url, new WebSocketHandler()
      {
        @Override
        public void onOpen()
        {
          logger.debug("Status: Connected to " + url);
          if (webSocketConnection != null) {
            try {
              webSocketConnection.sendTextMessage("ping");
              // The retry counter resets only after the opening ping is sent without error.
              connectionAttempts = 0;
            } catch (Exception e) {
              logger.error("", e);
            }
          }
        }

        @Override
        public void onTextMessage(String payload)
        {
          try {
            // Payloads are URL-decoded as UTF-8 before reaching the listener.
            String msg = URLDecoder.decode(payload, "UTF-8");

            if (messageListener != null)
              messageListener.onMessage(msg);
            else
              logger.debug("on message: " + msg);
          } catch (Exception e) {
            logger.error("", e);
          }
        }

        @Override
        public void onClose(int code, String reason)
        {
          if (webSocketConnection != null) logger.debug("Connection lost (code: " + code + ") …");
          // Counts 0 to 3 allow four retries in a row. When disconnect has already cleared the
          // field, a close is neither logged nor retried.
          if (connectionAttempts <= 3 && webSocketConnection != null) {
            connectionAttempts++;
            // Waits 5 s on a separate thread, then calls the non-forced reconnect, which the
            // app-open-time rule can still block.
            new Thread(new Runnable()
            {
              @Override
              public void run()
              {
                try {
                  Thread.sleep(5000);
                } catch (InterruptedException e) {
                  logger.error(e.getMessage());
                }
                reconnect();
              }
            }).start();
          }
        }
      });
    }
    catch (Exception e)
    {
      logger.debug(e.toString());
    }

    logger.debug("connected by (" + (System.currentTimeMillis() - startTime) + "ms)");
  }

  public void sendMessage(String message)
  {
    // Messages are silently dropped while disconnected.
    if (isConnected() && message != null) {
      logger.debug("sendMessage: " + message);
      try {
        webSocketConnection.sendTextMessage(message);
      } catch (Exception e) {
        logger.error("", e);
      }
    }
  }

  public boolean isConnected()
  {
    return webSocketConnection != null && webSocketConnection.isConnected();
  }

  /**
   * Acts only on a live connection. It then clears the field, so connect or reconnect builds a
   * fresh one.
   */
  public void disconnect()
  {
    try {
      if (webSocketConnection.isConnected()) {
        logger.debug("disconnect…");
        webSocketConnection.disconnect();
        webSocketConnection = null;
      }
    } catch (Exception e) {
      logger.error("", e);
    }
  }

  public void reconnect()
  {
    reconnect(false);
  }

  /**
   * A non-forced call made 3 hours or more after the app opened does nothing. A non-forced call on
   * a live socket sends "ping" unless Settings reports the 5-minute ws.reconnect interval has
   * passed. Otherwise it records the time, disconnects and connects again. force skips both gates.
   */
  public void reconnect(boolean force)
  {
    try {
      if (context == null) {
        logger.error("context is null");
        return;
      }

      if (webSocketConnection == null) webSocketConnection = new WebSocketConnection();

      if (force == false && System.currentTimeMillis() - Settings.getInstance().getAppOpenTime() >= 3 * 60 * 60 * 1000)
      {
        return;
      }

      if (force == false && webSocketConnection.isConnected() && !Settings.getInstance().isTimeToStart("ws.reconnect", 5 * 60 * 1000))
      {
        webSocketConnection.sendTextMessage("ping");
        logger.debug("connected, ping");
      }
      else {
        Settings.getInstance().updateLastStartTime("ws.reconnect");
        logger.debug("reconnect…");
        webSocketConnection.disconnect();
        connect();
      }
    }
    catch(Exception e){
      logger.error("" + e);
    }
  }

  public static interface MessageListener
  {
    void onMessage(String message);
  }
}
