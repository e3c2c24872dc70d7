// Stand-in for Gluon Glisten's BounceInRightTransition (Glisten is not served by the registry), written from the project's calls.
package com.gluonhq.charm.glisten.animation;

import javafx.animation.Transition;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Slides the node in from the right side of its scene, bouncing as it arrives.
 */
public class BounceInRightTransition extends Transition {

    private final Node node;

    public BounceInRightTransition(final Node node) {
        this.node = node;
        setCycleDuration(Duration.millis(400));
    }

    @Override
    protected void interpolate(final double frac) {
        final double width = node.getScene() == null ? 0 : node.getScene().getWidth();
        node.setTranslateX(width * (1 - bounce(frac)));
    }

    /** Eases from 0 to 1, overshooting back a little twice near the end. */
    private static double bounce(final double t) {
        if (t < 0.6) {
            return t * t / 0.36;
        } else if (t < 0.85) {
            final double d = (t - 0.725) / 0.125;
            return 0.94 + 0.06 * d * d;
        }
        final double d = (t - 0.925) / 0.075;
        return 0.985 + 0.015 * d * d;
    }
}
