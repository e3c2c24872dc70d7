/*
 * Drives the editor through its drawer as a user would (new file, save, open, export and picture
 * import) and checks the files written to the root folder, the window title and what the server
 * then holds. One account is registered and signed in for the class, and each test begins with New
 * file through freshEditor. Helpers find controls by the bundle text they show, draw by dragging
 * between canvas coordinates, and turn the API's callback calls into blocking ones through await.
 * JavaFX state is read through fx, so the reading happens on the JavaFX thread.
 */
package com.jalderel.animation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import api.AnimationApi;
import api.AnimationItem;

import app.canvas.Drawable;
import app.paint.draggable.DraggableComposition;
import app.paint.draggable.FreeDrawNode;
import app.paint.draggable.ImageNode;
import app.paint.draggable.LineNode;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gluonhq.charm.down.plugins.desktop.DesktopMP4Service;
import com.jalderel.animation.paint.dto.AnchorBindDto;
import com.jalderel.animation.paint.dto.DraggableImageDto;
import com.jalderel.animation.slide.SlideView;
import com.jalderel.animation.views.PrimaryPresenter;

import i18n.BundleLoader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.jcodec.api.awt.AWTFrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import response.ResponseStatus;
import response.ServerResponse;
import response.ServerUrls;

class FilesTest extends AppTestBase {

