package com.gluonhq.charm.down.plugins;

import java.util.function.Consumer;

/**
 * Mobile only: shows a web page, and hands what the script returns there to result.
 */
public interface WebviewService {

    void open(String url, String script, WebFileType type, Consumer<String> result);
}
