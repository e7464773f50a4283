/*
 * Shows every country from CountryCodesUtil as a "name (+code)" row and narrows the rows as the
 * user types in the action-bar SearchView. A tap returns the chosen country's iso in the result
 * Intent under COUNTRY, and EnterPhoneActivity reads it back from there. The items list is rebuilt
 * alongside every adapter, so a list position always maps to the matching CountryItem.
 */
package ru.priveza.ui.activity.start;

import android.annotation.TargetApi;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.R;
import ru.priveza.utils.CountryCodesUtil;
import ru.priveza.utils.CountryCodesUtil.CountryItem;
import ru.priveza.utils.Utils;

public class CountriesActivity extends ListActivity {
    public static final String COUNTRY = "country";

    final protected static Logger logger = LoggerFactory.getLogger("GS.CountriesActivity");

    /**
     * Holds the same countries in the same order as the adapter's strings, and onListItemClick
     * indexes it by row position. It must therefore only be refilled by getNames, in the same call
     * that builds the new adapter.
     */
    List<CountryItem> items = new ArrayList<CountryCodesUtil.CountryItem>() ;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The country table has to be loaded before getNames calls getCountries.
        CountryCodesUtil.init(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getNames(null));
        setListAdapter(adapter);
    }

    /**
     * An empty or null query keeps every country. Otherwise a country stays if its display name
     * starts with the query, ignoring case, or if its numeric code as text starts with the query.
     * For example, "4" keeps both code 44 and code 49, and "44" keeps only 44.
     */
    private String[] getNames(String searchQuery) {
        List<String> names = new ArrayList<String>();
        // Cleared first so that items and the returned array stay index-aligned.
        items.clear();
        for(CountryItem item: CountryCodesUtil.getCountries()){
            if(!Utils.isEmpty(searchQuery) // фильтруем по названию страны или коду
                    && !item.displayName.toLowerCase().startsWith(searchQuery.toLowerCase())
                    && (""+item.code).startsWith(searchQuery) == false)
                continue;
            items.add(item);
            names.add(item.displayName + " (+"+item.code+")");
        }
        return names.toArray(new String[0]);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        addSearchView(menu);
        return super.onCreateOptionsMenu(menu);
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void addSearchView(Menu menu) {
        getMenuInflater().inflate(R.menu.countries_search_bar, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.options_menu_main_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {

                // Every keystroke builds a new adapter, and getNames refills items in the same
                // step, so clicks keep resolving against the visible rows.
                setListAdapter(new ArrayAdapter<String>(
                        CountriesActivity.this,
                        android.R.layout.simple_list_item_1,
                        getNames(newText)));
                return true;
            }

            public boolean onQueryTextSubmit(String query) {
                logger.debug("submit "+query);
                // Returning false leaves the submit to the SearchView's default handling, and the
                // list is already filtered by onQueryTextChange.
                return false;

            }
        };
        searchView.setOnQueryTextListener(queryTextListener);
    }

    protected void onListItemClick(ListView listView, View view, int position, long id) {
        Intent intent = new Intent();
        // Position is only valid because items was rebuilt with the current adapter.
        intent.putExtra(COUNTRY, items.get(position).iso);
        setResult(RESULT_OK, intent);
        finish();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Finishing without setResult returns a cancelled result, which EnterPhoneActivity
            // ignores.
            finish();
            return true;
        }
        return false;
    }
}
