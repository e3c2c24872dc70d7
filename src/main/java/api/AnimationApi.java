/*
 * Wraps the animation server's JSON calls in one lazily made instance that shares an HTTP/1.1
 * client, a field-reading Jackson mapper and the session token. Each public method builds an
 * ordered body map and passes it to call. call posts the body asynchronously, turns a 200 answer
 * into a ServerResponse through read, and hands the result to the callback via Platform.runLater.
 * login stores the token that later requests carry in a header, and logout clears it. Any failure,
 * from building the request to a non-200 status or an unreadable body, reaches the callback as
 * null.
 */
package api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gluonhq.connect.GluonObservableList;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.application.Platform;

import response.ResponseStatus;
import response.ServerResponse;
import response.ServerUrls;

/**
 * The calls to the animation server. Each call posts JSON to {base}api/{call} with the session token in the
 * X-Session-Token header; every callback runs on the JavaFX thread and gets null when the server can't be reached.
 */
public class AnimationApi {

    private static final String TOKEN_HEADER = "X-Session-Token";

    /**
     * Created by init; getInstance calls init first, so the instance exists before any call is
     * made.
     */
    private static AnimationApi instance;

    /**
     * The client allows 10 seconds to connect, and each request adds its own overall timeout of 60
     * seconds.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    /**
     * FIELD visibility ANY lets the mapper read and fill private fields that have no setters, such
     * as those of PathCoordinate, which has only getters.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    // the session token of the signed-in user, null when signed out
    private volatile String token;

    /**
     * The method is synchronized so that two threads calling it at once can't both create an
     * instance.
     */
    public static synchronized void init() {
        if (instance == null) {
            instance = new AnimationApi();
        }
    }

    public static AnimationApi getInstance() {
        init();
        return instance;
    }

    /**
     * Byte arrays in the body map are written by Jackson as base64 text.
     */
    public static void saveAnimation(String name, byte[] ffxml, byte[] screenshot, Consumer<ServerResponse<String>> callback) {
        getInstance().call("save", body("name", name, "ffxml", ffxml, "screenshot", screenshot), String.class, callback);
    }

    public static void uploadImage(String fileName, byte[] data, Consumer<ServerResponse<String>> callback) {
        getInstance().upload(fileName, data, callback);
    }

    /**
     * The data array is converted into PathCoordinate items and then copied into a new
     * GluonObservableList.
     */
    public static void traceImage(byte[] png, Consumer<ServerResponse<GluonObservableList<PathCoordinate>>> callback) {
        final AnimationApi api = getInstance();
        api.call("trace", body("png", png), node -> toList(api.mapper.convertValue(node,
                new TypeReference<List<PathCoordinate>>() { })), callback);
    }

    public void download(String fileName, Consumer<ServerResponse<byte[]>> callback) {
        call("download", body("name", fileName), byte[].class, callback);
    }

    public void upload(String fileName, byte[] data, Consumer<ServerResponse<String>> callback) {
        call("upload", body("name", fileName, "data", data), String.class, callback);
    }

    public void listAnimations(Consumer<ServerResponse<GluonObservableList<AnimationItem>>> callback) {
        call("list", body(), node -> toList(mapper.convertValue(node,
                new TypeReference<List<AnimationItem>>() { })), callback);
    }

    /**
     * id is a boxed Long, so a null id goes into the body map as a null value.
     */
    public void markOpened(Long id, Consumer<ServerResponse<String>> callback) {
        call("opened", body("id", id), String.class, callback);
    }

    public void markPlayed(Long id, Consumer<ServerResponse<String>> callback) {
        call("played", body("id", id), String.class, callback);
    }

    public void downloadFfxml(String ffxml, Consumer<ServerResponse<String>> callback) {
        call("ffxml", body("ffxml", ffxml), String.class, callback);
    }

    public void deleteAnimation(String name, Consumer<ServerResponse<String>> callback) {
        call("delete", body("name", name), String.class, callback);
    }