    /**
     * R turns keys into the texts that tap and the asserts look for; TITLE is the bare window
     * title, which a saved file's name precedes as "<name>.ffxml - " followed by TITLE.
     */
    private static final ResourceBundle R = BundleLoader.getBundle();
    /**
     * Reads saved .ffxml files and server answers as trees, and writes slides as strings so two
     * states can be compared.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String TITLE = R.getString("drawer.head.title");

    @BeforeAll
    static void signIn() {
        // A new name on each call, because signIn runs again after the no-session test logs out,
        // and register must answer SUCCESS each time.
        String user = unique("files");
        AnimationApi api = AnimationApi.getInstance();
        // The type witness fixes T for await, since the lambda gives the compiler nothing to infer
        // it from.
        assertEquals(ResponseStatus.SUCCESS, FilesTest.<String>await(cb -> api.register(user, "pw", cb)).getStatus());
        assertEquals(ResponseStatus.SUCCESS, FilesTest.<String>await(cb -> api.login(user, "pw", cb)).getStatus());
    }

    @Test
    void newFileGivesOneEmptySlideAndResetsTheTitle() throws Exception {
        freshEditor();
        draw("rectButton", 100, 100, 200, 160);
        fx(() -> app().showLayer("SlideSetting"));
        // The slide panel's add button followed by the dialog's OK adds a second slide, which the
        // count of 2 below confirms.
        tap(".side-popup-view", "button.adddSlideButton.text");
        tap(".dialog", "dialog.ok");
        String name = unique("new");
        saveAs(name);
        assertEquals(name + ".ffxml - " + TITLE, stage.getTitle());
        assertEquals(2, slideViews().size());

        // Leaving for the gallery first shows that New file brings the editor view back from
        // another view.
        fx(() -> app().switchView(AnimationApplication.GALLERY_VIEW));
        drawer("drawer.newFileItem.titile");
        assertEquals(app().retrieveView(AnimationApplication.CREATE_VIEW).get(), app().getView());
        assertEquals(TITLE, stage.getTitle());
        assertEquals(1, slideViews().size());
        assertTrue(shapes().isEmpty());
        // After New file the file has no name again, so Save opens the name dialog, which is
        // cancelled so that no file is written.
        drawer("drawer.saveFileItem.title"); // asks for a name again
        tap(".dialog", "dialog.save.cancelbutton");
    }

    @Test
    void saveWritesTheFileUploadsItAndLaterSavesKeepItsName() throws Exception {
        freshEditor();
        draw("rectButton", 100, 100, 200, 160);
        // The name holds a dot: the file must still be name + ".ffxml", and no animation may be
        // listed as "trip", the part before the dot.
        String name = unique("trip.v");
        File file = new File(rootDir(), name + ".ffxml");
        // Counted before saving, so the invalid-name attempt can be shown to write no .ffxml file
        // and the save to leave no new file in the private folder.
        int files = rootDir().list((dir, n) -> n.endsWith(".ffxml")).length;
        int privateFiles = AnimationApplication.getPrivateDir().list().length;
        drawer("drawer.saveFileItem.title");
        // OK with an empty field must give the invalid-name message and no new file.
        tap(".dialog", "dialog.save.okbutton");
        assertTrue(dialogTexts().contains(R.getString("dialog.save.invalidFileName")));
        assertEquals(files, rootDir().list((dir, n) -> n.endsWith(".ffxml")).length);
        type(name);
        tap(".dialog", "dialog.save.okbutton");
        assertTrue(file.isFile());
        assertEquals(privateFiles, AnimationApplication.getPrivateDir().list().length); // no thumbnail file left
        assertEquals(name + ".ffxml - " + TITLE, stage.getTitle());
        // The list is polled for up to 15 seconds, as the animation may reach the server only some
        // time after the save returns.
        waitUntil(() -> animations().stream().anyMatch(a -> a.getName().equals(name)));
        AnimationItem item = animations().stream().filter(a -> a.getName().equals(name)).findFirst().get();
        // The screenshot name the server lists is fetched from the screenshot URL and must read as
        // an image wider than 100 pixels.
        assertTrue(ImageIO.read(new URL(ServerUrls.getScreenshotBaseUrl() + item.getScreenshot())).getWidth() > 100);

        draw("ovlButton", 300, 100, 380, 160);
        drawer("drawer.saveFileItem.title");
        // The file already has a name, so Save writes it at once and opens no dialog.
        assertTrue(lookup(".dialog").queryAll().isEmpty());
        // The first slide of the saved file now holds both the rectangle and the oval.
        assertEquals(2, JSON.readTree(file).path("slides").get(0).path("children").size());
        // the server's copy is replaced, not saved as another animation ("trip")
        waitUntil(() -> children(await(cb -> AnimationApi.getInstance().downloadFfxml(item.getFfxml(), cb))) == 2);
        assertTrue(animations().stream().noneMatch(a -> a.getName().equals("trip")));
    }

    @Test
    void openBringsBackTheSavedSlidesShapesStylesAndBindings() throws Exception {
        freshEditor();
        // A non-animation file in the root folder; the open list may only show names that have a
        // matching .ffxml file.
        File stray = new File(rootDir(), unique("notes") + ".txt");
        Files.writeString(stray.toPath(), "not an animation");
        drawer("drawer.openFileItem.title");
        ListView<?> list = lookup(".dialog .list-view").query();
        assertTrue(list.getItems().stream().allMatch(i -> new File(rootDir(), i + ".ffxml").isFile()));
        Files.delete(stray.toPath());
        // OK with nothing selected gives the invalid-name message; the open dialog shows the save
        // dialog's cancel text, so that key closes it.
        tap(".dialog", "dialog.open.okbutton");
        assertTrue(dialogTexts().contains(R.getString("dialog.open.invalidFileName")));
        tap(".dialog", "dialog.save.cancelbutton");

        // Fill mode for the rectangle and stroke mode for the line, so both paint modes go into
        // the saved file.
        tap(".radio-button", "button.fillRadio.text");
        draw("rectButton", 100, 100, 200, 160);
        tap(".radio-button", "button.strokeRadio.text");
        draw("lineButton", 300, 300, 420, 300);
        // With stick on, the line's end at (420, 300) is dropped on the rectangle's centre:
        // corners (100, 100) and (200, 160) give (150, 130). Stick is then turned off.
        tap(".toggle-button", "button.stickToggle.text");
        drag(onCanvas(420, 300)).dropTo(onCanvas(150, 130)); // the line's end onto the rectangle's handle
        tap(".toggle-button", "button.stickToggle.text");
        // A copy taken before saving, so it can be compared with the bindings after the file is
        // reopened.
        Set<AnchorBindDto> bindings = new HashSet<>(PrimaryPresenter.SLIDE_CONTAINER.getAnchorBindings());
        assertEquals(1, bindings.size());
        String slides = slidesJson();
        String name = unique("open");
        saveAs(name);
        // The binding is saved with the line's END as source and the rectangle's CENTER as target.
        JsonNode saved = JSON.readTree(new File(rootDir(), name + ".ffxml")).path("bindings").get(0);
        assertEquals("END", saved.path("sourceType").asText());
        assertEquals("CENTER", saved.path("targetType").asText());

        drawer("drawer.newFileItem.titile");
        drawer("drawer.openFileItem.title");
        // A ListView only builds cells for the rows on screen, so the list scrolls to the name
        // before its cell is looked up.
        fx(() -> lookup(".dialog .list-view").<ListView<String>>query().scrollTo(name));
        clickOn(from(lookup(".dialog .list-cell").queryAll()).lookup(text(name)).queryAs(Node.class));
        tap(".dialog", "dialog.open.okbutton");
        assertEquals(name + ".ffxml - " + TITLE, stage.getTitle());
        // Equal JSON before the save and after reopening means the slides, shapes and styles all
        // came back.
        assertEquals(slides, slidesJson());
        assertEquals(bindings, PrimaryPresenter.SLIDE_CONTAINER.getAnchorBindings());
        // the line's end still sticks: dragging the rectangle by its handle drags it along
        Line line = (Line) shapes().stream().filter(s -> s instanceof LineNode).findFirst().get().getNode();
        double endX = line.getEndX();
        // A click inside the rectangle comes first; then its handle is dragged from (150, 130) to
        // (190, 160), 40 pixels right, and the line's end must move 40 too, within 2 pixels.
        clickOn(onCanvas(110, 105));
        drag(onCanvas(150, 130)).dropTo(onCanvas(190, 160));
        assertEquals(endX + 40, line.getEndX(), 2.0);
    }

    @Test
    void exportWritesThePlaybackAsMp4() throws Exception {
        freshEditor();
        String name = unique("video");
        File video = new File(rootDir(), name + ".mp4");
        drawer("drawer.exportItem.title");
        // OK with an empty name gives the invalid-name message.
        tap(".dialog", "dialog.export.okbutton");
        assertTrue(dialogTexts().contains(R.getString("dialog.export.invalidFileName")));
        type(name);
        // In a fresh editor nothing has been played, so a valid name still gives the no-images
        // message and writes no video.
        tap(".dialog", "dialog.export.okbutton");
        assertTrue(dialogTexts().contains(R.getString("dialog.export.noimages")));
        // tap falls back to the literal text when the bundle has no such key.
        tap(".dialog", "OK");
        assertTrue(lookup(".dialog").queryAll().isEmpty());
        assertFalse(video.exists());

        draw("rectButton", 100, 100, 200, 160);
        Node rect = shapes().get(0).getNode();
        fx(() -> app().showLayer("SlideSetting"));
        tap(".side-popup-view", "button.playSlide.text");
        // the shape fades out and back in over the slide's 2 seconds, then playback ends
        long start = System.currentTimeMillis();
        // Waits until more than 2.6 seconds have passed and the rectangle is fully opaque again,
        // past the slide's 2 seconds.
        waitUntil(() -> System.currentTimeMillis() - start > 2600 && rect.getOpacity() == 1.0);
        drawer("drawer.exportItem.title");
        type(name);
        tap(".dialog", "dialog.export.okbutton");
        // The toast is the result message followed by the root folder's absolute path.
        assertEquals(R.getString("dialog.export.result") + rootDir().getAbsolutePath(), toast());

        // Bytes 4 to 7 of an MP4 file are the type of its first box, "ftyp"; ISO-8859-1 maps each
        // byte to one character.
        assertEquals("ftyp", new String(Files.readAllBytes(video.toPath()), 4, 4, "ISO-8859-1"));
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(video));
        assertTrue(demuxer.getVideoTrack().getMeta().getTotalFrames() >= 3);
        double viewport = fx(() -> PrimaryPresenter.PRIMARY_PRESENTER.getScrollPane().getViewportBounds().getWidth());
        // The frame width is the viewport width rounded down to tens: a viewport of 847.5 gives
        // (int) 847 / 10 * 10 = 840.
        assertEquals((int) viewport / 10 * 10, AWTFrameGrab.getFrame(video, 0).getWidth());
    }

    @Test
    void originalPlacesTheFlippedPictureAndUploadsIt() throws Exception {
        freshEditor();
        showPictureDialog();
        tap(".dialog", "dialog.imageselect.flipButton");
        tap(".dialog", "dialog.imageselect.orginButton");
        ImageNode node = (ImageNode) shapes().stream().filter(s -> s instanceof ImageNode).findFirst().get();
        // The picture's DTO holds a file name relative to the root folder.
        File png = new File(rootDir(), ((DraggableImageDto) node.toDto()).getUrl());
        BufferedImage saved = ImageIO.read(png);
        // The saved picture is expected at 300 x 200, not the 120 x 80 of the source.
        assertEquals(300, saved.getWidth());
        assertEquals(200, saved.getHeight());
        // the picture's dark left part is on the right once flipped
        assertTrue((saved.getRGB(270, 100) & 0xff) < 100);
        assertTrue((saved.getRGB(30, 100) & 0xff) > 200);
        // Waits for the toast naming the uploaded file, then checks the server's bytes against the
        // local file.
        waitUntil(() -> (png.getName() + " uploaded").equals(toast()));
        ServerResponse<byte[]> download = await(cb -> AnimationApi.getInstance().download(png.getName(), cb));
        assertArrayEquals(Files.readAllBytes(png.toPath()), download.getData());
        // the slide holds the picture, so a save right away keeps it
        String name = unique("picture");
        saveAs(name);
        // The saved file must name the picture, with no other edit between placing it and saving.
        assertTrue(Files.readString(new File(rootDir(), name + ".ffxml").toPath()).contains(png.getName()));
    }

    @Test
    void drawHasTheServerTraceThePictureIntoOneComposition() throws Exception {
        freshEditor();
        showPictureDialog();
        tap(".dialog", "dialog.imageselect.drawButton");
        // The traced shape reaches the canvas only after the server answers, so the test polls for
        // it.
        waitUntil(() -> !shapes().isEmpty());
        assertEquals(1, shapes().size());
        DraggableComposition composition = (DraggableComposition) shapes().get(0);
        assertFalse(composition.getContentChildren().isEmpty());
        assertTrue(composition.getContentChildren().stream().allMatch(n -> n instanceof FreeDrawNode));
        // the outline of the dark block, shown 100 x 150 in the dialog
        Bounds traced = ((Drawable) composition.getContentChildren().get(0)).getNode().getBoundsInParent();
        assertEquals(100, traced.getWidth(), 10);
        assertEquals(150, traced.getHeight(), 10);
    }

    @Test
    void saveWithoutASessionStillWritesTheFileAndAsksToSignIn() throws Exception {
        // Logging out first; finally signs in again so that tests run after this one still have a
        // session.
        FilesTest.<String>await(cb -> AnimationApi.getInstance().logout(cb));
        try {
            freshEditor();
            draw("rectButton", 100, 100, 200, 160);
            String name = unique("nosession");
            saveAs(name);
            assertTrue(new File(rootDir(), name + ".ffxml").isFile());
            // Polled until the sign-in view shows, with the not-signed-in message as the toast.
            waitUntil(() -> app().getView() == app().retrieveView(AnimationApplication.LOGIN_VIEW).get());
            assertEquals(R.getString("response.fail.notlogin"), toast());
        } finally {
            signIn();
        }
    }

    @Test
    void mp4ServiceWritesPngsAndVideosWithTheVoices() throws Exception {
        // The service is used directly, with no editor or dialog.
        DesktopMP4Service service = new DesktopMP4Service();
        File png = new File(rootDir(), unique("rule") + ".png");
        WritableImage half = new WritableImage(30, 20);
        // Only x 0 to 14 is painted red; the rest stays transparent, which the alpha of 0 at (25,
        // 5) checks through >>> 24.
        fill(half, 0, 15, 0, 20, Color.RED);
        service.saveImage(png, half);
        BufferedImage read = ImageIO.read(png);
        assertEquals(30, read.getWidth());
        assertEquals(20, read.getHeight());
        assertEquals(0xFFFF0000, read.getRGB(5, 5));
        assertEquals(0, read.getRGB(25, 5) >>> 24);

        String voice = unique("voice") + ".wav";
        // 32000 bytes are 16000 16-bit samples, one second at 16000 Hz mono; in little-endian
        // order index i + 1 is each sample's high byte.
        byte[] pcm = new byte[32000];
        for (int i = 0; i < pcm.length; i += 2) {
            pcm[i + 1] = (byte) (40 * Math.sin(i / 20.0));
        }
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(16000f, 16, 1, true, false),
                16000), AudioFileFormat.Type.WAVE, new File(rootDir(), voice));
        // Three 64 x 48 frames: the middle one lime, the other two left transparent.
        List<Image> frames = List.of(new WritableImage(64, 48), new WritableImage(64, 48), new WritableImage(64, 48));
        fill((WritableImage) frames.get(1), 0, 64, 0, 48, Color.LIME);
        File video = new File(rootDir(), unique("rule") + ".mp4");
        String mp3 = unique("sound") + ".mp3"; // 1.07 s, 22050 Hz stereo
        Files.copy(getClass().getResourceAsStream("tone.mp3"), new File(rootDir(), mp3).toPath());
        // "missing.wav" has no file, yet the export must succeed; the audio length expected below,
        // 2.07 s, is the 1 s voice plus the 1.07 s MP3.
        service.export(video, frames, new String[] {voice, mp3, "missing.wav"});
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(video));
        assertEquals(3, demuxer.getVideoTrack().getMeta().getTotalFrames());
        // Three frames over 1.0 second is three frames a second.
        assertEquals(1.0, demuxer.getVideoTrack().getMeta().getTotalDuration(), 0.01); // 3 frames a second
        assertEquals(1, demuxer.getAudioTracks().size());
        assertEquals(2.07, demuxer.getAudioTracks().get(0).getMeta().getTotalDuration(), 0.05); // the voice, the MP3
        int rgb = AWTFrameGrab.getFrame(video, 1).getRGB(32, 24);
        // Frame 1 must be green, its green channel above 200 and red below 60; the hex value is
        // the failure message.
        assertTrue((rgb >> 8 & 0xff) > 200 && (rgb >> 16 & 0xff) < 60, Integer.toHexString(rgb));
        assertTrue((AWTFrameGrab.getFrame(video, 0).getRGB(32, 24) & 0xff) > 230); // transparent frames lie on white
    }

    // --- helpers ---

    private static String unique(String prefix) {
        // The nanoTime remainder below 100,000,000 written in base 36 makes a suffix of up to six
        // characters; a remainder of 35 gives "z".
        return prefix + Long.toString(System.nanoTime() % 100_000_000L, 36);
    }

    private void freshEditor() throws Exception {
        drawer("drawer.newFileItem.titile");
    }

    private void drawer(String key) throws Exception {
        // The drawer is opened on the JavaFX thread before its item is clicked.
        fx(() -> app().getDrawer().open());
        tap(".navigation-drawer", key);
    }

    /** Clicks the control showing the message of this key (or this text) inside the nodes of the style class. */
    private void tap(String styleClass, String key) {
        // The key's text when the bundle has that key, otherwise the argument itself as the text.
        clickOn(from(lookup(styleClass).queryAll()).lookup(text(R.containsKey(key) ? R.getString(key) : key))
                .queryAs(Node.class));
    }

