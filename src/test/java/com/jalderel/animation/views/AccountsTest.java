/*
 * GUI and API tests for registration, sign-in, user info, the gallery and file syncing, run
 * against a server that is restarted on a temporary data directory of its own. Most tests first
 * set up users and saved animations straight through AnimationApi, using the await helper. They
 * then drive the views and check labels, toasts, files and the server's answers. User and
 * animation names add a per-run stamp and a counter, so the tests can share one server without
 * clashing. restartServer keeps the same port, so client calls keep reaching the new instance.
 */
package com.jalderel.animation.views;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static response.ResponseStatus.NOTLOGIN;
import static response.ResponseStatus.SUCCESS;

import api.AnimationApi;
import api.AnimationItem;

import app.paint.draggable.ImageNode;
import app.paint.draggable.RectShape;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.AppTestBase;
import com.jalderel.animation.paint.dto.DraggableRectangleDto;
import com.jalderel.animation.paint.dto.MicroPaintDto;
import com.jalderel.animation.paint.dto.SlideDto;
import com.jalderel.animation.slide.SlideView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import response.ServerResponse;

import server.AnimationServer;

class AccountsTest extends AppTestBase {

    private static final AnimationApi API = AnimationApi.getInstance();
    /**
     * Current time in base 36, a short suffix that keeps this run's names apart from those in
     * earlier runs' local files.
     */
    private static final String STAMP = Long.toString(System.currentTimeMillis(), 36);
    /**
     * Server data directory, created once per class so tests can edit the server's index.json.
     */
    private static File data;
    /**
     * Counter that gives each signIn() its own user name.
     */
    private static int users;
    /**
     * One small PNG used both as the saved screenshot and as the uploaded picture.
     */
    private static byte[] png;

    // server data that the help test can edit
    @BeforeAll
    static void ownServerData() throws Exception {
        data = Files.createTempDirectory("accounts-server").toFile();
        png = png();
        restartServer();
    }

    @Test
    void registersFromTheSignInView() throws Exception {
        fx(() -> app().switchView(AnimationApplication.LOGIN_VIEW));
        clickOn("#registerButton");
        assertTrue(showing("logonView"));
        clickOn("#submitButton");
        // An empty submit is refused on the form itself, with this message.
        assertEquals("Please enter a user name and a password", lookup("#message").queryAs(Label.class).getText());
        String user = "reg" + STAMP;
        clickOn("#username").write(user);
        clickOn("#password").write("secret");
        clickOn("#submitButton");
        waitForToast("Account created, please sign in");
        assertTrue(showing("loginView"));

        // Registering the same name again, even with another password, is refused and the form
        // stays open.
        clickOn("#registerButton");
        clickOn("#username").write(user);
        clickOn("#password").write("other");
        clickOn("#submitButton");
        waitForToast("The user name " + user + " is taken");
        assertTrue(showing("logonView"));
    }

    @Test
    void signsInAndOpensTheGallery() throws Exception {
        String user = "in" + STAMP;
        await(cb -> API.register(user, "right", cb));
        fx(() -> app().switchView(AnimationApplication.LOGIN_VIEW));
        // Any text already in the field is erased first, by its current length.
        clickOn("#username").eraseText(lookup("#username").queryTextInputControl().getLength()).write(user);
        clickOn("#password").write("wrong");
        // With the server down the click must end in a "did not answer" toast rather than hang.
        server.stop();
        clickOn("#signInButton");
        waitForToast("The server did not answer");
        restartServer();
        clickOn("#signInButton");
        waitForToast("Wrong user name or password");
        assertTrue(showing("loginView"));
        // eraseText(5) removes exactly "wrong" before typing the right password.
        clickOn("#password").eraseText(5).write("right");
        clickOn("#signInButton");
        waitUntil(() -> showing("galleryView"));
        assertEquals("Home", lookup(".title").queryAs(Label.class).getText());
    }

    @Test
    void aCallWhileSignedOutBringsBackTheSignInView() throws Exception {
        signIn();
        // Only the server session ends. The app still holds the signed-in UI until its next call
        // fails.
        await(cb -> API.logout(cb));
        fx(() -> app().switchView(AnimationApplication.LOGIN_VIEW));
        drawerItem("Home");
        waitForToast("Please sign in");
        assertTrue(showing("loginView"));
    }

    @Test
    void userInfoShowsTheSignedInUserAndSignsOut() throws Exception {
        String user = signIn();
        save("mine" + STAMP, 100);
        drawerItem("User info");
        waitUntil(() -> user.equals(lookup("#username").queryAs(Label.class).getText()));
        // A fresh user who saved one animation sees a count of 1.
        assertEquals("1 animations on the server", lookup("#animations").queryAs(Label.class).getText());
        clickOn("#signOutButton");
        waitUntil(() -> showing("loginView"));
        // After sign-out, a direct API call is refused as not logged in.
        assertEquals(NOTLOGIN, await(cb -> API.userinfo(cb)).getStatus());
    }