    // on success the data is the session token, kept for the later calls
    public void login(String user, String password, Consumer<ServerResponse<String>> callback) {
        // Only a SUCCESS answer replaces the token, so a failed login keeps any earlier token. The
        // caller's callback receives the response either way, including null.
        call("login", body("username", user, "password", password), String.class, response -> {
            if (response != null && response.getStatus() == ResponseStatus.SUCCESS) {
                token = response.getData();
            }
            callback.accept(response);
        });
    }

    public void register(String user, String password, Consumer<ServerResponse<String>> callback) {
        call("register", body("username", user, "password", password), String.class, callback);
    }

    // the data holds "username" and "animations" (how many the user has saved)
    public void userinfo(Consumer<ServerResponse<Map<String, Object>>> callback) {
        call("userinfo", body(), node -> mapper.convertValue(node, new TypeReference<Map<String, Object>>() { }), callback);
    }

    public void logout(Consumer<ServerResponse<String>> callback) {
        call("logout", body(), String.class, callback);
        // The token is cleared right after the request is queued. call has already read the token
        // and set the header by then, so the logout request itself still carries it.
        token = null;
    }

    private <T> void call(String name, Map<String, Object> body, Class<T> type, Consumer<ServerResponse<T>> callback) {
        call(name, body, node -> mapper.convertValue(node, type), callback);
    }

    private <T> void call(String name, Map<String, Object> body, Function<JsonNode, T> reader,
            Consumer<ServerResponse<T>> callback) {
        try {
            // The base URL is joined straight to "api/" plus the call name, so the base needs its
            // own trailing slash.
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(ServerUrls.getBaseUrl() + "api/" + name))
                    .timeout(Duration.ofSeconds(60))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(mapper.writeValueAsBytes(body)));
            // Without a token, before login or after logout, the header is left out entirely.
            if (token != null) {
                request.header(TOKEN_HEADER, token);
            }
            // exceptionally turns any failure in sending or in read into null, so thenAccept still
            // runs and the callback fires once for each call.
            client.sendAsync(request.build(), HttpResponse.BodyHandlers.ofByteArray())
                    .thenApply(answer -> read(answer, reader))
                    .exceptionally(e -> null)
                    .thenAccept(response -> Platform.runLater(() -> callback.accept(response)));
        } catch (Exception e) {
            // Errors while building the request, such as a bad URI or a body that can't be
            // serialized, also reach the callback as null on the JavaFX thread.
            Platform.runLater(() -> callback.accept(null));
        }
    }

    private <T> ServerResponse<T> read(HttpResponse<byte[]> answer, Function<JsonNode, T> reader) {
        // Any status other than 200, including other 2xx codes, gives the same null as an
        // unreachable server.
        if (answer.statusCode() != 200) {
            return null;
        }
        try {
            JsonNode node = mapper.readTree(answer.body());
            // A missing or unknown status text makes valueOf throw; call's exceptionally turns
            // that into null, just as it does for the UncheckedIOException below.
            ResponseStatus status = ResponseStatus.valueOf(node.path("status").asText());
            JsonNode data = node.path("data");
            // An absent message becomes null through asText(null). A data field that is absent or
            // JSON null skips the reader and gives null data, so readers never receive an empty
            // node.
            return new ServerResponse<>(status, node.path("message").asText(null),
                    data.isMissingNode() || data.isNull() ? null : reader.apply(data));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static <E> GluonObservableList<E> toList(List<E> items) {
        GluonObservableList<E> list = new GluonObservableList<>();
        list.addAll(items);
        return list;
    }

    /**
     * Arguments alternate between key and value and are expected in pairs. For example,
     * body("name", n, "data", d) gives {name=n, data=d} in that order, and no arguments give an
     * empty map, which is sent as {}.
     */
    private static Map<String, Object> body(Object... keysAndValues) {
        Map<String, Object> body = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return body;
    }
}
