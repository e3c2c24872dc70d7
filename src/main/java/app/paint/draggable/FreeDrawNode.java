/*
 * Holds a free-hand or traced shape as one Path made of a MoveTo followed by LineTo elements, one
 * element per point. Its center is bound to the middle of the path's local bounds, so the single
 * center handle and the base class follow the outline. Points are read and written as XYDto lists
 * through getDots and setDots, with xOf and yOf reaching each element's coordinates. toDto,
 * applyState, rotation and animation all reach the geometry this way. A move shifts every element
 * by the same delta and is refused if any point would go below 0 on x or y.
 */
package app.paint.draggable;

import com.jalderel.animation.paint.dto.DraggableFreeDrawDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.XYDto;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.canvas.CanvasController;
import anchor.Anchor;
import anchor.AnchorCircle;
import javafx.animation.Animation;
import javafx.animation.KeyValue;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.util.Duration;
import javafx.util.Pair;

/**
 * A path through the points of a free hand stroke, or of an outline traced from a picture.
 */
public final class FreeDrawNode extends DraggableShape {
    private final Path path;

    public FreeDrawNode(CanvasController handler, List<Point2D> points, boolean traced) {
        super();
        this.handler = handler;
        this.path = new Path();
        // The points become XYDto so that construction goes through the same setDots as later
        // frames; an empty list leaves the path with no elements.
        List<XYDto> dots = new ArrayList<>();
        for (Point2D point : points) {
            dots.add(new XYDto(point.getX(), point.getY()));
        }
        this.setDots(dots);
        // 手绘的笔画用圆头, 描出的轮廓保持原样
        if (!traced) {
            this.path.setStrokeLineCap(StrokeLineCap.ROUND);
            this.path.setStrokeLineJoin(StrokeLineJoin.ROUND);
        }
        // 中心点是路径外接矩形的中心
        this.centerX.bind(Bindings.createDoubleBinding(() -> {
            Bounds bounds = this.path.getBoundsInLocal();
            return bounds.getMinX() + bounds.getWidth() / 2;
        }, this.path.boundsInLocalProperty()));
        this.centerY.bind(Bindings.createDoubleBinding(() -> {
            Bounds bounds = this.path.getBoundsInLocal();
            return bounds.getMinY() + bounds.getHeight() / 2;
        }, this.path.boundsInLocalProperty()));

        // The handle is built after the bindings, so centerX.get() already returns the middle of
        // the bounds.
        this.centerHandle = new AnchorCircle(this, Color.LIGHTGREEN, this.centerX.get(), this.centerY.get());
        this.centerHandle.visibleProperty().bind(this.selected);

        this.getChildren().addAll(this.path, this.centerHandle);
        this.onReady();
        this.linkedNode = this;
        this.setId(UUID.randomUUID().toString());
    }

    /**
     * Elements are only ever MoveTo or LineTo, as setDots builds them, and the first element is
     * the MoveTo.
     */
    private static DoubleProperty xOf(PathElement element) {
        return element instanceof MoveTo ? ((MoveTo) element).xProperty() : ((LineTo) element).xProperty();
    }

    private static DoubleProperty yOf(PathElement element) {
        return element instanceof MoveTo ? ((MoveTo) element).yProperty() : ((LineTo) element).yProperty();
    }

    /**
     * Returns one XYDto per element in path order, starting with the MoveTo point.
     */
    private List<XYDto> getDots() {
        List<XYDto> dots = new ArrayList<>();
        for (PathElement element : this.path.getElements()) {
            dots.add(new XYDto(xOf(element).get(), yOf(element).get()));
        }
        return dots;
    }

    // 点数相同时就地修改, 否则重建路径
    private void setDots(List<XYDto> dots) {
        ObservableList<PathElement> elements = this.path.getElements();
        // When the count matches, the existing element objects are kept, so key values that target
        // their properties still reach the displayed path.
        if (elements.size() == dots.size()) {
            for (int i = 0; i < dots.size(); i++) {
                xOf(elements.get(i)).set(dots.get(i).getX());
                yOf(elements.get(i)).set(dots.get(i).getY());
            }
            return;
        }
        List<PathElement> rebuilt = new ArrayList<>();
        for (XYDto dot : dots) {
            // The first dot opens the path with a MoveTo and each later dot draws a LineTo; for
            // example, three dots give MoveTo, LineTo, LineTo.
            rebuilt.add(rebuilt.isEmpty() ? new MoveTo(dot.getX(), dot.getY()) : new LineTo(dot.getX(), dot.getY()));
        }
        // setAll replaces the whole element list in a single change.
        elements.setAll(rebuilt);
    }

