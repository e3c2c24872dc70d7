/*
 * Drives the drawing screen end to end through robot clicks, drags, key presses and lookups, then
 * checks the shapes on the shared static canvas, the style controls and the saved slide data.
 * Before each test, freshCanvas puts the create view back to a known start: no drawables, no
 * toggles on, blue stroke of size 2 and unit zoom. Helpers turn points on the drawing overlay into
 * screen points, draw a shape with a tool button and a drag, and read it back as the last
 * DraggableShape child of the canvas. Handles are found by anchor name, so moves, rotations and
 * bindings act on the same points the user would grab.
 */
package com.jalderel.animation.views;

import static com.jalderel.animation.views.PrimaryPresenter.PRIMARY_PRESENTER;
import static com.jalderel.animation.views.PrimaryPresenter.SLIDE_CONTAINER;
import static com.jalderel.animation.views.PrimaryPresenter.THE_CANVAS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anchor.AnchorCircle;
import app.canvas.Drawable;
import app.paint.draggable.DraggableComposition;
import app.paint.draggable.DraggableShape;

import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.AppTestBase;
import com.jalderel.animation.paint.dto.AnchorBindDto;
import com.jalderel.animation.paint.dto.DraggableCompositionDto;
import com.jalderel.animation.paint.dto.DraggableLineDto;
import com.jalderel.animation.paint.dto.XYDto;
import com.jalderel.animation.slide.SlideView;
import com.jalderel.animation.views.primary.EditButton;

import i18n.BundleLoader;

import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.VerticalDirection;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Line;
import javafx.scene.shape.Path;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The tests share the static canvas, slide container and presenter, so each one depends on
 * freshCanvas clearing what the one before it left behind.
 */
class DrawingTest extends AppTestBase {

    /**
     * Loaded once so that button labels, dialog texts and toasts are matched by key in whatever
     * language the bundle loader picks.
     */
    private static final ResourceBundle RES = BundleLoader.getBundle();

    /**
     * ResourceBundle.getString throws MissingResourceException for an unknown key, so a renamed
     * key fails the test at the lookup.
     */
    private static String t(String key) {
        return RES.getString(key);
    }

    @BeforeEach
    void freshCanvas() throws Exception {
        // Empty arrays make the robot let go of every mouse button and key still held, such as a
        // Shift left down by a failed select.
        release(new MouseButton[0]).release(new KeyCode[0]);
        fx(() -> app().switchView(AnimationApplication.CREATE_VIEW));
        fx(() -> {
            // Only Drawable nodes are taken away; other canvas children, such as the alignment
            // guide lines, stay.
            THE_CANVAS.getChildren().removeIf(n -> n instanceof Drawable);
            // Switches off every mode toggle (record path, stick, multi-select and the like), so
            // no mode carries over into the next test.
            lookup(".toggle-button").queryAll().forEach(t -> ((ToggleButton) t).setSelected(false));
            // Blue, stroke and size 2 are the defaults that later assertions compare against, e.g.
            // shape a's blue stroke.
            edit().getColorPicker().setValue(Color.BLUE);
            edit().getStrokeRadio().setSelected(true);
            edit().getSizeSlider().setValue(2);
            // Zoom is reset here because the shift-scroll test changes the scale.
            THE_CANVAS.setScaleX(1);
            THE_CANVAS.setScaleY(1);
        });
    }

