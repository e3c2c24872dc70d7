/*
 * Draws an axis-aligned rectangle whose geometry comes entirely from four corner properties, where
 * start and end may be any two opposite corners. The inner Rectangle's x, y, width and height and
 * the shape's centre are bindings on those properties, so dragging, restoring from a
 * DraggableRectangleDto, animating and rotating only ever write the four corners. toDto and create
 * convert to and from the DTO. moveBy and canMoveBy either translate the shape or, in SHEER mode
 * without Ctrl, stretch it by moving only the end corner.
 */
package app.paint.draggable;

import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.DraggableRectangleDto;
import com.jalderel.animation.paint.dto.XYDto;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.canvas.CanvasController;
import model.MoveMode;
import anchor.Anchor;
import anchor.AnchorCircle;
import javafx.animation.Animation;
import javafx.animation.KeyValue;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;
import javafx.util.Pair;

public final class RectShape extends DraggableShape {
    /**
     * The Rectangle's geometry is bound in the constructor and must not be set directly; change
     * the corners instead.
     */
    private final Rectangle rectangle;
    /**
     * Whoever owns these four properties sees every write made here. create passes the ones
     * returned by the DTO's property getters.
     */
    private final DoubleProperty startX;
    private final DoubleProperty startY;
    private final DoubleProperty endX;
    private final DoubleProperty endY;

    public RectShape(CanvasController handler, DoubleProperty startX, DoubleProperty startY, DoubleProperty endX, DoubleProperty endY) {
        super();
        this.handler = handler;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;

        // 起点和终点可以是任意两个对角
        this.rectangle = new Rectangle();
        // Taking the min of the two corners gives the top-left whichever corner is the start. For
        // example, start (50, 10) and end (20, 40) give x 20 and y 10.
        this.rectangle.xProperty().bind(Bindings.min(this.startX, this.endX));
        this.rectangle.yProperty().bind(Bindings.min(this.startY, this.endY));
        // The absolute differences make the size non-negative for any corner order. The example
        // above gives width 30 and height 30.
        this.rectangle.widthProperty().bind(Bindings.createDoubleBinding(
                () -> Math.abs(this.endX.get() - this.startX.get()), this.startX, this.endX));
        this.rectangle.heightProperty().bind(Bindings.createDoubleBinding(
                () -> Math.abs(this.endY.get() - this.startY.get()), this.startY, this.endY));
        // The centre is the midpoint of the corners, (35, 25) in the example. Later edits keep it
        // current through the binding.
        this.centerX.bind(this.startX.add(this.endX).divide(2));
        this.centerY.bind(this.startY.add(this.endY).divide(2));

        // The handle only starts at the centre value read now; it is not bound, so onMoved has to
        // reposition it after the geometry changes.
        this.centerHandle = new AnchorCircle(this, Color.LIGHTGREEN, this.centerX.get(), this.centerY.get());
        // The centre handle shows only while the shape is selected.
        this.centerHandle.visibleProperty().bind(this.selected);

        this.getChildren().addAll(this.rectangle, this.centerHandle);
        this.onReady();
        this.linkedNode = this;
        this.setId(UUID.randomUUID().toString());
    }

    @Override
    public final Node getNode() {
        // Returns the inner Rectangle rather than this group.
        return this.rectangle;
    }

    @Override
    public final DraggableObjectDto toDto() {
        // Copies the current corner values into a new DTO, then saveTo fills in the rest of it
        // from the shape.
        DraggableRectangleDto dto = new DraggableRectangleDto(this.startX.get(), this.startY.get(), this.endX.get(), this.endY.get());
        this.saveTo(dto);
        return dto;
    }

    public static RectShape create(CanvasController handler, DraggableRectangleDto frame) {
        // The shape is built on the DTO's own corner properties first, and then loadFrom applies
        // the remaining saved state.
        RectShape node = new RectShape(handler, frame.getStartXProperty(), frame.getStartYProperty(),
                frame.getEndXProperty(), frame.getEndYProperty());
        node.loadFrom(frame);
        return node;
    }

