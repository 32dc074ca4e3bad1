/*
 * upload checks the file on the calling thread and hands the work to TaskExecutor. doUpload then
 * builds the multipart head and tail, so the exact body length is known before the connection
 * opens, streams head, file and tail, and reads the reply. postStart, postProgress and postDone
 * report each stage, so a listener sees STARTED, UPLOADING with the first progress, and FINISHED
 * with the result. The one shared instance holds just the listener for the next upload.
 */
package com.evtelio.bike.util;

import android.os.Handler;
import android.os.Looper;

import com.evtelio.bike.network.TaskExecutor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.UUID;

/**
 * Uploads one file with form fields as a multipart/form-data POST, on a background thread. The
 * connection shares the login cookies through the default java.net.CookieHandler. Every callback
 * of the listener runs on the UI thread.
 */
public class ImageUploader {

    /** onUploadDone codes */
    public static final int UPLOAD_SUCCESS = 1;
    /**
     * Reported when the path is null or names no regular file, before any thread or connection is
     * used; the data reads "file not found: " and the path.
     */
    public static final int UPLOAD_FILE_NOT_EXISTS = 2;
    /**
     * The server replied with a status outside 200 to 299; the data is the error body, or "HTTP "
     * and the code when that body is empty.
     */
    public static final int UPLOAD_SERVER_ERROR = 3;
    /**
     * Any exception while building, sending or reading; the data is the exception's message, or
     * "null" when it has none.
     */
    public static final int UPLOAD_REQUEST_ERROR = 4;

    /** onStatusChanged states */
    public static final int STATUS_STARTED = 1;
    public static final int STATUS_UPLOADING = 2;
    public static final int STATUS_FINISHED = 3;

    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;
    private static final String LINE_END = "\r\n";
    private static final String PREFIX = "--";
    private static final String CHARSET = "UTF-8";

    private static ImageUploader instance;

    private UploadListener uploadListener;
    /**
     * A Handler runs posts in the order they were made, which keeps one upload's callbacks in
     * sequence.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The listener of an upload. Screens implement the callbacks they need: the start
     * (onUploadInit with the file size, or onStatusChanged), the progress (onUploadProgress with
     * the bytes sent, or onProgress with the percentage) and always the end (onUploadDone).
     */
    public interface UploadListener {
        default void onUploadInit(int fileSize) {
        }

        default void onUploadProgress(int uploadedSize) {
        }

        default void onStatusChanged(int status) {
        }

        default void onProgress(int percent) {
        }

        /**
         * @param responseCode UPLOAD_SUCCESS (1) when the server answered 2xx, else one of the
         *                     other UPLOAD_ codes
         * @param responseData the reply's body, or the failure's message
         */
        void onUploadDone(int responseCode, String responseData);
    }

    private ImageUploader() {
    }

    /**
     * Synchronized so that threads racing on the first call still share one instance.
     */
    public static synchronized ImageUploader getInstance() {
        if (instance == null) {
            instance = new ImageUploader();
        }
        return instance;
    }

    /**
     * The listener for the next upload; an upload keeps the listener set before it started.
     */
    public void setUploadListener(UploadListener listener) {
        this.uploadListener = listener;
    }

