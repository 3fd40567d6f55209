package com.galreto.httpHelper;

/**
 * The result of one request: status code, body, and the request's callback and id. HttpTask
 * starts from the empty form, so a request that fails before a status arrives has code 0.
 */
public class HttpResponse {

    private int responseCode;
    private byte[] response;
    private HttpRequest.RequestCallback callback;
    private int id;

    public HttpResponse() {
    }

    public HttpResponse(int responseCode, byte[] response, HttpRequest.RequestCallback callback, int id) {
        this.responseCode = responseCode;
        this.response = response;
        this.callback = callback;
        this.id = id;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public byte[] getResponse() {
        return response;
    }

    public HttpRequest.RequestCallback getCallback() {
        return callback;
    }

    public void setCallback(HttpRequest.RequestCallback callback) {
        this.callback = callback;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
