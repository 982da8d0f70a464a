/*
 * Reads a framed stream that opens with a fixed marker of bytes 1, 1 and the device id, followed
 * by chunks. Each chunk holds a 4-byte length, a flag byte, the data and a MAC tag. Each chunk is
 * checked against a MAC over a fixed prefix, the counter, the marker, the chunk index and the
 * flags, then served from the buffer until it is used up. The cipher and MAC are shared across
 * chunks, so chunks must arrive in order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decrypts and verifies a chunk stream from an input stream.
 */
public final class SecureChunkInputStream extends InputStream
{
    private final DataInputStream source;
    private final byte[] header;
    private final CtrStreamCipher cipher;
    private final MacCalculator mac;
    private final int macLength;
    private final int counter;
    private final byte[] buffer = new byte[2048];
    private int pos, limit;
    private boolean headerRead, eof;
    private int chunkCount;

    public SecureChunkInputStream(InputStream source, byte[] deviceId,
                                  CtrStreamCipher cipher, MacCalculator mac,
                                  int counter) {
        this.source = new DataInputStream(source);
        this.cipher = cipher;
        this.mac = mac;
        this.macLength = mac.macLength;
        this.counter = counter;
        header = new byte[2 + deviceId.length];
        header[0] = 1;
        header[1] = 1;
        System.arraycopy(deviceId, 0, header, 2, deviceId.length);
    }

    public int read() throws IOException {
        readChunk();
        // readChunk loads the next chunk only when the current one is used up, so this may block
        // on the source.
        if (pos < limit) {
            return buffer[pos++] & 0xff;
        } else {
            return -1;
        }
    }

    public int read(byte[] b,int off,int len) throws IOException {
        if (off < 0 || off > b.length || len < 0 ||
            off + len > b.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        }
        readChunk();
        if (pos >= limit)
            return -1;
        // A read never crosses a chunk boundary, so fewer bytes than asked may come back.
        if (pos + len > limit)
            len = limit - pos;
        if (len <= 0)
            return 0;
        System.arraycopy(buffer, pos, b, off, len);
        pos += len;
        return len;
    }

    public int available() {
        return limit - pos;
    }

    public void close() throws IOException {
        source.close();
    }
    
    private void readChunk() throws IOException
    {
        if (!headerRead)
        {
        	headerRead = true;
        	for (int i = 0, n = header.length; i < n; i++)
        	{
				if (header[i] != source.readByte())
					throw new AppIOException("Bad block start");
        	}
        }
        if (pos >= limit && !eof)
        {
            int length = source.readInt();
            int flags = source.readByte();
            int extent = length + macLength;
            // The data plus the tag must fit the 2048-byte buffer; with a 20-byte tag, for
            // instance, a chunk can carry at most 2028 bytes.
            if (length < 0 || extent > buffer.length)
                throw new AppIOException("Invalid chunk size " + length);
            source.readFully(buffer, 0, extent);
            pos = 0;
            limit = length;
            // Flag 1: encrypted, 2: end of stream; the MAC of every chunk is checked.
            if ((flags & 1) != 0)
                cipher.process(buffer, 0, extent);
            mac.update((byte)2);
            mac.update((byte)(counter >> 16));
            mac.update((byte)(counter >> 8));
            mac.update((byte)counter);
            mac.update(header, 0, header.length);
            // A chunk read at the wrong position produces a different MAC input and fails the
            // check.
            mac.update((byte)(chunkCount >> 24));
            mac.update((byte)(chunkCount >> 16));
            mac.update((byte)(chunkCount >> 8));
            mac.update((byte)chunkCount);
            mac.update((byte)flags);
            mac.update(buffer, 0, length);
            byte[] tag = new byte[macLength];
            mac.doFinal(tag, 0);
            for (int i = 0, p = length; i < macLength; i++, p++)
            {
                if (tag[i] != buffer[p])
                    throw new AppIOException("Bad MAC");
            }
            chunkCount++;
            if ((flags & 2) != 0)
                eof = true;
        }
    }
}
