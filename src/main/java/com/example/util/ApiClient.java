package com.example.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Client for the lending API. Requests run on a background thread and every callback runs on the
 * main thread; a null callback is allowed. A 2xx answer's "data" object goes to onSuccess, and an
 * error answer's "error" object becomes an ApiError. An expired session clears the stored session
 * and opens sign-in before the error is reported.
 */
public class ApiClient {

    public interface JsonCallback {
        void onSuccess(JSONObject data, String message);

        void onError(ApiError error);
    }

    public interface FileCallback {
        void onSuccess(File file);

        void onError(ApiError error);
    }

    private static final String PREFS_NAME = "api_client";
    private static final String KEY_BASE_URL = "base_url";
    private static final String DEFAULT_BASE_URL = "https://acme-lending.example/api";

    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static Context appContext;
    private static String baseUrl = DEFAULT_BASE_URL;

    /**
     * Reads the server address setting each time, so a changed setting applies from the next
     * screen on.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        baseUrl = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_BASE_URL, DEFAULT_BASE_URL);
    }

    public static void get(String path, boolean auth, JsonCallback callback) {
        sendJson("GET", path, null, auth, null, callback);
    }

    public static void post(String path, JSONObject body, boolean auth, JsonCallback callback) {
        sendJson("POST", path, body, auth, null, callback);
    }

    /**
     * The server answers a repeated key with the result of the first request, so a retried
     * submit creates nothing new.
     */
    public static void postWithIdempotency(String path, JSONObject body, boolean auth, String idempotencyKey, JsonCallback callback) {
        sendJson("POST", path, body, auth, idempotencyKey, callback);
    }

    public static void uploadImageMultipart(String path, byte[] jpegBytes, String kind, boolean auth, JsonCallback callback) {
        uploadFileMultipart(path, jpegBytes, "image/jpeg", kind + ".jpg", kind, auth, callback);
    }

    /**
     * Sends multipart/form-data with a text part "kind" and the bytes as the part "file".
     */
    public static void uploadFileMultipart(String path, byte[] fileBytes, String mimeType, String fileName, String kind, boolean auth, JsonCallback callback) {
        String token = bearerToken(auth);
        executor.execute(() -> {
            try {
                String boundary = "----LendingBoundary" + System.currentTimeMillis();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"kind\"\r\n\r\n"
                        + kind + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                        + fileName + "\"\r\nContent-Type: " + mimeType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                body.write(fileBytes);
                body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

                HttpURLConnection conn = open("POST", path, token);
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                writeBody(conn, body.toByteArray());
                deliverJson(conn, callback);
            } catch (Exception e) {
                deliverError(ApiError.fromNetwork(e.getMessage()), callback);
            }
        });
    }

    /**
     * Writes the answer's bytes to dest. An error answer is reported like any other.
     */
    public static void downloadPdf(String path, File dest, FileCallback callback) {
        String token = bearerToken(true);
        executor.execute(() -> {
            ApiError error;
            try {
                HttpURLConnection conn = open("GET", path, token);
                int status = conn.getResponseCode();
                if (status >= 200 && status < 300) {
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                        copy(in, out);
                    }
                    onMain(() -> {
                        if (callback != null) callback.onSuccess(dest);
                    });
                    return;
                }
                error = toError(status, readAll(conn.getErrorStream()));
            } catch (Exception e) {
                error = ApiError.fromNetwork(e.getMessage());
            }
            ApiError failure = error;
            onMain(() -> {
                handleAuthExpired(failure);
                if (callback != null) callback.onError(failure);
            });
        });
    }

    /**
     * "14560.00" gives "KSh 14,560" and "92.55" gives "KSh 92.55". Commas in the input are
     * ignored; text that is not a number is returned after "KSh ".
     */
    public static String formatMoney(String amount) {
        try {
            double value = Double.parseDouble(amount.replace(",", "").trim());
            if (value == Math.rint(value)) {
                return "KSh " + String.format(Locale.US, "%,.0f", value);
            }
            return "KSh " + String.format(Locale.US, "%,.2f", value);
        } catch (Exception e) {
            return "KSh " + amount;
        }
    }

    private static void sendJson(String method, String path, JSONObject body, boolean auth, String idempotencyKey, JsonCallback callback) {
        String token = bearerToken(auth);
        executor.execute(() -> {
            try {
                HttpURLConnection conn = open(method, path, token);
                conn.setRequestProperty("Content-Type", "application/json");
                if (idempotencyKey != null) {
                    conn.setRequestProperty("Idempotency-Key", idempotencyKey);
                }
                if (body != null) {
                    writeBody(conn, body.toString().getBytes(StandardCharsets.UTF_8));
                }
                deliverJson(conn, callback);
            } catch (Exception e) {
                deliverError(ApiError.fromNetwork(e.getMessage()), callback);
            }
        });
    }

    /**
     * Read on the caller's thread, when the request is made: a logout that clears the session
     * right after posting still sends the token it ends.
     */
    private static String bearerToken(boolean auth) {
        return auth ? SessionManager.getInstance(appContext).getToken() : null;
    }

    private static HttpURLConnection open(String method, String path, String token) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("Accept", "application/json");
        if (token != null) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        return conn;
    }

    private static void writeBody(HttpURLConnection conn, byte[] bytes) throws Exception {
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(bytes);
        }
    }

    /**
     * Runs on the background thread: reads the whole answer, then hands the result to the main
     * thread. A body that is not JSON counts as a network error.
     */
    private static void deliverJson(HttpURLConnection conn, JsonCallback callback) throws Exception {
        int status = conn.getResponseCode();
        boolean ok = status >= 200 && status < 300;
        String text = readAll(ok ? conn.getInputStream() : conn.getErrorStream());
        if (!ok) {
            deliverError(toError(status, text), callback);
            return;
        }
        JSONObject json = new JSONObject(text);
        JSONObject data = json.optJSONObject("data");
        JSONObject result = data != null ? data : new JSONObject();
        String message = json.optString("message", "");
        onMain(() -> {
            if (callback != null) callback.onSuccess(result, message);
        });
    }

    private static ApiError toError(int status, String text) {
        try {
            JSONObject error = new JSONObject(text).optJSONObject("error");
            if (error == null) {
                return new ApiError(null, null, status, null, -1, null);
            }
            return new ApiError(
                    error.optString("code", null),
                    error.optString("message", null),
                    status,
                    error.optString("field", null),
                    error.has("attempts_left") ? error.optInt("attempts_left", -1) : -1,
                    error);
        } catch (Exception e) {
            return ApiError.fromNetwork(text);
        }
    }

    private static void deliverError(ApiError error, JsonCallback callback) {
        onMain(() -> {
            handleAuthExpired(error);
            if (callback != null) callback.onError(error);
        });
    }

    private static void handleAuthExpired(ApiError error) {
        if (error.isAuthExpired() && appContext != null) {
            SessionManager.getInstance(appContext).clearSessionAndRedirect(appContext);
        }
    }

    private static String readAll(InputStream in) throws Exception {
        if (in == null) return "";
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(is, out);
            return out.toString("UTF-8");
        }
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
