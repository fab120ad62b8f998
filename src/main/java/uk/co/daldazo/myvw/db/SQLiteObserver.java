/*
 * Single-method listener handed a value of type T through onChange.
 */
package uk.co.daldazo.myvw.db;

public interface SQLiteObserver<T> {

    void onChange(T result);
}
