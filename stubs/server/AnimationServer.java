// Stands in for the animation server, which can't be had: accounts, sessions, animations and files over HTTP.
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * The animation server the program talks to through api.AnimationApi.
 * Every call is POST /api/{call} with a JSON body and the session token in the X-Session-Token header; the answer is
 * {"status": SUCCESS|FAIL|NOTLOGIN, "message": ..., "data": ...}, byte arrays travel as base64.
 * Screenshots and help videos are plain GETs under /screenshot/{name} and /help/{name}.
 * The data folder holds index.json (accounts, sessions, animations) and the folders ffxml, screenshot, files, help.
 */
public class AnimationServer {

    private static final String TOKEN_HEADER = "X-Session-Token";

    /** What index.json holds. */
    public static class Index {
        public long nextId = 1;
        // user name -> SHA-256 of the password
        public Map<String, String> users = new HashMap<>();
        // session token -> user name
        public Map<String, String> sessions = new HashMap<>();
        public List<Animation> animations = new ArrayList<>();
    }

    /** One saved animation; its .ffxml is ffxml/{id}.ffxml and its screenshot screenshot/{id}.png. */
    public static class Animation {
        public long id;
        public String owner;
        public String name;
        public String ffxml;
        public String screenshot;
        // the name of a video in the help folder, if any
        public String help;
        public long views;
        public String createtime;
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final File indexFile;
    private final File ffxmlDir;
    private final File screenshotDir;
    private final File filesDir;
    private final File helpDir;
    private final HttpServer http;
    private final Index index;

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("animation.server.port", 8088);
        File data = new File(System.getProperty("animation.server.data",
                new File(System.getProperty("user.home"), "animation-server-data").getPath()));
        AnimationServer server = start(port, data);
        System.out.println("Animation server on http://localhost:" + server.getPort() + "/ with its data in "
                + data.getAbsolutePath());
    }

    // Starts a server on the port (0: any free port) keeping its data in dataDir.
    public static AnimationServer start(int port, File dataDir) throws IOException {
        AnimationServer server = new AnimationServer(port, dataDir);
        server.http.start();
        return server;
    }

    private AnimationServer(int port, File dataDir) throws IOException {
        indexFile = new File(dataDir, "index.json");
        ffxmlDir = new File(dataDir, "ffxml");
        screenshotDir = new File(dataDir, "screenshot");
        filesDir = new File(dataDir, "files");
        helpDir = new File(dataDir, "help");
        for (File dir : new File[] {ffxmlDir, screenshotDir, filesDir, helpDir}) {
            Files.createDirectories(dir.toPath());
        }
        index = indexFile.exists() ? mapper.readValue(indexFile, Index.class) : new Index();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/", this::handleCall);
        http.createContext("/screenshot/", exchange -> serveFile(exchange, screenshotDir));
        http.createContext("/help/", exchange -> serveFile(exchange, helpDir));
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handleCall(HttpExchange exchange) throws IOException {
        Map<String, Object> answer;
        try (InputStream in = exchange.getRequestBody()) {
            byte[] bytes = in.readAllBytes();
            JsonNode body = bytes.length == 0 ? MissingNode.getInstance() : mapper.readTree(bytes);
            String call = exchange.getRequestURI().getPath().substring("/api/".length());
            answer = answer(call, body, exchange.getRequestHeaders().getFirst(TOKEN_HEADER));
        } catch (Exception e) {
            answer = reply("FAIL", e.toString(), null);
        }
        byte[] bytes = mapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Map<String, Object> answer(String call, JsonNode body, String token) throws IOException {
        String name = body.path("name").asText("");
        switch (call) {
            case "register":
                return register(body.path("username").asText("").trim(), body.path("password").asText(""));
            case "login":
                return login(body.path("username").asText("").trim(), body.path("password").asText(""));
            default:
                break;
        }
        String user = token == null ? null : index.sessions.get(token);
        if (user == null) {
            return reply("NOTLOGIN", "Please sign in", null);
        }
        switch (call) {
            case "logout":
                index.sessions.remove(token);
                save();
                return success("Signed out");
            case "userinfo":
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("username", user);
                info.put("animations", index.animations.stream().filter(a -> a.owner.equals(user)).count());
                return success(info);
            case "save":
                return saveAnimation(user, name, body.path("ffxml").binaryValue(), body.path("screenshot").binaryValue());
            case "list":
                return listAnimations(user);
            case "opened":
            case "played":
                Animation viewed = findById(body.path("id").asLong(-1));
                if (viewed == null) {
                    return fail("No such animation");
                }
                viewed.views++;
                save();
                return success(String.valueOf(viewed.views));
            case "ffxml":
                Animation wanted = findByFfxml(body.path("ffxml").asText(""));
                if (wanted == null) {
                    return fail("No such animation");
                }
                return success(Files.readString(new File(ffxmlDir, wanted.id + ".ffxml").toPath(), StandardCharsets.UTF_8));
            case "delete":
                return deleteAnimation(user, name);
            case "upload":
                byte[] data = body.path("data").binaryValue();
                if (!isPlainName(name) || data == null) {
                    return fail("Bad file name or no data");
                }
                Files.write(new File(filesDir, name).toPath(), data);
                return success(name + " uploaded");
            case "download":
                File file = new File(filesDir, name);
                if (!isPlainName(name) || !file.isFile()) {
                    return fail("No such file: " + name);
                }
                return success(Files.readAllBytes(file.toPath()));
            case "trace":
                return trace(body.path("png").binaryValue());
            default:
                return fail("Unknown call: " + call);
        }
    }

    private Map<String, Object> register(String user, String password) throws IOException {
        if (user.isEmpty() || password.isEmpty()) {
            return fail("Enter a user name and a password");
        }
        if (index.users.containsKey(user)) {
            return fail("The user name " + user + " is taken");
        }
        index.users.put(user, hash(password));
        save();
        return success(user);
    }

    private Map<String, Object> login(String user, String password) throws IOException {
        if (!hash(password).equals(index.users.get(user))) {
            return fail("Wrong user name or password");
        }
        String token = UUID.randomUUID().toString();
        index.sessions.put(token, user);
        save();
        return success(token);
    }

    // A second save of the same name by the same user replaces the first.
    private Map<String, Object> saveAnimation(String user, String name, byte[] ffxml, byte[] screenshot)
            throws IOException {
        if (name.trim().isEmpty() || ffxml == null || screenshot == null) {
            return fail("An animation needs a name, its .ffxml and a screenshot");
        }
        Animation animation = findByOwner(user, name);
        if (animation == null) {
            animation = new Animation();
            animation.id = index.nextId++;
            animation.owner = user;
            animation.name = name;
            animation.ffxml = "ffxml/" + animation.id + "/" + name + ".ffxml";
            animation.screenshot = animation.id + ".png";
            animation.createtime = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
            index.animations.add(animation);
        }
        Files.write(new File(ffxmlDir, animation.id + ".ffxml").toPath(), ffxml);
        Files.write(new File(screenshotDir, animation.screenshot).toPath(), screenshot);
        save();
        return success("Animation " + name + " saved");
    }

    // newest first; type 1 marks the caller's own
    private Map<String, Object> listAnimations(String user) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = index.animations.size() - 1; i >= 0; i--) {
            Animation a = index.animations.get(i);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", a.id);
            item.put("name", a.name);
            item.put("username", a.owner);
            item.put("screenshot", a.screenshot);
            item.put("ffxml", a.ffxml);
            item.put("help", a.help);
            item.put("viewNum", a.views);
            item.put("createtime", a.createtime);
            item.put("type", a.owner.equals(user) ? 1 : 0);
            items.add(item);
        }
        return success(items);
    }

