// Stands in for the vendor's cloud API (activation/licence server, uploads, model download) for
// this project's tests and example. The test JVM maps api.vendor.example to 127.0.0.1
// (stubs/hosts), so it listens on port 443 (HTTPS), with the certificate for api.vendor.example
// that the build makes (target/vendor-stub.p12, the test JVM's key and trust store).
package com.welrarex.middleware.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class VendorApiStub {
    private static final String API = "/service/index.php/api/sb_app/";
    private static final String RANKUP = "/api/index.php/core/tp/rankup/";

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> rankups = new ConcurrentHashMap<>();
    private volatile long rankupDelay;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private final File received;
    private final File files;
    private HttpsServer server;
    private ExecutorService executor;

    private VendorApiStub(File dir) {
        received = new File(dir, "received");
        files = new File(dir, "files");
        received.mkdirs();
        files.mkdirs();
    }

    public static VendorApiStub start(File dir) {
        VendorApiStub stub = new VendorApiStub(dir);
        try {
            stub.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            stub.server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        stub.executor = Executors.newCachedThreadPool();
        stub.server.setExecutor(stub.executor);
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Holds each rankup answer back this long, as a slow network would. */
    public void delayRankup(long millis) {
        rankupDelay = millis;
    }

    /** How many times each archive came to the rankup call, by file name. */
    public Map<String, Integer> rankups() {
        return rankups;
    }

    public void forgetTokens() {
        tokens.clear();
    }

    public File received() {
        return received;
    }

    public File files() {
        return files;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String token = query.get("token");
            if (token != null && !tokens.contains(token)) {
                reply(ex, false, "token过期");
            } else if (path.startsWith(API)) {
                api(ex, path.substring(API.length()), body);
            } else if (path.startsWith(RANKUP)) {
                Map<String, byte[]> parts = new LinkedHashMap<>();
                parseMultipart(body, ex.getRequestHeaders().getFirst("Content-Type"), new LinkedHashMap<>(), parts);
                save(new File(received, "rankup/" + path.substring(RANKUP.length())), parts);
                parts.keySet().forEach(name -> rankups.merge(name, 1, Integer::sum));
                ThreadPoolExecutorUtils.sleep(rankupDelay);
                reply(ex, true, "");
            } else {
                download(ex, new File(files, path.substring(path.lastIndexOf('/') + 1)));
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String call, byte[] body) throws IOException {
        switch (call) {
            case "token": {
                String token = newToken();
                tokens.add(token);
                Map<String, Object> answer = answer(true, "");
                answer.put("token", token);
                answer.put("expires_time", System.currentTimeMillis() / 1000 + 7200);
                json(ex, answer);
                break;
            }
            case "activate":
                reply(ex, false, "activation refused");
                break;
            case "device": {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("code", "200");
                data.put("token", "");
                data.put("server_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                Map<String, Object> answer = answer(true, "");
                answer.put("data", data);
                json(ex, answer);
                break;
            }
            case "jb":
                reply(ex, true, "");
                break;
            case "record": {
                Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
                StringBuilder text = new StringBuilder();
                for (Map.Entry<String, String> e : form.entrySet()) {
                    text.append(e.getKey()).append('=').append(e.getValue()).append('\n');
                }
                Files.write(new File(received, "record_" + form.get("id") + ".txt").toPath(),
                        text.toString().getBytes(StandardCharsets.UTF_8));
                reply(ex, true, "");
                break;
            }
            case "upload": {
                Map<String, String> fields = new LinkedHashMap<>();
                Map<String, byte[]> parts = new LinkedHashMap<>();
                parseMultipart(body, ex.getRequestHeaders().getFirst("Content-Type"), fields, parts);
                save(new File(received, "upload/" + fields.get("sku")), parts);
                reply(ex, true, "");
                break;
            }
            default:
                ex.sendResponseHeaders(404, -1);
        }
    }

    private void download(HttpExchange ex, File file) throws IOException {
        if (!file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, file.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static Map<String, Object> answer(boolean ok, String msg) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ok", ok);
        answer.put("msg", msg);
        return answer;
    }

    private void reply(HttpExchange ex, boolean ok, String msg) throws IOException {
        json(ex, answer(ok, msg));
    }

    private void json(HttpExchange ex, Map<String, Object> answer) throws IOException {
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void save(File dir, Map<String, byte[]> parts) throws IOException {
        dir.mkdirs();
        for (Map.Entry<String, byte[]> e : parts.entrySet()) {
            Files.write(new File(dir, e.getKey()).toPath(), e.getValue());
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String text) throws UnsupportedEncodingException {
        Map<String, String> form = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    // Fills fields with the plain parts and files with the file parts (file name -> bytes).
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> fields,
                                       Map<String, byte[]> files) {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].trim();
        if (boundary.startsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, first, 0);
        if (pos < 0) {
            return;
        }
        pos += first.length;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int start = pos + 2;
            int end = indexOf(body, delimiter, start);
            int dataStart = indexOf(body, headerEnd, start);
            if (end < 0 || dataStart < 0) {
                return;
            }
            String headers = new String(body, start, dataStart - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, dataStart + 4, end);
            String filename = param(headers, "filename");
            if (filename != null) {
                files.put(filename, data);
            } else {
                fields.put(param(headers, "name"), new String(data, StandardCharsets.UTF_8));
            }
            pos = end + delimiter.length;
        }
    }

    private static String param(String headers, String key) {
        Matcher m = Pattern.compile(";\\s*" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
