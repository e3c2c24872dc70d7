/*
 * Empty GluonView; afterburner's naming convention pairs it with LogonPresenter.
 */
package com.jalderel.animation.views;

import com.gluonhq.charm.glisten.afterburner.GluonView;

public class LogonView extends GluonView {
}
