/*
 * Holds the parameters of one HTTP request. Method and url are fixed at construction. Headers,
 * post data, file names, id and callback are set afterwards, and they read null or 0 until they
 * are set. The callback hears either the response or a failure keyed by the id.
 */
package com.galreto.httpHelper;

import java.util.List;
import java.util.Map;

/**
 * One request for HttpTask: method, url, headers, post data, files to attach, the caller's id and
 * the callback that hears the result.
 */
public class HttpRequest {

    public enum Method { GET, POST }

    public interface RequestCallback {
        void onResponse(HttpResponse response);
        /**
         * A failure carries only the request's id, so a caller that shares one callback across
         * requests must give each request a distinct id to tell them apart.
         */
        void OnFail(int id);
    }

    private final Method method;
    private final String url;
    private Map<String, String> headers;
    private byte[] postData;
    private List<String> fileNames;
    private int id;
    private RequestCallback callback;

    public HttpRequest(Method method, String url) {
        this.method = method;
        this.url = url;
    }

    public Method getMethod() {
        return method;
    }

    /**
     * Gives the enum constant's name, so "GET" or "POST".
     */
    public String getMethodString() {
        return method.name();
    }

    public String getURL() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public byte[] getPostData() {
        return postData;
    }

    public void setPostData(byte[] postData) {
        this.postData = postData;
    }

    public List<String> getFileNames() {
        return fileNames;
    }

    /**
     * Stores the list of names of files to attach to the request; it is null unless set.
     */
    public void setFilsName(List<String> fileNames) {
        this.fileNames = fileNames;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public RequestCallback getCallback() {
        return callback;
    }

    public void setCallback(RequestCallback callback) {
        this.callback = callback;
    }
}
