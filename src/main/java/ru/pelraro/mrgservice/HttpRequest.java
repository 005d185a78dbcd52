package ru.pelraro.mrgservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.mrgservice.util.StreamUtils;

/**
 * One HTTP exchange over HttpURLConnection. POST parameters are sent form-encoded; the body is
 * read whatever the status code is.
 */
public class HttpRequest {
    public enum HttpMethod {
        GET, POST
    }

    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> postParams = new LinkedHashMap<>();
    private int connectTimeout = 30000;
    private int readTimeout = 30000;
    private int responseCode = 0;
    private String responseBody = null;

    public HttpRequest(String url) {
        this.url = url;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void addPostParam(String name, String value) {
        postParams.put(name, value);
    }

    public void setConnectTimeout(int milliseconds) {
        connectTimeout = milliseconds;
    }

    public void setReadTimeout(int milliseconds) {
        readTimeout = milliseconds;
    }

    public void execute(HttpMethod method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method.name());
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (method == HttpMethod.POST) {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> param : postParams.entrySet()) {
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
                byte[] body = form.toString().getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            responseCode = connection.getResponseCode();
            InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                responseBody = "";
            } else {
                try {
                    responseBody = StreamUtils.readToString(in);
                } finally {
                    in.close();
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