    @Test
    void savingInTheEditorListsTheAnimationInTheGallery() throws Exception {
        String name = "drawn" + STAMP;
        signIn();
        // The first user's animation with the same name makes the gallery list two items named
        // `name`.
        save(name, 100); // another user's animation of the same name
        String user = signIn();
        fx(() -> app().switchView(AnimationApplication.CREATE_VIEW));
        clickOn("#rectButton");
        drag("#canvasGo").moveBy(120, 80).drop();
        waitUntil(() -> PrimaryPresenter.THE_CANVAS.getChildren().stream().anyMatch(n -> n instanceof RectShape));
        File file = new File(rootDir(), name + ".ffxml");
        // Saving writes the local .ffxml, whose JSON names the rectangle DTO type.
        assertTrue(fx(() -> PrimaryPresenter.SLIDE_CONTAINER.saveAnimation(name, file)));
        waitForToast("Animation saved");
        assertTrue(Files.readString(file.toPath()).contains("DraggableRectangleDto"));

        drawerItem("Home");
        // Type 1 separates the signed-in user's item from the other user's item of the same name.
        AnimationItem own = items(name).stream().filter(i -> i.getType() == 1).findFirst().get();
        waitUntil(() -> lookup("#animation_imageview_" + own.getId()).tryQuery().isPresent());
        Pane tile = lookup("#animation_imageview_" + own.getId()).query();
        assertTrue(from(tile).lookup(user).tryQuery().isPresent() && from(tile).lookup(name).tryQuery().isPresent());
        // A new animation shows 0 views and today's date as its creation date.
        assertTrue(from(tile).lookup("0 views, created " + LocalDate.now()).tryQuery().isPresent());
        Image screenshot = ((ImageView) tile.getChildren().get(0)).getImage();
        assertTrue(screenshot.getUrl().endsWith("/" + own.getScreenshot()));
        waitUntil(() -> screenshot.getProgress() == 1);
        assertTrue(!screenshot.isError() && screenshot.getHeight() == 180);
    }

    @Test
    void galleryPlaysAnAnimationInThePlayer() throws Exception {
        signIn();
        String name = "play" + STAMP;
        save(name, 100);
        showGallery();
        menu(name, "Play");
        waitUntil(() -> lookup(".dialog .scroll-pane").tryQuery().isPresent());
        Pane canvas = (Pane) lookup(".dialog .scroll-pane").queryAs(ScrollPane.class).getContent();
        waitUntil(() -> hasRect(canvas, 100));
        clickOn("Zoom in");
        // One zoom-in scales by 1.05. The zoom-out that follows multiplies by 0.95, giving 0.9975.
        assertEquals(1.05, canvas.getScaleX(), 1e-9);
        clickOn("Zoom out");
        assertEquals(1.05 * 0.95, canvas.getScaleY(), 1e-9);
        clickOn("Close");
        waitUntil(() -> lookup(".dialog").tryQuery().isEmpty());
        // Playing from the gallery raises the server's view count to 1.
        assertEquals(1, items(name).get(0).getViewNum());
    }

    @Test
    void galleryOpensAnAnimationInTheEditor() throws Exception {
        signIn();
        String name = "open" + STAMP;
        save(name, 700);
        // With the local file deleted, Open has to download the animation from the server.
        new File(rootDir(), name + ".ffxml").delete();
        showGallery();
        menu(name, "Open");
        waitUntil(() -> showing("primary"));
        waitUntil(() -> hasRect(PrimaryPresenter.THE_CANVAS, 700));
        assertEquals(name + ".ffxml", PrimaryPresenter.SLIDE_CONTAINER.getFileName());
        assertEquals(1, items(name).get(0).getViewNum());
        waitForToast("Animation saved");

        // the gallery's "+" starts a new animation
        showGallery();
        // Fires the gallery's first action item directly, the "+" button.
        fx(() -> ((Button) app().getAppBar().getActionItems().get(0)).fire());
        assertTrue(showing("primary"));
        assertNull(PrimaryPresenter.SLIDE_CONTAINER.getFileName());
        assertEquals("Micro Paint", stage.getTitle());
        assertTrue(PrimaryPresenter.THE_CANVAS.getChildren().stream().noneMatch(n -> n instanceof RectShape));
    }

