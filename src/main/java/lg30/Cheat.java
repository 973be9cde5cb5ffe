/*
 * Writes a small routine into free space near the end of the ROM, points the hook at it, then
 * recomputes the header checksum over the changed image.
 */
package lg30;

/**
 * Option "PV & PS infinis" : une routine placée en fin de ROM est appelée
 * depuis le point d'accroche, puis le checksum est recalculé.
 */
public class Cheat {
    /** Point d'accroche : remplacé par jsr CODE. */
    static final int HOOK    = 0x0844;
    /** Place libre en fin de ROM. */
    static final int CODE    = 0x2C0000;
    /** move.w #$FFFF,$FF4AC0 ; move.w #$FFFF,$FF4AC2 ; lea $C00004,a0 ; rts */
    static final int[] ROUTINE = {0x33, 0xFC, 0xFF, 0xFF, 0x00, 0xFF, 0x4A, 0xC0,
                                  0x33, 0xFC, 0xFF, 0xFF, 0x00, 0xFF, 0x4A, 0xC2,
                                  0x41, 0xF9, 0x00, 0xC0, 0x00, 0x04, 0x4E, 0x75};

    public static void apply(byte[] rom) {
        for (int i = 0; i < ROUTINE.length; i++) rom[CODE + i] = (byte) ROUTINE[i];
        // The last four bytes are CODE as a big-endian address, so they must change whenever CODE
        // does.
        int[] hook = {0x4E, 0xB9, 0x00, 0x2C, 0x00, 0x00};
        for (int i = 0; i < hook.length; i++) rom[HOOK + i] = (byte) hook[i];
        // Sums 16-bit big-endian words from 0x200 and stores the result truncated at 0x18E, so it
        // must come after every other write.
        int sum = 0; // checksum Mega Drive
        for (int j = 0x200; j + 1 < rom.length; j += 2)
            sum += ((rom[j] & 0xFF) << 8) | (rom[j + 1] & 0xFF);
        rom[0x18E] = (byte) (sum >> 8);
        rom[0x18F] = (byte) sum;
    }
}
