package com.jalderel.animation.views;

import com.gluonhq.charm.glisten.afterburner.GluonView;

/**
 * The editor view, loaded from primary.fxml.
 */
public class PrimaryView extends GluonView {
}
