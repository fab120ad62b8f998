/*
 * Shows one URL in a WebView with JavaScript off, loading it by GET or by POST with the request
 * parameters sent as a UTF-8 body. newInstance packs the URI, parameters and method into the
 * fragment arguments. VWFragment.onCreate calls getExtras to copy them into the public fields
 * before onCreateView runs initViewControllers, which reads those fields to make the request.
 */
package uk.co.daldazo.myvw.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.fabric.sdk.android.services.network.HttpMethod;

import org.apache.http.util.EncodingUtils;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.util.Log;

public class WebViewFragment extends VWFragment {
    public static final String KEY_URI = "requestUri";
    public static final String KEY_REQUEST_PARAMS = "requestParameters";
    public static final String KEY_HTTP_METHOD = "requestMethod";

    /**
     * Null until getExtras runs; subclasses such as WLTPWebViewFragment read these fields
     * directly.
     */
    public String uri;
    public String requestParams;
    public HttpMethod httpMethod;

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_webview;
    }

    public static WebViewFragment newInstance(String uri) {
        return newInstance(uri, null, HttpMethod.GET);
    }

    public static WebViewFragment newInstance(String uri, String requestParams,
                                               HttpMethod httpMethod) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(KEY_URI, uri);
        args.putSerializable(KEY_HTTP_METHOD, httpMethod);
        args.putString(KEY_REQUEST_PARAMS, requestParams);

        Log.d("Loading WebView Activity = {uri=" + uri + ", method=" + httpMethod + ", params="
                + requestParams + "}");

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void getExtras() {
        super.getExtras();

        Bundle bundle = getArguments();
        // Without arguments the fields stay null, and a null httpMethod then takes the GET branch
        // in initViewControllers.
        if (bundle != null) {

            uri = bundle.getString(KEY_URI);
            requestParams = bundle.getString(KEY_REQUEST_PARAMS);
            httpMethod = (HttpMethod) bundle.getSerializable(KEY_HTTP_METHOD);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void initViewControllers(View view, Bundle savedInstanceState) {

        final WebView webview = (WebView) view.findViewById(R.id.webView);
        webview.getSettings().setJavaScriptEnabled(false);

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links are opened inside this same WebView rather than being handed to another
                // app.
                webview.loadUrl(url);
                return false;
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop the default blocks HTTP content on HTTPS pages; compatibility mode
            // lets some of that content load.
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        Log.d("Loading WebView = {uri=" + uri + ", httpMethod=" + httpMethod + ", requestParams=" + requestParams + "}");

        byte[] postData;

        // Null parameters give an empty body, and the bytes are sent only when the method is POST.
        if (requestParams != null) {
            postData = EncodingUtils.getBytes(requestParams, "UTF-8");
        } else {
            postData = new byte[0];
        }

        if (httpMethod == HttpMethod.POST) {
            webview.postUrl(uri, postData);
        } else {
            webview.loadUrl(uri);
        }

        webview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back goes to the previous page while there is one; at the first page false is
                // returned so the key reaches the host.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
                    webview.goBack();
                    return true;
                }

                return false;
            }
        });
    }
}
