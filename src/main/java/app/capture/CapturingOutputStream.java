/*
 * Wraps an output stream so each write goes to the wrapped stream first, and a copy is then kept
 * in memory up to a limit. A running count of all forwarded bytes is kept alongside. The write
 * overloads feed the in-memory buffer through CaptureUtils, and CaptureUtils' boolean result
 * becomes the completion flag. getCapturedBytes hands the buffer and that flag back to
 * CaptureUtils. Closing releases the buffer first and then the wrapped stream.
 */
package app.capture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import logging.Logger;
import logging.LoggerFactory;

public class CapturingOutputStream extends OutputStream {
    public static final Logger logger = LoggerFactory.getLogger(CapturingOutputStream.class);

    public final OutputStream delegate;
    public final ByteArrayOutputStream buffer;

    public final int captureLimit;
    public boolean captureComplete = false;
    /**
     * Counts every byte forwarded, whether captured or not, so it can exceed the buffer size: with
     * a limit of 10, array writes of 8 and 8 give 16.
     */
    public long bytesWritten;

    public CapturingOutputStream(OutputStream os, int limit) {
        if (os == null) {
            throw new NullPointerException("Internal InputStream can't be null");
        }
        captureLimit = limit;
        delegate = os;
        buffer = new ByteArrayOutputStream();
    }

    @Override
    public void write(int oneByte) throws IOException {
        delegate.write(oneByte);
        bytesWritten++;
        captureComplete = CaptureUtils.writeByteWithLimit(oneByte, captureLimit, buffer, logger);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        delegate.write(buffer);
        captureBytes(buffer, 0, buffer.length);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        // Forwarding happens before counting, so a write the delegate rejects with an IOException
        // leaves the count and buffer untouched.
        delegate.write(buffer, offset, count);
        captureBytes(buffer, offset, count);
    }

    public final void captureBytes(byte[] buffer, int offset, int count) {
        bytesWritten += count;
        if (!captureComplete) {
            captureComplete = CaptureUtils.writeBytesWithLimit(buffer, offset, count, captureLimit, this.buffer, logger);
        }
    }

    @Override
    public void close() throws IOException {
        // A failure closing the buffer is only logged, so the delegate is still closed.
        try {
            buffer.close();
        } catch (Exception e) {
            logger.logException('e', "Failed closing stream", e);
        }
        delegate.close();
    }

    /**
     * @see java.lang.Object#equals(Object)
     */
    @Override
    public boolean equals(Object o) {
        return delegate.equals(o);
    }

    /**
     * @see java.io.OutputStream#flush()
     */
    @Override
    public void flush() throws IOException {
        delegate.flush();
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return delegate.toString();
    }


    public byte[] getCapturedBytes() {
        return CaptureUtils.toCapturedBytes(buffer, captureComplete);
    }

    public boolean isCaptureComplete() {
        return captureComplete;
    }

    public long getBytesWritten() {
        return bytesWritten;
    }
}
