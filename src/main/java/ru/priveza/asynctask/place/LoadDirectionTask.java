/*
 * Fetches a Direction between two coordinates through the application's PlacesMgr on a background
 * thread. It hands the result to an optional listener on the main thread.
 */
package ru.priveza.asynctask.place;

import android.content.Context;
import android.os.AsyncTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.dao.PlacesMgr;
import ru.priveza.model.Coordinates;
import ru.priveza.model.Direction;

public class LoadDirectionTask extends AsyncTask<Coordinates, Void, Direction>
{
    protected static final Logger logger = LoggerFactory.getLogger("GS.LoadDirectionTask"); //$NON-NLS-1$

    public interface CompleteListener
    {
        void onComplete(Direction direction);
    }

    PlacesMgr placesMgr;
    CompleteListener completeListener;

    public LoadDirectionTask(Context context, CompleteListener completeListener)
    {
        // The context's application object must be App, or this cast throws ClassCastException.
        this.placesMgr = ((App) context.getApplicationContext()).getPlacesMgr();
        this.completeListener = completeListener;
    }

    @Override
    protected Direction doInBackground(Coordinates... input)
    {
        // Callers must pass at least two coordinates, and the first two go to getDirection in
        // order; with fewer, ArrayIndexOutOfBoundsException is thrown on the background thread.
        return placesMgr.getDirection(input[0], input[1]);
    }

    @Override
    protected void onPostExecute(Direction direction)
    {
        if (completeListener != null) {
            completeListener.onComplete(direction);
        }
    }
}