    @Test
    void galleryShowsTheHelpVideo() throws Exception {
        signIn();
        String name = "help" + STAMP;
        String noHelp = "nohelp" + STAMP;
        save(name, 100);
        save(noHelp, 100);
        // a help video name goes into the stopped server's data
        server.stop();
        ObjectMapper mapper = new ObjectMapper();
        File index = new File(data, "index.json");
        AnimationServer.Index content = mapper.readValue(index, AnimationServer.Index.class);
        content.animations.stream().filter(a -> a.name.equals(name)).findFirst().get().help = "guide.mp4";
        // This animation gets a help name whose file is never written, so the server cannot serve
        // it.
        content.animations.stream().filter(a -> a.name.equals(noHelp)).findFirst().get().help = "missing.mp4";
        mapper.writeValue(index, content);
        byte[] video = "not really a video".getBytes();
        // Writes the video into the server's help folder.
        Files.write(new File(data, "help/guide.mp4").toPath(), video);
        restartServer();
        // The cached file name is the animation name's character codes joined by '-': for example,
        // "ab" becomes "97-98.mp4". Deleting it forces a download.
        File cached = new File(AnimationApplication.getPrivateDir(), "assets/" + name.chars()
                .mapToObj(Integer::toString).reduce((a, b) -> a + "-" + b).get() + ".mp4");
        cached.delete();

        showGallery();
        menu(name, "Help video");
        // Waits until the whole video has been downloaded into the cache.
        waitUntil(() -> cached.length() == video.length);
        assertArrayEquals(video, Files.readAllBytes(cached.toPath()));
        clickOn("Close");
        waitUntil(() -> lookup(".dialog").tryQuery().isEmpty());
        // a video the server lacks closes the dialog
        menu(noHelp, "Help video");
        waitUntil(() -> lookup(".dialog").tryQuery().isEmpty());
    }

    @Test
    void galleryDeletesOnlyTheUsersOwn() throws Exception {
        signIn();
        String theirs = "theirs" + STAMP;
        save(theirs, 100);
        signIn();
        String mine = "delete" + STAMP;
        save(mine, 100);
        showGallery();
        // Opens only the menu, so its items can be inspected.
        menu(theirs, null);
        // another's animation has no Delete item
        waitUntil(() -> lookup("Play").tryQuery().isPresent());
        assertTrue(lookup("Delete").tryQuery().isEmpty());
        type(KeyCode.ESCAPE);
        menu(mine, null);
        clickOn("Delete");
        waitForToast("Animation deleted");
        assertTrue(lookup(mine).tryQuery().isEmpty());
        // The item is gone from the screen and also from the server's list.
        assertTrue(items(mine).isEmpty());
    }

    @Test
    void voiceAndPictureFilesAreUploadedAndFetchedWhenMissing() throws Exception {
        signIn();
        fx(() -> app().switchView(AnimationApplication.CREATE_VIEW));
        SlideView slide = (SlideView) lookup("#slideContainer").queryAs(Pane.class).getChildren().get(0);
        File voice = new File(rootDir(), "voice" + STAMP + ".wav");
        byte[] sound = "RIFF-some-sound".getBytes();
        Files.write(voice.toPath(), sound);
        // With true, setting the voice also uploads it, which the toast confirms.
        fx(() -> slide.setVoiceFile(voice.getName(), true));
        waitForToast(voice.getName() + " uploaded");
        voice.delete();
        // Asking for a voice file that is missing locally returns null and starts fetching it from
        // the server, which brings the file back.
        assertNull(fx(() -> slide.getVoiceFile(true)));
        waitUntil(voice::isFile);
        assertArrayEquals(sound, Files.readAllBytes(voice.toPath()));

        File picture = new File(rootDir(), "picture" + STAMP + ".png");
        assertEquals(SUCCESS, await(cb -> AnimationApi.uploadImage(picture.getName(), png, cb)).getStatus());
        // Built with only the picture's name, the node loads its image. The file is downloaded
        // into the root directory because it is not there yet.
        ImageNode node = fx(() -> new ImageNode(PrimaryPresenter.SLIDE_CONTAINER, new SimpleDoubleProperty(10),
                new SimpleDoubleProperty(10), new SimpleDoubleProperty(60), new SimpleDoubleProperty(60), picture.getName()));
        waitUntil(() -> ((ImageView) node.getNode()).getImage() != null);
        assertArrayEquals(png, Files.readAllBytes(picture.toPath()));
    }

    @Test
    void playingInTheGalleryLeavesTheEditorsAnimation() throws Exception {
        signIn();
        String opened = "edited" + STAMP;
        String played = "played" + STAMP;
        save(opened, 100);
        save(played, 300);
        showGallery();
        menu(opened, "Open");
        waitUntil(() -> showing("primary"));
        showGallery();
        menu(played, "Play");
        waitUntil(() -> lookup(".dialog .scroll-pane").tryQuery().isPresent());
        clickOn("Close");
        fx(() -> app().switchView(AnimationApplication.CREATE_VIEW));
        File file = new File(rootDir(), opened + ".ffxml");
        // The editor still holds the "edited" animation (x 100), not the "played" one (x 300), so
        // playing in the gallery left the editor's content alone.
        fx(() -> PrimaryPresenter.SLIDE_CONTAINER.saveAnimation(opened, file));
        assertTrue(Files.readString(file.toPath()).contains("\"startX\":100.0"));
    }