    @Override
    public final List<Animation> createAnimations(DraggableObjectDto nextFrame, Duration duration) {
        // When the next frame is another kind of shape, no animation is returned.
        if (!(nextFrame instanceof DraggableRectangleDto)) {
            return new ArrayList<>();
        }
        DraggableRectangleDto rdto = (DraggableRectangleDto) nextFrame;
        List<KeyValue> keyValuePosList = new ArrayList<>();
        // Doubles are compared exactly. If any corner differs, all four are tweened together. For
        // example, going from (0,0)-(10,10) to (0,0)-(20,10) adds four key values, of which only
        // endX actually moves.
        if (this.startX.get() != rdto.getStartX() || this.startY.get() != rdto.getStartY()
                || this.endX.get() != rdto.getEndX() || this.endY.get() != rdto.getEndY()) {
            keyValuePosList.add(new KeyValue(this.startX, rdto.getStartX()));
            keyValuePosList.add(new KeyValue(this.startY, rdto.getStartY()));
            keyValuePosList.add(new KeyValue(this.endX, rdto.getEndX()));
            keyValuePosList.add(new KeyValue(this.endY, rdto.getEndY()));
        }
        return this.animateTo(nextFrame, duration, List.of(), keyValuePosList);
    }

    @Override
    protected final void applyState(DraggableObjectDto frame) {
        // The inherited state is applied first. Only rectangle frames then reset the moves and set
        // the corners.
        super.applyState(frame);
        if (!(frame instanceof DraggableRectangleDto)) {
            return;
        }
        DraggableRectangleDto rdto = (DraggableRectangleDto) frame;
        // 重置平移和变换, 再设置两个对角
        this.clearMoves();
        this.startX.set(rdto.getStartX());
        this.startY.set(rdto.getStartY());
        this.endX.set(rdto.getEndX());
        this.endY.set(rdto.getEndY());
        // This runs after all four sets, so the handle reads the centre binding's final value.
        this.onMoved();
    }

    // 锚点回到中心
    @Override
    protected final void onMoved() {
        // The handle takes the bound centre's current value, because the handle itself is not
        // bound.
        this.centerHandle.setCenterX(this.centerX.get());
        this.centerHandle.setCenterY(this.centerY.get());
    }

    // 旋转后重读几何: 取旋转后四个角的外接矩形
    @Override
    protected final void onRotated(int degree, Group parent) {
        double[] box = this.rotatedBox(parent, this.startX.get(), this.startY.get(), this.endX.get(), this.endY.get());
        // The bounding box goes through applyState like a restored frame, which clears moves and
        // recentres the handle.
        this.applyState(new DraggableRectangleDto(box[0], box[1], box[2], box[3]));
        // The inherited rotation handling runs only when no parent group was given.
        if (parent == null) {
            super.onRotated(degree, null);
        }
    }

    // 拉伸模式移动终点, 其它情况平移
    @Override
    public final void moveBy(int dx, int dy, int mx, int my, boolean ctrlDown) {
        // Start moves unless the mode is SHEER and Ctrl is up, while end always moves. For
        // example, in SHEER with dx 5, only endX grows by 5, so the width changes by 5.
        if (!this.mode.equals(MoveMode.SHEER) || ctrlDown) {
            this.startX.set(this.startX.get() + dx);
            this.startY.set(this.startY.get() + dy);
        }
        this.endX.set(this.endX.get() + dx);
        this.endY.set(this.endY.get() + dy);
    }

    // 检测移动 dx, dy 后是否越过左上边界
    @Override
    public final boolean canMoveBy(int dx, int dy, int mx, int my, boolean ctrlDown) {
        // When only the end corner moves, only the end corner is checked against 0. Otherwise the
        // check uses the top-left from the bindings: for example, x 3 with dx -5 gives -2, so the
        // move is refused.
        if (this.mode.equals(MoveMode.SHEER) && !ctrlDown) {
            return this.endX.get() + dx >= 0 && this.endY.get() + dy >= 0;
        }
        return this.rectangle.getX() + dx >= 0 && this.rectangle.getY() + dy >= 0;
    }

    @Override
    final Pair<XYDto, Anchor> findAlignment(double x, double y) {
        return this.alignToCenter(x, y);
    }
}
