/*
 * Small working replacement for Autobahn|Android's de.tavendo.autobahn.WebSocketConnection (not
 * served by any registry). It hands on to Java-WebSocket's client and, like the real library,
 * delivers the handler's callbacks on the main looper. Only the members the app calls.
 */
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

public class WebSocketConnection {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile WebSocketClient client;

    /** Opens the socket in the background; a later connect replaces this one and its handler. */
    public void connect(String wsUri, final WebSocketHandler handler) throws Exception {
        // Throws IllegalStateException where Autobahn throws its WebSocketException.
        if (isConnected()) throw new IllegalStateException("already connected");
        client = new WebSocketClient(new URI(wsUri)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                if (this != client) {
                    close(); // a later connect replaced it while it was connecting
                    return;
                }
                post(this, new Runnable() {
                    public void run() { handler.onOpen(); }
                });
            }

            @Override
            public void onMessage(final String message) {
                post(this, new Runnable() {
                    public void run() { handler.onTextMessage(message); }
                });
            }

            @Override
            public void onClose(final int code, final String reason, boolean remote) {
                // The code is Java-WebSocket's (RFC 6455, or negative such as -1), not Autobahn's
                // own constants like CLOSE_CANNOT_CONNECT.
                post(this, new Runnable() {
                    public void run() { handler.onClose(code, reason); }
                });
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        client.connect();
    }

    /** Callbacks of a client that a newer connect replaced are dropped. */
    private void post(final WebSocketClient from, final Runnable r) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (from == client) r.run();
            }
        });
    }

    public void sendTextMessage(String payload) {
        WebSocketClient c = client;
        if (c != null) c.send(payload);
    }

    public boolean isConnected() {
        WebSocketClient c = client;
        return c != null && c.isOpen();
    }

    public void disconnect() {
        WebSocketClient c = client;
        if (c != null) c.close();
    }
}
