/*
 * Rebuilds a target byte array from a source and a BPS patch, rejecting the patch, the source or
 * the result when its CRC32 differs from the one stored in the 12-byte footer. apply validates
 * first, then reads three sizes and decodes commands through readNum, which shares the static
 * cursor pos with it.
 */
package lg30;

import java.io.IOException;
import java.util.zip.CRC32;

/** Appliqueur de patchs BPS. */
public class Bps {
    static int pos;

    /**
     * Each byte carries seven data bits, low group first, and its high bit marks the last byte.
     * Adding shift after each non-final byte keeps every encoding unique: bytes 0x00 0x81 give 0,
     * then 128, then 256.
     */
    static long readNum(byte[] data) {
        long num = 0, shift = 1;
        while (true) {
            int x = data[pos++] & 0xFF;
            num += (x & 0x7F) * shift;
            if ((x & 0x80) != 0) return num;
            shift <<= 7;
            num += shift;
        }
    }

    static long crc(byte[] data, int off, int len) {
        CRC32 c = new CRC32();
        c.update(data, off, len);
        return c.getValue();
    }

    static long le32(byte[] data, int off) {
        return (data[off] & 0xFFL)
                | ((data[off + 1] & 0xFFL) << 8)
                | ((data[off + 2] & 0xFFL) << 16)
                | ((data[off + 3] & 0xFFL) << 24);
    }

    /** Applique le patch sur source, renvoie le résultat (vérifie les CRC). */
    public static byte[] apply(byte[] source, byte[] patch) throws IOException {
        if (patch.length < 16 || patch[0] != 'B' || patch[1] != 'P' || patch[2] != 'S' || patch[3] != '1')
            throw new IOException("patch BPS invalide");
        // The footer holds the source CRC, the target CRC, then the CRC of every patch byte before
        // it.
        if (crc(patch, 0, patch.length - 4) != le32(patch, patch.length - 4))
            throw new IOException("patch endommagé");
        long sourceCrc = le32(patch, patch.length - 12);
        long targetCrc = le32(patch, patch.length - 8);
        if (crc(source, 0, source.length) != sourceCrc)
            throw new IOException("ROM source incorrecte");

        pos = 4;
        int sourceSize = (int) readNum(patch);
        int targetSize = (int) readNum(patch);
        int metaSize = (int) readNum(patch);
        pos += metaSize;
        if (sourceSize != source.length) throw new IOException("taille de ROM incorrecte");

        byte[] out = new byte[targetSize];
        int outPos = 0, srcRel = 0, tgtRel = 0;
        int end = patch.length - 12;
        while (pos < end) {
            long data = readNum(patch);
            int command = (int) (data & 3);
            // The low two bits select the command and the rest is length minus one, so data 9
            // means command 1 with length 3.
            int length = (int) (data >> 2) + 1;
            switch (command) {
                case 0: // SourceRead
                    System.arraycopy(source, outPos, out, outPos, length);
                    outPos += length;
                    break;
                case 1: // TargetRead
                    System.arraycopy(patch, pos, out, outPos, length);
                    pos += length; outPos += length;
                    break;
                case 2: { // SourceCopy
                    long d = readNum(patch);
                    // The low bit is the sign, so d = 5 gives -2 and d = 4 gives +2; srcRel and
                    // tgtRel keep their values across commands.
                    int off = (int) ((d & 1) != 0 ? -(d >> 1) : (d >> 1));
                    srcRel += off;
                    System.arraycopy(source, srcRel, out, outPos, length);
                    srcRel += length; outPos += length;
                    break;
                }
                case 3: { // TargetCopy (octet par octet : recouvrement)
                    long d = readNum(patch);
                    int off = (int) ((d & 1) != 0 ? -(d >> 1) : (d >> 1));
                    tgtRel += off;
                    // Copies byte by byte so an overlapping range repeats freshly written output:
                    // with tgtRel one behind outPos, one byte is repeated length times.
                    for (int i = 0; i < length; i++) out[outPos++] = out[tgtRel++];
                    break;
                }
            }
        }
        if (crc(out, 0, out.length) != targetCrc)
            throw new IOException("résultat incorrect (CRC)");
        return out;
    }
}
