/*
 * Sends one HTTP request per call through HttpURLConnection, using one Gson both to write the
 * request body and to read the answer. processApiRequest picks the method by whether a body is
 * given. It reads the answer from the input or the error stream according to the status and caps
 * its length. It always disconnects when done.
 */
package eu.prideno.api;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import eu.prideno.common.files.StreamUtils;
import eu.prideno.utils.GsonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Calls a JSON API under one base URL: a request without a body is a GET, one with a body a POST of
 * its JSON form. A 2xx answer is read into the given type; any other answer throws ApiError.
 */
public class ApiClient {

    /**
     * Cap on the number of answer characters (16 MiB); readToStringUpTo throws IOException past
     * it, so an oversize answer fails instead of filling memory.
     */
    private static final int MAX_ANSWER = 16 * 1024 * 1024;

    private final String baseUrl;
    private final Gson gson = GsonUtils.newGson(false);

    public ApiClient(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    public <T> T processApiRequest(String path, Object body, Class<T> type) throws IOException {
        String address = baseUrl + path;
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] json = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The fixed length is the encoded byte count, not the character count, so
                // multi-byte UTF-8 text is sized correctly.
                connection.setFixedLengthStreamingMode(json.length);
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(json);
                }
            } else {
                connection.setRequestMethod("GET");
            }

            int status = connection.getResponseCode();
            // Non-2xx answers come on the error stream, which may be null; in that case answer
            // stays empty.
            InputStream is = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            String answer = "";
            if (is != null) {
                try (InputStream in = is) {
                    answer = StreamUtils.readToStringUpTo(in, MAX_ANSWER);
                }
            }
            if (status < 200 || status >= 300) {
                // When the error body is empty, the reason phrase of the status line becomes the
                // message.
                throw new ApiError(address, status, answer.isEmpty() ? connection.getResponseMessage() : answer);
            }
            // An empty 2xx answer makes Gson return null instead of an object.
            return gson.fromJson(answer, type);
        } catch (JsonParseException ex) {
            throw new IOException("Unreadable answer from " + address, ex);
        } finally {
            connection.disconnect();
        }
    }
}