    private static Predicate<Node> text(String text) {
        // Matches labelled controls whose text is exactly equal.
        return n -> n instanceof Labeled && text.equals(((Labeled) n).getText());
    }

    private void type(String text) {
        clickOn(lookup(".dialog .text-field").queryAs(Node.class));
        // Clicks the dialog's text field first so it has the focus, then types with no pause
        // between keys.
        write(text, 0);
    }

    private void saveAs(String name) throws Exception {
        drawer("drawer.saveFileItem.title");
        type(name);
        tap(".dialog", "dialog.save.okbutton");
    }

    private Set<String> dialogTexts() {
        // The cast picks the lookup that takes a predicate rather than a query string.
        return from(lookup(".dialog").queryAll()).lookup((Predicate<Node>) n -> n instanceof Labeled).queryAll()
                .stream().map(n -> ((Labeled) n).getText()).collect(Collectors.toSet());
    }

    private String toast() {
        Set<Node> toasts = lookup(".toast").queryAll();
        // Null when no toast shows; with several, the first one the set yields.
        return toasts.isEmpty() ? null : ((Labeled) toasts.iterator().next()).getText();
    }

    private Point2D onCanvas(double x, double y) {
        Node canvas = lookup("#canvasGo").query();
        Bounds b = canvas.localToScreen(canvas.getBoundsInLocal());
        // Turns canvas coordinates into screen ones: a canvas at screen (300, 150) puts (100, 100)
        // at (400, 250).
        return new Point2D(b.getMinX() + x, b.getMinY() + y);
    }

