/*
 * Plain holder for the settings of one HTTP call: activity, callback, parser class, provider,
 * method and URL. It is normally produced by Builder.build, which copies the builder's fields into
 * a new instance. RestHelper reads the url, method, provider and parser class to build the Volley
 * request, and the callback to report the result. The setters allow the request to be changed
 * after it is built.
 */
package uk.co.daldazo.myvw.rest;

import androidx.fragment.app.FragmentActivity;

import uk.co.daldazo.myvw.rest.provider.IBaseProvider;

/**
 * holds the data of an http request
 * create it by builder pattern
 */
public class RestRequest {
    private FragmentActivity activity;

    // callback interface should know generics
    private RestResultCallback callback;

    private Class<?> parserClass;

    /**
     * Optional source of headers, params, payload and content type; null leaves Volley's defaults
     * in place.
     */
    private IBaseProvider provider;

    /**
     * Passed straight to Volley as the HTTP method, so the default of 0 means Request.Method.GET
     * and 1 means POST.
     */
    private int method;

    /**
     * Also used as the queue tag that cancellation matches on.
     */
    private String url;

    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    public void setCallback(RestResultCallback callback) {
        this.callback = callback;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public void setParserClass(Class<?> parserClass) {
        this.parserClass = parserClass;
    }

    public void setProvider(IBaseProvider provider) {
        this.provider = provider;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int getMethod() {
        return method;
    }

    public IBaseProvider getProvider() {
        return provider;
    }

    public FragmentActivity getActivity() {
        return activity;
    }

    public RestResultCallback getCallback() {
        return callback;
    }

    public Class<?> getParserClass() {
        return parserClass;
    }

    /**
     * Keeps no equals override, so RestHelper's set tracks builders by identity.
     */
    public static final class Builder {
        private FragmentActivity activity;
        private RestResultCallback callback;
        private Class<?> parserClass;
        private IBaseProvider provider;
        private String url;
        private int method;


        public Builder() {

        }

        /**
         * use other builder methods to set (activity, callback, providers etc )
         *
         * @return your created request
         */
        public RestRequest build() {
            // Each call returns a new request with the builder's current values, so one builder
            // can produce several independent requests.
            RestRequest request = new RestRequest();
            request.activity = activity;
            request.method = method;
            request.parserClass = parserClass;
            request.provider = provider;
            request.url = url;
            request.callback = callback;

            return request;
        }

        public Builder setMethod(int method) {
            this.method = method;
            return this;
        }

        public Builder setActivity(FragmentActivity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setParserClass(Class<?> parserClass) {
            this.parserClass = parserClass;
            return this;
        }

        /**
         * The wildcard callback is stored as a raw RestResultCallback, so its type argument is not
         * checked against the parser's output.
         */
        public Builder setCallback(RestResultCallback<?> callback) {
            this.callback = callback;
            return this;
        }

        public Builder setProvider(IBaseProvider provider) {
            this.provider = provider;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public FragmentActivity getActivity() {
            return activity;
        }

        public Class<?> getParserClass() {
            return parserClass;
        }

        public RestResultCallback getCallback() {
            return callback;
        }

        public IBaseProvider getProvider() {
            return provider;
        }

        public int getMethod() {
            return method;
        }

        public String getUrl() {
            return url;
        }
    }
}
