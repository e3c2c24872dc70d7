package anchor;

import app.canvas.AnchorOwner;
import javafx.beans.property.DoubleProperty;

/**
 * A handle of a shape that another shape (a line's end) can bind to.
 */
public interface Anchor {

    AnchorOwner getOwner();

    AnchorType getType();

    /**
     * Exposed as properties so that a line end bound to a handle follows it.
     */
    DoubleProperty centerXProperty();

    DoubleProperty centerYProperty();
}