    private void draw(String tool, double x1, double y1, double x2, double y2) {
        clickOn("#" + tool);
        drag(onCanvas(x1, y1)).dropTo(onCanvas(x2, y2));
    }

    private static List<Drawable> shapes() {
        // call wraps fx's checked exception, so shapes() can be used inside waitUntil conditions
        // and other lambdas that can't throw.
        return call(() -> fx(() -> PrimaryPresenter.THE_CANVAS.getChildren().stream()
                .filter(n -> n instanceof Drawable).map(n -> (Drawable) n).collect(Collectors.toList())));
    }

    private List<SlideView> slideViews() throws Exception {
        HBox box = lookup("#slideContainer").query();
        // Each child of the slide container is cast to SlideView, so the list is in the slides'
        // order.
        return fx(() -> box.getChildren().stream().map(n -> (SlideView) n).collect(Collectors.toList()));
    }

    private String slidesJson() throws Exception {
        // The slides' data as one JSON string, to compare a state before saving with the state
        // after reopening.
        return JSON.writeValueAsString(slideViews().stream().map(SlideView::getSlide).collect(Collectors.toList()));
    }

    // The desktop picture dialog's local-file button hands the chosen file to drawPic; its FileChooser can't run here.
    // The picture: 120 x 80, white with a dark block on its left.
    private static void showPictureDialog() throws Exception {
        WritableImage image = new WritableImage(120, 80);
        fill(image, 0, 120, 0, 80, Color.WHITE);
        fill(image, 0, 40, 10, 70, Color.BLACK);
        File picture = File.createTempFile("picture", ".png");
        picture.deleteOnExit();
        ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", picture);
        // drawPic is private, so it is reached through reflection and opened with setAccessible.
        Method drawPic = PrimaryPresenter.class.getDeclaredMethod("drawPic", File.class);
        drawPic.setAccessible(true);
        // fxLater, not fx, because drawPic opens a dialog that blocks the JavaFX thread until it
        // closes, and fx would wait for the call to return.
        fxLater(() -> call(() -> drawPic.invoke(PrimaryPresenter.PRIMARY_PRESENTER, picture)));
    }

