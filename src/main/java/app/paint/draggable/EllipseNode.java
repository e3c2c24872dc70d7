/*
 * Builds an ellipse shape with a single center handle that is visible while the shape is selected;
 * the shape's centerX and centerY follow the ellipse's center. Frames go in and out as
 * DraggableEllipseDto: toDto writes the center and radii, create and applyState read them back,
 * and createAnimations makes key values only for radii or a center that differ from the next frame
 * before passing them to animateTo. A drag either moves the ellipse or, in SHEER mode without
 * Ctrl, resizes its radii, each change guarded by canMoveBy. After a rotation, the geometry is
 * reread into a new frame.
 */
package app.paint.draggable;

import com.jalderel.animation.paint.dto.DraggableEllipseDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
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
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Ellipse;
import javafx.util.Duration;
import javafx.util.Pair;

public final class EllipseNode extends DraggableShape {
    private final Ellipse ellipse;

    public EllipseNode(CanvasController handler, double centerX, double centerY, double radiusX, double radiusY) {
        super();
        this.handler = handler;
        // 反向拖出的椭圆半径为负
        this.ellipse = new Ellipse(centerX, centerY, Math.abs(radiusX), Math.abs(radiusY));
        this.centerHandle = new AnchorCircle(this, Color.LIGHTGREEN, centerX, centerY);
        this.centerHandle.visibleProperty().bind(this.selected);

        // These are one-way bindings from the ellipse, so the shape's center always matches the
        // ellipse and can't be set directly while bound.
        this.centerX.bind(this.ellipse.centerXProperty());
        this.centerY.bind(this.ellipse.centerYProperty());

        this.getChildren().addAll(this.ellipse, this.centerHandle);
        this.onReady();
        this.linkedNode = this;
        // A random UUID gives each node its own id.
        this.setId(UUID.randomUUID().toString());
    }

    @Override
    public final Node getNode() {
        return this.ellipse;
    }

    @Override
    public final DraggableObjectDto toDto() {
        DraggableEllipseDto dto = new DraggableEllipseDto(this.ellipse.getCenterX(), this.ellipse.getCenterY(),
                this.ellipse.getRadiusX(), this.ellipse.getRadiusY());
        this.saveTo(dto);
        return dto;
    }

    public static EllipseNode create(CanvasController handler, DraggableEllipseDto frame) {
        EllipseNode node = new EllipseNode(handler, frame.getCenterX(), frame.getCenterY(), frame.getRadiusX(), frame.getRadiusY());
        node.loadFrom(frame);
        return node;
    }

    @Override
    public final List<Animation> createAnimations(DraggableObjectDto nextFrame, Duration duration) {
        if (!(nextFrame instanceof DraggableEllipseDto)) {
            return new ArrayList<>();
        }
        DraggableEllipseDto edto = (DraggableEllipseDto) nextFrame;
        // 半径总是渐变, 中心点在没有路径和旋转动画时渐变
        List<KeyValue> sizeValues = new ArrayList<>();
        // Radius key values come in a pair. If either radius differs, both are animated, and the
        // unchanged one is animated to its present value.
        if (this.ellipse.getRadiusX() != edto.getRadiusX() || this.ellipse.getRadiusY() != edto.getRadiusY()) {
            sizeValues.add(new KeyValue(this.ellipse.radiusXProperty(), edto.getRadiusX()));
            sizeValues.add(new KeyValue(this.ellipse.radiusYProperty(), edto.getRadiusY()));
        }
        List<KeyValue> keyValuePosList = new ArrayList<>();
        // The center is handled the same way: if either coordinate differs, both get key values.
        if (this.ellipse.getCenterX() != edto.getCenterX() || this.ellipse.getCenterY() != edto.getCenterY()) {
            keyValuePosList.add(new KeyValue(this.ellipse.centerXProperty(), edto.getCenterX()));
            keyValuePosList.add(new KeyValue(this.ellipse.centerYProperty(), edto.getCenterY()));
        }
        return this.animateTo(nextFrame, duration, sizeValues, keyValuePosList);
    }

