/*
 * Runs job off the main thread as an AsyncTask, then passes its result on the main thread to the
 * callback, if one was given. run goes through execute's default serial queue, while runParallel
 * uses the shared thread pool, so jobs may overlap. Each instance can be started only once.
 */
package uk.co.daldazo.myvw.db;

import android.os.AsyncTask;

public abstract class Task<T> extends AsyncTask<Void, Void, T> {

    private QueryResultCallback<T> callback;

    public Task() {
    }

    public Task(QueryResultCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    protected T doInBackground(Void... params) {
        return job();
    }

    @Override
    protected void onPostExecute(T result) {
        if (callback != null) {
            callback.onQueryDone(result);
        }
    }

    public abstract T job();

    public void run() {
        execute();
    }

    public void runParallel() {
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }
}