    @Test
    void drawsEachKindFromItsToolInTheChosenStyle() throws Exception {
        fx(() -> edit().getColorPicker().setValue(Color.RED));
        clickOn(t("button.fillRadio.text"));
        fx(() -> edit().getSizeSlider().setValue(6));
        // The drag from (50,50) to (150,110) gives a 100 by 60 rectangle, allowing 2 pixels of
        // slack.
        Rectangle rect = (Rectangle) draw("#rectButton", 50, 50, 150, 110).getNode();
        assertEquals(Color.RED, rect.getFill());
        assertEquals(100, rect.getWidth(), 2);
        assertEquals(60, rect.getHeight(), 2);
        // The rectangle's left edge on screen must match the screen point of the drag's start, so
        // nothing is offset.
        assertEquals(canvas(50, 50).getX(), rect.localToScreen(rect.getBoundsInLocal()).getMinX(), 5);

        clickOn(t("button.strokeRadio.text"));
        // The 100-pixel-wide drag gives radiusX 50; style carries over: still red, now stroke,
        // width 6.
        Ellipse ellipse = (Ellipse) draw("#ovlButton", 200, 50, 300, 150).getNode();
        assertEquals(Color.RED, ellipse.getStroke());
        assertEquals(6, ellipse.getStrokeWidth());
        assertEquals(50, ellipse.getRadiusX(), 2);
        Line line = (Line) draw("#lineButton", 50, 200, 250, 200).getNode();
        assertEquals(200, line.getEndX() - line.getStartX(), 2);
        assertEquals(Color.RED, line.getStroke());
        Path path = (Path) draw("#pencButton", 300, 200, 400, 260).getNode();
        // A freehand stroke must record more than its start and end points.
        assertTrue(path.getElements().size() > 2);
        assertEquals(6, path.getStrokeWidth());

        clickOn("#textButton");
        // The text tool puts a node where the user clicks, filled in the current colour.
        clickOn(canvas(450, 100));
        Text text = (Text) newest().getNode();
        assertEquals(Color.RED, text.getFill());
        doubleClickOn(text);
        write("Hello").type(KeyCode.ENTER);
        assertEquals("Hello", text.getText());
        assertEquals(24, text.getFont().getSize()); // the size slider's 6, kept after the edit
        // Rectangle, ellipse, line, pencil path and text.
        assertEquals(5, shapes().size());
    }

    @Test
    void selectsByClickShiftAndMultiSelectThenRestylesAndEchoes() throws Exception {
        DraggableShape a = draw("#rectButton", 50, 50, 150, 150);
        DraggableShape b = draw("#ovlButton", 250, 50, 350, 150);
        DraggableShape c = draw("#rectButton", 450, 50, 550, 150);
        fx(() -> edit().getColorPicker().setValue(Color.ORANGE));
        clickOn(t("button.fillRadio.text"));
        fx(() -> edit().getSizeSlider().setValue(9));
        // c is the shape drawn last and is still selected, so the style change goes to c alone and
        // a keeps its blue stroke.
        assertEquals(Color.ORANGE, ((Rectangle) c.getNode()).getFill());
        assertEquals(9, c.getStrokeWidth());
        assertEquals(Color.BLUE, ((Rectangle) a.getNode()).getStroke());

        select(a, false);
        assertTrue(a.isActive());
        assertFalse(b.isActive() || c.isActive());
        // Selecting a shape copies its colour, fill or stroke mode and size back into the edit
        // controls.
        assertEquals(Color.BLUE, edit().getColorPicker().getValue());
        assertTrue(edit().getStrokeRadio().isSelected());
        assertEquals(2, edit().getSizeSlider().getValue());
        select(c, true);
        assertTrue(a.isActive() && c.isActive());
        // After shift-adding c, the controls show c's orange fill and size 9.
        assertEquals(Color.ORANGE, edit().getColorPicker().getValue());
        assertTrue(edit().getFillRadio().isSelected());
        assertEquals(9, edit().getSizeSlider().getValue());
        // With multi-select on, a plain click adds b to the selection instead of replacing it.
        clickOn(t("button.multiSelect.text"));
        select(b, false);
        assertTrue(a.isActive() && b.isActive() && c.isActive());
        clickOn(t("button.multiSelect.text"));
        // With multi-select off again, a plain click on a drops b and c.
        select(a, false);
        assertFalse(b.isActive() || c.isActive());
    }

