/*
 * Reads an A/B OTA zip in two passes: ZipFile supplies the lines of payload_properties.txt and
 * whether payload.bin is stored uncompressed, then dataOffset reads the raw zip structures with
 * RandomAccessFile to find the file position where payload.bin's bytes begin, which ZipEntry does
 * not give. parse gathers the offset, size and lines into a ParsedUpdate and leaves -1 or null for
 * anything it could not find, so callers check isValid before handing the values on. All raw reads
 * go through read, which returns little-endian buffers because zip header fields are
 * little-endian.
 */
package com.android.fiioupdate.activity;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads an A/B OTA package: where the stored payload.bin lies in the file, and the lines of
 * payload_properties.txt, which the update engine takes as they are.
 */
public class UpdateParser {
    private static final String PAYLOAD_BIN = "payload.bin";
    private static final String PAYLOAD_PROPERTIES = "payload_properties.txt";
    private static final int EOCD_SIGNATURE = 0x06054b50;
    /**
     * The end-of-central-directory record has a fixed part of 22 bytes followed by a comment of up
     * to 0xFFFF bytes, which bounds how far back dataOffset must search for it.
     */
    private static final int EOCD_SIZE = 22;
    /**
     * Fixed part of a central or local header; the name, extra and (central only) comment fields
     * follow it and have variable length.
     */
    private static final int CENTRAL_HEADER_SIZE = 46;
    private static final int LOCAL_HEADER_SIZE = 30;

    public static class ParsedUpdate {
        public final String mUrl;
        /**
         * Stays -1 when payload.bin is missing or compressed.
         */
        public final long mOffset;
        public final long mSize;
        public final String[] mProps;

        ParsedUpdate(File file, long offset, long size, String[] props) {
            mUrl = "file://" + file.getAbsolutePath();
            mOffset = offset;
            mSize = size;
            mProps = props;
        }

        /**
         * Requiring mSize > 0 also rejects an empty stored payload.bin. A properties file with no
         * lines yields an empty, non-null array and still counts as valid.
         */
        public boolean isValid() {
            return mOffset >= 0 && mSize > 0 && mProps != null;
        }

        @Override
        public String toString() {
            return String.format("ParsedUpdate{url=%s, offset=%d, size=%d, props=%s}",
                    mUrl, mOffset, mSize, Arrays.toString(mProps));
        }
    }

    /**
     * Throws IOException when the file is not a readable zip. A package without a stored
     * payload.bin or without payload_properties.txt parses as not valid.
     */
    public static ParsedUpdate parse(Context context, File file) throws IOException {
        // These sentinels survive whenever an entry is missing, and they are what makes isValid
        // return false.
        long offset = -1;
        long size = -1;
        String[] props = null;
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry properties = zip.getEntry(PAYLOAD_PROPERTIES);
            if (properties != null) {
                List<String> lines = new ArrayList<>();
                // Lines are decoded as UTF-8 and readLine strips the terminators, so "A=1\nB=2\n"
                // yields {"A=1", "B=2"} with no empty last element.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        zip.getInputStream(properties), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        lines.add(line);
                    }
                }
                props = lines.toArray(new String[0]);
            }
            ZipEntry payload = zip.getEntry(PAYLOAD_BIN);
            // The offset and size point at raw bytes in the file, and those bytes equal
            // payload.bin's content only when it is stored uncompressed. A deflated payload.bin
            // therefore leaves offset at -1.
            if (payload != null && payload.getMethod() == ZipEntry.STORED) {
                // This opens the file a second time while the ZipFile is still open; an
                // IOException from the search propagates out of parse.
                offset = dataOffset(file, PAYLOAD_BIN);
                // For a STORED entry the uncompressed size equals the number of bytes at the
                // offset.
                size = payload.getSize();
            }
        }
        return new ParsedUpdate(file, offset, size, props);
    }

    /**
     * Walks the central directory to the entry's local header and returns where its data starts.
     */
    private static long dataOffset(File file, String name) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // Reads at most 22 + 65535 bytes from the end: a 1000-byte file is read whole, while a
            // large file yields a 65557-byte tail.
            int tail = (int) Math.min(raf.length(), EOCD_SIZE + 0xFFFF);
            ByteBuffer end = read(raf, raf.length() - tail, tail);
            // The search starts at the last position a record with an empty comment could occupy
            // and moves back one byte at a time, so the signature closest to the end wins.
            int eocd = tail - EOCD_SIZE;
            while (eocd >= 0 && end.getInt(eocd) != EOCD_SIGNATURE) {
                eocd--;
            }
            if (eocd < 0) {
                throw new IOException("No end of central directory in " + file);
            }
            // Offsets 10, 12 and 16 in the record hold the total entry count, the central
            // directory size and its start; the masks read them as unsigned values.
            int entries = end.getShort(eocd + 10) & 0xFFFF;
            long cdSize = end.getInt(eocd + 12) & 0xFFFFFFFFL;
            long cdOffset = end.getInt(eocd + 16) & 0xFFFFFFFFL;
            // Loads the whole central directory into one buffer, so each entry below is parsed
            // from memory.
            ByteBuffer cd = read(raf, cdOffset, (int) cdSize);
            int pos = 0;
            for (int i = 0; i < entries; i++) {
                // Offsets 28, 30 and 32 in a central header hold the name, extra and comment
                // lengths, and the name begins right after the 46 fixed bytes.
                int nameLength = cd.getShort(pos + 28) & 0xFFFF;
                int extraLength = cd.getShort(pos + 30) & 0xFFFF;
                int commentLength = cd.getShort(pos + 32) & 0xFFFF;
                // cd wraps a fresh array at index 0, so buffer positions equal array indices here.
                String entryName = new String(cd.array(), pos + CENTRAL_HEADER_SIZE, nameLength, StandardCharsets.UTF_8);
                if (entryName.equals(name)) {
                    // Offset 42 holds where this entry's local header starts.
                    long localHeader = cd.getInt(pos + 42) & 0xFFFFFFFFL;
                    ByteBuffer local = read(raf, localHeader, LOCAL_HEADER_SIZE);
                    // The data follows the local header's own name and extra fields, whose lengths
                    // are read from local offsets 26 and 28 because they can differ from the
                    // central copies. Example: a local header at 100 with an 11-byte name and a
                    // 6-byte extra field gives 100 + 30 + 11 + 6 = 147.
                    return localHeader + LOCAL_HEADER_SIZE
                            + (local.getShort(26) & 0xFFFF) + (local.getShort(28) & 0xFFFF);
                }
                // Skips the fixed part plus all three variable fields to reach the next central
                // header.
                pos += CENTRAL_HEADER_SIZE + nameLength + extraLength + commentLength;
            }
            throw new IOException(name + " not in the central directory of " + file);
        }
    }

    private static ByteBuffer read(RandomAccessFile raf, long position, int length) throws IOException {
        byte[] bytes = new byte[length];
        raf.seek(position);
        raf.readFully(bytes);
        // Zip multi-byte fields are little-endian, and every getShort and getInt above depends on
        // this order.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
