/*
 * Sends one binary POST and sorts the outcome into an ERROR_* code inside a PostResult. Failures
 * that surface as IOException are returned in the result, not thrown. Callers check mErrorCode
 * first, because mResponse is filled only on HTTP 200 and mHost is set before connecting.
 */
package com.alterel.cleancloud.core.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * 云端查询的HTTP POST
 */
public class KNetWorkHelper {
    public static final int ERROR_NONE = 0;
    public static final int ERROR_TIMEOUT = 1;
    public static final int ERROR_HOST = 2;
    public static final int ERROR_IO = 3;
    public static final int ERROR_RESPONSE = 4;
    public static final int ERROR_RESPONSE_404 = 5;
    public static final int ERROR_OTHER = 6;

    public static class PostResult {
        /** ERROR_* */
        public int mErrorCode = ERROR_OTHER;
        /** HTTP 应答码 */
        public int mResponseCode;
        /** 应答的原始数据(未解密) */
        public byte[] mResponse;
        public String mHost;
        public String mErrorMsg;
    }

    /**
     * 把data post到url，连接与读取各自最多等待timeout毫秒
     */
    public static PostResult post(String url, byte[] data, int timeout) {
        PostResult result = new PostResult();
        HttpURLConnection conn = null;
        try {
            URL u = new URL(url);
            // The host is recorded before connecting, so failed attempts can still be reported
            // with it.
            result.mHost = u.getHost();
            conn = (HttpURLConnection) u.openConnection();
            // The same budget applies separately to connecting and to reading, so one call can
            // take longer than timeout.
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // Fixed-length streaming sends the body unbuffered with a Content-Length equal to
            // data.length.
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.close();

            result.mResponseCode = conn.getResponseCode();
            // A 404 gets its own code so statistics can tell missing endpoints apart from other
            // non-200 answers.
            if (result.mResponseCode != HttpURLConnection.HTTP_OK) {
                result.mErrorCode = result.mResponseCode == HttpURLConnection.HTTP_NOT_FOUND
                        ? ERROR_RESPONSE_404 : ERROR_RESPONSE;
                return result;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            in.close();
            result.mResponse = buf.toByteArray();
            // A 200 answer with an empty body is treated as a bad response.
            result.mErrorCode = result.mResponse.length > 0 ? ERROR_NONE : ERROR_RESPONSE;
        } catch (SocketTimeoutException e) {
            result.mErrorCode = ERROR_TIMEOUT;
            result.mErrorMsg = e.toString();
        } catch (UnknownHostException e) {
            result.mErrorCode = ERROR_HOST;
            result.mErrorMsg = e.toString();
        } catch (IOException e) {
            result.mErrorCode = ERROR_IO;
            result.mErrorMsg = e.toString();
        } finally {
            // Disconnect runs on every path, including the early return on a non-200 answer.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }
}
