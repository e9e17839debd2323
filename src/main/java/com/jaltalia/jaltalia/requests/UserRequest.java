/*
 * Sends one HTTP request with HttpURLConnection and returns the answer as text. GET appends the
 * params to the url as a query. POST and PUT send them as a form body, or send the bitmaps as a
 * multipart body when that map is set, and DELETE sends no body. Every public request method goes
 * through request, which runs send on a new thread and blocks the caller until it ends. A network
 * or I/O failure comes back as the string "{}" rather than as an exception.
 */
package com.jaltalia.jaltalia.requests;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * One call to the app's backend. The access token goes in the Authorization header. The answer is
 * the response body, the literal "success" for an empty 2xx answer, or "{}" when the call fails.
 */
public class UserRequest {
    /**
     * Shared by the Content-Type header and by multipartBody, so the two must match.
     */
    private static final String BOUNDARY = "----JaltaliaBoundary";
    String accessToken;
    List<NameValuePair> params;
    Map<String, Bitmap> bitmaps;

    public UserRequest(String accessToken){
        this(accessToken, new LinkedList<NameValuePair>());
    }

    public UserRequest(String accessToken, List<NameValuePair> params){
        this.accessToken = accessToken;
        // A null list becomes an empty one. The form body is then empty and requestGet leaves the
        // url unchanged.
        this.params = params != null ? params : new LinkedList<NameValuePair>();
    }

    /**
     * params stay empty here. With bitmaps set, POST and PUT send only the images and never the
     * params.
     */
    public UserRequest(String accessToken, Map<String, Bitmap> bitmaps){
        this(accessToken);
        this.bitmaps = bitmaps;
    }

    public String requestGet(String url){
        String query = URLEncodedUtils.format(params, "UTF-8");
        if(query.length() > 0){
            // A "?" is added unless the url already ends with one. For example, "a/b" with params
            // x=1 and y=2 becomes "a/b?x=1&y=2".
            url += (url.endsWith("?") ? "" : "?") + query;
        }
        return request("GET", url);
    }

    public String requestPost(String url){
        return request("POST", url);
    }

    public String requestPut(String url){
        return request("PUT", url);
    }

    public String requestDelete(String url){
        return request("DELETE", url);
    }

    /**
     * Screens call this on the main thread too, where Android refuses network calls, so the call runs
     * on a thread of its own and is awaited.
     */
    private String request(final String method, final String url){
        FutureTask<String> call = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() {
                return send(method, url);
            }
        });
        new Thread(call).start();
        try {
            // get blocks until send returns. If the waiting thread is interrupted, or send throws
            // a runtime exception, the caller gets "{}", the same text as a network failure.
            return call.get();
        } catch (InterruptedException | ExecutionException e) {
            return "{}";
        }
    }

    private String send(String method, String url){
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if(accessToken != null && accessToken.length() > 0){
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            if(method.equals("POST") || method.equals("PUT")){
                byte[] body = bitmaps != null ? multipartBody() : URLEncodedUtils.format(params, "UTF-8").getBytes("UTF-8");
                connection.setRequestProperty("Content-Type", bitmaps != null
                        ? "multipart/form-data; boundary=" + BOUNDARY : "application/x-www-form-urlencoded");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = connection.getResponseCode();
            // Codes of 400 and above are read from the error stream, so an error body is returned
            // just like a success body. A null error stream gives "".
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String response = in == null ? "" : read(in);
            connection.disconnect();
            // For example, a 204 with no body returns "success", while an empty 404 returns "".
            if(code / 100 == 2 && response.length() == 0){
                return "success";
            }
            return response;
        } catch (IOException e) {
            e.printStackTrace();
            return "{}";
        }
    }

    private byte[] multipartBody() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for(Map.Entry<String, Bitmap> entry : bitmaps.entrySet()){
            // One part per map entry. The map key is the field name, the filename is always
            // image.jpg, and the bitmap is written as JPEG at quality 90.
            body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                    + "\"; filename=\"image.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
            entry.getValue().compress(Bitmap.CompressFormat.JPEG, 90, body);
            body.write("\r\n".getBytes("UTF-8"));
        }
        // The closing delimiter carries the trailing "--" and ends the multipart body.
        body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        return body.toByteArray();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for(int n; (n = in.read(buffer)) != -1; ){
            out.write(buffer, 0, n);
        }
        in.close();
        // The whole body is decoded at once, so a multibyte character split across two reads stays
        // intact.
        return out.toString("UTF-8");
    }
}
