// Stand-in for Gluon Charm Down's DesktopStorageService (Charm Down plugins are not served by the registry), written from the project's calls.
package com.gluonhq.charm.down.plugins.desktop;

import com.gluonhq.charm.down.plugins.StorageService;

import java.io.File;
import java.util.Optional;

/**
 * Desktop folders, under the user.home folder.
 */
public class DesktopStorageService implements StorageService {

    @Override
    public Optional<File> getPrivateStorage() {
        return folder(new File(System.getProperty("user.home"), ".gluon"));
    }

    @Override
    public Optional<File> getPublicStorage(String subdirectory) {
        return folder(new File(System.getProperty("user.home"), subdirectory));
    }

    private Optional<File> folder(final File dir) {
        if (!dir.exists() && !dir.mkdirs()) {
            return Optional.empty();
        }
        return Optional.of(dir);
    }
}
