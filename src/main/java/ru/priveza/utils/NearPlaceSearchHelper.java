/*
 * Runs place searches near a location, keeping at most one search in flight across all callers
 * through a static task field. startSearch records the query in recent suggestions, cancels any
 * running search and starts a new one, and the completion callback clears the field before passing
 * the results to the caller's listener. The two intent helpers read a search request from an
 * incoming intent.
 */
package ru.priveza.utils;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.location.Location;
import android.provider.SearchRecentSuggestions;

import java.util.List;

import ru.priveza.asynctask.place.LoadNearPlacesTask;
import ru.priveza.model.Place;
import ru.priveza.model.Position;
import ru.priveza.ui.view.PlacesSearchRecentSuggestionsProvider;

public class NearPlaceSearchHelper {

    /**
     * Shared by all callers and cleared when a search completes.
     */
    private static LoadNearPlacesTask loadNearPlacesTask = null;

    public interface SearchListener {
        void onFinish(List<Place> nearPlaces);
    }

    public static void startSearch(Activity context, String searchText, Location location, final SearchListener searchListener) {
        LoadNearPlacesTask.CompleteListener completeListener = new LoadNearPlacesTask.CompleteListener() {
            @Override
            public void onComplete(List<Place> nearPlaces) {
                // Cleared before notifying, so a listener that starts another search does not
                // cancel the new task.
                NearPlaceSearchHelper.loadNearPlacesTask = null;
                searchListener.onFinish(nearPlaces);
            }
        };
        SearchRecentSuggestions suggestions =
                new SearchRecentSuggestions(context,
                        PlacesSearchRecentSuggestionsProvider.AUTHORITY,
                        PlacesSearchRecentSuggestionsProvider.MODE);
        suggestions.saveRecentQuery(searchText, null);
        // A running search is cancelled before the new task replaces it.
        if (loadNearPlacesTask != null) {
            loadNearPlacesTask.cancel(true);
        }
        // Without a location the task receives a null position.
        loadNearPlacesTask = new LoadNearPlacesTask(context, location != null ? new Position(location) : null, completeListener);
        loadNearPlacesTask.setSearchText(searchText);
        loadNearPlacesTask.execute();

    }

    public static boolean isSearchIntent(Intent intent) {
        return Intent.ACTION_SEARCH.equals(intent.getAction());

    }

    public static String getQuery(Intent intent) {
        return intent.getStringExtra(SearchManager.QUERY);
    }
}
