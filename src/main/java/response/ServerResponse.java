package response;

/**
 * The animation server's answer to one call: its status, a message and the data.
 */
public class ServerResponse<T> {

    private final ResponseStatus status;
    private final String message;
    private final T data;

    public ServerResponse(ResponseStatus status, String message, T data) {
        this.status = status;
        this.message = message;
        this.data = data;
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
