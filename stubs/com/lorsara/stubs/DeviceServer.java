/*
 * Stand-in for the network storage device (the "cyber-device") the app talks to.
 * The real device can't be had here, so this small HTTP server plays its part:
 * it serves a folder of this machine whose subfolders are the device's USB disks
 * (FOLDER/usb1, FOLDER/usb2, ...), answers the device's REST actions (POST /api/ACTION),
 * serves files (GET or POST /DISK/path) and stores uploads (PUT /DISK/path).
 *
 * Run it alone (JDK 17, no libraries):
 *   javac -d /tmp/devsrv DeviceServer.java
 *   java -cp /tmp/devsrv com.lorsara.stubs.DeviceServer FOLDER [PORT=9000] [USER=admin] [PASSWORD=admin]
 */
package com.lorsara.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import static java.nio.charset.StandardCharsets.UTF_8;

public class DeviceServer {

    private static final Map<String, List<String>> TYPES = Map.of(
            "DOCUMENT", List.of("doc", "docx", "pdf", "ppt", "pptx", "xls", "xlsx", "rtf", "vcf", "txt",
                    "pages", "numbers", "key", "htm", "html"),
            "MUSIC", List.of("wav", "mp3", "wma", "mid", "ogg", "xmf", "m4a", "aac"),
            "VIDEO", List.of("mp4", "asf", "wmv", "3gp", "avi", "mkv", "mov", "mwv", "mpg", "mpeg"),
            "PICTURE", List.of("bmp", "eps", "gif", "jpg", "jpeg", "png", "tif"));
    private static final Map<String, Object> OK = Map.of("Result", "OK");
    private static final Map<String, Object> ERROR = Map.of("Result", "ERROR");

    private final Path root;
    private final int port;
    private final String user;
    private final String password;
    private HttpServer server;
    private ExecutorService executor;

    public DeviceServer(File root, int port, String user, String password) {
        this.root = root.toPath().toAbsolutePath().normalize();
        this.port = port;
        this.user = user;
        this.password = password;
    }

