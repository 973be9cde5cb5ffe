/*
 * STAND-IN, not part of the program: the original 2 MiB cartridge dump can't be had here, so this
 * writes a pseudo-random 2 MiB image whose last four bytes are chosen so that the whole image's
 * CRC32 is Patcher.SRC_CRC (0x7DC98176), the value the patcher accepts. The tests make their dumps
 * with it too. Usage: java stubs/StandInRom.java rom.bin [seed]
 */
package lg30;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;
import java.util.zip.CRC32;

public class StandInRom {
    /** Patcher.SRC_CRC, written out so this file also runs on its own. */
    static final int WANTED = 0x7DC98176;

    /** A 2 MiB image from seed whose CRC32 is WANTED. */
    public static byte[] make(long seed) {
        byte[] rom = new byte[2097152];
        new Random(seed).nextBytes(rom);
        int n = rom.length - 4;
        CRC32 c = new CRC32();
        c.update(rom, 0, n);
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            int r = i;
            for (int k = 0; k < 8; k++) r = (r & 1) != 0 ? (r >>> 1) ^ 0xEDB88320 : r >>> 1;
            table[i] = r;
        }
        // Four bytes w after register r give the same register as four zero bytes after r ^ w, so
        // undoing four zero-byte steps from the wanted register gives r ^ w.
        int reg = ~WANTED;
        for (int step = 0; step < 4; step++) {
            int i = 0;
            while (table[i] >>> 24 != reg >>> 24) i++;
            reg = ((reg ^ table[i]) << 8) | i;
        }
        int w = reg ^ ~(int) c.getValue();
        for (int k = 0; k < 4; k++) rom[n + k] = (byte) (w >>> (8 * k));
        return rom;
    }

    public static void main(String[] args) throws Exception {
        Files.write(Paths.get(args[0]), make(args.length > 1 ? Long.parseLong(args[1]) : 0));
    }
}
