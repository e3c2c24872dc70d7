package response;

/**
 * How the animation server answered a call.
 */
public enum ResponseStatus {
    SUCCESS, FAIL, NOTLOGIN
}
