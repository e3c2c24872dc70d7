// Stand-in for Gluon Charm Down's PicturesService (Charm Down plugins are not served by the registry), written from the project's calls.
package com.gluonhq.charm.down.plugins;

import java.io.File;
import java.util.Optional;
import javafx.scene.image.Image;

/**
 * Picks a picture from the device's gallery (mobile only).
 */
public interface PicturesService {

    /** Lets the user pick a picture. */
    Optional<Image> loadImageFromGallery();

    /** The file of the last picked picture. */
    Optional<File> getImageFile();
}
