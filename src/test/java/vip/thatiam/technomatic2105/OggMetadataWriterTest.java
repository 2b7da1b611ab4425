/*
 * Tests OggMetadataWriter against a real export: @Before runs the app's export with the title
 * "Original" and the artist "The Operators", and each test rewrites that file. One test checks
 * that comments left unset and the vendor survive, that a 70000-character title round-trips, and
 * that a later rewrite leaves exactly one TITLE. The other checks that a flipped byte, a
 * pre-cancelled token and an input that is also the output each throw IOException with a fixed
 * message, leaving no output or an unchanged input.
 */
package vip.thatiam.technomatic2105;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.os.Environment;

import org.gagravarr.opus.OpusFile;
import org.gagravarr.opus.OpusTags;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Rewrites a file that the app exported; the tests build no Ogg pages of their own. */
@RunWith(RobolectricTestRunner.class)
public class OggMetadataWriterTest {
    /**
     * TemporaryFolder gives each test a fresh directory that is removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File exported;

    @Before
    public void export() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the title and artist are passed, so album, track and year are left empty.
        MainActivityTest.startExport(activity, "Original", "The Operators");
        MainActivityTest.awaitExport(activity);
        exported = new File(activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "Original.opus");
    }

    @Test
    public void keepsCommentsItDoesNotSetAndTheVendorAcrossMultiPageTags() throws IOException {
        File retitled = new File(folder.getRoot(), "retitled.opus");
        // The empty artist keeps the existing ARTIST comment, because vorbisCommentBlock keeps
        // every comment whose key no non-empty field sets.
        OggMetadataWriter.write(exported, retitled, new ExportMetadata("Retitled", "", "", "", "2105"), null);
        OpusTags tags = tags(retitled);
        assertEquals("Retitled", tags.getTitle());
        assertEquals("The Operators", tags.getArtist());
        assertEquals("2105", tags.getDate());
        assertEquals(tags(exported).getVendor(), tags.getVendor());

        // 70000 bytes is more than one Ogg page can carry (255 segments of 255 bytes, 65025
        // bytes), so the tags packet has to span pages.
        String longTitle = "x".repeat(70000);
        File spanning = new File(folder.getRoot(), "spanning.opus");
        OggMetadataWriter.write(retitled, spanning, new ExportMetadata(longTitle, "", "", "", ""), null);
        assertEquals(longTitle, tags(spanning).getTitle());
        File again = new File(folder.getRoot(), "again.opus");
        OggMetadataWriter.write(spanning, again, new ExportMetadata("Short", "", "", "", ""), null);
        tags = tags(again);
        assertEquals("Short", tags.getTitle());
        assertEquals("The Operators", tags.getArtist());
        // A single TITLE shows the long title was replaced rather than kept beside the new one.
        assertEquals(1, tags.getComments("TITLE").size());
    }

    @Test
    public void damagedPageCancellationAndSameFileFailWithoutOutput() throws IOException {
        ExportMetadata metadata = new ExportMetadata("Title", "", "", "", "");
        File output = new File(folder.getRoot(), "output.opus");
        byte[] bytes = Files.readAllBytes(exported.toPath());
        File damaged = new File(folder.getRoot(), "damaged.opus");
        // Flipping one bit of the last byte, inside the final page's data, is expected to fail
        // that page's checksum.
        bytes[bytes.length - 1] ^= 1;
        Files.write(damaged.toPath(), bytes);
        assertFails("Ogg checksum mismatch.", damaged, output, metadata, null);
        assertFalse(output.exists());

        ExportCancellationToken token = new ExportCancellationToken();
        // Cancelled before the call, so write must stop without producing output.
        token.cancel();
        assertFails("Export cancelled.", exported, output, metadata, token);
        assertFalse(output.exists());

        // Flips the bit back so bytes again match the export, which the last assertion compares
        // against.
        bytes[bytes.length - 1] ^= 1;
        // Passing the same file as both input and output is refused, and the file stays byte for
        // byte unchanged.
        assertFails("OGG metadata needs a separate output file.", exported, exported, metadata, null);
        assertArrayEquals(bytes, Files.readAllBytes(exported.toPath()));
    }

    private static void assertFails(String message, File input, File output, ExportMetadata metadata,
                                    ExportCancellationToken token) {
        // assertThrows returns the thrown exception, so its exact message can be compared.
        assertEquals(message, assertThrows(IOException.class,
                () -> OggMetadataWriter.write(input, output, metadata, token)).getMessage());
    }

    private static OpusTags tags(File file) throws IOException {
        // The tags are read inside try-with-resources, so the file is closed before they are
        // returned.
        try (OpusFile opus = new OpusFile(file)) {
            return opus.getTags();
        }
    }
}
