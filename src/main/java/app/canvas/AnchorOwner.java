package app.canvas;

import anchor.Anchor;
import anchor.AnchorType;

/**
 * The shape that an anchor handle belongs to: the handle's press, drag, release and double-click drive it.
 */
public interface AnchorOwner {

    /**
     * Returns another shape's handle under the point, or null. handle is the handle doing the
     * search.
     */
    Anchor findNeighborAnchor(Object handle, double screenX, double screenY, double sceneX, double sceneY);

    boolean dragTo(double sceneX, double sceneY);

    void delete(Anchor anchor);

    void promptRotation();

    String getName();

    void endDrag(boolean released);

    /**
     * Both ends are named by shape name plus anchor type.
     */
    void connect(final String sourceShapeId, final AnchorType sat, final String targetShapeId, final AnchorType tat);
}