    @Override
    public final Node getNode() {
        return this.path;
    }

    @Override
    public final DraggableObjectDto toDto() {
        DraggableFreeDrawDto dto = new DraggableFreeDrawDto(this.getDots());
        this.saveTo(dto);
        return dto;
    }

    public static FreeDrawNode create(CanvasController handler, DraggableFreeDrawDto frame) {
        List<Point2D> points = new ArrayList<>();
        // A frame without dots gives an empty path.
        if (frame.getDots() != null) {
            for (XYDto dot : frame.getDots()) {
                points.add(new Point2D(dot.getX(), dot.getY()));
            }
        }
        // Loaded frames always use the rounded free-hand style, since traced is passed as false.
        FreeDrawNode node = new FreeDrawNode(handler, points, false);
        node.loadFrom(frame);
        return node;
    }

    @Override
    public final List<Animation> createAnimations(DraggableObjectDto nextFrame, Duration duration) {
        if (!(nextFrame instanceof DraggableFreeDrawDto)) {
            return new ArrayList<>();
        }
        DraggableFreeDrawDto fdto = (DraggableFreeDrawDto) nextFrame;
        // 每个点渐变到目标位置
        List<KeyValue> keyValuePosList = new ArrayList<>();
        List<PathElement> elements = this.path.getElements();
        // Point key values are made only when the next frame has the same number of points;
        // otherwise no point key values are made.
        if (fdto.getDots() != null && fdto.getDots().size() == elements.size()) {
            for (int i = 0; i < elements.size(); i++) {
                XYDto dot = fdto.getDots().get(i);
                // Unchanged points add nothing, so a frame equal to the current one yields no
                // point key values.
                if (xOf(elements.get(i)).get() != dot.getX() || yOf(elements.get(i)).get() != dot.getY()) {
                    keyValuePosList.add(new KeyValue(xOf(elements.get(i)), dot.getX()));
                    keyValuePosList.add(new KeyValue(yOf(elements.get(i)), dot.getY()));
                }
            }
        }
        // No size key values are passed, because a path has no size of its own apart from its
        // points.
        return this.animateTo(nextFrame, duration, List.of(), keyValuePosList);
    }

    @Override
    protected final void applyState(DraggableObjectDto frame) {
        super.applyState(frame);
        // A frame without dots changes only what the base applyState sets.
        if (!(frame instanceof DraggableFreeDrawDto) || ((DraggableFreeDrawDto) frame).getDots() == null) {
            return;
        }
        // 重置平移和变换, 再设置各点
        this.clearMoves();
        // If the point count has changed, setDots rebuilds the elements instead of updating them.
        this.setDots(((DraggableFreeDrawDto) frame).getDots());
        this.onMoved();
    }

    // 锚点回到中心
    @Override
    protected final void onMoved() {
        this.centerHandle.setCenterX(this.centerX.get());
        this.centerHandle.setCenterY(this.centerY.get());
    }

    // 旋转后重读各点
    @Override
    protected final void onRotated(int degree, Group parent) {
        List<XYDto> dots = new ArrayList<>();
        // Every point is mapped through rotatedPoint and the whole set is applied as a new frame.
        // The count stays the same, so the elements are updated in place.
        for (XYDto dot : this.getDots()) {
            Point2D p = this.rotatedPoint(parent, dot.getX(), dot.getY());
            dots.add(new XYDto(p.getX(), p.getY()));
        }
        this.applyState(new DraggableFreeDrawDto(dots));
        if (parent == null) {
            super.onRotated(degree, null);
        }
    }

    @Override
    public final void moveBy(int dx, int dy, int mx, int my, boolean ctrlDown) {
        // Each element shifts by the same delta; for example, dx 4 turns x values 10 and 25 into
        // 14 and 29. The bound center follows through the bounds.
        for (PathElement element : this.path.getElements()) {
            xOf(element).set(xOf(element).get() + dx);
            yOf(element).set(yOf(element).get() + dy);
        }
    }

    // 检测移动 dx, dy 后是否越过左上边界
    @Override
    public final boolean canMoveBy(int dx, int dy, int mx, int my, boolean ctrlDown) {
        // The check fails as soon as one point would pass left of x 0 or above y 0; an empty path
        // always passes.
        for (PathElement element : this.path.getElements()) {
            if (xOf(element).get() + dx < 0 || yOf(element).get() + dy < 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    final Pair<XYDto, Anchor> findAlignment(double x, double y) {
        return this.alignToCenter(x, y);
    }
}