    @Override
    protected final void applyState(DraggableObjectDto frame) {
        super.applyState(frame);
        if (!(frame instanceof DraggableEllipseDto)) {
            return;
        }
        DraggableEllipseDto edto = (DraggableEllipseDto) frame;
        // 重置平移和变换, 再设置中心点和半径
        this.clearMoves();
        this.ellipse.setCenterX(edto.getCenterX());
        this.ellipse.setCenterY(edto.getCenterY());
        this.ellipse.setRadiusX(edto.getRadiusX());
        this.ellipse.setRadiusY(edto.getRadiusY());
        // Only the handle needs moving here, since centerX and centerY are already bound to the
        // new ellipse center.
        this.onMoved();
    }

    // 锚点回到中心
    @Override
    protected final void onMoved() {
        this.centerHandle.setCenterX(this.centerX.get());
        this.centerHandle.setCenterY(this.centerY.get());
    }

    // 旋转后重读几何: 中心点随旋转移动, 半径取旋转后椭圆的外接矩形
    @Override
    protected final void onRotated(int degree, Group parent) {
        double cx = this.ellipse.getCenterX();
        double cy = this.ellipse.getCenterY();
        Point2D center = this.rotatedPoint(parent, cx, cy);
        // A one-unit step along x from the center is passed through rotatedPoint, and the
        // direction between the two mapped points gives the angle of the ellipse's axis.
        Point2D axis = this.rotatedPoint(parent, cx + 1, cy);
        double angle = Math.atan2(axis.getY() - center.getY(), axis.getX() - center.getX());
        // Taking absolute values keeps the radii positive in every quadrant.
        double cos = Math.abs(Math.cos(angle));
        double sin = Math.abs(Math.sin(angle));
        double rx = this.ellipse.getRadiusX();
        double ry = this.ellipse.getRadiusY();
        // The new radii are half the width and half the height of the rotated ellipse's bounding
        // box. For example, with rx 40 and ry 20, a 90° turn gives radii 20 and 40, and a 45° turn
        // gives hypot(28.3, 14.1), about 31.6, for both.
        this.applyState(new DraggableEllipseDto(center.getX(), center.getY(),
                Math.hypot(rx * cos, ry * sin), Math.hypot(rx * sin, ry * cos)));
        if (parent == null) {
            super.onRotated(degree, null);
        }
    }

    // 拉伸模式改变半径, 其它情况平移
    @Override
    public final void moveBy(int dx, int dy, int mx, int my, boolean ctrlDown) {
        // Ctrl forces a plain move even in SHEER mode. Otherwise SHEER adds the delta to the
        // radii; for example, dx 5 and dy -3 turn radii 40 by 20 into 45 by 17.
        if (this.mode.equals(MoveMode.SHEER) && !ctrlDown) {
            this.ellipse.setRadiusX(this.ellipse.getRadiusX() + dx);
            this.ellipse.setRadiusY(this.ellipse.getRadiusY() + dy);
            return;
        }
        this.ellipse.setCenterX(this.ellipse.getCenterX() + dx);
        this.ellipse.setCenterY(this.ellipse.getCenterY() + dy);
    }

    // 检测移动 dx, dy 后是否越过左上边界, 或半径小于 1
    @Override
    public final boolean canMoveBy(int dx, int dy, int mx, int my, boolean ctrlDown) {
        if (this.mode.equals(MoveMode.SHEER) && !ctrlDown) {
            // Both radii must stay at least 1 after the change.
            return this.ellipse.getRadiusX() + dx >= 1 && this.ellipse.getRadiusY() + dy >= 1;
        }
        // The left and top edges of the unrotated box, each the center minus the radius, must stay
        // at 0 or more. For example, center x 30 with radius 25 and dx -6 gives -1, so the move is
        // refused. The right and bottom edges aren't checked.
        return this.ellipse.getCenterX() - this.ellipse.getRadiusX() + dx >= 0
                && this.ellipse.getCenterY() - this.ellipse.getRadiusY() + dy >= 0;
    }

    @Override
    final Pair<XYDto, Anchor> findAlignment(double x, double y) {
        return this.alignToCenter(x, y);
    }
}
