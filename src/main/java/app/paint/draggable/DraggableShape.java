/*
 * Abstract base for the items drawn on the slide canvas. Each item is an AnchorPane wrapping the
 * node returned by getNode(), with a centre handle. Dragging runs through dragTo and endDrag: the
 * pointer may snap to another shape's alignment point, and then the item either moves or, in a
 * rotate mode, records a pivot and asks for an angle. Moves, rotations, stroke and fill are
 * recorded in fields that saveTo and loadFrom exchange with a DraggableObjectDto, and
 * buildTransitions and animateTo turn a frame DTO into JavaFX animations. Static helpers rebuild a
 * slide's items from a SlideDto and animate between slides; each change is reported to the
 * CanvasController through onItemChanged.
 */
package app.paint.draggable;

import com.jalderel.animation.paint.dto.AnchorBindDto;
import com.jalderel.animation.paint.dto.DraggableCompositionDto;
import com.jalderel.animation.paint.dto.DraggableEllipseDto;
import com.jalderel.animation.paint.dto.DraggableFreeDrawDto;
import com.jalderel.animation.paint.dto.DraggableImageDto;
import com.jalderel.animation.paint.dto.DraggableLineDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.DraggableRectangleDto;
import com.jalderel.animation.paint.dto.DraggableTextDto;
import com.jalderel.animation.paint.dto.SlideDto;
import com.jalderel.animation.paint.dto.XYDto;
import com.jalderel.animation.slide.SlideView;
import com.jalderel.animation.views.PrimaryPresenter;
import com.gluonhq.charm.glisten.control.Dialog;

import anchor.Anchor;
import anchor.AnchorCircle;
import anchor.AnchorType;
import app.canvas.AnchorOwner;
import app.canvas.CanvasController;
import app.canvas.Drawable;
import i18n.BundleLoader;
import model.ActionType;
import model.MoveMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.FillTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.PathTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.StrokeTransition;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Shape;
import javafx.scene.text.Text;
import javafx.scene.transform.Rotate;
import javafx.util.Duration;
import javafx.util.Pair;

public abstract class DraggableShape extends AnchorPane implements AnchorOwner, Drawable {

    /**
     * Highlight state read by isActive and written by setHighlighted.
     */
    protected SimpleBooleanProperty selected = new SimpleBooleanProperty(false);
    
    /**
     * Node that delete removes from its parent; delete reads it without a null check, so it must
     * be set before delete runs.
     */
    protected DraggableShape linkedNode;
    
    /**
     * Handle at the shape's centre. Snapping moves it, rotateAnimated pivots around it, getAnchor
     * returns it for CENTER, and setScale sizes its radius.
     */
    protected AnchorCircle centerHandle;
    
    /**
     * Receives onItemChanged after every edit, and supplies the anchor bindings and connect.
     */
    protected CanvasController handler;
    
    /**
     * MOVE and SHEER make a drag move the item; any other mode makes a drag set the rotation
     * pivot.
     */
    protected MoveMode mode = MoveMode.MOVE;

    /**
     * Last drag position in parent coordinates, truncated to whole units. Null means the next
     * dragTo is the first event of a drag; endDrag sets it back to null on release.
     */
    private Point2D dragStart = null;

    /**
     * Centre in the wrapped node's local coordinates. alignToCenter converts it with
     * getNode().localToScene, and it is recorded as a path point.
     */
    protected SimpleDoubleProperty centerX = new SimpleDoubleProperty(0);

    protected SimpleDoubleProperty centerY = new SimpleDoubleProperty(0);

    /**
     * Pivot for rotation, in parent coordinates, taken from the last rotate-mode drag and saved as
     * pivotX and pivotY.
     */
    private XYDto pivot = new XYDto(0, 0);

    /**
     * Sum of the degrees rotated while rotation recording is on. saveTo writes it only for shapes
     * with no anchor binding.
     */
    private double rotationTotal = 0;

    /**
     * Centres recorded on each drag release while path recording is on; buildPathTransition
     * replays them.
     */
    private List<XYDto> recordedPath = new ArrayList<>();

    /**
     * Replaces the recorded objects with new ones instead of clearing them, so a list handed out
     * earlier is not emptied.
     */
    @Override
    public void resetRecordedMoves() {
        pivot = new XYDto(0, 0);
        rotationTotal = 0;
        recordedPath = new ArrayList<>();
    }

    @Override
    public void setHighlighted(boolean highlighted) {
        // Brings the item to the front so the highlighted item draws above its siblings.
        if (highlighted) { this.toFront(); }
        this.selected.set(highlighted);
    }

    /**
     * Empty hook for subclasses.
     */
    protected void onReady() { }

    @Override
    public void setMoveMode(MoveMode mode) {
        this.mode = mode;
    }

    /**
     * Static, so one value is shared by every shape. setScale writes it, and createByType applies
     * it to each node it creates.
     */
    protected static double scale = 1;

    /**
     * Source of the rotation dialog texts.
     */
    ResourceBundle bundle = BundleLoader.getBundle();