    @Test
    void movesByTheHandleWithTheGuideAndRecordsThePath() throws Exception {
        DraggableShape a = draw("#rectButton", 50, 50, 150, 150);
        DraggableShape b = draw("#rectButton", 300, 300, 400, 360);
        clickOn(t("button.recordPath.text"));
        Point2D aCenter = screen(handle(a, "CENTER"));
        Point2D from = screen(handle(b, "CENTER"));
        // Keeps the button held while b's centre moves 80 pixels right and level with a's centre,
        // so the horizontal guide can be checked mid-drag.
        drag(from, MouseButton.PRIMARY).moveTo(new Point2D(from.getX() + 80, aCenter.getY()));
        // A visible level line that is not a single point is the guide shown while the two centres
        // line up.
        assertTrue(fx(() -> THE_CANVAS.getChildren().stream().anyMatch(n -> n instanceof Line && n.isVisible()
                && ((Line) n).getStartY() == ((Line) n).getEndY() && ((Line) n).getEndX() != ((Line) n).getStartX())));
        release(MouseButton.PRIMARY);
        // Releasing the mouse hides the guides.
        assertFalse(THE_CANVAS.getChildren().stream().anyMatch(n -> n instanceof Line && n.isVisible()));
        XYDto center = b.toDto().findCenterXYDto();
        assertEquals(a.toDto().findCenterXYDto().getY(), center.getY(), 1);
        // b's centre starts at overlay x 350; 350 + 80 = 430 once the overlay offset is taken
        // away.
        assertEquals(430, center.getX() - offsetX(), 3);
        List<XYDto> paths = b.toDto().getPaths();
        // With record path on, the single drag stores one point, equal to the final centre.
        assertEquals(1, paths.size());
        assertEquals(center.getX(), paths.get(0).getX());
        assertEquals(center.getY(), paths.get(0).getY());
    }

    @Test
    void rotatesBothWaysThroughTheAngleDialogAndRecordsTheRotation() throws Exception {
        DraggableShape line = draw("#lineButton", 100, 300, 300, 300);
        clickOn(t("button.recordRotate.text"));
        // The line from x 100 to x 300 (length 200) turned 90 degrees clockwise stands vertical
        // with endY - startY = 200 and rotate 90.
        rotate(line, "button.rotateModel.clockwise", "90");
        DraggableLineDto dto = (DraggableLineDto) line.toDto();
        assertEquals(dto.getStartX(), dto.getEndX(), 0.5);
        assertEquals(200, dto.getEndY() - dto.getStartY(), 0.5);
        assertEquals(90, dto.getRotate());
        // A further 180 degrees anticlockwise flips it: endY - startY = -200 and rotate 90 - 180 =
        // -90.
        rotate(line, "button.rotateModel.anticlockwise", "180");
        dto = (DraggableLineDto) line.toDto();
        assertEquals(-200, dto.getEndY() - dto.getStartY(), 0.5);
        assertEquals(-90, dto.getRotate());
    }

    @Test
    void anEmptyOrNonNumericAngleShowsTheInvalidMessageAndRotatesNothing() throws Exception {
        DraggableShape rect = draw("#rectButton", 100, 100, 300, 150);
        mode("button.rotateModel.clockwise");
        clickOn(screen(handle(rect, "CENTER")));
        // Starting with the angle field still empty shows the invalid message and leaves the
        // dialog open.
        clickOn(t("button.rotate.start"));
        assertEquals(t("button.rotate.invalid"), lookup(".dialog .label").<Label>query().getText());
        clickOn(lookup(".dialog .text-field").<TextField>query()).write("abc");
        clickOn(t("button.rotate.start"));
        assertEquals(t("button.rotate.invalid"), lookup(".dialog .label").<Label>query().getText());
        // The cancel label comes from the export dialog's key.
        clickOn(t("dialog.export.cancelbutton"));
        assertTrue(lookup(".dialog").queryAll().isEmpty());
        // No transform, the width still 300 - 100 = 200 and rotate 0 show the rejected input
        // changed nothing.
        assertTrue(rect.getNode().getTransforms().isEmpty());
        assertEquals(200, ((Rectangle) rect.getNode()).getWidth(), 0.5);
        assertEquals(0, rect.toDto().getRotate());
    }

