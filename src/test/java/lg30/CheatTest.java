/*
 * Applies Cheat to a seeded random 4 MiB image and checks three things: the first and last words
 * of the routine written at 0x2C0000, the six-byte hook at 0x844 whose last four bytes spell
 * 0x002C0000, and the checksum word at 0x18E.
 */
package lg30;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

class CheatTest {
    @Test
    void writesRoutineHookAndChecksum() {
        byte[] rom = new byte[0x400000];
        new Random(7).nextBytes(rom);
        Cheat.apply(rom);

        byte[] routine = Arrays.copyOfRange(rom, 0x2C0000, 0x2C0018);
        assertEquals(0x33FC, ((routine[0] & 0xFF) << 8) | (routine[1] & 0xFF));
        assertEquals(0x4E75, ((routine[22] & 0xFF) << 8) | (routine[23] & 0xFF));
        assertArrayEquals(new byte[]{0x4E, (byte) 0xB9, 0x00, 0x2C, 0x00, 0x00}, Arrays.copyOfRange(rom, 0x844, 0x84A));
        int sum = 0;
        // Sums big-endian 16-bit words from 0x200 to the end; only the low 16 bits are compared
        // with the stored word.
        for (int i = 0x200; i < rom.length; i += 2) sum += ((rom[i] & 0xFF) << 8) | (rom[i + 1] & 0xFF);
        assertEquals(sum & 0xFFFF, ((rom[0x18E] & 0xFF) << 8) | (rom[0x18F] & 0xFF));
    }
}
