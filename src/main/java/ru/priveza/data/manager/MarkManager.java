/*
 * Gives one shared place to obtain the user's mark list, loading it from a preferences cache first
 * and only then from the server. The single instance keeps the application context through a weak
 * reference, and the static PreferencesCache reads its context from that instance, so getInstance
 * must run before any cache access. getMarkList and isMarkListAvailable create the list once and
 * return the same MarkList afterwards. fetchMarkList refreshes it on a background task and writes
 * the fresh marks back to the cache, and marks are always cached under user ID -1.
 */
package ru.priveza.data.manager;

import android.content.Context;
import android.os.AsyncTask;

import com.obtevex.android.ContextProvider;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.api.APIException;
import ru.priveza.api.APIManager;
import ru.priveza.api.data.places.GetContactPlacesRequest;
import ru.priveza.api.data.places.GetContactPlacesResponse;
import ru.priveza.data.Mark;
import ru.priveza.data.MarkList;

public class MarkManager {
    private static final Logger logger = LoggerFactory.getLogger("GS");
    private static MarkManager instance = null;
    private static PreferencesCache<Mark> cache = null;
    private WeakReference<Context> contextRef = null;
    /**
     * Created lazily and then kept, so observers registered on it stay attached when it is
     * refreshed.
     */
    protected volatile MarkList markList = null;

    private MarkManager(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    private Context getContext() {
        // Returns null once the weak reference has been cleared.
        return contextRef.get() != null ? contextRef.get() : null;
    }

    public synchronized static MarkManager getInstance(Context context) {
        if (instance == null) {
            // The application context is stored, whichever context the caller passes.
            instance = new MarkManager(context.getApplicationContext());
            // The provider looks the context up on each call, so the cache follows the context
            // that getInstance refreshes below.
            cache = new PreferencesCache<Mark>(Mark.class, new ContextProvider() {
                @Override
                public Context getContext() {
                    return instance.getContext();
                }
            });
        }
        // If the weak reference was cleared, it is set again from the new caller's context.
        if (instance.getContext() == null) {
            instance.contextRef = new WeakReference<Context>(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized boolean isMarkListAvailable() {
        if (markList == null) {
            // Only the cache is read here, never the server, so this returns false when nothing
            // has been cached yet.
            List<Mark> userItems = cache.load(-1);
            if (userItems != null) {
                markList = new MarkList(userItems);
                logger.info("Mark list loaded from cache");
            }
        }
        return markList != null;
    }

    public synchronized MarkList getMarkList() throws MarkException {
        if (markList == null) {
            logger.info("New mark list created");
            List<Mark> userItems = cache.load(-1);
            if (userItems == null) {
                // A cache miss loads from the server; a failure there comes out as MarkException
                // and leaves markList null.
                userItems = loadFromServer();
                markList = new MarkList(userItems);
                logger.info("Mark list loaded from server");
                // The server result is saved so later starts can load from the cache.
                cache.save(-1, userItems);
            } else {
                markList = new MarkList(userItems);
                logger.info("Mark list loaded from cache");
            }
        }
        return markList;
    }

    public void fetchMarkList() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Without a list yet, the usual cache-then-server path is taken; otherwise the
                    // server is asked again.
                    if (markList == null) {
                        getMarkList();
                    } else {
                        List<Mark> marks = loadFromServer();
                        logger.info("Mark list updated from server");
                        cache.save(-1, marks);
                        // The cache is written before the in-memory list is replaced and its
                        // observers notified.
                        markList.setList(marks);
                    }
                } catch (MarkException e) {
                }
                // A MarkException is dropped above, so a failed refresh leaves both the list and
                // the cache as they were.
                return null;
            }
        }.execute((Void[]) null);
    }

    private List<Mark> loadFromServer() throws MarkException {
        List<Mark> result = new ArrayList<Mark>();
        try {
            GetContactPlacesResponse response = APIManager.sendGetContactPlaces(new GetContactPlacesRequest());
            // An error flag in the response becomes a MarkException carrying the server's error
            // info.
            if (response.isError()) {
                throw new MarkException("Error loading mark list: " + response.getErrorInfo());
            }

            for (GetContactPlacesResponse.Place place : response.getPlaces()) {
                Mark mark = Mark.fromAPIPlace(place);
                result.add(mark);
            }
        } catch (IOException e) {
            String message = "IO error loading mark list from server";
            logger.error(message, e);
            // IO and API failures are logged and wrapped, so callers handle one exception type.
            throw new MarkException(message, e);
        } catch (APIException e) {
            String message = "API error loading mark list from server";
            logger.error(message, e);
            throw new MarkException(message, e);
        }
        return result;
    }

    /**
     * Checked exception for any failure while loading marks.
     */
    public static class MarkException extends Exception {
        public MarkException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public MarkException(String detailMessage) {
            super(detailMessage);
        }
    }
}
