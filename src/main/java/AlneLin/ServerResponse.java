package AlneLin;

/**
 * The response of the current server request: its HTTP status (200 until set).
 */
public class ServerResponse {
    private int status = 200;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
