package server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static response.ResponseStatus.FAIL;
import static response.ResponseStatus.NOTLOGIN;
import static response.ResponseStatus.SUCCESS;

import api.AnimationApi;
import api.AnimationItem;
import api.PathCoordinate;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import response.ServerResponse;
import response.ServerUrls;

// The server stand-in's rules, through the program's AnimationApi.
class AnimationServerTest {

    private static final AnimationApi API = AnimationApi.getInstance();
    private static File data;
    private static AnimationServer server;

    @BeforeAll
    static void start() throws Exception {
        Platform.startup(() -> { });
        data = Files.createTempDirectory("server-test").toFile();
        server = AnimationServer.start(0, data);
        System.setProperty("animation.server.url", "http://localhost:" + server.getPort() + "/");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void accountsAndSessions() throws Exception {
        await(cb -> API.logout(cb));
        assertEquals("Enter a user name and a password", await(cb -> API.register(" ", "pw", cb)).getMessage());
        assertEquals(SUCCESS, await(cb -> API.register("ann", "pw", cb)).getStatus());
        assertEquals("The user name ann is taken", await(cb -> API.register(" ann ", "other", cb)).getMessage());
        assertEquals("Wrong user name or password", await(cb -> API.login("ann", "other", cb)).getMessage());

        // without a session every other call answers NOTLOGIN
        List<Consumer<Consumer>> calls = List.of(cb -> API.userinfo(cb), cb -> API.upload("a.wav", new byte[1], cb),
                cb -> AnimationApi.saveAnimation("a", new byte[1], new byte[1], cb), cb -> API.deleteAnimation("a", cb));
        for (Consumer<Consumer> call : calls) {
            assertEquals(NOTLOGIN, await(call).getStatus());
        }

        String token = this.<String>await(cb -> API.login("ann", "pw", cb)).getData();
        // accounts and sessions outlive a restart of the server
        int port = server.getPort();
        server.stop();
        server = AnimationServer.start(port, data);
        Map<String, Object> info = this.<Map<String, Object>>await(cb -> API.userinfo(cb)).getData();
        assertEquals("ann", info.get("username"));
        assertEquals(0, info.get("animations"));
        await(cb -> API.logout(cb));
        HttpResponse<String> old = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(ServerUrls.getBaseUrl() + "api/userinfo")).header("X-Session-Token", token)
                .POST(HttpRequest.BodyPublishers.ofString("{}")).build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(old.body().contains("NOTLOGIN"));
    }

    @Test
    void animationsBelongToTheirOwner() throws Exception {
        signIn("owner");
        byte[] png = picture(new int[] {2, 2, 5, 5});
        assertEquals(FAIL, await(cb -> AnimationApi.saveAnimation(" ", new byte[1], png, cb)).getStatus());
        assertEquals(FAIL, await(cb -> AnimationApi.saveAnimation("cat", new byte[1], null, cb)).getStatus());
        await(cb -> AnimationApi.saveAnimation("cat", "{\"slides\":[]}".getBytes(), png, cb));
        await(cb -> AnimationApi.saveAnimation("cat", "{\"slides\":[{}]}".getBytes(), png, cb));
        AnimationItem cat = only("cat");
        assertEquals(1, cat.getType());
        assertEquals("{\"slides\":[{}]}", await(cb -> API.downloadFfxml(cat.getFfxml(), cb)).getData());
        String screenshot = ServerUrls.getScreenshotBaseUrl() + cat.getScreenshot();
        assertArrayEquals(png, get(screenshot).body());

        signIn("other");
        assertEquals(0, only("cat").getType());
        assertEquals(FAIL, await(cb -> API.deleteAnimation("cat", cb)).getStatus());
        assertEquals("1", await(cb -> API.markPlayed(cat.getId(), cb)).getData());
        assertEquals("2", await(cb -> API.markOpened(cat.getId(), cb)).getData());
        assertEquals(2, only("cat").getViewNum());

        signIn("owner");
        assertEquals(SUCCESS, await(cb -> API.deleteAnimation("cat", cb)).getStatus());
        assertEquals(null, only("cat"));
        assertEquals(FAIL, await(cb -> API.downloadFfxml(cat.getFfxml(), cb)).getStatus());
        assertEquals(404, get(screenshot).statusCode());
    }

