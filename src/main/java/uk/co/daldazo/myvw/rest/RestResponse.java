package uk.co.daldazo.myvw.rest;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import uk.co.daldazo.myvw.model.RestError;

/**
 * RestResponse is Wrapper class which include response data along with response error (if any)
 * and http response code. Given generic to cast data
 *
 * @param <V>
 */
public class RestResponse<V> {
    private V data;
    /**
     * It starts empty, but setErrors may set it to null, which is why setError and getError check
     * for null.
     */
    private List<RestError> errors = new ArrayList<>();
    /**
     * This holds the HTTP status on success, 1085 when there is no network, and 0 on the HTTP
     * error path.
     */
    public int code;
    public VolleyError volleyError;

    /**
     * Response listener any type of request repsonse callback
     *
     * @param <T>
     * @param <K>
     */
    public interface Listener<T, K> {
        void onResponse(T response);

        void onError(K error);
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(V data) {
        this.data = data;
    }

    public void setErrors(List<RestError> errors) {
        this.errors = errors;
    }

    public void setVolleyError(VolleyError volleyError) {
        this.volleyError = volleyError;
    }

    public V getData() {
        return data;
    }

    public int getCode() {
        return code;
    }

    public VolleyError getVolleyError() {
        return volleyError;
    }

    public List<RestError> getErrors() {
        return errors;
    }

    /**
     * set error response in errors list
     *
     * @param e
     */
    public void setError(RestError e) {
        // This rebuilds the list when an earlier setErrors(null) cleared it.
        if (errors == null) {
            this.errors = new ArrayList<RestError>();
        }

        errors.add(e);
    }

    /***
     * read the first index error response
     *
     * @return error or null
     */
    public RestError getError() {
        // Only the first error is returned; the rest are reached through getErrors().
        if (errors != null && !errors.isEmpty()) {
            return errors.get(0);
        }

        return null;
    }
}