    private static void fill(WritableImage image, int x0, int x1, int y0, int y1, Color c) {
        // The upper bounds x1 and y1 are exclusive.
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                image.getPixelWriter().setColor(x, y, c);
            }
        }
    }

    private static int children(ServerResponse<String> ffxml) {
        // Counts the shapes on the first slide of the file content the server returned.
        return call(() -> JSON.readTree(ffxml.getData()).path("slides").get(0).path("children").size());
    }

    private static List<AnimationItem> animations() {
        // The type witness fixes T as the list type the server answer carries.
        return FilesTest.<com.gluonhq.connect.GluonObservableList<AnimationItem>>await(
                cb -> AnimationApi.getInstance().listAnimations(cb)).getData();
    }

    private static <T> ServerResponse<T> await(Consumer<Consumer<ServerResponse<T>>> request) {
        CompletableFuture<ServerResponse<T>> answer = new CompletableFuture<>();
        // The future's complete method is the callback, so the answer from any thread ends the
        // wait.
        request.accept(answer::complete);
        // Waits up to 20 seconds; a timeout or failure becomes an IllegalStateException through
        // call.
        return call(() -> answer.get(20, TimeUnit.SECONDS));
    }

    private static <T> T call(java.util.concurrent.Callable<T> call) {
        try {
            return call.call();
        } catch (Exception e) {
            // Wraps any checked exception, so the helpers fit in lambdas and streams that can't
            // throw.
            throw new IllegalStateException(e);
        }
    }
}