    /**
     * Snapping comes first. When a neighbour offers an alignment, the scene point is replaced by
     * the snapped one and the centre handle moves there, converted to parent coordinates.
     */
    @Override
    public final boolean dragTo(double sceneX, double sceneY) {
        Pair<Point2D, Anchor> pair = alignToNeighbors(sceneX, sceneY);
        Point2D point = pair.getKey();
        if (point != null) {
            sceneX = point.getX();
            sceneY = point.getY();
            Point2D localPoint = this.getParent().sceneToLocal(sceneX, sceneY);
            this.centerHandle.setCenterX(localPoint.getX());
            this.centerHandle.setCenterY(localPoint.getY());
        }
        // Moving mode works on deltas between successive events. The other modes only store the
        // pivot and report true.
        if (mode.equals(MoveMode.MOVE) || mode.equals(MoveMode.SHEER)) {
            Point2D stageCoord = new Point2D(sceneX, sceneY);
            Point2D nodeCoord = this.getParent().sceneToLocal(stageCoord);
            // Truncating to int makes each delta whole units, e.g. a start of (100, 50) and a
            // pointer at (107.8, 48.3) give a delta of (7, -2).
            int currentX = (int) nodeCoord.getX();
            int currentY = (int) nodeCoord.getY();
            if (dragStart != null) {
                int deltaX = currentX - (int) dragStart.getX();
                int deltaY = currentY - (int) dragStart.getY();
                // The move is refused when the item's bounds width plus deltaX, or its height plus
                // deltaY, exceeds the canvas preferred size; the subclass's canMoveBy can also
                // refuse it.
                if (this.getBoundsInParent().getWidth() + deltaX <= PrimaryPresenter.THE_CANVAS.getPrefWidth() && this.getBoundsInParent().getHeight() + deltaY <= PrimaryPresenter.THE_CANVAS.getPrefHeight()) {
                    if (this.canMoveBy(deltaX, deltaY, currentX, currentY, false)) {
                        this.moveBy(deltaX, deltaY, currentX, currentY, false);
                        // The start point advances only after a move succeeds, so a refused step's
                        // delta is added to the next attempt.
                        dragStart = new Point2D(currentX, currentY);
                        return true;
                    }
                }
            } else { //first click
                // The first event only fixes the start point and returns false; nothing moves yet.
                dragStart = new Point2D(currentX, currentY);
            }
            return false;
        }
        // Rotate modes keep the pointer in parent coordinates as the pivot that saveTo stores.
        Point2D nodeCoord = this.getParent().sceneToLocal(new Point2D(sceneX, sceneY));
        pivot.setX(nodeCoord.getX());
        pivot.setY(nodeCoord.getY());
        return true;
    }

    /**
     * The alignment guide is hidden on every call. A release in a moving mode ends the drag; a
     * release in a rotate mode opens the angle prompt; a non-release is reported as a size change.
     */
    @Override
    public void endDrag(boolean released) {
        PrimaryPresenter.PRIMARY_PRESENTER.hideAlign();
        if (released) {
            if (mode.equals(MoveMode.MOVE) || mode.equals(MoveMode.SHEER)) {
                dragStart = null;
                if (PrimaryPresenter.PRIMARY_PRESENTER.isRecordPath()) {
                    // The centre after the move becomes one path point, but only while path
                    // recording is on.
                    recordedPath.add(currentCenter());
                }
                this.onMoved();
                
                handler.onItemChanged(this.getId(), ActionType.PATH_MOVE);
            } else {
                this.promptRotation();
            }
        } else {
            handler.onItemChanged(this.getId(), ActionType.SIZE);
        }
    }

    /**
     * Empty hook run after a completed move, before the handler is notified.
     */
    protected void onMoved() { }

    /**
     * Builds a new XYDto on each call, so the entries recorded in recordedPath do not share one
     * object.
     */
    protected XYDto currentCenter() {
        return new XYDto(this.centerX.get(), this.centerY.get());
    }

    /**
     * True after applyStroke, false after applyFill. saveTo saves it as 1 or 0, and it picks which
     * colour buildTransitions animates.
     */
    private boolean strokeMode = false;

    private Paint paint = Color.BLUE;

    /**
     * Width last passed to applyStroke or applyFill; saved by saveTo.
     */
    private double strokeWidth = 1;

    /**
     * The paint and width are stored even when the node is not a Shape, so saveTo still records
     * them. Text nodes are left unstyled. Other shapes get a transparent fill so only the outline
     * shows.
     */
    @Override
    public void applyStroke(Paint value, double width) {
        strokeMode = true;
        paint = value;
        strokeWidth = width;
        if (this.getNode() instanceof Shape && !(this.getNode() instanceof Text)) {
            Shape shape = (Shape) this.getNode();
            shape.setStroke(value);
            shape.setStrokeWidth(width);
            shape.setFill(Color.TRANSPARENT);
        }
        
        this.toFront();
        
        handler.onItemChanged(this.getId(), ActionType.STROKE);
    }

