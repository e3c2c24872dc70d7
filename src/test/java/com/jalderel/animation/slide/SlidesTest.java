/*
 * GUI tests for the slide editor that act through the screen and check the results in the slide
 * strip, the canvas and the recorded toasts. Before any test runs, a user is registered and signed
 * in, a listener starts recording the text of every toast added to the root pane, and the create
 * view is opened. Before each test a new animation is started and the recorded toasts are cleared.
 * Tests read shared state through the static `PrimaryPresenter` slide container and canvas. The
 * `fx` calls run code on the FX thread and return its result.
 */
package com.jalderel.animation.slide;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.AppTestBase;
import com.jalderel.animation.views.PrimaryPresenter;
import com.jalderel.animation.views.primary.EditButton;

import anchor.AnchorCircle;
import api.AnimationApi;
import app.paint.draggable.DraggableText;
import app.paint.draggable.RectShape;
import response.ResponseStatus;
import response.ServerResponse;
import util.ImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.collections.ListChangeListener;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SlidesTest extends AppTestBase {

    /**
     * The FX thread adds to this list while the test thread reads it inside waitUntil polls. A
     * copy-on-write list lets those reads iterate without a ConcurrentModificationException.
     */
    private static final List<String> toasts = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void signInAndOpenEditor() throws Exception {
        // signIn(true) registers and then logs in. Every later test needs this session.
        assertEquals(ResponseStatus.SUCCESS, signIn(true).getStatus());
        // Each added node carrying the "toast" style class is cast to Label and its text is kept,
        // so a test can still find a toast after it has left the screen.
        fx(() -> ((Pane) stage.getScene().getRoot()).getChildren().addListener((ListChangeListener<Node>) c -> {
            // A ListChangeListener change must be stepped through with next() before its added
            // sublist can be read.
            while (c.next()) {
                c.getAddedSubList().stream().filter(n -> n.getStyleClass().contains("toast"))
                        .forEach(n -> toasts.add(((Label) n).getText()));
            }
        }));
        // The editor is opened only after the listener is attached, so toasts from the editor are
        // caught.
        fx(() -> app().switchView(AnimationApplication.CREATE_VIEW));
    }

    /**
     * With register true, login runs from the register callback whatever that call returned, so an
     * already taken name still proceeds to login. done.get throws a TimeoutException if no answer
     * comes within 15 s.
     */
    static ServerResponse<String> signIn(boolean register) throws Exception {
        CompletableFuture<ServerResponse<String>> done = new CompletableFuture<>();
        Runnable login = () -> AnimationApi.getInstance().login("slides", "secret", done::complete);
        if (register) {
            AnimationApi.getInstance().register("slides", "secret", r -> login.run());
        } else {
            login.run();
        }
        return done.get(15, TimeUnit.SECONDS);
    }

    @BeforeEach
    void newAnimation() throws Exception {
        // Runs before toasts.clear(), so toasts raised while the new animation is made are dropped
        // as well.
        fx(() -> container().newAnimation());
        toasts.clear();
    }

    // --- jobs ---

    @Test
    void addsASlideFromThePopupWhoseDialogMovesTheViewport() throws Exception {
        ScrollPane scroll = lookup("#scrollPane").query();
        // Scroll position before the dialog, used to check the new slide's offsets.
        double h = scroll.getHvalue(), v = scroll.getVvalue();
        popup("Add slide");
        ImageView shown = dialogImage();
        // The ◀ button must replace the dialog's preview image with a new ImageView instance.
        clickOn(dialogButton("\u25C0"));
        assertNotSame(shown, dialogImage());
        clickOn(dialogButton("\u25C0"));
        clickOn(dialogButton("\u25B2"));
        // After ▲ the preview is as wide as the scroll viewport, within 1 px.
        assertEquals(scroll.getViewportBounds().getWidth(), dialogImage().getImage().getWidth(), 1);
        clickOn(dialogButton("OK"));
        assertTrue(lookup(".dialog").queryAll().isEmpty());
        List<SlideView> slides = thumbnails();
        assertEquals(2, slides.size());
        assertEquals(slides.get(1), current());
        // Two ◀ clicks and one ▲ click leave the new slide 0.02 right and 0.01 down of the start,
        // for example h 0.5 becomes 0.52.
        assertEquals(h + 0.02, slides.get(1).getSlide().getHvalue(), 1e-9);
        assertEquals(v + 0.01, slides.get(1).getSlide().getVvalue(), 1e-9);
        // Selecting the first slide moves the viewport back to its stored hvalue.
        clickOn(slides.get(0));
        assertEquals(h, scroll.getHvalue(), 1e-9);
        clickOn(slides.get(1));
        assertEquals(slides.get(1), current(), "the new, still blank slide's thumbnail takes a click");
        assertEquals(h + 0.02, scroll.getHvalue(), 1e-9);
        assertEquals(v + 0.01, scroll.getVvalue(), 1e-9);
    }

    @Test
    void selectsASlideByClickingItsThumbnail() throws Exception {
        drawRect(100, 100, 200, 160);
        addSlide();
        // The second slide shows two rects because it starts with the first slide's rect.
        drawRect(300, 100, 400, 160);
        List<SlideView> slides = thumbnails();
        clickOn(slides.get(0));
        assertEquals(slides.get(0), current());
        assertEquals(1, rects().size());
        clickOn(slides.get(1));
        assertEquals(slides.get(1), current());
        assertEquals(2, rects().size());
    }

    @Test
    void deletesSlidesWithThePopupAndWithASecondaryDoubleClick() throws Exception {
        addSlide();
        addSlide();
        SlideView first = thumbnails().get(0), second = thumbnails().get(1);
        // Three slides exist here (the initial one plus two added), with the third current. The
        // popup deletes the current slide, which leaves the first two with the second current.
        popup("Delete slide");
        assertEquals(List.of(first, second), thumbnails());
        assertEquals(second, current());
        // A secondary-button double-click deletes the clicked slide, even when it is not the
        // current one.
        doubleClickOn(first, MouseButton.SECONDARY);
        assertEquals(List.of(second), thumbnails());
        assertEquals(second, current());
    }

    @Test
    void theDurationSliderSetsTheCurrentSlidesSeconds() throws Exception {
        openPopup();
        // Clicking the thumb gives the slider focus, so the arrow keys that follow move it.
        clickOn(".side-popup-view .slider .thumb");
        push(KeyCode.RIGHT);
        push(KeyCode.RIGHT);
        assertEquals(Integer.valueOf(4), current().getDuration());
    }

    @Test
    void undoesAndRedoesAChangeWithCtrlZAndCtrlY() throws Exception {
        drawRect(100, 100, 200, 160);
        // The id is kept to prove that redo restores the same node, not a new one.
        String id = rects().get(0).getId();
        push(KeyCode.CONTROL, KeyCode.Z);
        assertEquals(0, rects().size());
        push(KeyCode.CONTROL, KeyCode.Y);
        assertEquals(List.of(id), rects().stream().map(Node::getId).collect(Collectors.toList()));
    }

    @Test
    void playsFromThePopupAnimatingAndCapturingUntilStopped() throws Exception {
        double[] places = twoSlidesWithAMovedRect();
        popup("Play");
        assertTrue(animatesTo(places));
        // After Stop the rect must stay at the second place across 3 s of polling, so playback
        // neither loops nor restarts.
        popup("Stop");
        sleep(1500);
        assertEquals(places[1], rectX(), 0.5);
        sleep(1500);
        assertEquals(places[1], rectX(), 0.5);
        // nanoTime makes the file name unique across runs in the shared root directory.
        File video = new File(rootDir(), "slides" + System.nanoTime() + ".mp4");
        CompletableFuture<Boolean> exported = new CompletableFuture<>();
        // Runs later on the FX thread so that this thread keeps control and can click a dialog
        // that the export may show.
        fxLater(() -> exported.complete(container().exportVideo(video)));
        waitUntil(() -> exported.isDone() || lookup(".dialog").tryQuery().isPresent());
        if (!exported.isDone()) {
            clickOn(dialogButton("OK"));
        }
        // getNow(false) counts an export that has not finished as a failure.
        assertTrue(exported.getNow(false), "frames were captured for the export");
        assertTrue(video.length() > 0);
    }

    @Test
    void doubleClickOnAThumbnailPlaysFromThatSlideToTheNext() throws Exception {
        double[] places = twoSlidesWithAMovedRect();
        addSlide();
        // The third slide moves the rect down only, so the check on x cannot tell slides two and
        // three apart. The check on the current slide below does that.
        drag(lookup((AnchorCircle c) -> c.isVisible()).<Node>query(), MouseButton.PRIMARY).dropBy(0, 100);
        doubleClickOn(thumbnails().get(0));
        assertTrue(animatesTo(places));
        waitUntil(() -> Math.abs(rectX() - places[1]) < 0.5);
        sleep(1500);
        assertEquals(places[1], rectX(), 0.5);
        // Playing from a thumbnail stops on the next slide and leaves it selected.
        assertEquals(thumbnails().get(1), current());
    }

    @Test
    void aTextsSizeGrowsOnTheWayToTheNextSlide() throws Exception {
        EditButton edit = lookup("#editButton").query();
        fx(() -> edit.getSizeSlider().setValue(6));
        clickOn("#textButton").clickOn(lookup("#canvasGo").<Node>query());
        // A one-second slide keeps the 8 s polling window well past the transition.
        fx(() -> container().setDuration(1));
        addSlide();
        // The new slide gets a different size, so playback has to pass through sizes between the
        // two.
        fx(() -> edit.getSizeSlider().setValue(10));
        doubleClickOn(thumbnails().get(0));
        boolean between = false;
        // Polls every 20 ms for up to 8 s for a font size strictly between 24 and 40, which is a
        // size reached on the way between the slides.
        for (long end = System.currentTimeMillis() + 8000; !between && System.currentTimeMillis() < end; sleep(20)) {
            double size = fx(() -> ((Text) lookup((DraggableText t) -> true).<DraggableText>query().getNode()).getFont().getSize());
            between = size > 24 && size < 40;
        }
        assertTrue(between);
    }

    @Test
    void recordsAVoiceWhileTheRecordButtonIsHeld() throws Exception {
        openPopup();
        // Presses the button and holds it for 1.5 s, so the recording runs only while the button
        // is held.
        moveTo(popupButton("Hold to record"));
        press(MouseButton.PRIMARY);
        sleep(1500);
        release(MouseButton.PRIMARY);
        waitUntil(() -> toasts.stream().anyMatch(t -> t.startsWith("Recorded ")));
        String name = current().getVoiceFile(false);
        File wav = new File(rootDir(), name);
        assertTrue(name.endsWith(".wav") && wav.isFile());
        AudioFileFormat format = AudioSystem.getAudioFileFormat(wav);
        // frameLength divided by frameRate gives the length in seconds as a float. For example,
        // 24000 frames at 16000 Hz gives 1.5, which rounds to 2. The value is never below 1.
        int seconds = Math.max(1, Math.round(format.getFrameLength() / format.getFormat().getFrameRate()));
        // Longer than 1.2 s proves the recording covered most of the hold.
        assertTrue(format.getFrameLength() / format.getFormat().getFrameRate() > 1.2);
        assertEquals(Integer.valueOf(seconds), current().getDuration());
        assertTrue(toasts.contains("Recorded " + seconds + " seconds"), toasts.toString());
    }

    @Test
    void addsASoundFromALocalWavFile() throws Exception {
        File wav = wav(3);
        // A one-element array carries the copied file out of the FX lambda.
        File[] copy = new File[1];
        SlideView slide = current();
        fx(() -> {
            copy[0] = ImageDownloader.importFile(wav);
            container().setAudio(copy[0]);
        });
        // The slide's duration follows the sound's length: a 3 s wav gives 3.
        waitUntil(() -> Integer.valueOf(3).equals(slide.getDuration()));
        // The imported copy keeps the name but lands in the app's root directory, with the same
        // bytes.
        assertEquals(new File(rootDir(), wav.getName()), copy[0]);
        assertArrayEquals(Files.readAllBytes(wav.toPath()), Files.readAllBytes(copy[0].toPath()));
        assertEquals(wav.getName(), slide.getVoiceFile(false));
        waitUntil(() -> toasts.contains(wav.getName() + " uploaded"));
    }

    // --- rules ---

    @Test
    void theOnlySlideCannotBeDeleted() throws Exception {
        SlideView only = thumbnails().get(0);
        popup("Delete slide");
        doubleClickOn(only, MouseButton.SECONDARY);
        assertEquals(List.of(only), thumbnails());
    }

    @Test
    void redoOnlyBringsBackWhatTheLastUndoTookAway() throws Exception {
        drawRect(100, 100, 200, 160);
        push(KeyCode.CONTROL, KeyCode.Y);
        assertEquals(1, rects().size());
        push(KeyCode.CONTROL, KeyCode.Z);
        drawRect(300, 100, 400, 160);
        push(KeyCode.CONTROL, KeyCode.Y);
        assertEquals(1, rects().size());
    }

    @Test
    void aStopWhileIdleLeavesTheNextPlayAlone() throws Exception {
        double[] places = twoSlidesWithAMovedRect();
        popup("Stop");
        doubleClickOn(thumbnails().get(0));
        assertTrue(animatesTo(places));
    }

    @Test
    void aVoiceMissingHereIsFetchedWhenItsSlidePlaysAndUploadsNeedASession() throws Exception {
        File wav = wav(1);
        fx(() -> container().setAudio(ImageDownloader.importFile(wav)));
        waitUntil(() -> toasts.contains(wav.getName() + " uploaded"));
        File local = new File(rootDir(), wav.getName());
        // Removing the local copy forces the next playback to fetch the voice from the server.
        assertTrue(local.delete());
        doubleClickOn(thumbnails().get(0));
        waitUntil(local::isFile);
        assertArrayEquals(Files.readAllBytes(wav.toPath()), Files.readAllBytes(local.toPath()));
        CompletableFuture<Object> out = new CompletableFuture<>();
        AnimationApi.getInstance().logout(out::complete);
        out.get(15, TimeUnit.SECONDS);
        File other = wav(1);
        // From here the session is closed, so the finally block signs in again and reopens the
        // editor for the tests that follow.
        try {
            fx(() -> container().setAudio(ImageDownloader.importFile(other)));
            // Uploading without a session raises this toast and switches to the login view.
            waitUntil(() -> toasts.contains("Please sign in"));
            assertEquals(app().retrieveView(AnimationApplication.LOGIN_VIEW).get(), app().getView());
        } finally {
            signIn(false);
            fx(() -> app().switchView(AnimationApplication.CREATE_VIEW));
        }
    }

    // --- helpers ---

    private static SlideContainer container() {
        return PrimaryPresenter.SLIDE_CONTAINER;
    }

    private List<SlideView> thumbnails() throws Exception {
        HBox box = lookup("#slideContainer").query();
        // Each child of the strip is cast to SlideView, read on the FX thread, and listed in
        // display order.
        return fx(() -> box.getChildren().stream().map(n -> (SlideView) n).collect(Collectors.toList()));
    }

    // The slide with the green border
    private SlideView current() throws Exception {
        // Returns null when no thumbnail has a green border.
        return thumbnails().stream().filter(s -> s.getStyle().contains("green")).findFirst().orElse(null);
    }

    private static List<RectShape> rects() throws Exception {
        return fx(() -> PrimaryPresenter.THE_CANVAS.getChildren().stream().filter(n -> n instanceof RectShape)
                .map(n -> (RectShape) n).collect(Collectors.toList()));
    }

    private static double rectX() {
        return rect().getX();
    }

    private static double rectY() {
        return rect().getY();
    }

    /**
     * The first RectShape on the canvas, as its Rectangle. Checked exceptions are wrapped so
     * callers inside polling lambdas need no throws. An empty canvas makes get(0) throw, which
     * also surfaces as IllegalStateException.
     */
    private static Rectangle rect() {
        try {
            return (Rectangle) rects().get(0).getNode();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void openPopup() throws Exception {
        // The popup opens from the app bar's first action item. The wait lets it finish showing
        // before any of its buttons is looked up.
        clickOn((Node) app().getAppBar().getActionItems().get(0));
        waitUntil(() -> lookup(".side-popup-view").query().isVisible());
    }

    private Button popupButton(String text) {
        return from(lookup(".side-popup-view").queryAll()).lookup((Button b) -> text.equals(b.getText())).query();
    }

    private void popup(String button) throws Exception {
        openPopup();
        clickOn(popupButton(button));
    }

    /**
     * Matches a button either by its own text or by the text of a Label used as its graphic, which
     * is how the arrow buttons are found.
     */
    private Button dialogButton(String text) {
        return from(lookup(".dialog").queryAll()).lookup((Button b) -> text.equals(b.getText())
                || b.getGraphic() instanceof Label && text.equals(((Label) b.getGraphic()).getText())).query();
    }

    private ImageView dialogImage() {
        // The preview is the dialog's ImageView that sits directly in an HBox.
        return from(lookup(".dialog").queryAll()).lookup((ImageView iv) -> iv.getParent() instanceof HBox).query();
    }

    // A new slide, as the popup's add button makes it (its dialog is tried in its own test), lasting 1 s
    private static void addSlide() throws Exception {
        fx(() -> {
            container().addSlide();
            container().setDuration(1);
        });
    }

    private void drawRect(double x1, double y1, double x2, double y2) throws Exception {
        clickOn("#rectButton");
        // Canvas bounds in screen coordinates, so x1..y2 are offsets from the canvas's top-left.
        // For example, (100,100)-(200,160) draws a 100 by 60 rect.
        Bounds b = lookup("#canvasGo").query().localToScreen(lookup("#canvasGo").query().getLayoutBounds());
        drag(new Point2D(b.getMinX() + x1, b.getMinY() + y1), MouseButton.PRIMARY)
                .dropTo(new Point2D(b.getMinX() + x2, b.getMinY() + y2));
    }

    // A rect drawn on slide 1 and moved on slide 2: its x on slide 1 and on slide 2
    private double[] twoSlidesWithAMovedRect() throws Exception {
        drawRect(100, 100, 200, 160);
        fx(() -> container().setDuration(1));
        double from = rectX();
        addSlide();
        // Dragging the visible anchor 300 px right on the second slide moves the rect only there.
        // The assert then requires more than 200 px of travel, so the animatesTo margins have
        // room.
        drag(lookup((AnchorCircle c) -> c.isVisible()).<Node>query(), MouseButton.PRIMARY).dropBy(300, 0);
        double to = rectX();
        assertTrue(to > from + 200);
        return new double[] {from, to};
    }

    // Waits until the rect reaches the second place, true when it was seen on the way there
    private boolean animatesTo(double[] places) throws Exception {
        // Polls every 30 ms for up to 10 s. With places {100, 400}, an x of 250 counts as between.
        // Reaching within 0.5 px of 400 without ever being more than 5 px inside both ends returns
        // false, because the rect jumped. A timeout also returns false.
        boolean between = false;
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            double x = rectX();
            between |= x > places[0] + 5 && x < places[1] - 5;
            if (Math.abs(x - places[1]) < 0.5) {
                return between;
            }
            sleep(30);
        }
        return false;
    }

    private static File wav(int seconds) throws Exception {
        // 16 kHz, 16-bit, mono, signed, little-endian: 2 bytes per frame, so 3 s is 96000 bytes
        // and 48000 frames.
        AudioFormat format = new AudioFormat(16000f, 16, 1, true, false);
        // A fresh temp directory plus nanoTime gives each call its own file name, so two imports
        // never collide.
        File wav = new File(Files.createTempDirectory("sound").toFile(), "sound" + System.nanoTime() + ".wav");
        byte[] silence = new byte[16000 * 2 * seconds];
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), format, 16000 * seconds),
                AudioFileFormat.Type.WAVE, wav);
        return wav;
    }
}
