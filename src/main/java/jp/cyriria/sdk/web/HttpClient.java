/*
 * Sends JSON requests to the API, one new thread per call, and hands back either a parsed result
 * or an SYError. Each public verb method pairs a Parser, which turns 2xx JSON into the result,
 * with a Delivery that forwards the outcome to the caller's handler, and passes both to send. send
 * fixes the URL, merged query and headers on the calling thread. request then performs the
 * blocking HTTP exchange on the worker and turns a non-2xx answer into a ServerError. The outcome
 * is posted to the calling thread's Looper, or run on the worker when that thread has none.
 */
package jp.cyriria.sdk.web;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.cyriria.sdk.models.Model;
import jp.cyriria.sdk.models.ModelList;
import jp.cyriria.sdk.models.SYError;

import org.androidannotations.annotations.EBean;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP client of the platform's API. Each request carries the default headers, and the default
 * parameters in its query. It runs on a thread of its own; the answer is handed back on the
 * calling thread's Looper when it has one, else on the request's thread.
 */
@EBean(scope = EBean.Scope.Singleton)
public class HttpClient implements IHttpClient {

    private static final String TAG = "HttpClient";

    protected String baseUrl;
    /**
     * Headers added to every request; callers change them through getDefaultHeaders, and entries
     * with a null value are not sent.
     */
    protected final Map<String, String> defaultHeaders = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Query parameters added to every request; a same-named parameter passed to a call overrides
     * one of these, and null values are dropped.
     */
    protected final Map<String, String> defaultParameters = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Turns the JSON of a 2xx answer into what the handler takes.
     */
    private interface Parser<R> {
        /**
         * Throws JSONException when the JSON lacks what the result needs; send reports that as a
         * failure.
         */
        R parse(JSONObject json) throws JSONException;
    }

    /**
     * Forwards the outcome to a caller's handler; send calls one of its two methods, on the
     * calling thread's Looper when there is one.
     */
    private interface Delivery<R> {
        void success(R result);

        void failure(SYError error);
    }

    @Override
    public void setDefaultBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public Map<String, String> getDefaultHeaders() {
        return defaultHeaders;
    }

    @Override
    public Map<String, String> getDefaultParameters() {
        return defaultParameters;
    }

    /**
     * The 2xx body becomes one T through its public JSONObject constructor.
     */
    public <T extends Model> void get(String path, Map<String, String> params, Class<T> modelClass, ModelHttpResponseHandler<T> handler) {
        send("GET", path, params, null, model(modelClass), delivery(handler));
    }

    /**
     * Like get, but the whole 2xx body goes to ModelList, and the answer goes to a
     * ListHttpResponseHandler, a separate type that needs its own Delivery.
     */
    public <T extends Model> void getList(String path, Map<String, String> params, final Class<T> modelClass, final ListHttpResponseHandler<T> handler) {
        send("GET", path, params, null, new Parser<ModelList<T>>() {
            @Override
            public ModelList<T> parse(JSONObject json) throws JSONException {
                return new ModelList<T>(modelClass, json);
            }
        }, new Delivery<ModelList<T>>() {
            @Override
            public void success(ModelList<T> result) {
                handler.onSuccess(result);
            }

            @Override
            public void failure(SYError error) {
                handler.onFailure(error);
            }
        });
    }

    /**
     * The call passes no parameters of its own, but the default parameters still go in the query.
     */
    public <T extends Model> void post(String path, JSONObject body, Class<T> modelClass, ModelHttpResponseHandler<T> handler) {
        send("POST", path, null, body, model(modelClass), delivery(handler));
    }

    public <T extends Model> void put(String path, JSONObject body, Class<T> modelClass, ModelHttpResponseHandler<T> handler) {
        send("PUT", path, null, body, model(modelClass), delivery(handler));
    }

    public <T extends Model> void delete(String path, Map<String, String> params, Class<T> modelClass, ModelHttpResponseHandler<T> handler) {
        send("DELETE", path, params, null, model(modelClass), delivery(handler));
    }

    /**
     * Builds a T by reflection; getConstructor finds only a public constructor taking exactly one
     * JSONObject.
     */
    private static <T extends Model> Parser<T> model(final Class<T> modelClass) {
        return new Parser<T>() {
            @Override
            public T parse(JSONObject json) throws JSONException {
                try {
                    return modelClass.getConstructor(JSONObject.class).newInstance(json);
                } catch (ReflectiveOperationException e) {
                    // A reflection failure, including an exception thrown inside the constructor
                    // (shown as the cause), becomes a JSONException, so send reports it like
                    // unusable JSON; the message starts with the model's simple class name.
                    throw new JSONException(modelClass.getSimpleName() + ": " + (e.getCause() != null ? e.getCause() : e));
                }
            }
        };
    }

