/*
 * Converts tracking messages to and from the server's JSON array form: type first, then sender id
 * and receiver id. Point messages add latitude, longitude, accuracy radius, and optionally speed
 * and a moving flag. The factories set receiver, type and point with sender 0, so callers set the
 * sender afterward through the chained setSenderId.
 */
package ru.priveza.tracking;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

import ru.priveza.model.Position;
import ru.priveza.utils.Utils;

/**
 * websocket структура, заданная на стороне сервера
 * <p/>
 * Типы:
 * ping[senderId, receiverId]
 * watch[senderId, receiverId]
 * point[senderId, receiverId, lat, lng, acc, speed, ismoving]
 */

public class TrackingMessage implements Serializable
{
  static Gson gson = new Gson();
  public static String MESSAGE_TYPE_WATCH = "watch";
  public static String MESSAGE_TYPE_PING = "ping";
  public static String MESSAGE_TYPE_POINT = "point";

  int receiverId;

  int senderId;
  String type;

  Position point;

  public static TrackingMessage createWatchMessage(int currentContactId)
  {
    return new TrackingMessage(currentContactId, 0, MESSAGE_TYPE_WATCH, null);
  }

  public TrackingMessage setSenderId(int userId){
    this.senderId = userId;
    return this;
  }

  public static TrackingMessage createPingMessage(int currentContactId)
  {
    return new TrackingMessage(currentContactId, 0, MESSAGE_TYPE_PING, null);
  }

  public static TrackingMessage createPositionMessage(int currentContactId, Position p)
  {
    return new TrackingMessage(currentContactId, 0, MESSAGE_TYPE_POINT, p);
  }

  private TrackingMessage(int receiver, int sender, String type, Position point)
  {
    this.receiverId = receiver;
    this.senderId = sender;
    this.type = type;
    this.point = point;
  }

  public boolean isWatchMessage()
  {
    return MESSAGE_TYPE_WATCH.equals(type);
  }

  /**
   * Returns null for null input, malformed JSON, arrays too short for their type, or unknown
   * types, because any exception is swallowed. Example: ["ping",5,7] yields a ping from sender 5
   * to receiver 7.
   */
  public static TrackingMessage fromString(String str)
  {
    TrackingMessage result = null;
    try {
      if (str != null) {
        String clearStr = str.trim();
        ArrayList values = gson.fromJson(clearStr, ArrayList.class);
        int senderId = (int) Utils.toDouble(values.get(1), 0);
        int receiverId = (int) Utils.toDouble(values.get(2), 0);
        Object type = values.get(0);

        if (MESSAGE_TYPE_POINT.equals(type)) {
          Position p = new Position(
            Utils.toDouble(values.get(3), 0),
            Utils.toDouble(values.get(4), 0),
            (int) Utils.toDouble(values.get(5), 0));

          if (values.size() > 6) {
            p.setSpeedKm((int) Utils.toDouble(values.get(6), 0));
          }
          if (values.size() > 7) {
            // Only a value of exactly 1 marks the point as moving.
            p.setMoving(Utils.toDouble(values.get(7), 0) == 1);
          }

          result = TrackingMessage.createPositionMessage(receiverId, p);
          result.setSenderId(senderId);
        } else if (MESSAGE_TYPE_PING.equals(type)) {
          result = TrackingMessage.createPingMessage(receiverId).setSenderId(senderId);
        } else if (MESSAGE_TYPE_WATCH.equals(type)) {
          result = TrackingMessage.createWatchMessage(receiverId).setSenderId(senderId);
        }
      }
    } catch (Exception e) {
    }
    return result;
  }

  @Override
  public String toString()
  {
    // Writes fields in the order fromString reads them. A point message always includes speed and
    // the moving flag as 1 or 0.
    return point != null ? "[\"" + MESSAGE_TYPE_POINT + "\"," + senderId + "," + receiverId + "," + point.getLat() + "," + point.getLng() + "," + point.getRadius() + "," + point.getSpeedKm() + "," + (point.isMoving() ? "1" : "0") + "]"
                         : "[\"" + type + "\"," + senderId + "," + receiverId + "]";
  }

  public int getReceiverId()
  {
    return receiverId;
  }

  public Position getPoint()
  {
    return point;
  }

  public int getSenderId()
  {
    return senderId;
  }
}
