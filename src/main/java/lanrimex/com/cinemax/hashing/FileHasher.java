package lanrimex.com.cinemax.hashing;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The movie hash the subtitle search by hash sends: the file's size plus the sum of the 64-bit
 * little-endian words of its first and last 64 KiB, as 16 hex digits.
 */
public class FileHasher {
    private static final int CHUNK = 64 * 1024;

    public String computeHash(File file) throws IOException {
        long size = file.length();
        int chunk = (int) Math.min(CHUNK, size);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long hash = size + sum(in, 0, chunk) + sum(in, size - chunk, chunk);
            return String.format("%016x", hash);
        }
    }

    private static long sum(RandomAccessFile in, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.seek(offset);
        in.readFully(bytes);
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        long sum = 0;
        while (buffer.remaining() >= 8) sum += buffer.getLong();
        return sum;
    }
}
