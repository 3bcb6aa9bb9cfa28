package AlneLin;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Where an archive goes. This class is the streaming target over an OutputStream: it cannot
 * seek, so marks are ignored and seekToMark reports false.
 */
public class OutputTarget extends OutputStream {
    protected OutputStream os;

    public OutputTarget(OutputStream os) {
        this.os = os;
    }

    public boolean isStreaming() {
        return true;
    }

    /**
     * Remembers the current position under the name.
     */
    public void mark(String name) throws IOException {
    }

    /**
     * Saves the current position, then moves to the named mark; false when this target cannot
     * seek or the mark is unknown.
     */
    public boolean seekToMark(String name) throws IOException {
        return false;
    }

    /**
     * Returns to the position saved by the last successful seekToMark.
     */
    public void restorePosition() throws IOException {
    }

    @Override
    public void write(int b) throws IOException {
        os.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        os.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        os.flush();
    }

    @Override
    public void close() throws IOException {
        os.close();
    }
}
