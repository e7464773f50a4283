// Stand-in for the app's Google Analytics wrapper (the analytics service is not rebuilt): the
// three trackers only log what they would send.
package ru.priveza.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GA {

    public static final Tracker Main = new Tracker("main");
    public static final Tracker Unregistered = new Tracker("unregistered");
    public static final Tracker Wizard = new Tracker("wizard");

    private GA() {
    }

    public static final class Tracker {
        private final Logger logger;

        Tracker(String name) {
            logger = LoggerFactory.getLogger("GS.GA." + name);
        }

        public void sendView(String screen) {
            logger.debug("view " + screen);
        }

        public void sendViewSingle(String screen) {
            sendView(screen);
        }

        public void sendEvent(String category, String action, String label) {
            sendEvent(category, action, label, null);
        }

        public void sendEvent(String category, String action, String label, Long value) {
            logger.debug("event " + category + "/" + action + "/" + label + "/" + value);
        }

        public void sendException(Exception e) {
            logger.debug("exception " + e);
        }
    }
}