    /**
     * Changes only the fill; the node's stroke and stroke width stay as they were.
     */
    @Override
    public void applyFill(Paint value, double width) {
        strokeMode = false;
        paint = value;
        strokeWidth = width;
        if (this.getNode() instanceof Shape && !(this.getNode() instanceof Text)) {
            Shape shape = (Shape) this.getNode();
            shape.setFill(value);
        }
        
        handler.onItemChanged(this.getId(), ActionType.FILL);
    }
    
    /**
     * The anchor argument is not used. The linked node is removed only when its parent is an
     * AnchorPane, but DELETE is reported either way.
     */
    @Override
    public void delete(Anchor anchor) {
        if (this.linkedNode.getParent() instanceof AnchorPane) {
            AnchorPane pane = (AnchorPane) this.linkedNode.getParent();
            pane.getChildren().remove(this.linkedNode);
        }
        
        handler.onItemChanged(this.getId(), ActionType.DELETE);
    }

    /**
     * The handle is reset to the centre first, because alignToNeighbors may have moved it during
     * the drag. The result is the neighbour's anchor, or null when no neighbour supplied one.
     */
    @Override
    public Anchor findNeighborAnchor(Object handle, double screenX, double screenY, double sceneX, double sceneY) {
    	this.centerHandle.setCenterX(this.centerX.get());
    	this.centerHandle.setCenterY(this.centerY.get());
        Pair<Point2D, Anchor> pair = alignToNeighbors(sceneX, sceneY);
    	return pair.getValue();
    }

	@Override
	public final void connect(String sourceId, AnchorType sourceType, String targetId, AnchorType targetType) {
		this.handler.connect(sourceId, sourceType, targetId, targetType);
	}

    // Snaps the point to the first other shape offering an alignment and draws the guide line.
    private Pair<Point2D, Anchor> alignToNeighbors(double initialSceneX, double initialSceneY) {
        // The search stops at the first other shape, in canvas child order, whose findAlignment
        // returns a pair.
        boolean shown = false;
        Anchor circle = null;
        Point2D returnPoint = null;
        for (Node node : PrimaryPresenter.THE_CANVAS.getChildren()) {
            if (!(node instanceof DraggableShape)) {
                continue;
            }
            DraggableShape dragObj = (DraggableShape) node;
            // Ids are compared with equals, so each shape on the canvas needs a non-null id.
            if (!dragObj.getId().equals(this.getId())) {
                Pair<XYDto, Anchor> align = dragObj.findAlignment(initialSceneX, initialSceneY);
                if (align != null) {
                    XYDto point = align.getKey();
                    // The anchor is kept even when the point is null, and the search then goes on
                    // to later shapes.
                    circle = align.getValue();
                    if (point == null) {
                        continue;
                    }
                    // An axis snaps only when the pointer is within one unit of the target. A
                    // value of 0 means the axis did not snap, so a target coordinate of exactly 0
                    // also keeps the pointer's coordinate.
                    double xd = 0;
                    double yd = 0;
                    if (isNear(initialSceneX, point.getX())) {
                        xd = point.getX();
                    }
                    if (isNear(initialSceneY, point.getY())) {
                        yd = point.getY();
                    }
                    shown = true;
                    PrimaryPresenter.PRIMARY_PRESENTER.alignDraw(initialSceneX, initialSceneY, point.getX(), point.getY());
                    
                    // e.g. pointer (200.4, 310) with target (200, 150): x snaps to 200 and y
                    // stays, giving (200, 310).
                    returnPoint = new Point2D(xd == 0 ? initialSceneX : xd, yd == 0 ? initialSceneY : yd);
                    break;
                }
            }
        }
        // With no alignment found, a guide left from an earlier event is hidden.
        if (!shown) {
            PrimaryPresenter.PRIMARY_PRESENTER.hideAlign();
        }
        return new Pair<Point2D, Anchor>(returnPoint, circle);
    }

    /**
     * Subclasses return the scene point to align with and an optional anchor, or null when nothing
     * lines up with (currentX, currentY).
     */
    abstract Pair<XYDto, Anchor> findAlignment(double currentX, double currentY);

    /**
     * The id is the name that animateIn and loadSlide match against DTO ids.
     */
    @Override
    public final String getName() {
        return this.getId();
    }

    /**
     * The node's local bounds are converted to screen coordinates, so clickPoint must be in screen
     * coordinates.
     */
    @Override
    public boolean handleClick(MouseEvent evt, Point2D clickPoint) {
        Bounds bound = this.getNode().getBoundsInLocal();
        bound = this.getNode().localToScreen(bound);
        return bound.contains(clickPoint);
    }

    @Override
    public final boolean isActive() {
        return selected.get();
    }

