package com.jalderel.ttf;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the Microsoft YaHei family that the styles name.
 */
public class Font {

    // Its font files, beside this class when they are shipped (they can't be: without them JavaFX uses its default font)
    private static final String[] WRYH_FILES = {"msyh.ttf", "msyhbd.ttf"};

    public Font() {
    }

    public void loadWRYH() {
        for (final String file : WRYH_FILES) {
            try (InputStream in = Font.class.getResourceAsStream(file)) {
                if (in != null) {
                    javafx.scene.text.Font.loadFont(in, 12);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
