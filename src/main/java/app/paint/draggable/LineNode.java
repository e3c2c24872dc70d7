/*
 * Builds a line from four coordinate properties passed in by the caller, binding the visible Line,
 * the two gold end handles and the midpoint center to them. The handle pressed last, recorded in
 * findNeighborAnchor, decides whether moveBy shifts one end or the whole line, and Ctrl always
 * shifts both. An end bound through setAnchor to another shape's handle is no longer written here:
 * animation, frame loading, moving and alignment all skip it, so it follows that handle instead.
 * Rotation recomputes both ends and applies them as a new frame.
 */
package app.paint.draggable;

import com.jalderel.animation.paint.dto.DraggableLineDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.XYDto;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.canvas.CanvasController;
import anchor.Anchor;
import anchor.AnchorCircle;
import anchor.AnchorType;
import javafx.animation.Animation;
import javafx.animation.KeyValue;
import javafx.beans.property.DoubleProperty;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.util.Duration;
import javafx.util.Pair;

/**
 * A line whose two ends are handles too: dragging an end moves that end, and an end bound to
 * another shape's handle (setAnchor) follows it.
 */
public final class LineNode extends DraggableShape {
    private final Line line;
    /**
     * These are the constructor's arguments kept as given, so the line and its end handles follow
     * any change made to those properties.
     */
    private final DoubleProperty startX;
    private final DoubleProperty startY;
    private final DoubleProperty endX;
    private final DoubleProperty endY;
    private final AnchorCircle startHandle;
    private final AnchorCircle endHandle;
    // 当前拖动的锚点
    private AnchorType activeType = AnchorType.CENTER;

    public LineNode(CanvasController handler, DoubleProperty startX, DoubleProperty startY, DoubleProperty endX, DoubleProperty endY) {
        super();
        this.handler = handler;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;

        this.line = new Line();
        this.line.startXProperty().bind(this.startX);
        this.line.startYProperty().bind(this.startY);
        this.line.endXProperty().bind(this.endX);
        this.line.endYProperty().bind(this.endY);
        // The center is the midpoint of the two ends; for example, start (0,0) and end (100,40)
        // give a center of (50,20).
        this.centerX.bind(this.startX.add(this.endX).divide(2));
        this.centerY.bind(this.startY.add(this.endY).divide(2));

        // The center handle isn't bound; onMoved places it at the midpoint after moves and frame
        // loads.
        this.centerHandle = new AnchorCircle(this, Color.LIGHTGREEN, this.centerX.get(), this.centerY.get());
        this.centerHandle.visibleProperty().bind(this.selected);
        this.startHandle = new AnchorCircle(this, Color.GOLD, AnchorType.START, this.startX.get(), this.startY.get());
        // The end handles are bound to the coordinates, so AnchorCircle's drag leaves them alone
        // and only moveBy moves them.
        this.startHandle.centerXProperty().bind(this.startX);
        this.startHandle.centerYProperty().bind(this.startY);
        this.startHandle.visibleProperty().bind(this.selected);
        this.endHandle = new AnchorCircle(this, Color.GOLD, AnchorType.END, this.endX.get(), this.endY.get());
        this.endHandle.centerXProperty().bind(this.endX);
        this.endHandle.centerYProperty().bind(this.endY);
        this.endHandle.visibleProperty().bind(this.selected);

        this.getChildren().addAll(this.line, this.centerHandle, this.startHandle, this.endHandle);
        this.onReady();
        this.linkedNode = this;
        this.setId(UUID.randomUUID().toString());
    }

    // 记住按下的是哪个锚点
    @Override
    public final Anchor findNeighborAnchor(Object handle, double screenX, double screenY, double sceneX, double sceneY) {
        // A handle that isn't an Anchor counts as CENTER, which means the whole line moves.
        this.activeType = handle instanceof Anchor ? ((Anchor) handle).getType() : AnchorType.CENTER;
        return super.findNeighborAnchor(handle, screenX, screenY, sceneX, sceneY);
    }

    @Override
    public final Anchor getAnchor(String identifier) {
        // Identifiers are AnchorType constant names; any other name returns null.
        if (AnchorType.START.name().equals(identifier)) {
            return this.startHandle;
        }
        if (AnchorType.END.name().equals(identifier)) {
            return this.endHandle;
        }
        if (AnchorType.CENTER.name().equals(identifier)) {
            return this.centerHandle;
        }
        return null;
    }

    // 端点绑定到别的元素的锚点, 之后跟随它
    @Override
    public final void setAnchor(String identifier, Anchor anchor) {
        // Null anchors and this line's own handles are ignored, so an end can't bind to itself.
        if (anchor == null || anchor.getOwner() == this) {
            return;
        }
        if (AnchorType.START.name().equals(identifier)) {
            // Once an end is bound it can't be set directly, so addIfFree, setIfFree and
            // findAlignment check isBound to leave it alone.
            this.startX.bind(anchor.centerXProperty());
            this.startY.bind(anchor.centerYProperty());
        } else if (AnchorType.END.name().equals(identifier)) {
            this.endX.bind(anchor.centerXProperty());
            this.endY.bind(anchor.centerYProperty());
        }
    }

    @Override
    public final Node getNode() {
        return this.line;
    }

    @Override
    public final DraggableObjectDto toDto() {
        // A bound end saves the anchored handle's current position.
        DraggableLineDto dto = new DraggableLineDto(this.startX.get(), this.startY.get(), this.endX.get(), this.endY.get());
        this.saveTo(dto);
        return dto;
    }

    public static LineNode create(CanvasController handler, DraggableLineDto frame) {
        // The properties returned by the frame become this line's coordinates directly.
        LineNode node = new LineNode(handler, frame.getStartXProperty(), frame.getStartYProperty(),
                frame.getEndXProperty(), frame.getEndYProperty());
        node.loadFrom(frame);
        return node;
    }