    /**
     * Does nothing in the moving modes. A result of 0 stands for no rotation: both the cancel path
     * and invalid input set it.
     */
    @Override
    public final void promptRotation() {
        if (mode.equals(MoveMode.MOVE) || mode.equals(MoveMode.SHEER)) {
            return;
        }
        boolean clockwise = true;
        String title = bundle.getString("button.rotateclockwise.angle");
        if (mode.equals(MoveMode.ROTATE_COCKWISE)) {
            clockwise = true;
        }
        // Anticlockwise mode switches the title and negates the angle later; every other rotate
        // mode rotates clockwise.
        if (mode.equals(MoveMode.ROTATE_UNCOCKWISE)) {
            title = bundle.getString("button.rotateanticlockwise.angle");
            clockwise = false;
        }
        final TextField angle = new TextField();
        final Dialog<Double> dialog = new Dialog<>();
        final Label message = new Label(title);
        message.setStyle("-fx-font-family: 'Microsoft YaHei'; -fx-font-size: 12pt");
        dialog.setTitle(message);
        dialog.setContent(angle);
        Button rotate = new Button(bundle.getString("button.rotate.start"));
        rotate.setOnAction(e -> {
                // Blank or unparsable text shows the invalid message and sets 0 without calling
                // hide, so the user can type again.
                if (angle.getText() == null || angle.getText().trim().equals("")) {
                    message.setText(bundle.getString("button.rotate.invalid"));
                    dialog.setResult(0.0);
                } else {
                    try {
                        double degrees = Double.parseDouble(angle.getText());
                        dialog.setResult(degrees);
                        dialog.hide();
                    } catch (NumberFormatException ex) {
                        message.setText(bundle.getString("button.rotate.invalid"));
                        dialog.setResult(0.0);
                    }
                }
        });
        Button cancelButton = new Button(bundle.getString("dialog.export.cancelbutton"));
        cancelButton.setOnAction(a -> {
           dialog.setResult(0.0);
           dialog.hide();
        });
        dialog.getButtons().addAll(rotate, cancelButton);
        // Puts the caret in the angle field as soon as the dialog appears.
        dialog.setOnShown(e -> {
                angle.requestFocus();
        });
        Optional<Double> result = dialog.showAndWait();
        // Only a non-zero number starts a rotation. A negative number turns the other way, e.g.
        // -30 in clockwise mode rotates by -30.
        if (result.isPresent() && result.get() != 0) {
            rotateAnimated(clockwise, result.get());
        }
    }
    
    /**
     * Each call adds another Rotate transform around the handle's current centre, so rotations
     * stack. The angle is truncated toward zero and negated for anticlockwise, e.g. 45.7
     * anticlockwise gives -45, animated from 0 over 0.1 s.
     */
    protected void rotateAnimated(boolean clockwise, double value) {
        Rotate r = new Rotate(0, this.centerHandle.getCenterX(), this.centerHandle.getCenterY());
        this.getNode().getTransforms().add(r);
        int angle = (int) value;
        if (!clockwise) {
            angle = -angle;
        }
        Timeline timeline = new Timeline(new KeyFrame(Duration.seconds(0.1), 
                new KeyValue(r.angleProperty(), angle)));
        // Effectively final copy of the angle for the lambda.
        int fAngle = angle;
        timeline.setCycleCount(1);
        timeline.setOnFinished(e -> {
            onRotated(fAngle, null);
        });
        
        timeline.play();
    }

    /**
     * The group argument is not used here. The total grows only while rotation recording is on,
     * but ROTATE is reported every time.
     */
    protected void onRotated(int fAngle, Group group) {
        if (PrimaryPresenter.PRIMARY_PRESENTER.isRecordRotate()) {
            rotationTotal += fAngle;
        }
        handler.onItemChanged(this.getId(), ActionType.ROTATE);
    }

    @Override
    public boolean isStrokeMode() {
        return this.strokeMode;
    }
    
    /**
     * Paints that are not plain colours, such as gradients, are reported as blue.
     */
    @Override
    public Color getColor() {
        if (paint instanceof Color) {
            return (Color) paint;
        }
        return Color.BLUE;
    }

    @Override
    public double getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    public MoveMode getMoveMode() {
        return mode;
    }

    /**
     * Paint is saved by its toString form, which loadFrom and restyle read back with
     * Paint.valueOf. A shape that appears in any anchor binding saves an empty path and no
     * rotation.
     */
    protected final void saveTo(DraggableObjectDto dto) {
        dto.setId(this.getId());
        dto.setStroke(this.strokeMode ? 1 : 0);
        dto.setPaint(this.paint.toString());
        dto.setWidth(this.strokeWidth);
        dto.setPivotX(this.pivot.getX());
        dto.setPivotY(this.pivot.getY());
        ArrayList<XYDto> dtoPath = new ArrayList<>();
        Set<AnchorBindDto> bindDto = this.handler.getAnchorBindings();
        if (!AnchorBindDto.isContainedId(bindDto, this.getId())) {
            dto.setRotate(rotationTotal);
            dtoPath.addAll(recordedPath);
        }
        dto.setPaths(dtoPath);
        dto.setPanelX(this.getLayoutX());
        dto.setPanelY(this.getLayoutY());
        dto.setCenterMeX(this.centerX.get());
        dto.setCenterMeY(this.centerY.get());
    }

