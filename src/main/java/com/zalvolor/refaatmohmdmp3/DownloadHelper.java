package com.zalvolor.refaatmohmdmp3;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Map;

// STUB: signatures only; to be written.
public final class DownloadHelper {

    public interface DownloadListener {
        int getChunkSize();
        boolean reportProgress(long bytesCopied);
        void setTotalBytes(long totalBytes);
    }

    private DownloadHelper() {
    }

    public static HttpURLConnection openConnection(String uri, String acceptHeader, Map<String, String> headers, int connectTimeoutMillis, int readTimeoutMillis) throws IOException { throw new UnsupportedOperationException("TODO"); }
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) { throw new UnsupportedOperationException("TODO"); }
    public static void download(HttpURLConnection connection, File file, DownloadListener listener) throws IOException { throw new UnsupportedOperationException("TODO"); }
}
