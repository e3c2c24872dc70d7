package anchor;

import app.canvas.Canvas2;
import javafx.beans.property.DoubleProperty;

/**
 * A handle of a shape that another shape (a line's end) can bind to.
 */
public interface Anchor {

    Canvas2 getOwner();

    AnchorType getType();

    DoubleProperty centerXProperty();

    DoubleProperty centerYProperty();
}
