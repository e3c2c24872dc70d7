package com.gluonhq.charm.down.plugins;

import java.io.File;
import java.util.List;

import javafx.scene.image.Image;

/**
 * Writes the captured slides as a video, and images as PNG files.
 */
public interface MP4Service {

    // voiceFiles: names of the slides' voice files in the root folder, played one after another.
    // False when no video could be written.
    boolean export(File dest, List<Image> frames, String[] voiceFiles);

    /**
     * The file is the full destination path. Unlike export, this reports no result.
     */
    void saveImage(File file, Image image);
}