    @Test
    void filesAreKeptUnderPlainNames() throws Exception {
        signIn("files");
        assertEquals(FAIL, await(cb -> API.upload("../a.wav", new byte[1], cb)).getStatus());
        assertEquals(FAIL, await(cb -> API.upload("a.wav", null, cb)).getStatus());
        assertEquals("No such file: b.wav", await(cb -> API.download("b.wav", cb)).getMessage());
    }

    @Test
    void tracingFollowsThePicturesDarkOutlines() throws Exception {
        signIn("tracer");
        // two dark boxes and a light one, which is not traced
        int[][] boxes = {{5, 5, 10, 8}, {25, 20, 10, 5}};
        byte[] png = picture(boxes[0], boxes[1]);
        List<PathCoordinate> points = this.<List<PathCoordinate>>await(cb -> AnimationApi.traceImage(png, cb)).getData();
        Set<List<Integer>> border = new HashSet<>();
        for (int[] b : boxes) {
            for (int x = b[0]; x < b[0] + b[2]; x++) {
                for (int y = b[1]; y < b[1] + b[3]; y++) {
                    if (x == b[0] || y == b[1] || x == b[0] + b[2] - 1 || y == b[1] + b[3] - 1) {
                        border.add(List.of(x, y));
                    }
                }
            }
        }
        Set<List<Integer>> traced = new HashSet<>();
        int paths = 0;
        for (int i = 0; i < points.size(); i++) {
            PathCoordinate p = points.get(i);
            traced.add(List.of((int) p.getX(), (int) p.getY()));
            if (p.getType() == 0) {
                paths++;
            } else {
                // a path steps from pixel to neighbouring pixel
                assertTrue(Math.abs(p.getX() - points.get(i - 1).getX()) <= 1 && Math.abs(p.getY() - points.get(i - 1).getY()) <= 1);
            }
        }
        assertEquals(2, paths);
        assertEquals(border, traced);

        byte[] light = picture();
        assertEquals(0, this.<List<PathCoordinate>>await(cb -> AnimationApi.traceImage(light, cb)).getData().size());
        assertEquals("Not a picture", await(cb -> AnimationApi.traceImage("text".getBytes(), cb)).getMessage());
    }

    // a white 40 x 30 picture with a light grey box and the given black boxes {x, y, width, height}
    private static byte[] picture(int[]... boxes) throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 40, 30);
        g.setColor(new Color(200, 200, 200));
        g.fillRect(20, 2, 10, 10);
        g.setColor(Color.BLACK);
        for (int[] b : boxes) {
            g.fillRect(b[0], b[1], b[2], b[3]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private void signIn(String user) throws Exception {
        await(cb -> API.register(user, "pw", cb));
        assertEquals(SUCCESS, await(cb -> API.login(user, "pw", cb)).getStatus());
    }

    // the gallery's item of that name, or null
    private AnimationItem only(String name) throws Exception {
        List<AnimationItem> items = this.<List<AnimationItem>>await(cb -> API.listAnimations(cb)).getData();
        assertTrue(items.stream().filter(i -> i.getName().equals(name)).count() <= 1);
        return items.stream().filter(i -> i.getName().equals(name)).findFirst().orElse(null);
    }

    private static HttpResponse<byte[]> get(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    // makes the AnimationApi call and waits for its answer
    @SuppressWarnings({"unchecked", "rawtypes"})
    private <T> ServerResponse<T> await(Consumer<Consumer> call) throws Exception {
        CompletableFuture<ServerResponse<T>> answer = new CompletableFuture<>();
        call.accept(response -> answer.complete((ServerResponse<T>) response));
        return answer.get(15, TimeUnit.SECONDS);
    }
}
