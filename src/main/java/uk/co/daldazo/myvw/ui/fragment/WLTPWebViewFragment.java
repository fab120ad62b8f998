/*
 * Shows a web page using the layout and argument handling inherited from WebViewFragment, but with
 * JavaScript on and the view hidden while loading. When a page finishes, a series of javascript:
 * URLs hides the first element with each listed class name, such as the header and footer. The
 * WebView is made visible only after those scripts are issued. GET or POST loading and back-key
 * history work as in WebViewFragment.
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

public class WLTPWebViewFragment extends WebViewFragment {

    /**
     * These static factories hide the parent's ones; call them on this class to get a
     * WLTPWebViewFragment, since WebViewFragment.newInstance always builds the base class.
     */
    public static WLTPWebViewFragment newInstance(String uri) {
        return newInstance(uri, null, HttpMethod.GET);
    }

    public static WLTPWebViewFragment newInstance(String uri, String requestParams,
                                               HttpMethod httpMethod) {
        WLTPWebViewFragment fragment = new WLTPWebViewFragment();
        Bundle args = new Bundle();
        args.putString(KEY_URI, uri);
        args.putSerializable(KEY_HTTP_METHOD, httpMethod);
        // The method is stored as a Serializable and read back by the inherited getExtras; null
        // params are allowed and become an empty POST body.
        args.putString(KEY_REQUEST_PARAMS, requestParams);

        Log.d("Loading WebView Activity = {uri=" + uri + ", method=" + httpMethod + ", params="
                + requestParams + "}");

        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void initViewControllers(View view, Bundle savedInstanceState) {

        final WebView webview = (WebView) view.findViewById(R.id.webView);
        // Hidden here and shown only at the end of onPageFinished, after the element-hiding
        // scripts have been queued.
        webview.setVisibility(View.GONE);
        webview.getSettings().setJavaScriptEnabled(true);

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                webview.loadUrl(url);
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Each element is hidden by its own script, so if a class is absent from the page
                // and indexing [0] throws, only that one script fails and the rest still run.
                webview.loadUrl("javascript:(function() { " +
                        "document.getElementsByClassName('header')[0].style.display='none'; " +
                        "})()");
                webview.loadUrl("javascript:(function() { " +
                        "document.getElementsByClassName('footer')[0].style.display='none'; " +
                        "})()");
                webview.loadUrl("javascript:(function() { " +
                        "document.getElementsByClassName('footnotes')[0].style.display='none'; " +
                        "})()");
                webview.loadUrl("javascript:(function() { " +
                        "document.getElementsByClassName('topbar')[0].style.display='none'; " +
                        "})()");
                webview.loadUrl("javascript:(function() { " +
                        "document.getElementsByClassName('flexible-box-section')[0].style.display='none'; " +
                        "})()");
                webview.loadUrl("javascript:(function() { " +
                        "document.getElementsByClassName('div#k2c_widWrapMain')[0].style.display='none'; " +
                        "})()");
                webview.loadUrl("javascript:(function() { " +
                        "document.getElementsByClassName('ul.headline-group-list')[0].style.display='none'; " +
                        "})()");
                // Visibility is set again on every finished page, including pages reached through
                // links.
                webview.setVisibility(View.VISIBLE);
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        Log.d("Loading WebView = {uri=" + uri + ", httpMethod=" + httpMethod + ", requestParams=" + requestParams + "}");

        byte[] postData;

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
                // Consumes the back key only while the WebView has history; returning false at the
                // first page lets the host activity handle back.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
                    webview.goBack();
                    return true;
                }

                return false;
            }
        });
    }
}
