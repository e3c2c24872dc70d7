// Stand-in for Gluon Charm Down's AudioRecordingService (Charm Down plugins are not served by the registry), written from the project's calls.
package com.gluonhq.charm.down.plugins;

import java.io.File;
import javafx.collections.ObservableList;

/**
 * Records the microphone into chunk files (mobile only).
 */
public interface AudioRecordingService {

    /** Deletes the recorded chunks. */
    void clearAudioFolder();

    /** Names of the recorded chunk files, one added per finished chunk. */
    ObservableList<String> getAudioChunkFiles();

    /** The folder of the chunk files. */
    File getAudioFolder();

    /** Starts recording, a new chunk every chunkRecordTime seconds. */
    void startRecording(float sampleRate, int sampleSizeInBits, int channels, int chunkRecordTime);

    /** Stops recording. */
    void stopRecording();
}
