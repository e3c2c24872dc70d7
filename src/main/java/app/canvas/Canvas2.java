package app.canvas;

import anchor.Anchor;
import anchor.AnchorType;

public interface Canvas2 {

    Anchor createAnchor(Object connectionPoint, double x, double y, double radiusX, double radiusY);

    boolean contains2(double sceneX, double sceneY);

    void addAnchor(Anchor anchor);

    void reset();

    String getName();

    void setLocked(boolean locked);

    void connect(final String sourceShapeId, final AnchorType sat, final String targetShapeId, final AnchorType tat);
}
