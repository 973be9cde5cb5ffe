/*
 * Builds BPS patches by hand and checks Bps.apply against them. One body of five commands rebuilds
 * TARGET from SOURCE. Copies altered in the header, a body byte, a declared size or a stored
 * checksum must each fail with their own message.
 */
package lg30;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class BpsTest {
    static final byte[] SOURCE = "ABCDEFGH".getBytes();
    static final byte[] TARGET = "ABxyzFGHCDDDDD".getBytes();

    /** SourceRead 2, TargetRead "xyz", SourceCopy 3 at +5, SourceCopy 2 at -6, TargetCopy 4 at +9. */
    static final int[] BODY = {n(8), n(14), n(0), n(4), n(9), 'x', 'y', 'z', n(10), n(10), n(6), n(13), n(15), n(18)};

    /**
     * Sets the high bit that ends a BPS number, so each value below 128 takes one byte. A command
     * is (length - 1) << 2 | kind, so n(9) is a three-byte TargetRead. An offset is magnitude << 1
     * | sign, so n(13) is -6.
     */
    static int n(int v) { return v | 0x80; }

    /** "BPS1", body, then the source, target and patch CRC32s. */
    static byte[] patch(int[] body, byte[] source, byte[] target) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes("BPS1".getBytes());
        for (int v : body) b.write(v);
        le32(b, Patcher.crc(source));
        le32(b, Patcher.crc(target));
        // Taken before this write, so the patch checksum covers everything ahead of it, including
        // the two CRCs just written.
        le32(b, Patcher.crc(b.toByteArray()));
        return b.toByteArray();
    }

    static void le32(ByteArrayOutputStream b, long v) {
        // Little-endian; write keeps only the low eight bits of each shifted value.
        for (int i = 0; i < 4; i++) b.write((int) (v >> (8 * i)));
    }

    @Test
    void appliesAllFourCommandsWithOverlapAndNegativeOffset() throws IOException {
        // Traced: "AB", "xyz", source 5..7 "FGH", then back 6 to source 2 "CD", then TargetCopy
        // from target index 9 while writing at 10, so it rereads the D it just wrote, giving
        // "DDDD".
        assertArrayEquals(TARGET, Bps.apply(SOURCE, patch(BODY, SOURCE, TARGET)));
    }

    @Test
    void refusesBadPatchesSourcesAndResults() {
        byte[] good = patch(BODY, SOURCE, TARGET);
        byte[] badHeader = good.clone();
        badHeader[3] = '2';
        byte[] damaged = good.clone();
        // Byte 6 is the metadata-size number, so the stored patch CRC no longer matches.
        damaged[6] ^= 1;
        int[] wrongSize = BODY.clone();
        // Declares a 9-byte source while every CRC still matches the real 8-byte one.
        wrongSize[0] = n(9);

        assertEquals("patch BPS invalide", error(SOURCE, badHeader));
        assertEquals("patch BPS invalide", error(SOURCE, "BPS1".getBytes()));
        assertEquals("patch endommagé", error(SOURCE, damaged));
        assertEquals("ROM source incorrecte", error("ABCDEFGX".getBytes(), good));
        assertEquals("taille de ROM incorrecte", error(SOURCE, patch(wrongSize, SOURCE, TARGET)));
        // Stores SOURCE's CRC as the target's, so the built output can't match it.
        assertEquals("résultat incorrect (CRC)", error(SOURCE, patch(BODY, SOURCE, SOURCE)));
    }

    static String error(byte[] source, byte[] patch) {
        return assertThrows(IOException.class, () -> Bps.apply(source, patch)).getMessage();
    }
}
