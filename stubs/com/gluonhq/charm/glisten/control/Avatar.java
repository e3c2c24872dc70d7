// Stand-in for Gluon Glisten's Avatar (Glisten is not served by the registry), written from the project's calls.
package com.gluonhq.charm.glisten.control;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.shape.Circle;

/**
 * A picture cut to a circle of the given radius.
 */
public class Avatar extends ImageView {

    public Avatar(final double radius, final Image image) {
        super(image);
        setFitWidth(radius * 2);
        setFitHeight(radius * 2);
        setClip(new Circle(radius, radius, radius));
    }
}
