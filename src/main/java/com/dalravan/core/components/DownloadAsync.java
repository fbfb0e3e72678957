/*
 * Performs one HTTP GET or POST and relays each stage of the response as router events on
 * "callback:" plus the caller's name. execute reads the method, headers and body from the options
 * map, builds the request and hands it to a client that every instance shares. The response
 * handler takes over the raw response. It emits a "header" event, streams the body as "data"
 * events followed by "end", and then reports "error" when the status is 300 or above. A successful
 * response gets no further event, because its body has already been delivered in chunks.
 */
package com.dalravan.core.components;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.dalravan.core.SmvApplication;
import com.dalravan.core.bridge.Router;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadAsync {
    
    /**
     * Size of each read from the response stream, and the starting buffer size when the length is
     * unknown.
     */
    protected static final int BUFFER_SIZE = 4096;
    
    /**
     * Static, so all downloads share one client.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    
    private SmvApplication  app = null;
    private String      callback = null;
    /**
     * Keys read here are "type" (get or post, in any case), "headers" (a JSON object string) and
     * "data" (the request body or parameters).
     */
    private HashMap<String, String> options = null;
    
    public DownloadAsync(SmvApplication app, HashMap<String, String> options, String callback) {
        this.app        =  app;
        this.callback   =  callback;
        this.options    =  options;
    }
    
    public void execute(final String location) {
        if (app.debug) {
            Log.e("HTTP REQUEST", location);
        }
        // A missing "type" means GET. A value such as "POST" is lowered to "post".
        String methodRep = "get";
        if (options.containsKey("type")) {
            methodRep = options.get("type").toLowerCase();
        }
        Header[]    headers = getHeaders(options.get("headers"));
        String      strData = options.get("data");
        // For GET, data may be a JSON object or a query string such as a=1&b=2. Anything that
        // fails JSON parsing is treated as a query string.
        if ("get".equals(methodRep)) {
            JSONObject data = null;
            if (strData != null && strData.length() > 0) {
                try {
                    data = new JSONObject(strData);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    data = putQueryStringToJson(strData, new JSONObject());
                }
            }
            if (data == null) {
                data = new JSONObject();
            }
            // Parameters from the URL are merged into data after the body parameters, so a key
            // found in both keeps the URL's value. For example, "/p?a=1&b" with data {"c":"2"} is
            // sent to "/p" with a=1, b empty and c=2.
            String url = extractQueryStringAndPutToJson(location, data);
            client.get(    app.getApplicationContext(), url, headers, jsonToParams(data),                             newAsyncHttpResponseHandler());
        } else if ("post".equals(methodRep)) {
            // The form type applies only when the caller supplied no Content-Type header in any
            // letter case. Otherwise null is passed and the caller's own header stands.
            String ctype = "application/x-www-form-urlencoded";
            for (int k = 0; k < headers.length; k++) {
                if ("content-type".equals(headers[k].getName().toLowerCase())) {
                    ctype = null;
                    break;
                }
            }
            BasicHttpEntity entity = new BasicHttpEntity();
            if (strData != null) {
                // The body is encoded with the platform default charset and sent with an exact
                // length, not chunked.
                byte[] body = strData.getBytes();
                entity.setContent(new ByteArrayInputStream(body));
                entity.setContentLength(body.length);
            }
            else {
                entity.setContent(new ByteArrayInputStream("".getBytes()));
                entity.setContentLength(0);
            }
            entity.setChunked(false);
            client.post(    app.getApplicationContext(), location, headers, entity, ctype, newAsyncHttpResponseHandler());
        } else {
            // Any other method, such as "put", ends at once with this single error event.
            emit("error", "Method not implemented");
        }
    }
    
    /**
     * Builds the request headers from a JSON object string and always includes a User-Agent. The
     * default one is placed first unless the JSON supplies its own, so {"Accept":"text/html"}
     * yields the default User-Agent followed by Accept.
     */
    private Header[] getHeaders(String headers) {
        String userAgent = "Android/" + Build.VERSION.RELEASE + " " + "DALRAVAN HybridApp/Host/1.1.0";
        Header[]  result = { new BasicHeader("User-Agent", userAgent) };
        
        if ((headers == null) || (headers.length() == 0)) {
            return result;
        } else {
            ArrayList<Header> list = new ArrayList<Header>();
            try {
                JSONObject json = new JSONObject(headers);
                if (!json.has("User-Agent")) {
                    list.add(result[0]);
                }
                Iterator<?> it = json.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    String val = json.optString(key);
                    // optString returns an empty string rather than null, so every key in the JSON
                    // becomes a header.
                    if ((key != null) && (val != null)) {
                        list.add(new BasicHeader(key, val));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                emit("warning", "Unable to decode request headers.");
            }
            // Headers that did not decode leave the default User-Agent alone
            return list.isEmpty() ? result : list.toArray(result);
        }
    }
    
    /**
     * Moves the query string of location into data and returns the part before the first "?". A
     * location without "?" is returned unchanged.
     */
    private String extractQueryStringAndPutToJson(String location, JSONObject data) {
        int k = location.indexOf("?");
        if (k > -1) {
            putQueryStringToJson(location.substring(k + 1), data);
            location  =  location.substring(0, k);
        }
        return location;
    }
    
    /**
     * Splits on "&" and then on the first "=" only, URI-decoding both sides, so "x=a%3Db" stores x
     * as "a=b".
     */
    private JSONObject putQueryStringToJson(String dataString, JSONObject data) {
        String[] qps = dataString.split("&");
        for (int k = 0; k < qps.length; k++) {
            // A parameter without "=" or without a value is sent with an empty value
            String line[] = qps[k].split("=", 2);
            try {
                data.putOpt(Uri.decode(line[0]), Uri.decode(line.length > 1 ? line[1] : ""));
            } catch (JSONException ex) {
                emit("warning", "Unable to decode parameter");
            }
        }
        return data;
    }
    
    /**
     * Copies every JSON key into request parameters as text, and the client then encodes them into
     * the URL.
     */
    private RequestParams jsonToParams(JSONObject data) {
        RequestParams  result = new RequestParams();
        if (data != null) {
            Iterator<?> it = data.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                String val = data.optString(key);
                if ((key != null) && (val != null)) {
                    result.put(key, val);
                }
            }
        }
        return result;
    }
    
    /**
     * Each request gets its own handler instance, bound to this object's callback name.
     */
    private ResponseHandlerInterface newAsyncHttpResponseHandler() {
        return new AsyncHttpResponseHandler() {
            
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A connection failure, a timeout or a status of 300 or more
                emit("error", error.getMessage());
            }
            
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                // Byte counts go out as decimal strings under contentUploaded and contentLength.
                emit("progress", new Object[] { "contentUploaded", "" + bytesWritten, "contentLength", "" + totalSize });
            }
            
            // Left empty because the body has already been streamed as "data" events by the time
            // success is reported.
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }
            
            // Takes over the library's response handling so that headers and body chunks reach
            // listeners as they arrive, rather than only once the whole response is in.
            @Override
            public void sendResponseMessage(HttpResponse response) throws IOException {
                // do not process if request has been cancelled
                if (!Thread.currentThread().isInterrupted()) {
                    StatusLine status = response.getStatusLine();
                    Header[] responseHeaders = response.getAllHeaders();
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("Code", "" + status.getStatusCode());
                    for (int k = 0; k < responseHeaders.length; k++) {
                        // Each header name maps to one value, so when a name repeats, only its
                        // last value is kept. The status code is stored under "Code".
                        params.put(responseHeaders[k].getName(), responseHeaders[k].getValue());
                    }
                    emit("header", params);
                    byte[] responseBody = DownloadAsync.this.getResponseData(response.getEntity());
                    // additional cancellation check as getResponseData() can take non-zero time to process
                    if (!Thread.currentThread().isInterrupted()) {
                        // A status of 300 or above becomes a failure only after the whole body has
                        // been streamed, so listeners see header, data and end, and then error.
                        if (status.getStatusCode() >= 300) {
                            sendFailureMessage(status.getStatusCode(), responseHeaders, responseBody, new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()));
                        } else {
                            sendSuccessMessage(status.getStatusCode(), responseHeaders, responseBody);
                        }
                    }
                }
            }
        };
    }
    
    /**
     * Reads the whole entity into memory and emits each chunk as it is read. Returns null when
     * there is no entity or no content stream. A declared length above Integer.MAX_VALUE is
     * refused before any reading.
     */
    private byte[] getResponseData(HttpEntity entity) throws IOException {
        byte[] responseBody = null;
        if (entity != null) {
            InputStream instream = entity.getContent();
            if (instream != null) {
                long contentLength = entity.getContentLength();
                if (contentLength > Integer.MAX_VALUE) {
                    throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
                }
                // An unknown length is reported as -1, so the buffer starts at 4096 bytes and
                // grows as needed.
                int buffersize = (contentLength < 0) ? BUFFER_SIZE : (int) contentLength;
                try {
                    ByteArrayBuffer buffer = new ByteArrayBuffer(buffersize);
                    try {
                        byte[] tmp = new byte[BUFFER_SIZE];
                        int count = 0;
                        int number = 0;
                        int read;
                        while ((read = instream.read(tmp)) != -1 && (!Thread.currentThread().isInterrupted())) {
                            count += read;
                            buffer.append(tmp, 0, read);
                            // Each event carries the chunk as text, the declared length, the
                            // running total and a zero-based index. For a 10000-byte body read in
                            // full 4096-byte chunks, the totals are 4096, 8192 and 10000, with
                            // numbers 0, 1 and 2.
                            emit("data", new Object[] { "data", new String(tmp, 0, read), "contentLength", "" + contentLength, "contentDownloaded", "" + count, "number", "" + (number++) });
                        }
                    } finally {
                        // Placed in finally, so "end" is emitted even when a read throws or the
                        // thread is interrupted.
                        emit("end");
                        instream.close();
                    }
                    responseBody = buffer.toByteArray();
                } catch (OutOfMemoryError e) {
                    System.gc();
                    throw new IOException("File too large to fit into available memory");
                }
            }
        }
        return responseBody;
    }
    
    private void emit(String type) {
        emit(type, new HashMap<String, String>());
    }
    
    private void emit(String type, String message) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("message", message);
        emit(type, params);
    }
    
    /**
     * Takes alternating keys and values. A pair in which either element is not a String is
     * skipped.
     */
    private void emit(String type, Object[] obj) {
        HashMap<String, String> params = new HashMap<String, String>();
        for (int k = 0; k < obj.length; k+=2) {
            if (obj[k] instanceof String && obj[k + 1] instanceof String) {
                params.put((String)obj[k], (String)obj[k + 1]);
            }
        }
        emit(type, params);
    }
    
    /**
     * Every event from this object is routed to "callback:" plus the callback name given at
     * construction.
     */
    private void emit(String type, HashMap<String, String> params) {
        app.emit(new Router.Event("callback:" + callback, type, params));
    }
    
}
