/*
 * Stand-in for Fabric's io.fabric.sdk.android.services.network.HttpMethod: the HTTP method a web
 * page is opened with. Only GET and POST are used; enums are Serializable, as the intent extras need.
 */
package io.fabric.sdk.android.services.network;

public enum HttpMethod {
    GET,
    POST
}