    /**
     * The style is applied first, which notifies the handler, so the handler must already be set.
     * The recorded path is appended to, not replaced, so calling this twice duplicates the points.
     */
    protected final void loadFrom(DraggableObjectDto dgo) {
        if (dgo.getStroke() == 1) {
            this.applyStroke(Paint.valueOf(dgo.getPaint()), dgo.getWidth());
        } else {
            this.applyFill(Paint.valueOf(dgo.getPaint()), dgo.getWidth());
        }
        XYDto centerDto = dgo.findCenterXYDto();
        this.centerHandle.setCenterX(centerDto.getX());
        this.centerHandle.setCenterY(centerDto.getY());
        this.setLayoutX(dgo.getPanelX());
        this.setLayoutY(dgo.getPanelY());
        pivot.setX(dgo.getPivotX());
        pivot.setY(dgo.getPivotY());
        this.rotationTotal = dgo.getRotate();
        if (dgo.getPaths() != null) {
            recordedPath.addAll(dgo.getPaths());
        }
    }

    /**
     * Compares the frame DTO with the live state and returns ((key values, colour transitions),
     * (path transition, rotate timeline)); the path and rotate parts can be null.
     */
    protected Pair<Pair<List<KeyValue>, List<Transition>>, Pair<PathTransition, Timeline>> buildTransitions(DraggableObjectDto dto, Duration time) {
        List<KeyValue> keyValueList = new ArrayList<>();
        List<Transition> transitionList = new ArrayList<>();
        // Position key values are added only when the layout differs, so a shape already in place
        // adds none.
        if (dto.getPanelX() != this.getLayoutX() || dto.getPanelY() != this.getLayoutY()) {
            keyValueList.add(new KeyValue(this.layoutXProperty(), dto.getPanelX()));
            keyValueList.add(new KeyValue(this.layoutYProperty(), dto.getPanelY()));
        }
        if (this.getNode() instanceof Shape) {
            Shape shape = (Shape)this.getNode();
            if (shape.getStrokeWidth() != dto.getWidth()) {
                keyValueList.add(new KeyValue(shape.strokeWidthProperty(), dto.getWidth()));
            }
            
            // Colours are compared as strings in the same form saveTo writes. A transition is
            // built only when the current paint is a Color, and fill or stroke is chosen by the
            // current strokeMode.
            if (!this.strokeMode && shape.getFill() != null &&  !shape.getFill().toString().equals(dto.getPaint())) {
                if (shape.getFill() instanceof Color) {
                    FillTransition fill = new FillTransition(time, shape);
                    fill.setFromValue((Color) shape.getFill());
                    fill.setToValue(Color.valueOf(dto.getPaint()));
                    fill.setCycleCount(1);
                    transitionList.add(fill);
                }
            } else {
                if (this.strokeMode && shape.getStroke() != null && !shape.getStroke().toString().equals(dto.getPaint())) {
                    if (shape.getStroke() instanceof Color) {
                        StrokeTransition stroke = new StrokeTransition(time, shape);
                        stroke.setFromValue((Color) shape.getStroke());
                        stroke.setToValue(Color.valueOf(dto.getPaint()));
                        stroke.setCycleCount(1);
                        transitionList.add(stroke);
                    }
                }
            }
        }
        Timeline timeline = buildRotateTimeline(dto, time);
        PathTransition pathTransition = buildPathTransition(dto, time);
        return new Pair<Pair<List<KeyValue>, List<Transition>>,Pair<PathTransition, Timeline>>(new Pair<>(keyValueList, transitionList), new Pair<>(pathTransition, timeline));
    }

    /**
     * Returns null when the frame has no path, or when every point equals the current centre. e.g.
     * centre (50, 50) with points [(50, 50), (80, 60)] gives the path M(50,50) L(50,50) L(80,60).
     */
    protected final PathTransition buildPathTransition(DraggableObjectDto dto, Duration time) {
        if (dto.getPaths().size() <= 0) {
            return null;
        }
        Path path = new Path();
        path.getElements().add(initialMoveTo());
        boolean valid = false;
        for (XYDto xyDto : dto.getPaths()) {
            if (xyDto.getX() != this.centerX.get() || xyDto.getY() != this.centerY.get()) {
                valid = true;
            }
            path.getElements().add(new LineTo(xyDto.getX(), xyDto.getY()));
        }
        if (!valid) {
            return null;
        }
        PathTransition pathTransition = new PathTransition();
        pathTransition.setDuration(time);
        pathTransition.setNode(this.getNode());
        pathTransition.setPath(path);
        pathTransition.setCycleCount(1);
        // Once the path ends, the subclass can apply the frame's final state.
        pathTransition.setOnFinished(e -> {
            this.applyState(dto);
        });
        return pathTransition;
    }

    /**
     * Start of the replayed path; subclasses may override it.
     */
    protected MoveTo initialMoveTo() {
        return new MoveTo(this.centerX.get(), this.centerY.get());
    }

    /**
     * Empty hook run when a path or rotation animation finishes.
     */
    protected void applyState(DraggableObjectDto dto) {
    }

