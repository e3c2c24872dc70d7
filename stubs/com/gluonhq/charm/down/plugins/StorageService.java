// Stand-in for Gluon Charm Down's StorageService (Charm Down plugins are not served by the registry), written from the project's calls.
package com.gluonhq.charm.down.plugins;

import java.io.File;
import java.util.Optional;

/**
 * Folders where the application keeps its files.
 */
public interface StorageService {

    /** The application's private folder. */
    Optional<File> getPrivateStorage();

    /** A public folder, named by subdirectory. */
    Optional<File> getPublicStorage(String subdirectory);
}