    @Test
    void aStuckLineEndFollowsTheShapeAndTheBindingIsKept() throws Exception {
        DraggableShape rect = draw("#rectButton", 50, 50, 150, 150);
        DraggableShape line = draw("#lineButton", 300, 300, 400, 300);
        clickOn(t("button.stickToggle.text"));
        // In stick mode, dropping the line's END handle on the rectangle's CENTER handle records
        // an anchor binding.
        drag(screen(handle(line, "END")), MouseButton.PRIMARY).moveTo(screen(handle(rect, "CENTER")))
                .release(MouseButton.PRIMARY);
        assertTrue(SLIDE_CONTAINER.getAnchorBindings()
                .contains(new AnchorBindDto(line.getId(), "END", rect.getId(), "CENTER")));
        select(rect, false);
        Point2D from = screen(handle(rect, "CENTER"));
        // Moving the rectangle by (100, 60) must pull the bound line end to its new centre.
        drag(from, MouseButton.PRIMARY).moveTo(from.add(100, 60)).release(MouseButton.PRIMARY);
        XYDto center = rect.toDto().findCenterXYDto();
        DraggableLineDto dto = (DraggableLineDto) line.toDto();
        assertEquals(center.getX(), dto.getEndX(), 0.5);
        assertEquals(center.getY(), dto.getEndY(), 0.5);
        // The centre starts at overlay x 100, so it ends at 100 + 100.
        assertEquals(100 + 100, center.getX() - offsetX(), 3);
    }

    @Test
    void deletesWithTheEraserAndBySecondaryDoubleClickOnTheHandle() throws Exception {
        DraggableShape a = draw("#rectButton", 50, 50, 150, 150);
        DraggableShape b = draw("#ovlButton", 250, 50, 350, 150);
        // The eraser removes the selected shape, here b, the one drawn last.
        clickOn("#deletButton");
        assertEquals(List.of(a), shapes());
        select(a, false);
        // A secondary double-click on a selected shape's centre handle deletes it.
        doubleClickOn(screen(handle(a, "CENTER")), MouseButton.SECONDARY);
        assertTrue(shapes().isEmpty());
    }

    @Test
    void groupsHidesShowsAndSendsToBack() throws Exception {
        // Grouping with nothing selected shows a toast and creates nothing.
        clickOn(bar("button.groupButton.tooltip"));
        assertEquals(t("draggable.composition.exception.notselected"), lookup(".toast").<Label>query().getText());
        DraggableShape a = draw("#rectButton", 50, 50, 150, 150);
        DraggableShape b = draw("#ovlButton", 250, 50, 350, 150);
        // b is still selected from drawing and a is shift-clicked in, so the group holds both.
        DraggableComposition group = group(a);
        assertEquals(1, shapes().size());
        assertTrue(group.getContentChildren().containsAll(List.of(a, b)));
        select(a, false);
        // A click on a member selects its group and that member, but no other member.
        assertTrue(group.isActive() && a.isActive() && !b.isActive());
        // Hide and show act on the selected member alone, not on the whole group.
        clickOn(bar("button.hideButton.tooltip"));
        assertFalse(a.isVisible());
        assertTrue(b.isVisible() && group.isVisible());
        clickOn(bar("button.showButton.tooltip"));
        assertTrue(a.isVisible());
        DraggableShape top = (DraggableShape) group.getContentChildren().get(1);
        select(top, false);
        clickOn(bar("button.toBackButton.tooltip"));
        // To back moves the selected child from index 1 to index 0.
        assertEquals(top, group.getContentChildren().get(0));
        SlideView slide = (SlideView) lookup("#slideContainer").queryAs(Pane.class).getChildren().get(0);
        // The slide's saved data must follow the new order of the group's children.
        assertEquals(top.getId(), ((DraggableCompositionDto) slide.getSlide().getChildren().get(0)).getChildren().get(0).getId());
    }

    @Test
    void theEraserTakesTheSelectedShapeOutOfAGroupInsideAGroup() throws Exception {
        DraggableShape a = draw("#rectButton", 50, 50, 150, 150);
        DraggableShape b = draw("#ovlButton", 250, 50, 350, 150);
        DraggableComposition inner = group(a);
        DraggableShape c = draw("#rectButton", 450, 50, 550, 150);
        // Shift-clicking a selects the inner group and, with c still selected, wraps both in an
        // outer group.
        DraggableComposition outer = group(a);
        select(a, false);
        clickOn("#deletButton");
        // The eraser takes a out of the inner group alone and keeps both groups.
        assertEquals(List.of(b), inner.getContentChildren());
        assertTrue(outer.getContentChildren().containsAll(List.of(inner, c)));
    }

