/*
 * Bridges native code to HttpTask through one shared instance. Native callers first queue headers
 * with addHeader and file paths with addFileName, then call PostJNI or GetJNI. That call packs the
 * queued state into an HttpRequest, starts it in the background and resets the queue. Results
 * return through the callback as native Response or Fail calls tagged with the caller's id, which
 * is the only link between a request and its answer. The queue is not tied to any id, so whatever
 * is added between two sends goes with the next one.
 */
package com.galreto.httpHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class FbnHttpObject {
    private static FbnHttpObject ourInstance = new FbnHttpObject();
    private HashMap<String, String> headers = new HashMap<>();
    private ArrayList<String> files = new ArrayList<>();


    public static FbnHttpObject getInstance() {
        return ourInstance;
    }

    private FbnHttpObject() {
    }

    public static void addHeader(String key, String val)
    {
        FbnHttpObject.getInstance().headers.put(key,val);
    }
    public static void addFileName(String val )
    {
        FbnHttpObject.getInstance().files.add(val);
    }
    public static void PostJNI(int id,String serverUrl,String data )
    {
        // The body string is encoded with the platform default charset.
        FbnHttpObject.getInstance().post(serverUrl,data.getBytes(),id);
    }
    public static void GetJNI(int id,String serverUrl )
    {
        FbnHttpObject.getInstance().get(serverUrl,id);
    }


    public void get(String url, int id) {
        HttpRequest request = new HttpRequest(HttpRequest.Method.GET, url);
        request.setHeaders(headers);
        request.setCallback(onResponseCallback());
        request.setFilsName(files);
        request.setId(id);
        new HttpTask().execute(request);
        // Fresh containers are assigned rather than cleared, so the map and list just handed to
        // the request are not emptied while it runs.
        headers = new HashMap<>();
        files = new ArrayList<>();
    }

    public void post(String url, byte[] data, int id) {
        HttpRequest request = new HttpRequest(HttpRequest.Method.POST, url);
        request.setHeaders(headers);
        request.setPostData(data);
        request.setFilsName(files);
        request.setCallback(onResponseCallback());
        request.setId(id);
        new HttpTask().execute(request);
        headers = new HashMap<>();
        files = new ArrayList<>();
    }
    private HttpRequest.RequestCallback onResponseCallback()
    {
        return new HttpRequest.RequestCallback() {
            @Override
            public  void onResponse(HttpResponse response) {
              FbnHttpObject.getInstance().Response(response.getResponse(),response.getId());
            }

            @Override
            public void OnFail(int id) {
               FbnHttpObject.this.Fail(id);
             }
        };
    }
    public native void Response(byte[] response,int id);
    public native void Fail(int id);

   public interface ResponseCallback {

        void onResponse(int id);
        void onFail(int id);
    }
}