    private static void restartServer() throws Exception {
        // The same port is reused, so the client keeps reaching the restarted server.
        int port = server.getPort();
        server.stop();
        server = AnimationServer.start(port, data);
    }

    // makes the AnimationApi call and waits for its answer
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> ServerResponse<T> await(Consumer<Consumer> call) throws Exception {
        CompletableFuture<ServerResponse<T>> answer = new CompletableFuture<>();
        call.accept(response -> answer.complete((ServerResponse<T>) response));
        return answer.get(15, TimeUnit.SECONDS);
    }

    // registers a new user and signs in through AnimationApi
    private static String signIn() throws Exception {
        // Pre-increment makes the first name "user1" plus the stamp.
        String user = "user" + ++users + STAMP;
        await(cb -> API.register(user, "pw", cb));
        // The register answer is not checked. A failed login is caught here instead.
        assertEquals(SUCCESS, await(cb -> API.login(user, "pw", cb)).getStatus());
        return user;
    }

    // saves an animation of one slide holding a rectangle, in the .ffxml form of the program's DTOs
    private static void save(String name, double x) throws Exception {
        // The rectangle runs from (x, 100) to (x + 100, 160), so hasRect can find it by startX =
        // x.
        DraggableRectangleDto rect = new DraggableRectangleDto(x, 100, x + 100, 160);
        rect.setId("rect");
        rect.setPaint("0x0000ffff");
        rect.setWidth(2);
        SlideDto slide = new SlideDto();
        slide.setChildren(List.of(rect));
        // Jackson writes the DTO tree as JSON bytes, and these bytes are uploaded as the .ffxml
        // content along with the PNG screenshot.
        byte[] ffxml = new ObjectMapper().writeValueAsBytes(new MicroPaintDto(List.of(slide)));
        assertEquals(SUCCESS, await(cb -> AnimationApi.saveAnimation(name, ffxml, png, cb)).getStatus());
    }

    private static byte[] png() throws Exception {
        // A blank 32 by 24 RGB image, encoded once per class.
        BufferedImage image = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static List<AnimationItem> items(String name) throws Exception {
        ServerResponse<List<AnimationItem>> list = await(cb -> API.listAnimations(cb));
        // Matches names exactly. An empty list means no such animation is visible to this user.
        return list.getData().stream().filter(i -> i.getName().equals(name)).collect(Collectors.toList());
    }

    // whether the canvas holds a rectangle saved at x
    private static boolean hasRect(Pane canvas, double x) {
        // Compares startX exactly, which holds because the saved value is read back unchanged.
        return canvas.getChildren().stream().anyMatch(n -> n instanceof RectShape
                && ((DraggableRectangleDto) ((RectShape) n).toDto()).getStartX() == x);
    }

    // whether the view of that fx:id shows
    private static boolean showing(String id) {
        // Null-safe: no view showing counts as not showing.
        return app().getView() != null && id.equals(app().getView().getId());
    }

    private void showGallery() throws Exception {
        // Passes through the login view so the switch to the gallery is always a real view change.
        fx(() -> app().switchView(AnimationApplication.LOGIN_VIEW));
        fx(() -> app().switchView(AnimationApplication.GALLERY_VIEW));
        sleep(500); // it slides in
    }

    // opens the drawer from the app bar's menu icon and clicks the item
    private void drawerItem(String text) {
        clickOn(lookup(".app-bar .button").<Node>query());
        clickOn(from(lookup(".navigation-drawer").<Node>query()).lookup(text).<Node>query());
    }

    // opens the MORE_VERT menu of the gallery's animation and clicks the item (none when null)
    private void menu(String name, String item) throws Exception {
        // The "more" button is the third child of the name label's grandparent pane.
        Function<Node, Region> more = label -> (Region) ((Pane) label.getParent().getParent()).getChildren().get(2);
        // Waits until the label exists and its button has been laid out with a width, so the click
        // lands on it.
        waitUntil(() -> lookup(name).tryQuery().map(label -> more.apply(label).getWidth() > 0).orElse(false));
        clickOn(more.apply(lookup(name).query()));
        if (item != null) {
            clickOn(item);
        }
    }

    private void waitForToast(String text) throws Exception {
        // Looks only at toasts still on screen, so this must run before the toast goes away.
        waitUntil(() -> lookup(".toast").queryAll().stream().anyMatch(n -> text.equals(((Label) n).getText())));
    }
}
