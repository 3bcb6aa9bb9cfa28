/*
 * Writes straight through to a random-access file, so bytes already written can be rewritten
 * later. A mark records the file offset under a name, seekToMark jumps back to it, and
 * restorePosition returns to where writing stood before that jump.
 */
package AlneLin;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * A seekable target over a RandomAccessFile: named marks let headers be patched in place and
 * truncate cuts the file at the current position.
 */
public class RestorableStream extends OutputTarget {
    private final RandomAccessFile file;
    private final Map<String, Long> marks = new HashMap<>();
    /**
     * Only one return position is kept, so a second seekToMark before restorePosition overwrites
     * the first.
     */
    private long saved = 0;

    public RestorableStream(RandomAccessFile file) {
        super(null);
        this.file = file;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public void mark(String name) throws IOException {
        // Marking a name again replaces its earlier offset.
        marks.put(name, file.getFilePointer());
    }

    @Override
    public boolean seekToMark(String name) throws IOException {
        Long position = marks.get(name);
        // An unknown name leaves the file position unchanged.
        if (position == null) {
            return false;
        }
        saved = file.getFilePointer();
        file.seek(position);
        return true;
    }

    @Override
    public void restorePosition() throws IOException {
        file.seek(saved);
    }

    /**
     * Drops everything after the current position.
     */
    public void truncate() throws IOException {
        file.setLength(file.getFilePointer());
    }

    @Override
    public void write(int b) throws IOException {
        file.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        file.write(b, off, len);
    }

    /**
     * Each write already goes to the file, so there is nothing to push.
     */
    @Override
    public void flush() {
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
