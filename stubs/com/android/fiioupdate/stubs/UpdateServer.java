/*
 * Stand-in for the vendor's update server: okhttp's MockWebServer with a dispatcher that serves
 * files from a folder laid out as <host>/<path> (a folder's index.html for a folder). The JVM's
 * http and https proxies point at it, so the app's own URLs reach it unchanged: an https request
 * comes through a CONNECT tunnel and TLS with a certificate made here for the vendor's hosts, which
 * the JVM's trust store (and the trust that sslSocketFactory() gives) accepts. A Range request
 * gets 206 and the rest of the file, unless ignoreRange is set; a missing file gets 404.
 */
package com.android.fiioupdate.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public class UpdateServer extends Dispatcher {
    public final MockWebServer server = new MockWebServer();
    private final File root;
    /** When above 0, bodies are sent this many bytes every 10 ms, as a slow line would. */
    public volatile long bytesPer10ms;
    /** When set, Range headers are ignored and the whole file is sent, as some servers do. */
    public volatile boolean ignoreRange;

    private final HeldCertificate certificate = new HeldCertificate.Builder()
            .addSubjectAlternativeName("*.vendor-updates.example").addSubjectAlternativeName("files.vendor.example")
            .addSubjectAlternativeName("updates.example").addSubjectAlternativeName("www.ifconfig.io")
            .addSubjectAlternativeName("ifconfig.co").build();

    public UpdateServer(File root) throws IOException, GeneralSecurityException {
        this.root = root;
        server.setDispatcher(this);
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        server.start();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("update-server", certificate.certificate());
        File trustFile = File.createTempFile("update-server", ".p12");
        trustFile.deleteOnExit();
        try (OutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, "update-server".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "update-server");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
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

    /** Trusts this server's certificate, for clients that don't read the JVM's trust store. */
    public SSLSocketFactory sslSocketFactory() {
        return new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build()
                .sslSocketFactory();
    }

    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        if (request.getMethod().equals("CONNECT")) {
            return new MockResponse();
        }
        // Inside the tunnel the request line holds only the path, so the host comes from the Host
        // header. A plain http proxy request carries the whole URL.
        String target = request.getRequestLine().split(" ")[1];
        HttpUrl url = HttpUrl.parse(target.startsWith("/") ? "https://" + request.getHeader("Host") + target : target);
        File file = url == null ? null : file(url.toString());
        if (file != null && file.isDirectory()) {
            file = new File(file, "index.html");
        }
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
            if (ignoreRange || range == null || !range.startsWith("bytes=")) {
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
        for (String property : new String[]{"", "Password", "Type"}) {
            System.clearProperty("javax.net.ssl.trustStore" + property);
        }
    }
}
