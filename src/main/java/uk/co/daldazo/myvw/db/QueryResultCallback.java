/*
 * Receives a Task's result on the main thread; Task skips the call when no callback was given.
 */
package uk.co.daldazo.myvw.db;

public interface QueryResultCallback<T> {

    void onQueryDone(T result);
}
