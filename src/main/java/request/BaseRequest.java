/*
 * Runs one blocking HTTP exchange from hooks a subclass supplies: the config sets the address and
 * how the body is treated, getMethod and getBody give the verb and payload, and the parser turns a
 * 2xx answer into T. The body goes through gzip, encryption and signing in that order. Results and
 * failures both end in a listener call, and the connection is disconnected in finally.
 */
package request;

import android.net.Uri;
import android.util.Base64;

import androidx.annotation.NonNull;

import app.crypto.EncryptedData;
import app.security.SecManager;

import com.vivo.vcodeimpl.http.NetworkException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

/**
 * An HTTP request of the tracker. execute() sends the body as the subclass's config says
 * (gzip-compressed, then encrypted by SecManager with the IV and a request uuid in headers; signed
 * with the SHA-256 of the bytes sent; the app id added to the address) and hands the parsed answer
 * or the error to the listener. It blocks, so it runs on a worker thread (HttpThreadPool).
 */
public abstract class BaseRequest<T> {
    public static final int METHOD_GET = 1;
    public static final int METHOD_POST = 2;

    protected final String appId;
    protected final Object tag;
    private final ResponseListener<T> listener;

    protected BaseRequest(String appId, Object tag, ResponseListener<T> listener) {
        this.appId = appId;
        this.tag = tag;
        this.listener = listener;
    }

    @NonNull
    protected abstract ResponseParser<T> createResponseParser();

    @NonNull
    protected abstract RequestConfig createRequestConfig();

    protected abstract int getMethod();

    protected abstract byte[] getBody() throws IOException;

    public void execute() {
        HttpURLConnection connection = null;
        try {
            RequestConfig config = createRequestConfig();
            String url = config.url;
            if (config.commonParams) {
                // Adds appId as a query parameter and keeps any existing ones, so an address
                // ending in ?x=1 gains &appId=<appId>.
                url = Uri.parse(url).buildUpon().appendQueryParameter("appId", appId).build().toString();
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each give up after 15 seconds; a timeout surfaces as an exception
            // and ends in onError with -1.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Only POST asks for a body; a GET, or a POST whose getBody returns null, sends
            // nothing and goes straight to reading the response.
            byte[] body = getMethod() == METHOD_POST ? getBody() : null;
            connection.setRequestMethod(getMethod() == METHOD_POST ? "POST" : "GET");
            if (body != null) {
                if (config.contentType != null) {
                    connection.setRequestProperty("Content-Type", config.contentType);
                }
                // The body is gzipped before it is encrypted, so the receiver must decrypt first
                // and then ungzip.
                if (config.compress) {
                    body = gzip(body);
                    connection.setRequestProperty("Content-Encoding", "gzip");
                }
                if (config.encrypt) {
                    // A fresh uuid per request goes both into encryptBytes and into the uuid
                    // header; the iv header is sent only when encryption returns an IV.
                    String uuid = UUID.randomUUID().toString();
                    EncryptedData encrypted = SecManager.encryptBytes(body, uuid);
                    body = encrypted.getData();
                    connection.setRequestProperty("uuid", uuid);
                    if (encrypted.getIv() != null) {
                        connection.setRequestProperty("iv", Base64.encodeToString(encrypted.getIv(), Base64.NO_WRAP));
                    }
                }
                if (config.sign) {
                    // The digest covers the final bytes after compression and encryption, that is,
                    // exactly what is written to the connection.
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(body);
                    connection.setRequestProperty("sign", Base64.encodeToString(digest, Base64.NO_WRAP));
                }
                connection.setDoOutput(true);
                // The length is taken after all transforms, so it matches the bytes written;
                // fixed-length mode streams the body instead of buffering it.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            // Integer division tests the status class: 200 and 204 give 2 and pass, while 304
            // gives 3 and goes to onError with the status.
            if (status / 100 != 2) {
                listener.onError(status, connection.getResponseMessage());
                return;
            }
            try (InputStream in = connection.getInputStream()) {
                // A parse failure is caught below and reported as onError with -1.
                listener.onSuccess(createResponseParser().parse(readAll(in)));
            }
        } catch (NetworkException e) {
            // A NetworkException keeps its own code; any other failure, including I/O, parsing or
            // encryption errors, is reported as -1 with the exception's string.
            listener.onError(e.getCode(), e.getMessage());
        } catch (Exception e) {
            listener.onError(-1, String.valueOf(e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // toByteArray runs after this block because closing the GZIP stream is what writes its
        // trailer.
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(data);
        }
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops at end of stream, where read returns -1.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
