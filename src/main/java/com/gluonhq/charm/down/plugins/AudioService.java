package com.gluonhq.charm.down.plugins;

import java.io.File;
import java.util.function.Consumer;

import javafx.collections.ObservableList;

/**
 * Records and plays the slides' voices.
 */
public interface AudioService {

    void startPlay(File file);

    void stopPlay();

    void startRecord(File dest);

    // Stops recording; on desktop the recorded file's name is then added to getAudioChunkFiles().
    void endRecord();

    ObservableList<String> getAudioChunkFiles();

    // Hands the length of the audio file, in whole seconds, to the consumer on the JavaFX thread.
    void getDuration(String path, Consumer<Integer> seconds);
}
