/*
 * Wraps work given by proceed so that enqueue runs it on a fresh background Task, passing the
 * result to an optional callback.
 */
package uk.co.daldazo.myvw.db;

public abstract class Query<T> {

    public void enqueue() {
        enqueue(null);
    }

    public void enqueue(QueryResultCallback<T> queryResultCallback) {
        new Task<T>(queryResultCallback) {
            @Override
            public T job() {
                return Query.this.proceed();
            }
        }.run();
    }

    public abstract T proceed();
}
