package vip.thatiam.technomatic2105;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The tags entered on the metadata screen, as entered.
 */
final class ExportMetadata {
    final String title;
    final String artist;
    final String album;
    final String track;
    final String year;

    ExportMetadata(String title, String artist, String album, String track, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.track = track;
        this.year = year;
    }

    /**
     * Builds the Vorbis comment block that follows the OpusTags magic: the vendor, then the
     * existing comments whose key no non-empty field sets, then one comment per non-empty field.
     * Every length and the count are little-endian 32-bit values, and every string is UTF-8.
     */
    byte[] vorbisCommentBlock(String vendor, List<String> comments) {
        String[][] fields = {{"TITLE", title}, {"ARTIST", artist}, {"ALBUM", album},
                {"TRACKNUMBER", track}, {"DATE", year}};
        List<String> kept = new ArrayList<>();
        List<String> added = new ArrayList<>();
        for (String[] field : fields) {
            if (field[1] != null && !field[1].isEmpty()) {
                added.add(field[0] + "=" + field[1]);
            }
        }
        for (String comment : comments) {
            String key = comment.split("=", 2)[0].toUpperCase(Locale.ROOT);
            if (added.stream().noneMatch(tag -> tag.startsWith(key + "="))) {
                kept.add(comment);
            }
        }
        kept.addAll(added);
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        writeString(block, vendor);
        writeInt(block, kept.size());
        for (String comment : kept) {
            writeString(block, comment);
        }
        return block.toByteArray();
    }

    private static void writeString(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeInt(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) {
            out.write(value >>> (i * 8));
        }
    }
}