    /**
     * Compares the node's rotate property, not its Rotate transforms, with the frame. The Rotate
     * about the frame's pivot is added to the node when this method runs, before the timeline
     * plays; it goes from 0 to the frame angle, e.g. 90.
     */
    protected final Timeline buildRotateTimeline(DraggableObjectDto dto, Duration time) {
        if (this.getNode().getRotate() == dto.getRotate()) {
            return null;
        }
        Rotate r = new Rotate(0, dto.getPivotX(), dto.getPivotY());
        this.getNode().getTransforms().add(r);
        Timeline timeline = new Timeline(new KeyFrame(time, 
                new KeyValue(r.angleProperty(), dto.getRotate())));
        timeline.setOnFinished(e -> {
            this.applyState(dto);
        });
        return timeline;
    }

    @Override
    public final FadeTransition fadeOut(Duration time) {
        FadeTransition trans = new FadeTransition(time, this.getNode());
        trans.setFromValue(1);
        trans.setToValue(0);
        return trans;
    }

    @Override
    public final FadeTransition fadeIn(Duration time) {
        FadeTransition trans = new FadeTransition(time, this.getNode());
        trans.setFromValue(0);
        trans.setToValue(1);
        return trans;
    }

    /**
     * Every drawable fades out over 0.1 s, then fades back in over the slide's duration, and the
     * slide is then activated. With no drawables the slide is activated at once. Nothing is
     * deleted here.
     */
    public static void animateOut(SlideView slide, AnchorPane canvas, SlideDto dto) {
        List<Node> toBeDeleted = new ArrayList<>();
        List<Animation> tlsDelete = new ArrayList<>();
        List<Animation> tlsAdd = new ArrayList<>();
        for (Node node : canvas.getChildren()) {
            if (node instanceof Drawable) {
                Drawable dragObj = (Drawable) node;
                tlsDelete.add(dragObj.fadeOut(Duration.seconds(0.1)));
                tlsAdd.add(dragObj.fadeIn(Duration.seconds(dto.getDuration())));
            }
        }
        if (tlsDelete.size() > 0) {
            ParallelTransition ptDelete = new ParallelTransition(tlsDelete.toArray(new Animation[0]));
            ptDelete.setCycleCount(1);
            ptDelete.setAutoReverse(false);
            ParallelTransition ptAdd= new ParallelTransition(tlsAdd.toArray(new Animation[0]));
            ptAdd.setCycleCount(1);
            ptAdd.setAutoReverse(false);
            SequentialTransition st = new SequentialTransition(ptDelete, ptAdd);
            st.setOnFinished(e -> {finishSlide(toBeDeleted, slide, canvas, true);});
            st.play();
        } else {
            finishSlide(toBeDeleted, slide, canvas, true);
        }
    }

    /**
     * Canvas items are matched to the frame's children by id. Matches get their own animations,
     * items with no match fade out and are removed afterwards, and frame children with no item are
     * created and fade in. All of these, plus the scroll timeline, run in parallel before the
     * slide is deactivated.
     */
    public static void animateIn(SlideView slide, AnchorPane canvas, SlideDto dto, Timeline scrollTimeline) {
        List<Animation> tls = new ArrayList<>();
        if (scrollTimeline != null) {
            tls.add(scrollTimeline);
        }
        List<Node> toBeDeleted = new ArrayList<>();
        
        for (Node node : canvas.getChildren()) {
            if (node instanceof Drawable) {
                Drawable dragObj = (Drawable) node;
                boolean found = false;
                // The first child with an equal id wins, so duplicate ids in the frame are
                // ignored.
                for (DraggableObjectDto dod1 : dto.getChildren()) {
                    if (dod1.getId().equals(dragObj.getName())) {
                        found = true;
                        tls.addAll(dragObj.createAnimations(dod1, Duration.seconds(dto.getDuration())));
                        break;
                    }
                }
                if (!found) {
                    tls.add(dragObj.fadeOut(Duration.seconds(dto.getDuration())));
                    toBeDeleted.add(node);
                }
            }
        }
        
        for (DraggableObjectDto dod : dto.getChildren()) {
            boolean found = false;
            for (Node node : canvas.getChildren()) {
                if (!(node instanceof Drawable)) {
                    continue;
                }
                Drawable dragObj = (Drawable) node;
                if (dod.getId().equals(dragObj.getName())) {
                    found = true;
                    break;
                }
            }
            // New nodes are added to the canvas only after the inner scan ends, so the list being
            // scanned is not changed mid-iteration.
            if (!found) {
                Drawable newNode = createAndNameNode(slide.getHandler(), canvas, dod);
                assert(newNode != null);
                tls.add(newNode.fadeIn(Duration.seconds(dto.getDuration())));
            }
        }
        if (tls.size() > 0) {
            ParallelTransition pt = new ParallelTransition(tls.toArray(new Animation[0]));
            pt.setCycleCount(1);
            pt.setAutoReverse(false);
            pt.setOnFinished(e -> {finishSlide(toBeDeleted, slide, canvas, false);});
            pt.play();
        } else {
            finishSlide(toBeDeleted, slide, canvas, false);
        }
    }


