/*
 * Tracking channel with one contact over a WebSocket. It sends ping, watch and position messages
 * addressed to contactId, with the current user as sender. Incoming text passed to onMessage is
 * parsed, and only messages sent by that contact are kept. Their arrival times drive isOnline,
 * isWatcher and isMoving. Incoming positions are prepended to two newest-first tracks, trimmed by
 * cleanUpOldTrackPoints, and forwarded to every registered MessageListener.
 */
package ru.priveza.tracking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.dao.Settings;
import ru.priveza.model.Coordinates;
import ru.priveza.model.Position;

public class TrackingChannel
{
  protected static Logger logger = LoggerFactory.getLogger("GS.TrackingChannel");
  /**
   * Serves both as the point cap for each track and, in cleanUpOldTrackPoints, as a jump distance
   * that clears the tracks.
   */
  public static final int MAX_TRACK_SIZE = 300;
  /**
   * A new accurate point enters the tracks only when it is more than this far from the newest one.
   */
  public static final int SIMPLIFY_TOLERANCE = 3; // 3m

  /**
   * These three windows are measured from the last incoming message, the last watch message and
   * the last moving position.
   */
  public static final int ONLINE_TIMEOUT = 21_000;
  public static final int WATCH_TIMEOUT = 16_000;
  public static final int MOVING_TIMEOUT = 30_000;

  private int contactId;
  private int currentId;
  private long lastOutcomingMessageTime;
  private long lastIncomingMessageTime;
  private long lastIncomingWatchTime;
  private long lastIncomingMoveTime;
  private WebSocket webSocket;
  private List<MessageListener> listeners = Collections.synchronizedList(new ArrayList<MessageListener>());
  private LinkedList<Coordinates> track = new LinkedList<>();
  /**
   * Newest-first like track, but also loses points older than 90 s.
   */
  private LinkedList<Coordinates> moveTrack = new LinkedList<>();

  public TrackingChannel(WebSocket webSocket, int contactId)
  {
    this.webSocket = webSocket;
    this.contactId = contactId;
    // Needs a current user in Settings when the channel is built.
    this.currentId = Settings.getInstance().getCurrentUser().getId();
  }

  /**
   * Equality is by class and source name, so re-adding an equal listener replaces the old entry
   * and moves it to the end.
   */
  public void addListener(MessageListener messageListener)
  {
    if (listeners.contains(messageListener))
      listeners.remove(messageListener);
    listeners.add(messageListener);
  }

  public void sendPing()
  {
    // Tries a forced reconnect first. The ping is skipped if the socket is still down or if any
    // message went out within the last second.
    if (webSocket.isConnected() == false) webSocket.reconnect(true);
    if (webSocket.isConnected()==false || System.currentTimeMillis() - lastOutcomingMessageTime <= 1000) return;
    lastOutcomingMessageTime = System.currentTimeMillis();
    TrackingMessage message = TrackingMessage.createPingMessage(contactId).setSenderId(currentId);
    webSocket.sendMessage(message.toString());
  }

  /**
   * Not rate-limited like sendPing. Calling cleanup with no point applies only the size and age
   * rules.
   */
  public void sendWatch()
  {
    if (webSocket.isConnected()==false) webSocket.reconnect(true);
    if (webSocket.isConnected()==false) return;

    lastOutcomingMessageTime = System.currentTimeMillis();
    TrackingMessage message = TrackingMessage.createWatchMessage(contactId).setSenderId(currentId);
    webSocket.sendMessage(message.toString());
    cleanUpOldTrackPoints(null);
  }

  /**
   * When the socket is down, this position is dropped and only a non-forced reconnect is
   * attempted.
   */
  public void sendPosition(Position p)
  {
    try {
      if (webSocket.isConnected() == true) {
        lastOutcomingMessageTime = System.currentTimeMillis();
        TrackingMessage message = TrackingMessage.createPositionMessage(contactId, p);
        message.setSenderId(currentId);
        webSocket.sendMessage(message.toString());
      }
      else webSocket.reconnect();
    }
    catch(Exception e){
      logger.error("" + e);
    }
  }

  public LinkedList<Coordinates> getTrack()
  {
    return track;
  }

  public LinkedList<Coordinates> getMoveTrack()
  {
    return moveTrack;
  }