    @Override
    public final List<Animation> createAnimations(DraggableObjectDto nextFrame, Duration duration) {
        if (!(nextFrame instanceof DraggableLineDto)) {
            return new ArrayList<>();
        }
        DraggableLineDto ldto = (DraggableLineDto) nextFrame;
        // 绑定的端点跟随它的锚点, 不参与渐变
        List<KeyValue> keyValuePosList = new ArrayList<>();
        // Each coordinate is checked on its own, so a purely horizontal change adds only the two x
        // key values.
        addIfFree(keyValuePosList, this.startX, ldto.getStartX());
        addIfFree(keyValuePosList, this.startY, ldto.getStartY());
        addIfFree(keyValuePosList, this.endX, ldto.getEndX());
        addIfFree(keyValuePosList, this.endY, ldto.getEndY());
        return this.animateTo(nextFrame, duration, List.of(), keyValuePosList);
    }

    private static void addIfFree(List<KeyValue> list, DoubleProperty property, double value) {
        // Bound coordinates are skipped, because a KeyValue can't set a bound property; unchanged
        // coordinates are skipped too.
        if (!property.isBound() && property.get() != value) {
            list.add(new KeyValue(property, value));
        }
    }

    @Override
    protected final void applyState(DraggableObjectDto frame) {
        super.applyState(frame);
        if (!(frame instanceof DraggableLineDto)) {
            return;
        }
        DraggableLineDto ldto = (DraggableLineDto) frame;
        // 重置平移和变换, 再设置未绑定的端点
        this.clearMoves();
        // Bound ends keep following their anchor, and only free ends take the frame's values.
        setIfFree(this.startX, ldto.getStartX());
        setIfFree(this.startY, ldto.getStartY());
        setIfFree(this.endX, ldto.getEndX());
        setIfFree(this.endY, ldto.getEndY());
        this.onMoved();
    }

    private static void setIfFree(DoubleProperty property, double value) {
        if (!property.isBound()) {
            property.set(value);
        }
    }

    // 锚点回到中心
    @Override
    protected final void onMoved() {
        this.centerHandle.setCenterX(this.centerX.get());
        this.centerHandle.setCenterY(this.centerY.get());
    }

    // 旋转后重读两个端点
    @Override
    protected final void onRotated(int degree, Group parent) {
        // Both ends are rotated, but for a bound end the result is then dropped by setIfFree.
        Point2D start = this.rotatedPoint(parent, this.startX.get(), this.startY.get());
        Point2D end = this.rotatedPoint(parent, this.endX.get(), this.endY.get());
        this.applyState(new DraggableLineDto(start.getX(), start.getY(), end.getX(), end.getY()));
        if (parent == null) {
            super.onRotated(degree, null);
        }
    }

    // 拖动端点时只移动该端点, 其它情况平移整条线; 绑定的端点不动
    @Override
    public final void moveBy(int dx, int dy, int mx, int my, boolean ctrlDown) {
        // activeType START moves only the start, END moves only the end, and CENTER moves both;
        // Ctrl moves both whatever was pressed. For example, dragging the end handle by (5,0)
        // changes only endX, and the center moves by 2.5.
        if (ctrlDown || !this.activeType.equals(AnchorType.END)) {
            setIfFree(this.startX, this.startX.get() + dx);
            setIfFree(this.startY, this.startY.get() + dy);
        }
        if (ctrlDown || !this.activeType.equals(AnchorType.START)) {
            setIfFree(this.endX, this.endX.get() + dx);
            setIfFree(this.endY, this.endY.get() + dy);
        }
    }

    // 检测移动 dx, dy 后是否越过左上边界
    @Override
    public final boolean canMoveBy(int dx, int dy, int mx, int my, boolean ctrlDown) {
        // This uses the same choice of ends as moveBy, so only an end that would move is checked
        // against the 0 limits.
        if ((ctrlDown || !this.activeType.equals(AnchorType.END)) && (this.startX.get() + dx < 0 || this.startY.get() + dy < 0)) {
            return false;
        }
        if ((ctrlDown || !this.activeType.equals(AnchorType.START)) && (this.endX.get() + dx < 0 || this.endY.get() + dy < 0)) {
            return false;
        }
        return true;
    }

    // 中心点和未绑定的端点可以被对齐和粘住
    @Override
    final Pair<XYDto, Anchor> findAlignment(double x, double y) {
        // The center handle is tried first, so a point over both the center and an end handle
        // matches the center.
        AnchorCircle[] handles = {this.centerHandle, this.startHandle, this.endHandle};
        for (AnchorCircle handle : handles) {
            // An end bound to another shape is skipped. Checking X alone is enough, because
            // setAnchor binds X and Y together.
            if (handle == this.startHandle && this.startX.isBound() || handle == this.endHandle && this.endX.isBound()) {
                continue;
            }
            // The handle's center in scene coordinates becomes the alignment point returned with
            // the handle.
            Point2D point = handle.localToScene(handle.getCenterX(), handle.getCenterY());
            if (handle.isHit(x, y)) {
                return new Pair<>(new XYDto(point.getX(), point.getY()), handle);
            }
        }
        // 中心锚点已在上面试过, 这里只剩对齐中心点
        return this.alignToCenter(x, y);
    }

    @Override
    public final void setScale(double newScale) {
        super.setScale(newScale);
        // The end handles keep a radius of 10 times the scale, the same base size AnchorCircle
        // uses; for example, a scale of 1.5 gives 15.
        this.startHandle.setRadius(newScale * 10);
        this.endHandle.setRadius(newScale * 10);
    }
}
