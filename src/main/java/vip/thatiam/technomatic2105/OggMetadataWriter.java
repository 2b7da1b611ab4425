/*
 * Copies an Ogg Opus file to a new file, replacing its OpusTags comment header and passing the
 * remaining pages through with only their sequence numbers changed. write copies the
 * identification page after checking it, then gathers the comment packet across however many pages
 * it spans. ExistingComments parses that packet, ExportMetadata builds a new comment block from
 * the old vendor and comments, and writeHeaderPacket splits the new packet into pages. Every page
 * comes from readPage, which checks the CRC, and validatePage checks it against the stream's
 * serial and the next expected sequence number. Any failure or cancellation deletes the partial
 * output.
 */
package vip.thatiam.technomatic2105;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class OggMetadataWriter {
    /**
     * Cap on the collected comment packet (16 MiB), so a broken file cannot make tagBytes grow
     * without limit.
     */
    private static final int MAX_TAG_BYTES = 16 * 1024 * 1024;
    private static final int[] CRC_TABLE = makeCrcTable();

    private OggMetadataWriter() {
    }

    static void write(File input, File output, ExportMetadata metadata, ExportCancellationToken cancellationToken)
            throws IOException {
        if (input == null || output == null || metadata == null) {
            throw new IOException("Missing OGG metadata input.");
        }
        // Canonical paths are compared because FileOutputStream truncates its target when opened,
        // so writing onto the input would destroy it before it is read.
        if (input.getCanonicalFile().equals(output.getCanonicalFile())) {
            throw new IOException("OGG metadata needs a separate output file.");
        }
        // Stays false until every page has been written and flushed; the finally block relies on
        // it to remove the output after any exception, including cancellation.
        boolean complete = false;
        try (InputStream in = new BufferedInputStream(new FileInputStream(input), 65536);
             OutputStream out = new BufferedOutputStream(new FileOutputStream(output), 65536)) {
          checkCancelled(cancellationToken);
            Page head = readPage(in);
            // The first page must carry only the beginning-of-stream flag (2) and granule 0. It
            // must also hold exactly one complete packet of at least 19 bytes that starts with
            // OpusHead; the page is then copied verbatim.
            if (head == null || head.flags() != 2 || head.granule() != 0L
                    || head.bodyLength() < 19 || !head.singleCompletePacket()
                    || !head.bodyStartsWith("OpusHead")) {
                throw new IOException("Invalid Ogg Opus identification header.");
            }
            out.write(head.bytes);
            int serial = head.serial();
            int sequence = head.sequence();
            // Output sequence numbers can drift from the input's because the new comment packet
            // may need more or fewer pages than the old one. expectedSequence follows the input
            // and outputSequence follows the output.
            int outputSequence = sequence + 1;
            ByteArrayOutputStream tagBytes = new ByteArrayOutputStream();
            int expectedSequence = sequence + 1;
            boolean continued = false;
            while (true) {
              checkCancelled(cancellationToken);
                Page page = readPage(in);
                validatePage(page, serial, expectedSequence);
                // A comment page must set the continued flag (1) exactly when the previous page
                // ended mid-packet, and must set no other flag.
                if (page.flags() != (continued ? 1 : 0) || page.segmentCount() == 0) {
                    throw new IOException("Invalid Ogg Opus comment header page.");
                }
                // Every lace but the last must be 255, so the OpusTags packet never shares a page
                // with the start of an audio packet.
                for (int i = 0; i < page.segmentCount() - 1; i++) {
                  if (page.lace(i) != 255) {
                    throw new IOException("OpusTags must finish its own Ogg page.");
                  }
                }
                // Written as a subtraction so the size check cannot overflow int.
                if (tagBytes.size() > MAX_TAG_BYTES - page.bodyLength()) {
                    throw new IOException("OGG comment header is too large.");
                }
                tagBytes.write(page.bytes, page.bodyOffset(), page.bodyLength());
                // A final lace of 255 means the packet goes on to the next page. Pages that end
                // the packet need granule 0, and pages that don't need -1.
                continued = page.lace(page.segmentCount() - 1) == 255;
                if (page.granule() != (continued ? -1L : 0L)) {
                    throw new IOException("Invalid Ogg comment header position.");
                }
                expectedSequence++;
                if (!continued) {
                  break;
                }
            }
            ExistingComments comments = new ExistingComments(tagBytes.toByteArray());
            byte[] block = metadata.vorbisCommentBlock(comments.vendor, comments.comments);
            // Keeps the whole packet (8 magic bytes, block and suffix) within 0x01000000 bytes.
            if (block.length > 0x00FFFFF8 - comments.suffix.length) {
                throw new IOException("OGG metadata is too large.");
            }
            ByteArrayOutputStream packet = new ByteArrayOutputStream(block.length + 8 + comments.suffix.length);
              packet.write("OpusTags".getBytes(StandardCharsets.US_ASCII));
            packet.write(block);
            packet.write(comments.suffix);
            // Returns the number after the last header page, so renumbered audio pages follow
            // without a gap.
            outputSequence = writeHeaderPacket(out, packet.toByteArray(), serial, outputSequence, cancellationToken);
            boolean audio = false;
            continued = false;
            boolean endOfStream = false;
            Page page;
            while ((page = readPage(in)) != null) {
              checkCancelled(cancellationToken);
              validatePage(page, serial, expectedSequence);
              // The input is rejected if anything follows an end-of-stream page (flag 4) or if a
              // page starts a new stream (flag 2); chained or multiplexed streams are not copied.
              if (endOfStream || (page.flags() & 2) != 0) {
                throw new IOException("Unexpected additional Ogg stream.");
              }
              // Pages with no segments hold no packet data, so they neither check nor change the
              // continuation state.
              if (page.segmentCount() > 0) {
                if (((page.flags() & 1) != 0) != continued) {
                  throw new IOException("Incomplete Ogg audio packet.");
                }
                continued = page.lace(page.segmentCount() - 1) == 255;
                audio = true;
              }
              endOfStream = (page.flags() & 4) != 0;
              // Only when the number really changes is the sequence field at offset 18 rewritten
              // and the CRC recomputed; otherwise the page bytes pass through untouched.
              if (page.sequence() != outputSequence) {
                    put32(page.bytes, 18, outputSequence);
                    updateCrc(page.bytes);
                }
              outputSequence++;
                out.write(page.bytes);
              expectedSequence++;
            }
            // At least one page must have carried audio data, and the last audio packet must have
            // ended.
            if (!audio || continued) {
                throw new IOException("Incomplete Ogg audio stream.");
            }
            checkCancelled(cancellationToken);
            out.flush();
          complete = true;
        } finally {
            // deleteOnExit is only a fallback for when immediate deletion fails.
            if (!complete && output.exists() && !output.delete()) {
                output.deleteOnExit();
            }
        }
    }

    /**
     * Splits packet into pages of at most 255 laces, using the given serial and consecutive
     * sequence numbers, and returns the next unused number. For example, 70000 bytes give 275
     * segments: the first page gets 255 laces of 255 (65025 bytes), and the second gets 19 laces
     * of 255 plus one of 130 (4975 bytes).
     */
    private static int writeHeaderPacket(OutputStream out, byte[] packet, int serial, int sequence,
                                         ExportCancellationToken cancellationToken)
            throws IOException {
        // One extra segment always follows the full ones. It holds the remainder, and when the
        // length is a multiple of 255 it is a zero lace that ends the packet: 510 bytes give laces
        // 255, 255, 0.
        int fullSegments = packet.length / 255;
        int segments = fullSegments + 1;
        int packetOffset = 0;
        for (int first = 0; first < segments; ) {
          checkCancelled(cancellationToken);
            int count = Math.min(255, segments - first);
            boolean complete = first + count == segments;
            int payload = complete ? packet.length - packetOffset : count * 255;
            byte[] bytes = new byte[27 + count + payload];
            bytes[0] = 'O';
            bytes[1] = 'g';
            bytes[2] = 'g';
            bytes[3] = 'S';
            bytes[4] = 0;
            // Only pages after the first set the continued flag. Non-final pages get granule -1
            // and the final page gets 0, which matches what write accepts when reading comment
            // pages.
            bytes[5] = (byte) (first == 0 ? 0 : 1);
            put64(bytes, 6, complete ? 0L : -1L);
            put32(bytes, 14, serial);
            put32(bytes, 18, sequence);
            bytes[26] = (byte) count;
            for (int i = 0; i < count; i++) {
                bytes[27 + i] = (byte) (first + i < fullSegments ? 255 : packet.length % 255);
            }
            System.arraycopy(packet, packetOffset, bytes, 27 + count, payload);
            // The CRC is computed last because crc reads every other field.
            updateCrc(bytes);
            out.write(bytes);
            sequence++;
            packetOffset += payload;
            first += count;
        }
        return sequence;
    }

    /**
     * Returns null only when input ends cleanly at a page boundary; a cut inside a page makes
     * readFully throw. The mask on byte 5 rejects any flag bits other than the low three, and the
     * body length is the sum of the laces, at most 255 × 255.
     */
    private static Page readPage(InputStream in) throws IOException {
        int first = in.read();
        if (first < 0) {
            return null;
        }
        byte[] header = new byte[27];
        header[0] = (byte) first;
        readFully(in, header, 1, 26);
        if (header[0] != 'O' || header[1] != 'g' || header[2] != 'g' || header[3] != 'S'
                || header[4] != 0 || (header[5] & 0xF8) != 0) {
            throw new IOException("Invalid Ogg page header.");
        }
        int count = header[26] & 0xFF;
        byte[] table = new byte[count];
        readFully(in, table, 0, count);
        int bodyLength = 0;
        for (byte value : table) {
            bodyLength += value & 0xFF;
        }
        byte[] bytes = new byte[27 + count + bodyLength];
        System.arraycopy(header, 0, bytes, 0, header.length);
        System.arraycopy(table, 0, bytes, 27, count);
        readFully(in, bytes, 27 + count, bodyLength);
        // Checked over the whole page, so callers only ever see pages that match their checksum.
        if (get32(bytes, 22) != crc(bytes)) {
            throw new IOException("Ogg checksum mismatch.");
        }
        return new Page(bytes);
    }

    private static void validatePage(Page page, int serial, int sequence) throws IOException {
        if (page == null) {
            throw new IOException("Truncated Ogg stream.");
        }
        if (page.serial() != serial || page.sequence() != sequence) {
            throw new IOException("Unexpected Ogg stream or missing page.");
        }
    }

    /**
     * Loops because InputStream.read may return fewer bytes than requested; -1 before the end
     * means the page was truncated.
     */
    private static void readFully(InputStream in, byte[] target, int offset, int length) throws IOException {
        for (int end = offset + length, read; offset < end; offset += read) {
            read = in.read(target, offset, end - offset);
            if (read < 0) {
                throw new IOException("Truncated Ogg page.");
            }
        }
    }

    /**
     * Builds an MSB-first CRC-32 table for polynomial 0x04C11DB7. Each entry takes byte i at the
     * top and shifts it eight times, XORing in the polynomial whenever the top bit (the sign) was
     * set before the shift.
     */
    private static int[] makeCrcTable() {
        int[] table = new int[256];
        for (int i = 0; i < table.length; i++) {
            int value = i << 24;
            for (int bit = 0; bit < 8; bit++) {
                value = (value << 1) ^ (value < 0 ? 0x04C11DB7 : 0);
            }
            table[i] = value;
        }
        return table;
    }

    /**
     * Starts from 0, with no bit reflection and no final XOR, and folds in one byte per step using
     * the top 8 bits of the running value.
     */
    private static int crc(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < bytes.length; i++) {
            // The checksum field itself counts as zero bytes.
            int byteValue = i < 22 || i >= 26 ? bytes[i] & 0xFF : 0;
          value = (value << 8) ^ CRC_TABLE[(value >>> 24 ^ byteValue) & 0xFF];
        }
        return value;
    }

    private static void updateCrc(byte[] bytes) {
        put32(bytes, 22, crc(bytes));
    }

    /**
     * Little-endian, like every Ogg header integer. The result is a signed int, so callers mask
     * with 0xFFFFFFFFL when they need the unsigned value.
     */
    private static int get32(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8)
                | ((bytes[offset + 2] & 0xFF) << 16) | ((bytes[offset + 3] & 0xFF) << 24);
    }

    private static void put32(byte[] bytes, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[offset + i] = (byte) (value >>> (i * 8));
        }
    }

    private static void put64(byte[] bytes, int offset, long value) {
        for (int i = 0; i < 8; i++) {
            bytes[offset + i] = (byte) (value >>> (i * 8));
        }
    }

  static void checkCancelled(ExportCancellationToken cancellationToken) throws IOException {
    if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
      throw new IOException("Export cancelled.");
    }
  }

    /**
     * Holds one whole page: the 27-byte header, the lacing table and the body, with accessors
     * reading fixed offsets. write changes the array in place when it renumbers a page.
     */
    private static final class Page {
        final byte[] bytes;

        Page(byte[] bytes) {
            this.bytes = bytes;
        }

        int flags() {
            return bytes[5] & 0xFF;
        }

        int serial() {
            return get32(bytes, 14);
        }

        int sequence() {
            return get32(bytes, 18);
        }

        int segmentCount() {
            return bytes[26] & 0xFF;
        }

        int lace(int index) {
            return bytes[27 + index] & 0xFF;
        }

        int bodyOffset() {
            return 27 + segmentCount();
        }

        int bodyLength() {
            return bytes.length - bodyOffset();
        }

        /**
         * Little-endian 64-bit; eight 0xFF bytes give -1L, the value that marks a page where no
         * packet ends.
         */
        long granule() {
            long value = 0L;
            for (int i = 0; i < 8; i++) {
                value |= (bytes[6 + i] & 0xFFL) << (i * 8);
            }
            return value;
        }

        /**
         * True when every lace but the last is 255 and the last is below 255, so the page ends
         * exactly one packet.
         */
        boolean singleCompletePacket() {
            if (segmentCount() == 0 || lace(segmentCount() - 1) == 255) {
                return false;
            }
            for (int i = 0; i < segmentCount() - 1; i++) {
                if (lace(i) != 255) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Compares raw bytes with chars, so it only works for ASCII text.
         */
        boolean bodyStartsWith(String text) {
            if (bodyLength() < text.length()) {
                return false;
            }
            for (int i = 0; i < text.length(); i++) {
                if (bytes[bodyOffset() + i] != text.charAt(i)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Parses the OpusTags packet: the 8-byte magic, a length-prefixed vendor string, a 32-bit
     * comment count, that many length-prefixed comments, and optional trailing bytes. position is
     * the read cursor and starts just past the magic.
     */
    private static final class ExistingComments {
        final String vendor;
        final List<String> comments = new ArrayList<>();
        final byte[] suffix;
        private final byte[] packet;
        private int position = 8;

        ExistingComments(byte[] packet) throws IOException {
            this.packet = packet;
            // 16 bytes is the minimum: the magic plus two empty length fields.
            if (packet.length < 16 || !"OpusTags".equals(new String(packet, 0, 8, StandardCharsets.US_ASCII))) {
                throw new IOException("Missing OpusTags header.");
            }
            vendor = readString();
            int count = readLength();
            // Each comment needs at least 4 length bytes, so a count above remaining/4 cannot be
            // valid. Rejecting it early bounds the loop: 20 bytes left allows at most 5 comments.
            if (count > (packet.length - position) / 4) {
                throw new IOException("Invalid OpusTags comment count.");
            }
            for (int i = 0; i < count; i++) {
                comments.add(readString());
            }
            // Trailing bytes are kept only when the first one has its lowest bit set; otherwise
            // they are dropped and never written back.
            suffix = position >= packet.length || (packet[position] & 1) == 0
                    ? new byte[0] : Arrays.copyOfRange(packet, position, packet.length);
        }

        private int readLength() throws IOException {
            if (position > packet.length - 4) {
                throw new IOException("Truncated OpusTags field.");
            }
            // Read as unsigned and checked against the remaining bytes before the cast, so the int
            // cast cannot wrap; a length of 0 gives an empty string.
            long length = get32(packet, position) & 0xFFFFFFFFL;
            position += 4;
            if (length > packet.length - position) {
                throw new IOException("Invalid OpusTags field length.");
            }
            return (int) length;
        }

        private String readString() throws IOException {
            int length = readLength();
            // The String constructor replaces malformed UTF-8 instead of rejecting it.
            String text = new String(packet, position, length, StandardCharsets.UTF_8);
            position += length;
            return text;
        }
    }
}