  public boolean isWatcher()
  {
    return System.currentTimeMillis() - lastIncomingWatchTime < WATCH_TIMEOUT;
  }

  public boolean isOnline()
  {
    return System.currentTimeMillis() - lastIncomingMessageTime < ONLINE_TIMEOUT;
  }

  private void onWatch()
  {
    logger.debug("on watch[" + contactId + "]");
    try {
      for (MessageListener channelMessageListener : new ArrayList<MessageListener>(listeners)) {
        // Passes true when no watch arrived within WATCH_TIMEOUT, since lastIncomingWatchTime is
        // updated only after the loop.
        channelMessageListener.onWatch(!isWatcher());
      }
    }
    catch (Exception e){
      logger.error(""+e);
    }
    lastIncomingWatchTime = System.currentTimeMillis();
  }
  private void onPing()
  {
  }

  public boolean isMoving(){
    return isOnline() && System.currentTimeMillis() - lastIncomingMoveTime < MOVING_TIMEOUT;
  }

  private void onPosition(Position point)
  {
    logger.debug("on position[" + contactId + "] " + point);

    // Points are stamped with local receipt time, which the 90 s age rule in cleanup reads.
    point.setTime(new Date());

    if(point.isMoving() || point.getSpeedKm() > 0) lastIncomingMoveTime = System.currentTimeMillis();

    cleanUpOldTrackPoints(point);


    // Points at or beyond ACCURACY_RADIUS skip the tracks but still reach listeners.
    if (point.getRadius() < Coordinates.ACCURACY_RADIUS) {
      if (track.isEmpty() || track.getFirst().distance(point)> SIMPLIFY_TOLERANCE) {
        track.addFirst(point);
        moveTrack.addFirst(point);
      }
    }

    // A copy, as a listener may be added on another thread meanwhile.
    for (MessageListener listener : new ArrayList<MessageListener>(listeners)) {
      listener.onPosition(point);
    }
  }

  /**
   * Applies three rules. An accurate new point more than 300 m from the newest point clears both
   * tracks. Each list over the cap loses its oldest point. moveTrack loses its oldest point if
   * that point is over 90 s old. Each rule removes at most one point per call, and points are
   * added after cleanup, so a track can hold 301 points.
   */
  private void cleanUpOldTrackPoints(Position newPoint)
  {
    // убираем старые точки при больим разрывом
    if(newPoint != null && !track.isEmpty() && track.getFirst().distance(newPoint) > MAX_TRACK_SIZE && newPoint.getRadius() < Coordinates.ACCURACY_RADIUS){
      track.clear();
      moveTrack.clear();
    }

    // размер трека не больше 300 точек
    if (track.size() > MAX_TRACK_SIZE) {
      track.removeLast();
    }

    if (moveTrack.size() > MAX_TRACK_SIZE) {
      moveTrack.removeLast();
    }

    if (!moveTrack.isEmpty()) {
      // The cast holds because onPosition only adds Position objects.
      Position last = (Position) moveTrack.getLast();
      if (System.currentTimeMillis() - last.getTime().getTime() > 90_000){
        moveTrack.removeLast();
      }
    }
  }

  /**
   * Unparseable messages, and messages from other senders, are ignored without refreshing the
   * online time. A message carrying a point is treated as a position whatever its type.
   */
  public void onMessage(String messageString)
  {
    TrackingMessage message = TrackingMessage.fromString(messageString);

    if (message == null || message.getSenderId() != contactId) {
      return; // не обрабатываем все сообщения с других коннтактов
    }

    lastIncomingMessageTime = System.currentTimeMillis();

    if (message.getPoint() != null)
      onPosition(message.getPoint());
    else
    if(message.isWatchMessage())
      onWatch();
    else
      onPing();
  }

  /**
   * Two listeners are equal when they have the same concrete class and source name; getSourceName
   * must not return null.
   */
  public abstract static class MessageListener
  {
    @Override
    public boolean equals(Object o)
    {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      MessageListener that = (MessageListener) o;

      String sourceName = getSourceName();
      if (!sourceName.equals(that.getSourceName())) return false;

      return true;
    }

    public abstract void onPosition(Position position);

    public abstract String getSourceName();

    public abstract void onWatch(boolean firstMessage);
  }
}
