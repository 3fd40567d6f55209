/*
 * Stand-in for the APK Expansion zip library (not served here): only what the sound library
 * calls. It reads the zip's central directory and hands out descriptors (file, offset, length)
 * for entries that are stored uncompressed.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class ZipResourceFile {

    private static final int END_OF_CENTRAL_DIR = 0x06054b50;
    private static final int CENTRAL_DIR_ENTRY = 0x02014b50;
    private static final int LOCAL_HEADER_SIZE = 30;

    private final File file;
    /** Stored entries by name: { data offset, length }. */
    private final Map<String, long[]> entries = new HashMap<>();

    /**
     * Indexes a single zip file; the library's ZipResourceFile can also add patch files whose
     * entries override those of earlier files.
     */
    public ZipResourceFile(File zipFile) throws IOException {
        file = zipFile;
        try (RandomAccessFile raf = new RandomAccessFile(zipFile, "r")) {
            int tail = (int) Math.min(raf.length(), 0xFFFF + 22);
            ByteBuffer end = read(raf, raf.length() - tail, tail);
            int at = tail - 22;
            while (at >= 0 && end.getInt(at) != END_OF_CENTRAL_DIR) at--;
            if (at < 0) throw new IOException("not a zip file: " + zipFile);
            int count = end.getShort(at + 10) & 0xFFFF;
            ByteBuffer dir = read(raf, end.getInt(at + 16) & 0xFFFFFFFFL, end.getInt(at + 12));
            for (int i = 0, pos = 0; i < count; i++) {
                if (dir.getInt(pos) != CENTRAL_DIR_ENTRY) throw new IOException("bad central directory");
                int method = dir.getShort(pos + 10);
                long size = dir.getInt(pos + 20) & 0xFFFFFFFFL;
                int nameLength = dir.getShort(pos + 28) & 0xFFFF;
                int skip = nameLength + (dir.getShort(pos + 30) & 0xFFFF) + (dir.getShort(pos + 32) & 0xFFFF);
                long header = dir.getInt(pos + 42) & 0xFFFFFFFFL;
                String name = new String(dir.array(), pos + 46, nameLength, "UTF-8");
                // Compressed entries are left out of the index, so no name finds them; the library
                // indexes them too and only refuses them a file descriptor.
                if (method == 0) {
                    ByteBuffer local = read(raf, header, LOCAL_HEADER_SIZE);
                    long offset = header + LOCAL_HEADER_SIZE + (local.getShort(26) & 0xFFFF) + (local.getShort(28) & 0xFFFF);
                    entries.put(name, new long[]{offset, size});
                }
                pos += 46 + skip;
            }
        }
    }

    /**
     * Returns null for a name that is missing or compressed.
     */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        long[] entry = entries.get(assetPath);
        if (entry == null) return null;
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, entry[0], entry[1]);
        } catch (IOException e) {
            return null;
        }
    }

    private static ByteBuffer read(RandomAccessFile raf, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        raf.seek(offset);
        raf.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