    @Test
    void aClickSelectsAGroupedShapeWhereItsPathHasCarriedIt() throws Exception {
        DraggableShape a = draw("#rectButton", 50, 50, 150, 150);
        DraggableShape b = draw("#ovlButton", 600, 50, 700, 150);
        DraggableComposition group = group(a);
        // A click on empty canvas clears the selection first.
        clickOn(canvas(400, 400));
        fx(() -> a.getNode().setTranslateX(200)); // as a path transition moves it
        // select clicks through localToScreen, which counts the translation, so it aims where a
        // now shows.
        select(a, false);
        assertTrue(group.isActive() && a.isActive());
    }

    @Test
    void paintsTheBackgroundAndResetsAStrokeToItsPathStart() throws Exception {
        fx(() -> edit().getColorPicker().setValue(Color.RED));
        clickOn(bar("button.backgroundButton.tooltip"));
        // The background takes the picked colour as a style string in hex form.
        assertTrue(THE_CANVAS.getStyle().contains("#ff0000"));
        DraggableShape stroke = draw("#pencButton", 50, 50, 150, 90);
        clickOn(t("button.recordPath.text"));
        Point2D from = screen(handle(stroke, "CENTER"));
        drag(from, MouseButton.PRIMARY).moveTo(from.add(60, 0)).release(MouseButton.PRIMARY);
        XYDto first = stroke.toDto().findCenterXYDto();
        drag(from.add(60, 0), MouseButton.PRIMARY).moveTo(from.add(120, 40)).release(MouseButton.PRIMARY);
        assertNotEquals(first.getX(), stroke.toDto().findCenterXYDto().getX());
        clickOn(bar("button.resetButton.tooltip"));
        // Reset rebuilds the shapes, so the stroke is found again by id instead of reusing the old
        // object.
        DraggableShape reset = shapes().stream().filter(s -> s.getId().equals(stroke.getId())).findFirst().get();
        // Reset returns the stroke to where its first recorded move left it and clears its
        // recorded path.
        assertEquals(first.getX(), reset.toDto().findCenterXYDto().getX(), 0.5);
        assertEquals(first.getY(), reset.toDto().findCenterXYDto().getY(), 0.5);
        assertTrue(reset.toDto().getPaths().isEmpty());
        // the reloaded slide keeps the alignment guides on the canvas
        assertEquals(2, THE_CANVAS.getChildren().filtered(n -> n instanceof Line).size());
    }

    @Test
    void copiesAndPastesTenPixelsOffWithCtrlCAndCtrlV() throws Exception {
        DraggableShape rect = draw("#rectButton", 50, 50, 150, 110);
        // The rectangle drawn last is the selected one that gets copied.
        push(KeyCode.CONTROL, KeyCode.C);
        push(KeyCode.CONTROL, KeyCode.V);
        assertEquals(2, shapes().size());
        DraggableShape copy = newest();
        assertNotEquals(rect.getId(), copy.getId());
        // The pasted copy gets a new id and sits 10 pixels right of and below the original.
        assertEquals(rect.toDto().findCenterXYDto().getX() + 10, copy.toDto().findCenterXYDto().getX());
        assertEquals(rect.toDto().findCenterXYDto().getY() + 10, copy.toDto().findCenterXYDto().getY());
        assertEquals(100, ((Rectangle) copy.getNode()).getWidth(), 0.5);
    }

    @Test
    void zoomsWithShiftScrollAndResetsWithSecondaryDoubleClick() throws Exception {
        moveTo(canvas(400, 300));
        // Shift held while scrolling zooms instead of scrolling.
        press(KeyCode.SHIFT).scroll(VerticalDirection.UP).release(KeyCode.SHIFT);
        assertNotEquals(1.0, THE_CANVAS.getScaleX());
        // A secondary double-click on the canvas resets both the zoom and the pan.
        doubleClickOn(canvas(400, 300), MouseButton.SECONDARY);
        assertEquals(1.0, THE_CANVAS.getScaleX());
        assertEquals(0.0, THE_CANVAS.getTranslateX());
    }

