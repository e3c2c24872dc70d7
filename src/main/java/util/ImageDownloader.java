package util;

import com.jalderel.animation.AnimationApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;

/**
 * Brings a picture or sound file (web page URL or local file) into the program's root folder.
 */
public final class ImageDownloader {

    private ImageDownloader() {
    }

    // Fetches an http, https or file URL into the root folder, under the URL's last path segment; null on failure.
    public static File download(String url) {
        try {
            URI uri = new URI(url.trim());
            // File URLs are copied rather than fetched. A missing file or a directory gives null.
            if ("file".equals(uri.getScheme())) {
                File local = new File(uri);
                return local.isFile() ? importFile(local) : null;
            }
            String path = uri.getPath();
            String name = path == null ? "" : new File(path).getName();
            // These names would make dest the root folder itself or its parent, so a timestamped
            // name is used instead.
            if (name.isEmpty() || name.equals(".") || name.equals("..")) {
                name = "download-" + System.currentTimeMillis();
            }
            // An existing file with the same name in the root folder is overwritten.
            File dest = new File(AnimationApplication.getRootDir(), name);
            URLConnection connection = uri.toURL().openConnection();
            // An unreachable host fails within 10 s. A stalled transfer fails after 30 s without
            // data.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            // fetched beside it first, so that a broken transfer leaves no truncated file under its name
            File part = new File(dest.getPath() + ".part");
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Files.move(part.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // After a successful move the .part file is gone already. After a failure this
                // removes the partial data.
                part.delete();
            }
            return dest;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Downloads on a background thread and hands the file (null on failure) to the consumer on that thread.
    public static void downloadAsync(String url, Consumer<File> consumer) {
        // The thread is a daemon, so a download still running when the program exits is dropped.
        // The consumer runs off the JavaFX thread.
        Thread thread = new Thread(() -> consumer.accept(download(url)));
        thread.setDaemon(true);
        thread.start();
    }

    // Copies a local file into the root folder and returns the copy (the file itself when it already is there).
    public static File importFile(File file) {
        try {
            // Compared by canonical parent, so a path through ".." or a link into the root folder
            // is not copied. Files in subfolders are copied.
            if (isInRootDir(file)) {
                return file;
            }
            File dest = new File(AnimationApplication.getRootDir(), file.getName());
            Files.copy(file.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return dest;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static boolean isInRootDir(File file) throws IOException {
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(AnimationApplication.getRootDir().getCanonicalFile());
    }
}
