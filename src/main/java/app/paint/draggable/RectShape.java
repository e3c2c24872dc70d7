package app.paint.draggable;

import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.DraggableRectangleDto;
import com.jalderel.animation.paint.dto.XYDto;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.canvas.CanvasController;
import model.Container;
import anchor.Anchor;
import anchor.AnchorCircle;
import anchor.AnchorType;
import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PathTransition;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;
import javafx.util.Pair;

public final class RectShape extends DraggableShape {
    private final Rectangle rectangle;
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
        this.rectangle.xProperty().bind(Bindings.min(this.startX, this.endX));
        this.rectangle.yProperty().bind(Bindings.min(this.startY, this.endY));
        this.rectangle.widthProperty().bind(Bindings.createDoubleBinding(
                () -> Math.abs(this.endX.get() - this.startX.get()), this.startX, this.endX));
        this.rectangle.heightProperty().bind(Bindings.createDoubleBinding(
                () -> Math.abs(this.endY.get() - this.startY.get()), this.startY, this.endY));
        this.centerX.bind(this.startX.add(this.endX).divide(2));
        this.centerY.bind(this.startY.add(this.endY).divide(2));

        this.centerHandle = new AnchorCircle(this, Color.LIGHTGREEN, this.centerX.get(), this.centerY.get());
        this.centerHandle.visibleProperty().bind(this.selected);

        this.getChildren().addAll(this.rectangle, this.centerHandle);
        this.onReady();
        this.linkedNode = this;
        this.setId(UUID.randomUUID().toString());
    }

    @Override
    public final Anchor getAnchor(String identifier) {
        if (AnchorType.CENTER.name().equals(identifier)) {
            return this.centerHandle;
        }
        return null;
    }

    @Override
    public final void setAnchor(String identifier, Anchor anchor) {
    }

    @Override
    public final Node getNode() {
        return this.rectangle;
    }

    @Override
    public final DraggableObjectDto toDto() {
        DraggableRectangleDto dto = new DraggableRectangleDto(this.startX.get(), this.startY.get(), this.endX.get(), this.endY.get());
        this.saveTo(dto);
        return dto;
    }

    public static RectShape create(CanvasController handler, DraggableRectangleDto frame) {
        RectShape node = new RectShape(handler, frame.getStartXProperty(), frame.getStartYProperty(),
                frame.getEndXProperty(), frame.getEndYProperty());
        node.loadFrom(frame);
        return node;
    }

    @Override
    public final List<Animation> createAnimations(DraggableObjectDto previousFrame, Duration duration) {
        List<Animation> tls = new ArrayList<>();
        if (previousFrame instanceof DraggableRectangleDto) {
            Pair<Pair<List<KeyValue>, List<Transition>>, Pair<PathTransition, Timeline>> base = this.buildTransitions(previousFrame, duration);
            List<KeyValue> keyValueList = base.getKey().getKey();
            if (base.getKey().getValue() != null) {
                tls.addAll(base.getKey().getValue());
            }
            PathTransition pathTransition = base.getValue().getKey();
            Timeline rotateTransition = base.getValue().getValue();
            DraggableRectangleDto rdto = (DraggableRectangleDto) previousFrame;
            List<KeyValue> keyValuePosList = new ArrayList<>();
            if (this.startX.get() != rdto.getStartX() || this.startY.get() != rdto.getStartY()
                    || this.endX.get() != rdto.getEndX() || this.endY.get() != rdto.getEndY()) {
                keyValuePosList.add(new KeyValue(this.startX, rdto.getStartX()));
                keyValuePosList.add(new KeyValue(this.startY, rdto.getStartY()));
                keyValuePosList.add(new KeyValue(this.endX, rdto.getEndX()));
                keyValuePosList.add(new KeyValue(this.endY, rdto.getEndY()));
            }
            if (pathTransition == null) {
                if (rotateTransition != null) {
                    tls.add(rotateTransition);
                } else {
                    keyValueList.addAll(keyValuePosList);
                }
            } else {
                tls.add(pathTransition);
            }
            if (keyValueList.size() > 0) {
                Timeline animation = new Timeline(new KeyFrame(duration, e -> this.restyle(previousFrame),
                        keyValueList.toArray(new KeyValue[0])));
                tls.add(animation);
            }
        }
        return tls;
    }

    private void restyle(DraggableObjectDto frame) {
        if (frame.getStroke() == 1) {
            this.applyStyle(Paint.valueOf(frame.getPaint()), frame.getWidth());
        } else {
            this.updateStyle(Paint.valueOf(frame.getPaint()), frame.getWidth());
        }
    }

    @Override
    protected final void applyState(DraggableObjectDto frame) {
        super.applyState(frame);
        if (!(frame instanceof DraggableRectangleDto)) {
            return;
        }
        DraggableRectangleDto rdto = (DraggableRectangleDto) frame;
        // 重置平移和变换, 再设置两个对角
        this.rectangle.setTranslateX(0);
        this.rectangle.setTranslateY(0);
        this.rectangle.getTransforms().clear();
        this.startX.set(rdto.getStartX());
        this.startY.set(rdto.getStartY());
        this.endX.set(rdto.getEndX());
        this.endY.set(rdto.getEndY());
        this.onMoved();
    }

    // 锚点回到中心
    @Override
    protected final void onMoved() {
        this.centerHandle.setCenterX(this.centerX.get());
        this.centerHandle.setCenterY(this.centerY.get());
    }

    // 旋转后重读几何: 取旋转后四个角的外接矩形
    @Override
    protected final void onRotated(int degree, Group parent) {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        double[][] corners = {
                {this.startX.get(), this.startY.get()}, {this.endX.get(), this.startY.get()},
                {this.startX.get(), this.endY.get()}, {this.endX.get(), this.endY.get()}};
        for (double[] corner : corners) {
            Point2D p = parent == null ? this.rectangle.localToParent(corner[0], corner[1])
                    : parent.localToParent(corner[0], corner[1]);
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
        }
        this.applyState(new DraggableRectangleDto(minX, minY, maxX, maxY));
        if (parent == null) {
            super.onRotated(degree, null);
        }
    }

    // 拉伸模式移动终点, 其它情况平移
    @Override
    public final void moveBy(int dx, int dy, int mx, int my, boolean ctrlDown) {
        if (!this.mode.equals(Container.SHEER) || ctrlDown) {
            this.startX.set(this.startX.get() + dx);
            this.startY.set(this.startY.get() + dy);
        }
        this.endX.set(this.endX.get() + dx);
        this.endY.set(this.endY.get() + dy);
    }

    // 检测移动 dx, dy 后是否越过左上边界
    @Override
    public final boolean canMoveBy(int dx, int dy, int mx, int my, boolean ctrlDown) {
        if (this.mode.equals(Container.SHEER) && !ctrlDown) {
            return this.endX.get() + dx >= 0 && this.endY.get() + dy >= 0;
        }
        return this.rectangle.getX() + dx >= 0 && this.rectangle.getY() + dy >= 0;
    }

    @Override
    final Pair<XYDto, Anchor> findAlignment(double x, double y) {
        Point2D center = this.rectangle.localToScene(this.centerX.get(), this.centerY.get());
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
