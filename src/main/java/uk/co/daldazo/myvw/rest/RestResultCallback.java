package uk.co.daldazo.myvw.rest;

/**
 * Basic interface to get api callback
 */
public interface RestResultCallback<T> {
    /**
     * This is called on success, even when the response carries feed errors.
     */
    void onResponse(RestResponse<T> response);

    void onError(RestResponse<T> e);
}
