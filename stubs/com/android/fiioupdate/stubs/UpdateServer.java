/*
 * Stand-in for the vendor's update server: okhttp's MockWebServer with a dispatcher that serves
 * files from a folder laid out as <host>/<path>. The JVM's http and https proxies point at it, so
 * the app's own URLs reach it unchanged: the request line then holds the absolute URL. A Range
 * request gets 206 and the rest of the file; a missing file gets 404.
 */
package com.android.fiioupdate.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class UpdateServer extends Dispatcher {
    public final MockWebServer server = new MockWebServer();
    private final File root;
    /** When above 0, bodies are sent this many bytes every 10 ms, as a slow line would. */
    public volatile long bytesPer10ms;

    public UpdateServer(File root) throws IOException {
        this.root = root;
        server.setDispatcher(this);
        server.start();
        String port = String.valueOf(server.getPort());
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", server.getHostName());
            System.setProperty(scheme + ".proxyPort", port);
        }
    }

    /** The file for a URL of the vendor's, e.g. root/m17pack.vendor-updates.example/version.txt. */
    public File file(String url) {
        HttpUrl httpUrl = HttpUrl.get(url);
        return new File(root, httpUrl.host() + httpUrl.encodedPath());
    }

    /** Puts a file on the server at the vendor's URL. */
    public void put(String url, byte[] bytes) throws IOException {
        File file = file(url);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        HttpUrl url = HttpUrl.parse(request.getRequestLine().split(" ")[1]);
        File file = url == null ? null : file(url.toString());
        if (file == null || !file.isFile()) {
            return new MockResponse().setResponseCode(404);
        }
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            String range = request.getHeader("Range");
            MockResponse response = new MockResponse();
            if (bytesPer10ms > 0) {
                response.throttleBody(bytesPer10ms, 10, TimeUnit.MILLISECONDS);
            }
            if (range == null || !range.startsWith("bytes=")) {
                return response.setBody(new Buffer().write(bytes));
            }
            int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            return response.setResponseCode(206)
                    .setHeader("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length)
                    .setBody(new Buffer().write(bytes, from, bytes.length - from));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    public void stop() throws IOException {
        server.shutdown();
        for (String scheme : new String[]{"http", "https"}) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
    }
}
