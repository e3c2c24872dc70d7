package response;

/**
 * The animation server's addresses; the base URL comes from the system property animation.server.url.
 */
public final class ServerUrls {

    private ServerUrls() {
    }

    public static String getBaseUrl() {
        String url = System.getProperty("animation.server.url", "http://localhost:8088/");
        return url.endsWith("/") ? url : url + "/";
    }

    // a URL-encoded screenshot name is appended
    public static String getScreenshotBaseUrl() {
        return getBaseUrl() + "screenshot/";
    }

    // a URL-encoded help video name is appended
    public static String getHelpBaseUrl() {
        return getBaseUrl() + "help/";
    }
}