    /** Binds to the port on all local addresses (0 = any free port) and starts serving. */
    public void start() {
        if (!Files.isDirectory(root)) {
            throw new IllegalArgumentException("not a folder: " + root);
        }
        try {
            server = HttpServer.create(new InetSocketAddress(port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The bound port once started (useful with port 0), else the port asked for. */
    public int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private void handle(HttpExchange ex) {
        try {
            String path = stripLeadingSlashes(requestPath(ex.getRequestURI()));
            String method = ex.getRequestMethod();
            if (path.startsWith("api/") && method.equals("POST")) {
                action(ex, path.substring(4));
            } else if (method.equals("GET") || method.equals("POST")) {
                download(ex, path);
            } else if (method.equals("PUT")) {
                upload(ex, path);
            } else {
                ex.sendResponseHeaders(405, -1);
            }
        } catch (Exception e) {
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException | RuntimeException ignored) {
                // headers already sent, or the client is gone
            }
        } finally {
            ex.close();
        }
    }

    /** The decoded request path; URI reads "//usb1/a.jpg" as authority "usb1", so put it back. */
    private static String requestPath(URI uri) {
        String raw = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (uri.getScheme() == null && uri.getRawAuthority() != null) {
            raw = "//" + uri.getRawAuthority() + raw;
        }
        return URLDecoder.decode(raw.replace("+", "%2B"), UTF_8);
    }

    // ---- REST actions ----

    private void action(HttpExchange ex, String name) throws IOException {
        Map<String, String> args;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            args = body.isBlank() ? Map.of() : new JsonReader(body).object();
        } catch (RuntimeException e) {
            sendJson(ex, 400, ERROR);
            return;
        }
        Path disk = disk(args.get("UsbPath"));
        String type = args.getOrDefault("FileType", "");
        switch (name) {
            case "Login" -> sendJson(ex, 200, login(args));
            case "SearchFileByName" -> {
                String part = args.getOrDefault("FileName", "").toLowerCase(Locale.ROOT);
                sendJson(ex, 200, disk == null ? ERROR : answer("Result", "OK",
                        "Files", walk(disk, n -> n.toLowerCase(Locale.ROOT).contains(part))));
            }
            case "GetFileListByType" -> {
                Path list = listFile(disk, type);
                sendJson(ex, 200, list != null && Files.isRegularFile(list) ? OK : ERROR);
            }
            case "GenerateFileListByType" -> sendJson(ex, 200, generate(disk, type));
            case "AddFileIntoList" -> sendJson(ex, 200, addToList(args.getOrDefault("FilePath", ""), type));
            case "KeepAlive" -> sendJson(ex, 200, OK);
            default -> sendJson(ex, 404, ERROR);
        }
    }

    private Map<String, Object> login(Map<String, String> args) throws IOException {
        if (!user.equals(args.get("User")) || !password.equals(args.get("Password"))) {
            return ERROR;
        }
        List<String> disks = new ArrayList<>();
        try (var entries = Files.list(root)) {
            entries.filter(Files::isDirectory).map(p -> p.getFileName().toString())
                    .filter(n -> !n.startsWith(".")).sorted().forEach(disks::add);
        }
        return answer("Result", "OK", "UsbPath", disks, "Mode", "admin");
    }

    private Map<String, Object> generate(Path disk, String type) throws IOException {
        Path list = listFile(disk, type);
        if (list == null) {
            return ERROR;
        }
        List<String> extensions = TYPES.get(type.toUpperCase(Locale.ROOT));
        List<String> files = walk(disk, n -> extensions.contains(extension(n)));
        Files.createDirectories(list.getParent());
        Files.writeString(list, String.join("\n", files), UTF_8);
        return OK;
    }

    private Map<String, Object> addToList(String filePath, String type) throws IOException {
        String path = "/" + stripLeadingSlashes(filePath);
        int slash = path.indexOf('/', 1);
        Path list = listFile(disk(slash < 0 ? "" : path.substring(1, slash)), type);
        if (list == null) {
            return ERROR;
        }
        String text = Files.exists(list) ? Files.readString(list, UTF_8) : "";
        if (!Arrays.asList(text.split("\n")).contains(path)) {
            Files.createDirectories(list.getParent());
            Files.writeString(list, text.isEmpty() ? path : text + "\n" + path, UTF_8);
        }
        return OK;
    }

    /** A disk is a direct, existing subfolder of the root, named with or without slashes; else null. */
    private Path disk(String usbPath) {
        Path disk = resolve(stripLeadingSlashes(usbPath == null ? "" : usbPath).replaceFirst("/+$", ""));
        return disk != null && root.equals(disk.getParent()) && Files.isDirectory(disk) ? disk : null;
    }

    /** DISK/.EnGenius_config/TYPE_list, or null for a missing disk or an unknown type. */
    private static Path listFile(Path disk, String type) {
        if (disk == null || !TYPES.containsKey(type.toUpperCase(Locale.ROOT))) {
            return null;
        }
        return disk.resolve(".EnGenius_config").resolve(type.toLowerCase(Locale.ROOT) + "_list");
    }

    /** Sorted device paths ("/usb1/dir/a.pdf") of the disk's regular, non-hidden files whose name matches. */
    private static List<String> walk(Path disk, Predicate<String> nameMatches) throws IOException {
        try (var paths = Files.walk(disk)) {
            return paths.filter(Files::isRegularFile)
                    .map(p -> disk.relativize(p).toString().replace(File.separatorChar, '/'))
                    .filter(r -> !("/" + r).contains("/."))
                    .filter(r -> nameMatches.test(r.substring(r.lastIndexOf('/') + 1)))
                    .map(r -> "/" + disk.getFileName() + "/" + r)
                    .sorted()
                    .toList();
        }
    }

    // ---- files ----

    private void download(HttpExchange ex, String relative) throws IOException {
        Path file = resolve(relative);
        if (file == null || !Files.isRegularFile(file)) {
            ex.sendResponseHeaders(file == null ? 403 : 404, -1);
            return;
        }
        long size = Files.size(file);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, size == 0 ? -1 : size);
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private void upload(HttpExchange ex, String relative) throws IOException {
        Path target = resolve(relative);
        if (target == null) {
            ex.sendResponseHeaders(403, -1);
            return;
        }
        Path inRoot = root.relativize(target);
        if (inRoot.getNameCount() < 2 || !Files.isDirectory(root.resolve(inRoot.getName(0)))
                || Files.isDirectory(target)) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        Files.createDirectories(target.getParent());
        Files.copy(ex.getRequestBody(), target, StandardCopyOption.REPLACE_EXISTING);
        sendJson(ex, 201, OK);
    }

    /** The path under the root, or null if it escapes the root or is not a valid path. */
    private Path resolve(String relative) {
        try {
            Path path = root.resolve(relative).normalize();
            return path.startsWith(root) ? path : null;
        } catch (InvalidPathException e) {
            return null;
        }
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String stripLeadingSlashes(String s) {
        return s.replaceFirst("^/+", "");
    }

    // ---- JSON ----

    /** An ordered JSON answer from key, value, key, value...; values are strings or lists of strings. */
    private static Map<String, Object> answer(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static void sendJson(HttpExchange ex, int status, Map<String, Object> answer) throws IOException {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : answer.entrySet()) {
            sb.append(sb.length() > 1 ? "," : "").append(quote(entry.getKey())).append(':');
            if (entry.getValue() instanceof List<?> list) {
                sb.append('[');
                for (int i = 0; i < list.size(); i++) {
                    sb.append(i > 0 ? "," : "").append(quote(String.valueOf(list.get(i))));
                }
                sb.append(']');
            } else {
                sb.append(quote(String.valueOf(entry.getValue())));
            }
        }
        byte[] bytes = sb.append('}').toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return sb.append('"').toString();
    }

    /** Reads one flat JSON object whose values are all strings; throws a RuntimeException if malformed. */
    private static final class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) {
            this.s = s;
        }

        Map<String, String> object() {
            Map<String, String> map = new LinkedHashMap<>();
            expect('{');
            while (skipSpace() != '}') {
                if (!map.isEmpty()) {
                    expect(',');
                }
                String key = string();
                expect(':');
                map.put(key, string());
            }
            return map;
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if ("nrtbf".indexOf(c) >= 0) {
                        c = "\n\r\t\b\f".charAt("nrtbf".indexOf(c));
                    } else if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    }
                }
                sb.append(c);
            }
            return sb.toString();
        }

        /** Skips white space and returns the next character without consuming it. */
        private char skipSpace() {
            while (Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return s.charAt(i);
        }

        private void expect(char c) {
            if (skipSpace() != c) {
                throw new IllegalArgumentException("expected " + c + " at " + i);
            }
            i++;
        }
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: DeviceServer FOLDER [PORT=9000] [USER=admin] [PASSWORD=admin]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9000;
        DeviceServer server = new DeviceServer(new File(args[0]), port,
                args.length > 2 ? args[2] : "admin", args.length > 3 ? args[3] : "admin");
        server.start();
        System.out.println("device stand-in serving " + args[0] + " on port " + server.getPort());
    }
}
