/*
 * Turns a file read into an endless tail: when the underlying FileInputStream reports end of file,
 * each read method sleeps through ThreadUtils and tries again, so callers block until bytes are
 * appended instead of ever seeing -1.
 */
package eu.prideno.log;

import eu.prideno.common.utils.ThreadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper input stream that never reports end of file, it waits for new data
 * to be appended instead
 *
 */
class LogContinousFileStream extends FileInputStream {

    public LogContinousFileStream(File file) throws FileNotFoundException {
        super(file);
    }

    @Override
    public int read() throws IOException {
        int b = -1;
        // Loops until a byte arrives, with no limit, so a file that never grows blocks the caller
        // forever.
        while (b < 0) {
            b = super.read();
            if (b < 0) {
                ThreadUtils.sleep(333);
            }
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int rlen = -1;
        // A zero-length request returns 0 at once, because only a negative count causes another
        // wait.
        while (rlen < 0) {
            rlen = super.read(b, off, len);
            if (rlen < 0) {
                ThreadUtils.sleep(333);
            }
        }
        return rlen;
    }

}
