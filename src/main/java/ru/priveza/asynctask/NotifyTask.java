/*
 * Base for AsyncTasks that report outcomes to an optional TaskResultListener. Subclasses call the
 * notify methods from their callbacks, and cancellation notifies the listener automatically
 * through onCancelled.
 */
package ru.priveza.asynctask;

import android.os.AsyncTask;

import ru.priveza.asynctask.listener.TaskResultListener;

public abstract class NotifyTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

	/**
	 * May be null; each notify method then does nothing.
	 */
	protected TaskResultListener listener;
	
	public NotifyTask(TaskResultListener listener) {
		this.listener = listener;
	}

	@Override
    protected void onCancelled() {
        super.onCancelled();
        notifyCancel();
    }
	
	/*
	 * Notifies
	 */

	protected void notifySuccess(Result result) {
		if (listener != null)
			listener.onSuccess(result);
	}

	protected void notifyCancel() {
		if (listener != null)
			listener.onCancel();
	}

	protected void notifyError(String error) {
		if (listener != null)
			listener.onError(error);
	}
	
}