    /**
     * Sends the file at filePath as the form field fileKey, with params as text fields, to
     * requestUrl. A null parameter value is left out.
     */
    public void upload(final String filePath, final String fileKey, final String requestUrl,
                       final Map<String, String> params) {
        // Copied once here; doUpload and every posted callback use this copy, so a later
        // setUploadListener cannot redirect a running upload.
        final UploadListener listener = uploadListener;
        final File file = filePath == null ? null : new File(filePath);
        // A directory or a missing path fails here with only FINISHED and onUploadDone, never
        // STARTED.
        if (file == null || !file.isFile()) {
            postDone(listener, UPLOAD_FILE_NOT_EXISTS, "file not found: " + filePath);
            return;
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                doUpload(listener, file, fileKey, requestUrl, params);
            }
        });
    }

    private void doUpload(final UploadListener listener, File file, String fileKey, String requestUrl,
                          Map<String, String> params) {
        final long fileSize = file.length();
        postStart(listener, fileSize);

        // A random UUID as boundary makes it unlikely that the file's bytes contain the separator
        // line.
        String boundary = UUID.randomUUID().toString();
        HttpURLConnection connection = null;
        InputStream fileInput = null;
        try {
            byte[] head = buildHead(boundary, fileKey, file.getName(), params);
            // Ends the file part and closes the body: CRLF, "--", the boundary, "--", CRLF.
            byte[] tail = (LINE_END + PREFIX + boundary + PREFIX + LINE_END).getBytes(CHARSET);

            connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Charset", CHARSET);
            connection.setRequestProperty("Connection", "keep-alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The body's size is fixed before streaming, which is why head and tail are built
            // first; the bytes written must add up to exactly the head, file and tail lengths.
            connection.setFixedLengthStreamingMode((int) (head.length + fileSize + tail.length));

            OutputStream output = connection.getOutputStream();
            output.write(head);
            fileInput = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            long sent = 0;
            int lastPercent = -1;
            int length;
            while ((length = fileInput.read(buffer)) != -1) {
                output.write(buffer, 0, length);
                sent += length;
                // Example: a 20000-byte file read in full 8192-byte chunks gives 40, 81, then 100;
                // a zero-length file never enters the loop, and the guard keeps the division off
                // zero.
                int percent = fileSize > 0 ? (int) (sent * 100 / fileSize) : 100;
                if (percent != lastPercent) {
                    // Only a change of percentage is posted; lastPercent -1 marks the first post,
                    // which also reports UPLOADING.
                    postProgress(listener, lastPercent == -1, sent, percent);
                    lastPercent = percent;
                }
            }
            output.write(tail);
            output.flush();
            output.close();

            int httpCode = connection.getResponseCode();
            boolean ok = httpCode >= 200 && httpCode < 300;
            // A 2xx reply is read from the input stream, anything else from the error stream,
            // which may be null and then reads as empty text.
            String body = readBody(ok ? connection.getInputStream() : connection.getErrorStream());
            // Example: a 500 reply with no body gives UPLOAD_SERVER_ERROR and "HTTP 500"; a 2xx
            // reply passes its body even when empty.
            postDone(listener, ok ? UPLOAD_SUCCESS : UPLOAD_SERVER_ERROR,
                    ok || body.length() > 0 ? body : "HTTP " + httpCode);
        } catch (Exception e) {
            LogUtil.logException(e);
            postDone(listener, UPLOAD_REQUEST_ERROR, String.valueOf(e.getMessage()));
        } finally {
            if (fileInput != null) {
                try {
                    fileInput.close();
                } catch (IOException e) {
                    LogUtil.logException(e);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The text fields and the file part's header, in one block before the file's bytes.
     */
    private byte[] buildHead(String boundary, String fileKey, String fileName, Map<String, String> params)
            throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // A pair with a null key or value is dropped, so the form never carries the text
                // "null".
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                sb.append(PREFIX).append(boundary).append(LINE_END);
                sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"")
                        .append(LINE_END);
                sb.append("Content-Type: text/plain; charset=").append(CHARSET).append(LINE_END);
                // The blank line ends a part's headers; the value follows, then CRLF before the
                // next boundary.
                sb.append(LINE_END);
                sb.append(entry.getValue()).append(LINE_END);
            }
        }
        // Guessed from the file name's extension; an unrecognised one falls back to
        // application/octet-stream.
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        sb.append(PREFIX).append(boundary).append(LINE_END);
        sb.append("Content-Disposition: form-data; name=\"").append(fileKey).append("\"; filename=\"")
                .append(fileName).append("\"").append(LINE_END);
        sb.append("Content-Type: ").append(contentType).append(LINE_END);
        // The file part's headers end here, so the file's raw bytes written after head form its
        // body.
        sb.append(LINE_END);
        return sb.toString().getBytes(CHARSET);
    }

    private String readBody(InputStream input) throws IOException {
        if (input == null) {
            return "";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, length);
            }
            return bytes.toString(CHARSET);
        } finally {
            input.close();
        }
    }

    private void postStart(final UploadListener listener, final long fileSize) {
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStatusChanged(STATUS_STARTED);
                // STARTED comes before onUploadInit; the size is cast to int for the callback.
                listener.onUploadInit((int) fileSize);
            }
        });
    }

    private void postProgress(final UploadListener listener, final boolean first, final long sent,
                              final int percent) {
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (first) {
                    listener.onStatusChanged(STATUS_UPLOADING);
                }
                // Both progress forms are delivered on each post, so a listener overrides
                // whichever it uses.
                listener.onUploadProgress((int) sent);
                listener.onProgress(percent);
            }
        });
    }

    private void postDone(final UploadListener listener, final int code, final String data) {
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // FINISHED precedes onUploadDone on success, server error and failure alike.
                listener.onStatusChanged(STATUS_FINISHED);
                listener.onUploadDone(code, data);
            }
        });
    }
}
