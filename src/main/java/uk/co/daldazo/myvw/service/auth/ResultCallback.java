package uk.co.daldazo.myvw.service.auth;

/**
 * Callback which is triggered when a result is produced
 */
public interface ResultCallback<T,K> {
    /**
     * Triggered when result is produced
     * @param t - result
     */
    public void onSuccess(T t);

    /**
     * Triggered when problem with result is produced
     * @param errorResponse - error of computation if any.
     */
    public void onError(K errorResponse);
}
