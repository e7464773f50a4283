/*
 * Shows the user's saved marks in a list, lets them open a mark in the native map after a
 * confirmation dialog, and lets them delete a mark on the server from a context menu. On resume
 * the list comes from MarkManager: a cached list is shown at once and a refresh is requested, and
 * otherwise it is loaded by a background task. While the screen is visible, an observer on the
 * list rebuilds the adapter whenever the list notifies, and onPause detaches it. A successful
 * delete calls fetchMarkList again.
 */
package ru.priveza.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.api.APIManager;
import ru.priveza.api.data.places.DeleteContactPlaceRequest;
import ru.priveza.api.data.places.DeleteContactPlaceResponse;
import ru.priveza.data.Mark;
import ru.priveza.data.MarkList;
import ru.priveza.data.manager.MarkManager;

public class MarkListActivity extends Activity {

    protected static Logger logger = LoggerFactory.getLogger("GS");

    /**
     * True only between onResume and onPause; the observer and LoadMarksTask check it so a paused
     * screen is not redrawn or subscribed.
     */
    private boolean isVisible = false;
    private MarkList markList;
    private final Observer markListObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            logger.info("Marks changed, refreshing");
            if (isVisible) {
                // Views may only be touched on the UI thread, so the rebuild is posted there
                // whichever thread notified.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        populateMarks();
                    }
                });
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mark_list);
        ((ImageButton)findViewById(R.id.backButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
        if (MarkManager.getInstance(this).isMarkListAvailable()) {
            try {
                markList = MarkManager.getInstance(this).getMarkList();
                markList.addObserver(markListObserver);
                // The cached list is drawn first, so the screen is filled before the refresh below
                // returns.
                populateMarks();
                MarkManager.getInstance(this).fetchMarkList();
            } catch (MarkManager.MarkException e) {
                logger.error("Error loading mark list");
                // A failure reading the cached list closes the screen instead of showing an empty
                // one.
                finish();
            }
        } else {
            new LoadMarksTask().execute();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
        // markList stays null if no load has succeeded yet, for example when LoadMarksTask failed.
        if (markList != null) {
            markList.deleteObserver(markListObserver);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mark_list, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.mark_delete: {
                // The row's tag is the Mark that getView bound to it, so the delete applies to the
                // row that was long-pressed.
                Mark mark = (Mark)((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).targetView.getTag();
                new DeleteMarkTask().execute(mark.getId());
                break;
            }
            case R.id.mark_cancel: {
                // Returning true marks the item as handled; the menu just closes.
                break;
            }
            default: {
                result = super.onContextItemSelected(item);
            }
        }
        return result;
    }

    private void openUserLocationActivity(Mark mark) {
        App.startNativeMapActivity(this, mark.getLatitude(), mark.getLongitude(), mark.getName());
    }

    private void populateMarks() {
        ListView listView = (ListView) findViewById(R.id.markListView);
        registerForContextMenu(listView);
        // A new adapter is built on each rebuild; it reads the list by position, so counts and
        // rows always reflect the list's current contents.
        ListAdapter adapter = new MarksAdapter(markList);
        listView.setAdapter(adapter);
    }

    private class MarksAdapter extends BaseAdapter implements View.OnCreateContextMenuListener {

        /**
         * Shadows the activity's field, so the adapter keeps the list it was built with even if
         * the activity later swaps lists.
         */
        private MarkList markList = null;

        MarksAdapter(MarkList markList) {
            this.markList = markList;
        }

        @Override
        public int getCount() {
            return markList.size();
        }

        @Override
        public Mark getItem(int position) {
            return markList.getAt(position);
        }

        @Override
        public long getItemId(int position) {
            return markList.getAt(position).getId();
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Listeners are attached only when a row is first inflated; recycled rows keep them
            // and get a new tag below.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.mark_list_item, null);
                view.setOnCreateContextMenuListener(this);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MarkListActivity.this);
                        builder.setMessage(R.string.confirm_open_mark_external).setCancelable(true)
                                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The tag is read when OK is pressed, not when the row was
                                        // built, so a recycled row opens the mark it shows now.
                                        openUserLocationActivity((Mark) view.getTag());
                                    }
                                })
                                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            }
            Mark mark = getItem(position);
            view.setTag(mark);
            ((TextView)view.findViewById(R.id.name)).setText(mark.getName());
            ((TextView)view.findViewById(R.id.description)).setText(mark.getAddress());
            return view;
        }

        /**
         * Adds no items itself; the menu entries come from the activity's onCreateContextMenu.
         */
        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        }
    }

    /**
     * Takes the mark id and returns null on success or the error message on failure.
     */
    private class DeleteMarkTask extends AsyncTask<Long, Void, String> {

        @Override
        protected String doInBackground(Long... vars) {
            String error = null;
            long markID = vars[0];
            try {
                DeleteContactPlaceResponse response = APIManager.sendDeleteContactPlace(new DeleteContactPlaceRequest(markID));
                if (response.isError()) {
                    // A server-reported error is turned into an exception so it is logged and
                    // returned the same way as a network failure.
                    throw new Exception(response.getErrorMessage());
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                error = e.getMessage();
            }
            return error;
        }

        @Override
        protected void onPostExecute(String error) {
            // Nothing is shown once the activity is finishing, since its views are being torn
            // down.
            if (!isFinishing()) {
                if (error != null) {
                    // The returned message is only logged; the user sees a fixed error text.
                    Toast.makeText(MarkListActivity.this, R.string.error_mark_deleting, Toast.LENGTH_LONG).show();
                } else {
                    MarkManager.getInstance(MarkListActivity.this).fetchMarkList();
                }
            }
        }
    }

    private class LoadMarksTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // If getMarkList throws, markList keeps its previous value, which is null unless
                // an earlier resume set it.
                markList = MarkManager.getInstance(MarkListActivity.this).getMarkList();
                // The observer is added only if the screen is still visible, so a pause during
                // loading does not leave a subscription that onPause already ran past.
                if (isVisible) {
                    markList.addObserver(markListObserver);
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (!isFinishing()) {
                // A null list here means loading failed, so an error toast replaces the list.
                if (markList == null) {
                    Toast.makeText(MarkListActivity.this, R.string.error_marks_loading, Toast.LENGTH_LONG).show();
                } else {
                    populateMarks();
                }
            }
        }
    }
}
