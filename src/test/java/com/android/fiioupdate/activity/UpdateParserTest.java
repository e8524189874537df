/*
 * Plain JUnit tests of UpdateParser against zips built by the zip helper, which
 * UpgradeActivityTest also uses. They check that mOffset points at the exact payload bytes, that
 * properties come back as separate lines, that a missing payload, missing properties or a
 * compressed payload give a package that is not valid, and that a file that is not a zip throws.
 */
package com.android.fiioupdate.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateParserTest {
    /**
     * These bytes are 27 long, which matches the FILE_SIZE line in PROPERTIES.
     */
    static final byte[] PAYLOAD = "payload bytes of the update".getBytes(StandardCharsets.UTF_8);
    static final String PROPERTIES = "FILE_HASH=abc\nFILE_SIZE=27\nMODEL_NAME=FiiO M17\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void findsTheStoredPayloadAndItsProperties() throws Exception {
        File zip = UpdateParserTest.zip(folder.newFile(), true, true, true, PROPERTIES);
        // The context is passed as null; parse does not use it.
        UpdateParser.ParsedUpdate update = UpdateParser.parse(null, zip);

        assertTrue(update.isValid());
        assertEquals("file://" + zip.getAbsolutePath(), update.mUrl);
        assertEquals(PAYLOAD.length, update.mSize);
        // Reading mSize bytes at mOffset from the raw file is what proves the offset, rather than
        // trusting the size alone.
        byte[] atOffset = new byte[(int) update.mSize];
        try (RandomAccessFile file = new RandomAccessFile(zip, "r")) {
            file.seek(update.mOffset);
            file.readFully(atOffset);
        }
        assertArrayEquals(PAYLOAD, atOffset);
        // The trailing newline in PROPERTIES produces no empty last line.
        assertArrayEquals(new String[]{"FILE_HASH=abc", "FILE_SIZE=27", "MODEL_NAME=FiiO M17"}, update.mProps);
    }

    @Test
    public void aPackageWithoutAStoredPayloadOrWithoutPropertiesIsNotValid() throws Exception {
        // In turn: no payload.bin, no properties file, and a deflated payload.bin.
        assertFalse(UpdateParser.parse(null, zip(folder.newFile(), false, true, true, PROPERTIES)).isValid());
        assertFalse(UpdateParser.parse(null, zip(folder.newFile(), true, false, true, PROPERTIES)).isValid());
        assertFalse(UpdateParser.parse(null, zip(folder.newFile(), true, true, false, PROPERTIES)).isValid());
    }

    @Test(expected = IOException.class)
    public void aFileThatIsNotAZipThrows() throws Exception {
        File file = folder.newFile();
        // Arbitrary non-zip bytes make ZipFile fail inside parse.
        java.nio.file.Files.write(file.toPath(), PAYLOAD);
        UpdateParser.parse(null, file);
    }

    /** An OTA-like zip: a compressed entry first, then payload.bin and payload_properties.txt. */
    public static File zip(File file, boolean payload, boolean properties, boolean stored, String props)
            throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // A compressed entry comes first so payload.bin does not start at the beginning of the
            // file, making its offset non-trivial.
            out.putNextEntry(new ZipEntry("META-INF/com/android/metadata"));
            out.write("ota-type=AB\n".getBytes(StandardCharsets.UTF_8));
            if (payload) {
                ZipEntry entry = new ZipEntry("payload.bin");
                if (stored) {
                    CRC32 crc = new CRC32();
                    crc.update(PAYLOAD);
                    // A STORED entry needs its size and CRC set before putNextEntry, or
                    // ZipOutputStream rejects it.
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(PAYLOAD.length);
                    entry.setCrc(crc.getValue());
                    // A six-byte extra field makes the local header longer than 30 bytes plus the
                    // name, so the parser's offset is only right if it adds the extra length.
                    entry.setExtra(new byte[]{(byte) 0xca, (byte) 0xfe, 2, 0, 0, 0});
                }
                out.putNextEntry(entry);
                out.write(PAYLOAD);
            }
            if (properties) {
                out.putNextEntry(new ZipEntry("payload_properties.txt"));
                out.write(props.getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }
}
