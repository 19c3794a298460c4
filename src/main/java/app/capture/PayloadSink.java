/*
 * Receives captured output as single bytes, or as chunks with a running total and a closed flag.
 */
package app.capture;

import java.io.IOException;

public interface PayloadSink {

    public void onByteWritten(int b) throws IOException;

    public void onDataChunk(byte[] data, long totalWritten, boolean isClosed) throws IOException;

}