    /**
     * Adapts a ModelHttpResponseHandler to Delivery; get, post, put and delete all use it.
     */
    private static <T> Delivery<T> delivery(final ModelHttpResponseHandler<T> handler) {
        return new Delivery<T>() {
            @Override
            public void success(T result) {
                handler.onSuccess(result);
            }

            @Override
            public void failure(SYError error) {
                handler.onFailure(error);
            }
        };
    }

    private <R> void send(final String method, final String path, final Map<String, String> params, final JSONObject body,
                          final Parser<R> parser, final Delivery<R> delivery) {
        // Read on the calling thread before the worker starts, since Looper.myLooper on the new
        // thread would give null.
        final Looper looper = Looper.myLooper();
        // Built now, so later changes to baseUrl or the default parameters don't touch this
        // request; the '?' is always added, so a call with no parameters ends its URL with it.
        final String url = baseUrl + path + "?" + query(params);
        // A copy taken now, so headers set after this call are not sent and the worker never reads
        // the shared map.
        final Map<String, String> headers = new HashMap<String, String>(defaultHeaders);

        // Each request gets a new thread; there is no pool and no cap on how many run at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable answer;
                try {
                    final R result = parser.parse(request(method, url, headers, body));
                    answer = new Runnable() {
                        @Override
                        public void run() {
                            delivery.success(result);
                        }
                    };
                } catch (final ServerError e) {
                    // The error the server described is passed on unchanged.
                    answer = failure(delivery, e.error);
                } catch (IOException | JSONException e) {
                    Log.w(TAG, method + " " + url + ": " + e);
                    // Network failures and JSON the parser cannot use are logged with method and
                    // URL, then wrapped with an empty payload.
                    answer = failure(delivery, new SYError(e, new JSONObject()));
                }
                // With a Looper, such as the UI thread's, the handler runs there; without one it
                // runs on this worker thread.
                if (looper != null) {
                    new Handler(looper).post(answer);
                } else {
                    answer.run();
                }
            }
        }).start();
    }

    /**
     * Wraps a failure in a Runnable so it can be posted the same way as a success.
     */
    private static <R> Runnable failure(final Delivery<R> delivery, final SYError error) {
        return new Runnable() {
            @Override
            public void run() {
                delivery.failure(error);
            }
        };
    }

    /**
     * Defaults go in first, so the call's params override same-named keys, and null values are
     * skipped. Example: defaults {a=1, b=2} and params {b="x y", c=null} give a=1&b=x+y, in
     * HashMap order, since URLEncoder writes a space as '+'.
     */
    private String query(Map<String, String> params) {
        Map<String, String> all = new HashMap<String, String>(defaultParameters);
        if (params != null) {
            all.putAll(params);
        }
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : all.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            // URLEncoder throws here only for an unknown charset, and every Java platform supports
            // UTF-8.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /**
     * A non-2xx answer, as the server described it.
     */
    private static class ServerError extends Exception {
        /**
         * The server's code, message and payload, passed to the caller's failure callback.
         */
        final SYError error;

        ServerError(SYError error) {
            super(error.getMessage());
            this.error = error;
        }
    }

    /**
     * Blocks until the answer is read, so it runs only on send's worker thread; returns the parsed
     * JSON of a 2xx reply and throws ServerError for any other status.
     */
    private static JSONObject request(String method, String url, Map<String, String> headers, JSONObject body)
            throws IOException, JSONException, ServerError {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            // Set before the defaults, so a default header named Accept replaces it.
            connection.setRequestProperty("Accept", "application/json");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Only post and put pass a body, sent as UTF-8 JSON.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            // getInputStream throws for 4xx and 5xx, so those are read from the error stream,
            // which can be null.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = read(in);
            // Only 2xx counts as success; a 3xx that was not followed falls through to the error
            // path.
            if (status >= 200 && status < 300) {
                return new JSONObject(text);
            }
            SYError error;
            try {
                JSONObject json = new JSONObject(text);
                JSONObject payload = json.optJSONObject("payload");
                // An error body with an integer code becomes SYError(code, message, payload), with
                // payload defaulting to {}.
                error = new SYError(json.getInt("code"), json.optString("message"), payload != null ? payload : new JSONObject());
            } catch (JSONException e) {
                // A body that isn't JSON, or lacks code, falls back to the HTTP status and the raw
                // text: a 503 with an HTML page gives SYError(503, that page, {}).
                error = new SYError(status, text, new JSONObject());
            }
            throw new ServerError(error);
        } finally {
            // Runs on every path, including the ServerError throw.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // A missing error stream reads as an empty body, which then fails JSON parsing and falls
        // back to the status.
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        // Bytes are gathered first and decoded once, so a multi-byte UTF-8 character split across
        // two reads still decodes correctly.
        return out.toString("UTF-8");
    }
}