    /**
     * Removal runs after the animations end, so faded items stay visible until then. The flag
     * picks activate (from animateOut) or deactivate (from animateIn).
     */
    private static void finishSlide(List<Node> toBeDeleted, SlideView slide, AnchorPane canvas, boolean first) {
        for (Node del : toBeDeleted) {
            canvas.getChildren().remove(del);
        }
        if (first) {
            slide.activate();
        } else {
            slide.deactivate();
        }
    }

    /**
     * All drawables are removed and rebuilt first, so every binding can find both of its ends.
     * Composition members are added to the map by id, so bindings can reach inner nodes. A binding
     * is skipped when either end or the target anchor is missing.
     */
    public static void loadSlide(CanvasController handler, AnchorPane canvas, SlideDto s1) {
        Map<String, Drawable> nodesById = new HashMap<>();
        canvas.getChildren().removeIf(node -> node instanceof Drawable);
        for (DraggableObjectDto dgo : s1.getChildren()) {
            Drawable node = createAndNameNode(handler, canvas, dgo);
            if (node != null) {
                nodesById.put(node.getName(), node);
                if (node instanceof DraggableComposition) {
                    DraggableComposition composition = (DraggableComposition) node;
                    nodesById.putAll(composition.getIdToNodeMap());
                }
            }
        }
        Set<AnchorBindDto> anchorBindings = handler.getAnchorBindings();
        for (AnchorBindDto ab : anchorBindings) {
            Drawable source = nodesById.get(ab.getSourceId());
            Drawable target = nodesById.get(ab.getTargetId());
            if (source != null && target != null) {
                Anchor targetAnchor = target.getAnchor(ab.getTargetType());
                if (targetAnchor != null) {
                    source.setAnchor(ab.getSourceType(), targetAnchor);
                }
            }
        }
    }

    /**
     * Gives the node the DTO's id, so getName matches it in later slide comparisons.
     */
    private static Drawable createAndNameNode(CanvasController handler, AnchorPane canvas, DraggableObjectDto dgo) {
        Drawable node = createByType(handler, canvas, dgo);
        if (node != null) {
            ((Node) node).setId(dgo.getId());
        }
        return node;
    }

    /**
     * Unlike createAndNameNode, this sets no id. The new item is shifted by (10, 10) through
     * moveBy with its last flag set to true.
     */
    public static Drawable createNode(CanvasController handler, AnchorPane canvas, DraggableObjectDto dto1) {
        Drawable node = createByType(handler, canvas, dto1);
        if (node != null) {
            DraggableShape shape = (DraggableShape) node;
            shape.moveBy(10, 10, 0, 0, true);
        }
        return node;
    }

