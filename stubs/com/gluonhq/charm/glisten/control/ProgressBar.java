// Stand-in for Gluon Glisten's ProgressBar (Glisten is not served by the registry), written from the project's calls.
package com.gluonhq.charm.glisten.control;

/**
 * A plain JavaFX progress bar.
 */
public class ProgressBar extends javafx.scene.control.ProgressBar {
}
