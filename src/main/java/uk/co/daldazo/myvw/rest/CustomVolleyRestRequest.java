/*
 * Volley request that takes its headers, form params, body and content type from an optional
 * provider and turns each successful reply into a RestResponse. Volley calls getHeaders, getParams
 * and getBody when sending. On a reply, parseNetworkResponse runs on a worker thread: it decodes
 * the body, fills a RestResponse with parsed data, feed errors and status code, and keeps it in a
 * field. deliverResponse later reads that field, so the listener depends on parseNetworkResponse
 * having run first on the same instance.
 */
package uk.co.daldazo.myvw.rest;

import androidx.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import uk.co.daldazo.myvw.model.RestError;
import uk.co.daldazo.myvw.rest.parser.FeedErrorParser;
import uk.co.daldazo.myvw.rest.parser.IBaseParser;
import uk.co.daldazo.myvw.rest.provider.IBaseProvider;
import uk.co.daldazo.myvw.util.Log;

/** class which override volley Request class to customize our own. Here given custom callback, header, body */
public class CustomVolleyRestRequest<T> extends Request<T> {

    /**
     * Instantiated reflectively for every reply, so it must implement IBaseParser and have a
     * no-arg constructor; otherwise the failure is only logged and no data is set.
     */
    private Class<?> parserClass;
    private Response.Listener<T> listener;
    /**
     * Read from the provider once in the constructor and replaceable through setHeaders; when
     * null, getHeaders falls back to Volley's defaults.
     */
    private Map<String, String> headers;
    private Map<String, String> params;
    private IBaseProvider provider;
    /**
     * Written by parseNetworkResponse and read by deliverResponse; this field is the only link
     * between the two.
     */
    private RestResponse restResponse;

    /**
     * Copies url, provider, method and parser class from the RestRequest; the RestRequest's
     * callback is reached only through the listener that the caller passes in.
     */
    public CustomVolleyRestRequest(RestRequest request, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(request.getUrl(), request.getProvider(), request.getMethod(), request.getParserClass(), listener, errorListener);
    }

    public CustomVolleyRestRequest(String url, @Nullable IBaseProvider provider, int method, Class<?> parserClass,
                                    Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        this.parserClass = parserClass;
        this.listener = listener;
        this.provider = provider;

        Log.i("HTTP request: " + url);

        // With no provider, headers and params stay null, so Volley's default headers and params
        // are used.
        if (provider != null) {
            this.headers = provider.getHeader();
            this.params = provider.getParams();

            if (headers != null) {
                Log.i("HTTP request header: " + headers.toString());
            }

            if (params != null) {
                Log.i("HTTP request params: " + params.toString());
            }
        }
    }

    /**
     *
     * @return body content
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        // A non-null provider payload is sent as the raw body, so Volley's default body, built by
        // encoding getParams, is skipped.
        if (provider != null && provider.getPayload() != null) {
            Log.i("HTTP request body: " + new String(provider.getPayload()));

            return provider.getPayload();
        }

        return super.getBody();
    }

    /**
     *
     * @return request params
     * @throws AuthFailureError
     */
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return (params == null) ? super.getParams() : params;
    }

    /**
     *
     * @return get headers from provider or default
     * @throws AuthFailureError
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return (headers == null) ? super.getHeaders() : headers;
    }

    /**
     * override carefully if you override this. get content type from provider
     * @return http header content type
     */
    @Override
    public String getBodyContentType() {
        return provider.getContentType();
    }

    /**
     * Leaves data untouched when no parser class is given, and sets data to null when the parser
     * rejects the string. Instantiation, cast or parse exceptions are logged and leave data unset.
     */
    private void parseJsonString(RestResponse restResponse, Class<?> parserClass, String responseString) {
        if (parserClass == null) return;

        try {
            IBaseParser parser = (IBaseParser) parserClass.newInstance();
            Object parsedData = (parser.isParsable(responseString)) ? parser.parse(responseString) : null;
            restResponse.setData(parsedData);

        } catch (Exception e) {
            Log.e("Error while parsing json response string", e);
        }
    }

    /**
     * Decodes with the charset from the Content-Type header, then runs the data parser and the
     * feed error parser on the same string, so one body can yield both data and errors. The raw
     * NetworkResponse is returned only so that Volley records a success and a cache entry.
     * ParseError sends the request to the error listener.
     */
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            this.restResponse = new RestResponse();

            String responseString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            Log.e("Network response : status=" + response.statusCode + " data=" + responseString);

            parseJsonString(restResponse, parserClass, responseString);
            parseError(restResponse, responseString);

            restResponse.setCode(response.statusCode);

            return Response.success((T) response, HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            Log.e("Error while parsing network request", e);
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Only logs the error; the error that Volley passes on is the one from the default
     * implementation.
     */
    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        Log.e(volleyError);
        volleyError.printStackTrace();
        return super.parseNetworkError(volleyError);
    }

    /**
     * Check whether error response parsable or not, if it is parsable parse it
     * @param response response object
     */
    public static void parseError(RestResponse response, String result) {
        // Static so that RestHelper's error listener can run the same parsing on error bodies.
        // When the result is not parsable, errors becomes null, which replaces RestResponse's
        // initial empty list; an exception leaves the list as it was.
        try {
            IBaseParser<List<RestError>> resultParser = (IBaseParser) FeedErrorParser.class.newInstance();
            List<RestError> errors = resultParser.isParsable(result) ? resultParser.parse(result) : null;
            response.setErrors(errors);
        } catch (Exception e) {
            Log.e("Error while parsing error", e);
        }
    }

    /**
     * delivers the parsed rest response to the listener instead of the raw one
     * @param response raw response, not used
     */
    @Override
    protected void deliverResponse(T response) {
        // The cast works because RestHelper creates these requests with T set to RestResponse.
        listener.onResponse((T) restResponse);
    }

    public IBaseProvider getProvider() {
        return provider;
    }

    /**
     * Headers set here take precedence over the provider's headers; setting null brings back
     * Volley's defaults.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
}