    private void rotate(DraggableShape shape, String modeKey, String angle) throws Exception {
        mode(modeKey);
        clickOn(screen(handle(shape, "CENTER")));
        clickOn(lookup(".dialog .text-field").<TextField>query()).write(angle);
        clickOn(t("button.rotate.start"));
        // Waits for the rotation's transforms to empty, i.e. until the turn is folded into the
        // shape's own coordinates, before the caller reads the DTO.
        waitUntil(() -> shape.getNode().getTransforms().isEmpty());
    }

    private void mode(String key) {
        // Opens the move-model menu, then picks the entry whose label matches the key.
        clickOn("#moveModel").clickOn(t(key));
    }

    private static AnchorCircle handle(Drawable shape, String type) {
        // Anchors are named by type, such as "CENTER" or "END".
        return (AnchorCircle) shape.getAnchor(type);
    }

    private static Point2D screen(AnchorCircle handle) {
        // The handle's centre in screen coordinates, the point a user would grab.
        return handle.localToScreen(handle.getCenterX(), handle.getCenterY());
    }

    /** Canvas x of the drawing overlay's left edge. */
    private double offsetX() {
        // Negating the viewport's minX gives the canvas x of the overlay's left edge, which tests
        // subtract to get back to overlay x.
        return -PRIMARY_PRESENTER.getScrollPane().getViewportBounds().getMinX();
    }

    private Button bar(String tooltipKey) {
        // Toolbar buttons show only icons, so each one is found by matching its tooltip text
        // against the key.
        return lookup(".button").match(b -> ((Button) b).getTooltip() != null
                && ((Button) b).getTooltip().getText().equals(t(tooltipKey))).query();
    }

    private static EditButton edit() {
        return (EditButton) THE_CANVAS.getScene().lookup("#editButton");
    }

    /** Screen point of a point on the drawing overlay. */
    private Point2D canvas(double x, double y) {
        // #canvasGo is the overlay the drag coordinates refer to.
        return lookup("#canvasGo").query().localToScreen(x, y);
    }

    private DraggableShape draw(String tool, double x1, double y1, double x2, double y2) throws Exception {
        clickOn(tool);
        // The drag must be released, or the shape is not finished.
        drag(canvas(x1, y1), MouseButton.PRIMARY).moveTo(canvas(x2, y2)).release(MouseButton.PRIMARY);
        // Relies on the new shape being appended last among the canvas children.
        return newest();
    }

    private static List<DraggableShape> shapes() {
        // Keeps the canvas order, so the last entry is the newest shape.
        return THE_CANVAS.getChildren().stream().filter(n -> n instanceof DraggableShape)
                .map(n -> (DraggableShape) n).collect(Collectors.toList());
    }

    private static DraggableShape newest() {
        List<DraggableShape> all = shapes();
        // On an empty canvas get(-1) throws IndexOutOfBoundsException.
        return all.get(all.size() - 1);
    }

    /** Shift-clicks the shape into the selection and groups what is selected. */
    private DraggableComposition group(DraggableShape shape) {
        select(shape, true);
        clickOn(bar("button.groupButton.tooltip"));
        // The new composition is expected to be appended last on the canvas.
        return (DraggableComposition) newest();
    }

    /** Clicks a quarter into the shape's box, off its handle. */
    private void select(DraggableShape shape, boolean shift) {
        Bounds b = shape.getNode().localToScreen(shape.getNode().getBoundsInLocal());
        // An empty array presses nothing for a plain click; release with none lets go of every
        // key, Shift included.
        press(shift ? new KeyCode[] {KeyCode.SHIFT} : new KeyCode[0])
                .clickOn(new Point2D(b.getMinX() + b.getWidth() / 4, b.getMinY() + b.getHeight() / 4))
                .release(new KeyCode[0]);
    }
}
