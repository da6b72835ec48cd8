// Stand-in for the games store server (StoreEndpoints), which can't be had here. It serves, from
// the module folders it is given, /catalog.json (storeSchema 1), /downloads/<id>-<version>.katimodule
// (each folder zipped and signed with stubs/test-signing.p12, a v1 JAR signature as jarsigner makes)
// and /thumbnails/<id>-<version>.png (a plain placeholder), all computed when it starts.
//
//   java stubs/StoreStandIn.java PORT FOLDER...
//
// Then start the app with -Dquadafen.store.public=http://127.0.0.1:PORT (and .lan, .tailscale).
package com.quadafen.stubs;

import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import jdk.security.jarsigner.JarSigner;

public final class StoreStandIn {
    public static final Path KEYSTORE = Paths.get("stubs", "test-signing.p12");
    private static final char[] PASSWORD = "quadafen-test".toCharArray();

    private final HttpServer server;
    private final Map<String, byte[]> files = new HashMap<>();

    private StoreStandIn(int port, List<Path> folders) throws Exception {
        StringBuilder modules = new StringBuilder();
        for (Path folder : folders) {
            @SuppressWarnings("unchecked")
            Map<String, Object> manifest = (Map<String, Object>) new Json(
                Files.readString(folder.resolve("manifest.json"))).value();
            @SuppressWarnings("unchecked")
            Map<String, Object> store = (Map<String, Object>) manifest.getOrDefault("store", Map.of());
            String id = (String) manifest.get("id");
            String version = (String) manifest.get("version");
            String name = id + "-" + version;
            byte[] module = pack(folder);
            byte[] thumbnail = thumbnail(id);
            files.put("/downloads/" + name + ".katimodule", module);
            files.put("/thumbnails/" + name + ".png", thumbnail);
            Map<String, Object> thumb = new LinkedHashMap<>();
            thumb.put("path", "/thumbnails/" + name + ".png");
            thumb.put("sha256", sha256(thumbnail));
            thumb.put("size", thumbnail.length);
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("genres", store.getOrDefault("genres", List.of("memory")));
            info.put("contents", store.getOrDefault("contents", List.of("content.math.arithmetic")));
            info.put("changes", store.getOrDefault("changes", List.of("Verzija " + version)));
            info.put("minAppVersion", store.getOrDefault("minAppVersion", 1));
            info.put("thumbnail", thumb);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("kind", manifest.get("kind"));
            entry.put("id", id);
            entry.put("version", version);
            entry.put("title", serbian(manifest.get("title")));
            entry.put("description", serbian(manifest.getOrDefault("description", manifest.get("title"))));
            entry.put("downloadUrl", "/downloads/" + name + ".katimodule");
            entry.put("sha256", sha256(module));
            entry.put("size", module.length);
            entry.put("catalogInfo", info);
            if (store.containsKey("icon")) entry.put("store", Map.of("icon", store.get("icon")));
            modules.append(modules.length() == 0 ? "" : ",").append(Json.write(entry));
        }
        files.put("/catalog.json", ("{\"storeSchema\":1,\"modules\":[" + modules + "]}").getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = "GET".equals(exchange.getRequestMethod()) ? files.get(exchange.getRequestURI().getPath()) : null;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** Starts serving the folders on 127.0.0.1; port 0 takes a free one. */
    public static StoreStandIn start(int port, List<Path> folders) throws Exception {
        return new StoreStandIn(port, folders);
    }

    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The folder's files, zipped and signed with the test key. */
    public static byte[] pack(Path folder) throws Exception {
        Path unsigned = Files.createTempFile("module", ".zip");
        try {
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(unsigned));
                 Stream<Path> walk = Files.walk(folder)) {
                for (Path file : walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                    zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                    zip.write(Files.readAllBytes(file));
                    zip.closeEntry();
                }
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(KEYSTORE)) {
                keys.load(in, PASSWORD);
            }
            String alias = keys.aliases().nextElement();
            JarSigner signer = new JarSigner.Builder(
                (PrivateKey) keys.getKey(alias, PASSWORD),
                CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(keys.getCertificateChain(alias)))
            ).signerName("MODULES").build();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipFile zip = new ZipFile(unsigned.toFile())) {
                signer.sign(zip, out);
            }
            return out.toByteArray();
        } finally {
            Files.deleteIfExists(unsigned);
        }
    }

    /** The DER bytes of the test key's certificate, as the app's signing certificate reports them. */
    public static byte[] certificate() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD);
        }
        return ((X509Certificate) keys.getCertificate(keys.aliases().nextElement())).getEncoded();
    }

    private static byte[] thumbnail(String id) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((id.hashCode() & 0xffff) / 65535f, 0.55f, 0.85f);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String serbian(Object text) {
        if (text instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) text;
            return String.valueOf(map.containsKey("sr-Latn") ? map.get("sr-Latn") : map.get("sr"));
        }
        return String.valueOf(text);
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    public static void main(String[] args) throws Exception {
        List<Path> folders = new ArrayList<>();
        for (int i = 1; i < args.length; i++) folders.add(Paths.get(args[i]));
        StoreStandIn store = start(Integer.parseInt(args[0]), folders);
        System.out.println("Store stand-in at " + store.origin() + " with " + folders.size() + " module(s)");
    }

    /** Just enough JSON for module manifests and the catalog. */
    private static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skip();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                skip();
                if (text.charAt(at) == '}') { at++; return map; }
                do {
                    skip();
                    String key = (String) value();
                    skip();
                    at++; // ':'
                    map.put(key, value());
                    skip();
                } while (text.charAt(at++) == ',');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                skip();
                if (text.charAt(at) == ']') { at++; return list; }
                do {
                    list.add(value());
                    skip();
                } while (text.charAt(at++) == ',');
                return list;
            }
            if (c == '"') {
                StringBuilder s = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    char ch = text.charAt(at);
                    if (ch == '\\') {
                        char e = text.charAt(++at);
                        if (e == 'u') { s.append((char) Integer.parseInt(text.substring(at + 1, at + 5), 16)); at += 4; }
                        else s.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
                    } else s.append(ch);
                }
                at++;
                return s.toString();
            }
            int start = at;
            while (at < text.length() && ",}] \n\r\t".indexOf(text.charAt(at)) < 0) at++;
            String word = text.substring(start, at);
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            if (word.equals("null")) return null;
            return word.contains(".") ? (Object) Double.valueOf(word) : (Object) Long.valueOf(word);
        }

        private void skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        static String write(Object value) {
            if (value instanceof Map) {
                return ((Map<?, ?>) value).entrySet().stream()
                    .map(e -> write(String.valueOf(e.getKey())) + ":" + write(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
            }
            if (value instanceof List) {
                return ((List<?>) value).stream().map(Json::write).collect(Collectors.joining(",", "[", "]"));
            }
            if (value instanceof String) {
                StringBuilder s = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') s.append('\\').append(c);
                    else if (c < 32) s.append(String.format("\\u%04x", (int) c));
                    else s.append(c);
                }
                return s.append('"').toString();
            }
            return String.valueOf(value);
        }
    }
}
