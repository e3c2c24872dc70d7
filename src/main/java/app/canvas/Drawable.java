/*
 * Lists what every canvas item supplies: hit testing and highlighting, conversion to a DTO,
 * animation toward a later frame's DTO, fades, movement with a separate permission check, stroke
 * and fill styling, and named anchors.
 */
package app.canvas;

import com.jalderel.animation.paint.dto.DraggableObjectDto;

import java.util.List;

import model.MoveMode;
import anchor.Anchor;
import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.util.Duration;

public interface Drawable {

    String getName();

    void setHighlighted(boolean highlighted);

    boolean isActive();

    boolean handleClick(MouseEvent event, Point2D clickPoint);

    DraggableObjectDto toDto();

    /**
     * DraggableText returns an empty list when the next frame is not its own DTO type.
     */
    List<Animation> createAnimations(DraggableObjectDto nextFrame, Duration duration);

    FadeTransition fadeOut(Duration duration);

    FadeTransition fadeIn(Duration duration);

    void setMoveMode(MoveMode mode);

    Node getNode();

    /**
     * DraggableText uses only dx and dy and ignores mx, my and ctrlDown.
     */
    void moveBy(final int dx, final int dy, final int mx, final int my, final boolean ctrlDown);

    /**
     * Takes the same arguments as moveBy; DraggableText returns false when the move would push its
     * label past the top or left edge.
     */
    boolean canMoveBy(final int dx, final int dy, final int mx, final int my, final boolean ctrlDown);

    boolean isStrokeMode();

    Color getColor();

    double getStrokeWidth();

    MoveMode getMoveMode();

    void applyFill(Paint color, double strokeWidth);

    void applyStroke(Paint color, double strokeWidth);

    void resetRecordedMoves();

    /**
     * DraggableText always returns null here, so a null result is possible.
     */
    Anchor getAnchor(final String anchorType);

    void setAnchor(final String anchorType, Anchor anchor);

    void setScale(final double scale);
}
