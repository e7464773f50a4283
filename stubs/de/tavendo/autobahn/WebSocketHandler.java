/*
 * Stand-in for Autobahn|Android's de.tavendo.autobahn.WebSocketHandler (not served by any registry):
 * the callbacks that WebSocketConnection delivers on the main looper. Only the members the app
 * overrides.
 */
package de.tavendo.autobahn;

public class WebSocketHandler {

    public void onOpen() {
    }

    public void onTextMessage(String payload) {
    }

    public void onClose(int code, String reason) {
    }
}
