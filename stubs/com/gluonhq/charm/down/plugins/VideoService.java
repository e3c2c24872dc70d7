// Stand-in for Gluon Charm Down's VideoService (Charm Down plugins are not served by the registry), written from the project's calls.
package com.gluonhq.charm.down.plugins;

import javafx.collections.ObservableList;

/**
 * Plays videos in a native player (mobile only).
 */
public interface VideoService {

    void setControlsVisible(boolean controlsVisible);

    void setFullScreen(boolean fullScreen);

    /** Names of the videos to play. */
    ObservableList<String> getPlaylist();

    void setCurrentIndex(int index);

    void show();

    void play();

    void stop();

    void hide();
}