    /**
     * Types are checked in this order and the first instanceof match wins. An unknown type, or a
     * factory returning null, gives null. A factory exception is printed and also gives null.
     */
    private static Drawable createByType(CanvasController handler, AnchorPane canvas, DraggableObjectDto dgo) {
        try {
            Drawable node  = null;
            if (dgo instanceof DraggableCompositionDto) {
                node  = DraggableComposition.create(handler, (DraggableCompositionDto) dgo);
            } else if (dgo instanceof DraggableTextDto) {
                node  = DraggableText.fromDto(handler, (DraggableTextDto) dgo);
            } else if (dgo instanceof DraggableEllipseDto) {
                node  = EllipseNode.create(handler, (DraggableEllipseDto) dgo);
            } else if (dgo instanceof DraggableFreeDrawDto) {
                node  = FreeDrawNode.create(handler, (DraggableFreeDrawDto) dgo);
            } else if (dgo instanceof DraggableLineDto) {
                node  = LineNode.create(handler, (DraggableLineDto) dgo);
            } else if (dgo instanceof DraggableRectangleDto) {
                node  = RectShape.create(handler, (DraggableRectangleDto) dgo);
            } else if (dgo instanceof DraggableImageDto) {
                node  = ImageNode.create(handler, (DraggableImageDto) dgo);
            }
            if (node == null) {
                return null;
            }
            ((DraggableShape)node).setScale(scale);
            canvas.getChildren().add((Node) node);
            return node;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Returns the source point itself, not the target, when x or y is within one unit of it. e.g.
     * source (100.5, 40) and target (100, 90) give (100.5, 40). Returns null when neither axis is
     * near.
     */
    protected final XYDto alignPoint(Point2D source, Double targetX, Double targetY) {
        double sourceX = source.getX();
        double sourceY = source.getY();
        double alignX = targetX;
        double alignY = targetY;
        boolean alignedX = isNear(sourceX, alignX);
        if (alignedX) {
            return new XYDto(sourceX, sourceY);
        }
        boolean alignedY = isNear(sourceY, alignY);
        if (alignedY) {
            return new XYDto(sourceX, sourceY);
        }
        return null;
    }
    
    /**
     * Strict comparison: a difference of 0.99 is near, but 1.0 is not.
     */
    protected static boolean isNear(double a, double b) {
        if (Math.abs(a - b) < 1) {
            return true;
        }
        return false;
    }

    /**
     * Writes the static field, so the scale applies to every shape. The handle radius is ten times
     * the scale, e.g. 1.5 gives 15.
     */
    @Override
    public void setScale(double newScale) {
        this.scale = newScale;
        this.centerHandle.setRadius(newScale * 10);
    }

    // The animations to the frame: the base transitions, the size key values, then the path or
    // rotation if any, else the place key values; the key values end in the frame's style.
    protected final List<Animation> animateTo(DraggableObjectDto frame, Duration duration, List<KeyValue> sizeValues, List<KeyValue> placeValues) {
        List<Animation> tls = new ArrayList<>();
        Pair<Pair<List<KeyValue>, List<Transition>>, Pair<PathTransition, Timeline>> base = this.buildTransitions(frame, duration);
        List<KeyValue> keyValueList = base.getKey().getKey();
        // Colour transitions always run.
        if (base.getKey().getValue() != null) {
            tls.addAll(base.getKey().getValue());
        }
        // Size values always join the final key frame.
        keyValueList.addAll(sizeValues);
        PathTransition pathTransition = base.getValue().getKey();
        Timeline rotateTransition = base.getValue().getValue();
        // Path replay takes precedence over rotation, and the place values are used only when
        // neither is present, so the same move is not animated twice.
        if (pathTransition == null) {
            if (rotateTransition != null) {
                tls.add(rotateTransition);
            } else {
                keyValueList.addAll(placeValues);
            }
        } else {
            tls.add(pathTransition);
        }
        if (keyValueList.size() > 0) {
            // The key frame's handler restyles the item when the frame ends, so colours settle on
            // the frame's exact values.
            tls.add(new Timeline(new KeyFrame(duration, e -> this.restyle(frame), keyValueList.toArray(new KeyValue[0]))));
        }
        return tls;
    }

    // The frame's paint and width, as stroke or as fill.
    protected final void restyle(DraggableObjectDto frame) {
        // Goes through applyStroke or applyFill, so the handler is notified and strokeMode is
        // updated.
        if (frame.getStroke() == 1) {
            this.applyStroke(Paint.valueOf(frame.getPaint()), frame.getWidth());
        } else {
            this.applyFill(Paint.valueOf(frame.getPaint()), frame.getWidth());
        }
    }

    // Drops the translation and transforms a path or rotation left on the node.
    protected final void clearMoves() {
        // A PathTransition leaves its result in the translation, and each rotation adds a
        // transform. Clearing them leaves the layout and centre as the only place data.
        this.getNode().setTranslateX(0);
        this.getNode().setTranslateY(0);
        this.getNode().getTransforms().clear();
    }

    // A point of the node as rotated by itself or by the group around it.
    protected final Point2D rotatedPoint(Group parent, double x, double y) {
        // With a group, x and y are read in the group's coordinates and rotated by the group's own
        // transforms.
        return parent == null ? this.getNode().localToParent(x, y) : parent.localToParent(x, y);
    }

    // The box around the rotated corners of (x1, y1, x2, y2): minX, minY, maxX, maxY.
    protected final double[] rotatedBox(Group parent, double x1, double y1, double x2, double y2) {
        // The maximum starts at -Double.MAX_VALUE because Double.MIN_VALUE is the smallest
        // positive value and would break the comparison for negative coordinates.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        // All four corners are needed: after a rotation, any of them can be the extreme on either
        // axis.
        double[][] corners = {{x1, y1}, {x2, y1}, {x1, y2}, {x2, y2}};
        for (double[] corner : corners) {
            Point2D p = this.rotatedPoint(parent, corner[0], corner[1]);
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
        }
        return new double[] {minX, minY, maxX, maxY};
    }

    // Only the centre handle; shapes with other handles override it.
    @Override
    public Anchor getAnchor(String identifier) {
        // Any identifier other than CENTER has no anchor here.
        if (AnchorType.CENTER.name().equals(identifier)) {
            return this.centerHandle;
        }
        return null;
    }

    // Nothing to bind by default.
    @Override
    public void setAnchor(String identifier, Anchor anchor) {
    }

    // Sticks to the centre handle when it is hit, else aligns to the centre.
    protected final Pair<XYDto, Anchor> alignToCenter(double x, double y) {
        // A hit on the handle returns the centre with the handle as anchor. Otherwise the centre
        // is returned without an anchor when the pointer is within one unit of it on x or y, e.g.
        // centre (300, 120) and pointer (300.4, 80) give (300, 120).
        Point2D center = this.getNode().localToScene(this.centerX.get(), this.centerY.get());
        if (this.centerHandle.isHit(x, y)) {
            return new Pair<>(new XYDto(center.getX(), center.getY()), this.centerHandle);
        }
        XYDto result = alignPoint(center, x, y);
        if (result != null) {
            return new Pair<>(result, null);
        }
        return null;
    }
}
