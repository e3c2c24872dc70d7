/*
 * Returns the i18n.messages bundle for the default locale; ResourceBundle.getBundle caches it
 * between calls.
 */
package i18n;

import java.util.ResourceBundle;

/**
 * Loads the program's messages (i18n/messages*.properties).
 */
public final class BundleLoader {

    private BundleLoader() {
    }

    public static ResourceBundle getBundle() {
        return ResourceBundle.getBundle("i18n.messages");
    }
}
