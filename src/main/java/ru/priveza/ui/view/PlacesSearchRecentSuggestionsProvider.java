/*
 * Registers a recent-search suggestions provider under a fixed authority, saving only the query
 * text of each past search.
 */
package ru.priveza.ui.view;

import android.content.SearchRecentSuggestionsProvider;

public class PlacesSearchRecentSuggestionsProvider extends SearchRecentSuggestionsProvider {

    public final static String AUTHORITY = "ru.priveza.PlacesSearchRecentSuggestionsProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public PlacesSearchRecentSuggestionsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