    private Map<String, Object> deleteAnimation(String user, String name) throws IOException {
        Animation animation = findByOwner(user, name);
        if (animation == null) {
            return fail("You have no animation named " + name);
        }
        index.animations.remove(animation);
        Files.deleteIfExists(new File(ffxmlDir, animation.id + ".ffxml").toPath());
        Files.deleteIfExists(new File(screenshotDir, animation.screenshot).toPath());
        save();
        return success("Animation " + name + " deleted");
    }

    private Map<String, Object> trace(byte[] png) throws IOException {
        BufferedImage image = png == null ? null : ImageIO.read(new ByteArrayInputStream(png));
        if (image == null) {
            return fail("Not a picture");
        }
        List<Map<String, Object>> points = new ArrayList<>();
        for (int[] p : OutlineTracer.trace(image)) {
            Map<String, Object> point = new LinkedHashMap<>();
            point.put("x", p[0]);
            point.put("y", p[1]);
            point.put("type", p[2]);
            points.add(point);
        }
        return success(points);
    }

    // GET of a screenshot or help video by its URL-encoded name
    private void serveFile(HttpExchange exchange, File dir) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String name = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
        File file = new File(dir, name);
        if (!isPlainName(name) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private Animation findById(long id) {
        return index.animations.stream().filter(a -> a.id == id).findFirst().orElse(null);
    }

    private Animation findByFfxml(String ffxml) {
        return index.animations.stream().filter(a -> a.ffxml.equals(ffxml)).findFirst().orElse(null);
    }

    private Animation findByOwner(String user, String name) {
        return index.animations.stream().filter(a -> a.owner.equals(user) && a.name.equals(name))
                .findFirst().orElse(null);
    }

    // a file name without any folder part
    private static boolean isPlainName(String name) {
        return !name.isEmpty() && !name.equals(".") && !name.equals("..") && name.equals(new File(name).getName());
    }

    private void save() throws IOException {
        mapper.writerWithDefaultPrettyPrinter().writeValue(indexFile, index);
    }

    private static String hash(String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> success(Object data) {
        return reply("SUCCESS", "", data);
    }

    private static Map<String, Object> fail(String message) {
        return reply("FAIL", message, null);
    }

    private static Map<String, Object> reply(String status, String message, Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status);
        answer.put("message", message);
        answer.put("data", data);
        return answer;
    }
}
