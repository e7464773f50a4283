/*
 * Generic callback through which a task reports a typed result, a cancellation, or an error
 * string.
 */
package ru.priveza.asynctask.listener;

public interface TaskResultListener<Result>
{
    public void onSuccess(Result result);

    public void onCancel();

    public void onError(String error);
}
