/*
 * Draws a half-transparent handle of radius 10 for a shape and turns its mouse events into calls
 * on the owning shape. A primary press looks up a neighbouring anchor and starts a drag at the
 * press point. Each drag step moves the handle itself when it isn't bound, then reports the scene
 * point to the owner. On release, a non-center handle may stick to the anchor under the pointer
 * before endDrag runs, and a secondary double click asks the owner to delete.
 */
package anchor;

import com.jalderel.animation.views.PrimaryPresenter;

import app.canvas.AnchorOwner;
import app.canvas.Drawable;
import javafx.geometry.Point2D;
import javafx.scene.input.MouseButton;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.StrokeType;

/**
 * The handle of a shape: dragging it moves (or, in the rotate modes, places the pivot of) its owner,
 * a secondary double-click removes its owner. A line's end handle dropped on another shape's handle
 * sticks to it when the stick option is on.
 */
public final class AnchorCircle extends Circle implements Anchor {

    private final AnchorOwner owner;
    private final AnchorType type;
    // 最近一次找到的邻居锚点
    private Anchor found;

    public AnchorCircle(AnchorOwner owner, Color colour, double x, double y) {
        this(owner, colour, AnchorType.CENTER, x, y);
    }

    public AnchorCircle(AnchorOwner owner, Color colour, AnchorType type, double x, double y) {
        super(x, y, 10);
        this.owner = owner;
        this.type = type;
        // The fill is the given colour with its opacity scaled by 0.5, while the stroke keeps the
        // full colour, so whatever lies beneath the handle shows through its middle.
        this.setFill(colour.deriveColor(1, 1, 1, 0.5));
        this.setStroke(colour);
        this.setStrokeWidth(2);
        this.setStrokeType(StrokeType.OUTSIDE);
        this.enableDrag();
    }

    private void enableDrag() {
        this.setOnMousePressed(e -> {
            if (e.getButton().equals(MouseButton.PRIMARY)) {
                // For a LineNode owner, this call also records which handle was pressed, and that
                // choice decides how its later moves behave.
                this.found = this.owner.findNeighborAnchor(this, e.getScreenX(), e.getScreenY(), e.getSceneX(), e.getSceneY());
                // 按下的点是拖动的起点
                this.owner.dragTo(e.getSceneX(), e.getSceneY());
            }
            // The event is consumed for every button, so it stops at the handle instead of
            // reaching the handle's parents.
            e.consume();
        });
        this.setOnMouseDragged(e -> {
            if (e.isPrimaryButtonDown()) {
                // 未绑定的锚点跟随鼠标 (旋转模式下即旋转中心)
                if (!this.centerXProperty().isBound() && !this.centerYProperty().isBound()) {
                    this.setCenterX(e.getX());
                    this.setCenterY(e.getY());
                }
                this.owner.dragTo(e.getSceneX(), e.getSceneY());
            }
            e.consume();
        });
        this.setOnMouseReleased(e -> {
            if (e.getButton().equals(MouseButton.PRIMARY)) {
                // 线的端点落在别的元素的锚点上时粘住它
                if (this.type != AnchorType.CENTER && PrimaryPresenter.PRIMARY_PRESENTER.getStickOption()) {
                    // The neighbour is looked up again at the release point, because the one found
                    // at press time may no longer be under the pointer.
                    this.found = this.owner.findNeighborAnchor(this, e.getScreenX(), e.getScreenY(), e.getSceneX(), e.getSceneY());
                    // Null results and the owner's own handles are skipped, so a line end can't
                    // stick to its own center or to its other end.
                    if (this.found != null && this.found.getOwner() != this.owner) {
                        this.owner.connect(this.owner.getName(), this.type, this.found.getOwner().getName(), this.found.getType());
                        if (this.owner instanceof Drawable) {
                            ((Drawable) this.owner).setAnchor(this.type.name(), this.found);
                        }
                    }
                }
                // endDrag runs on every primary release, whether or not anything stuck.
                this.owner.endDrag(true);
            }
            e.consume();
        });
        this.setOnMouseClicked(e -> {
            if (e.getButton().equals(MouseButton.SECONDARY) && e.getClickCount() == 2) {
                this.owner.delete(this);
            }
            e.consume();
        });
    }

    // 场景坐标是否落在本锚点上
    public boolean isHit(double sceneX, double sceneY) {
        // sceneToLocal maps the scene point into the handle's own coordinates so that contains can
        // test the circle; a null local point counts as a miss.
        Point2D local = this.sceneToLocal(sceneX, sceneY);
        return local != null && this.contains(local);
    }

    @Override
    public AnchorOwner getOwner() {
        return this.owner;
    }

    @Override
    public AnchorType getType() {
        return this.type;
    }
}
