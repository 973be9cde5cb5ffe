/*
 * Drives the Patcher window as a user would and compares it with command-line mode. Each test
 * writes a generated 2 MiB dump to a fresh temporary folder and opens the window through
 * Patcher.main with no arguments. Button clicks are queued on the event thread, and the test
 * thread then polls for the file or message dialog that appears and answers or closes it. Labels
 * and buttons are read back through invokeAndWait, and files the window writes are compared byte
 * for byte with those the command line writes from the same dump.
 */
package lg30;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The window, driven through its own buttons and dialogs, and the command line. */
class PatcherTest {
    /**
     * A fresh folder per test; the cancelled-save test relies on it holding only rom.bin at first.
     */
    @TempDir Path dir;
    Patcher p;
    File dump;

    @BeforeEach
    void open() throws Exception {
        dump = dir.resolve("rom.bin").toFile();
        // Its CRC32 is the value Patcher accepts, so it is recognised as the original dump.
        Files.write(dump.toPath(), StandInRom.make(1));
        Patcher.main(new String[0]);
        // Waits up to about ten seconds for the window to show before any test touches it.
        p = await(Patcher.class);
    }

    @AfterEach
    void close() throws Exception {
        // Disposed on the event thread; await skips windows that are no longer showing, so the
        // next test finds only its own.
        SwingUtilities.invokeAndWait(p::dispose);
    }

    @Test
    void windowOpensWithTranslationTickedAndCreateDisabled() throws Exception {
        JLabel banner = (JLabel) edt(() -> p.getContentPane().getComponent(0));
        assertTrue(banner.getIcon().getIconWidth() > 0);
        // Clicking the ticked translation box leaves it ticked, as the next check shows.
        click("Traduction");
        assertTrue(edt(() -> find(p, "Traduction").isSelected()));
        // No dump is loaded yet, so Create is disabled and the cheat box starts unticked.
        assertFalse(edt(() -> p.cbCheat.isSelected() || p.bCreate.isEnabled()));
    }

    @Test
    void chooseRecognisesDumpWithAndWithoutHeader() throws Exception {
        choose(dump);
        assertEquals("ROM japonaise originale reconnue ✔", edt(() -> p.lStatus.getText()));
        // Sizes are grouped by threes with spaces: 2097152 bytes reads "2 097 152".
        assertEquals("2 097 152 octets", edt(() -> p.lSize.getText()));
        assertTrue(edt(() -> p.bCreate.isEnabled()));

        choose(headed());
        assertEquals("ROM japonaise originale reconnue ✔", edt(() -> p.lStatus.getText()));
        assertEquals("headed.smd", edt(() -> p.lFile.getText()));
        // The 512-byte header counts in the shown size (2 097 152 + 512 = 2 097 664), yet the dump
        // is still recognised.
        assertEquals("2 097 664 octets", edt(() -> p.lSize.getText()));
    }

    @Test
    void chooseRefusesModifiedAndUnknownImages() throws Exception {
        // Writes the patched image out0.bin, which is then offered as a source.
        commandLine(dump, "0");
        choose(dump);
        choose(dir.resolve("out0.bin").toFile());
        assertTrue(edt(() -> p.lStatus.getText()).startsWith("ROM déjà modifiée"));
        assertFalse(edt(() -> p.bCreate.isEnabled()));

        File other = dir.resolve("other.bin").toFile();
        Files.write(other.toPath(), new byte[16]);
        choose(other);
        // For a 16-byte zero file the message shows its own CRC32 as eight hex digits beside the
        // expected one.
        assertEquals(String.format("ROM non reconnue (CRC32 %08X, attendu 7DC98176)", Patcher.crc(new byte[16])),
                edt(() -> p.lStatus.getText()));
        assertFalse(edt(() -> p.bCreate.isEnabled()));
    }

    @Test
    void cancelAndReadErrorKeepTheAcceptedDump() throws Exception {
        choose(dump);
        // Cancelling the dialog leaves the accepted dump and its status untouched.
        choose(null);
        assertEquals("ROM japonaise originale reconnue ✔", edt(() -> p.lStatus.getText()));
        // A folder can't be read as a file, so reading fails; the earlier file name and the
        // enabled Create button remain.
        choose(dir.toFile());
        assertTrue(edt(() -> p.lStatus.getText()).startsWith("Erreur de lecture : "));
        assertEquals("rom.bin", edt(() -> p.lFile.getText()));
        assertTrue(edt(() -> p.bCreate.isEnabled()));
    }

    @Test
    void createWritesWhatTheCommandLineWrites() throws Exception {
        File out = dir.resolve("out.bin").toFile(), cheat = dir.resolve("cheat.bin").toFile();
        choose(dump);
        click("▶");
        // The save dialog first suggests OUT_NAME in the dump's folder, then is answered with
        // out.bin.
        assertEquals(new File(dir.toFile(), Patcher.OUT_NAME), pick(out));
        assertEquals("ROM créée avec succès :\n" + out.getAbsolutePath(), message());
        assertEquals("ROM créée : out.bin", edt(() -> p.lStatus.getText()));
        assertArrayEquals(Files.readAllBytes(out.toPath()), commandLine(dump, "0")[1]);

        // Ticks the cheat option; this second save must differ from the first and match
        // command-line mode run with "1".
        click("PV & PS");
        click("▶");
        pick(cheat);
        assertTrue(message().endsWith("\n\nOption : PV & PS infinis"));
        assertFalse(Arrays.equals(Files.readAllBytes(out.toPath()), Files.readAllBytes(cheat.toPath())));
        assertArrayEquals(Files.readAllBytes(cheat.toPath()), commandLine(dump, "1")[1]);
    }

    @Test
    void cancelledSaveWritesNothingAndFailingWriteIsReported() throws Exception {
        choose(dump);
        click("▶");
        pick(null);
        // Waits for the Create handler to return, so the folder listing sees anything it might
        // have written.
        edt(() -> null);
        assertArrayEquals(new String[]{"rom.bin"}, dir.toFile().list());

        click("▶");
        // Picking the folder itself as output makes the write fail, reported both in a dialog and
        // in the status label.
        pick(dir.toFile());
        assertTrue(message().startsWith("Erreur : "));
        assertTrue(edt(() -> p.lStatus.getText()).startsWith("Erreur : "));
    }

    @Test
    void commandLineStripsHeaderAndPrintsCrc() throws Exception {
        byte[][] run = commandLine(headed(), "0");
        // The 512-byte header is dropped and the result is 4194304 bytes.
        assertEquals(4194304, run[1].length);
        assertEquals(String.format("OK %08X", Patcher.crc(run[1])), new String(run[0]).trim());

        // out0.bin, written by the call above, is already patched, so main throws instead of
        // printing.
        IOException e = assertThrows(IOException.class, () -> commandLine(dir.resolve("out0.bin").toFile(), "0"));
        assertEquals("ROM source incorrecte", e.getMessage());
    }

    /** Runs Patcher.main in command-line mode; returns what it printed and the image it wrote. */
    byte[][] commandLine(File in, String cheat) throws Exception {
        // The output name carries the cheat flag, so runs with "0" and "1" write different files.
        Path out = dir.resolve("out" + cheat + ".bin");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Captures what main prints; the finally block restores the stream even when main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            Patcher.main(new String[]{in.getPath(), out.toString(), cheat});
        } finally {
            System.setOut(stdout);
        }
        return new byte[][]{printed.toByteArray(), Files.readAllBytes(out)};
    }

    /** The dump with a 512-byte header in front. */
    File headed() throws IOException {
        byte[] d = new byte[512 + 2097152];
        // The first 512 bytes stay zero.
        System.arraycopy(Files.readAllBytes(dump.toPath()), 0, d, 512, 2097152);
        return Files.write(dir.resolve("headed.smd"), d).toFile();
    }

    void choose(File f) throws Exception {
        click("Choisir");
        pick(f);
        // Waits until the event thread has run what was queued behind the dialog, so the chooser's
        // handler has updated the labels before the test reads them.
        edt(() -> null);
    }

    /**
     * Answers the showing file dialog with f (null cancels); returns the file it suggested. The
     * answer is set after hiding, since the X toolkit's own dialog resets its folder when hidden.
     */
    static File pick(File f) throws Exception {
        FileDialog fd = await(FileDialog.class);
        return edt(() -> {
            // Read before hiding: the folder and name the dialog was opened with; a null name
            // becomes the text "null".
            File shown = new File(fd.getDirectory(), String.valueOf(fd.getFile()));
            fd.setVisible(false);
            fd.setDirectory(f == null ? null : f.getParent());
            fd.setFile(f == null ? null : f.getName());
            return shown;
        });
    }

    /** Closes the showing message dialog and returns its message. */
    static String message() throws Exception {
        JDialog d = await(JDialog.class);
        return edt(() -> {
            // The option pane stays in the disposed dialog's content pane, so its message can
            // still be read.
            d.dispose();
            return ((JOptionPane) d.getContentPane().getComponent(0)).getMessage().toString();
        });
    }

    void click(String prefix) {
        // invokeLater, not invokeAndWait: doClick opens a modal dialog and doesn't return until it
        // closes, so waiting here would leave no thread to answer it.
        SwingUtilities.invokeLater(() -> find(p, prefix).doClick());
    }

    /**
     * Depth-first through nested containers; returns the first button whose text starts with
     * prefix, or null if none does.
     */
    static AbstractButton find(Container c, String prefix) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && ((AbstractButton) k).getText().startsWith(prefix)) return (AbstractButton) k;
            AbstractButton inside = k instanceof Container ? find((Container) k, prefix) : null;
            if (inside != null) return inside;
        }
        return null;
    }

    static <T extends Window> T await(Class<T> type) throws InterruptedException {
        // Up to 200 passes 50 ms apart, about ten seconds; the sleep runs only after a pass finds
        // nothing.
        for (int i = 0; i < 200; i++, Thread.sleep(50))
            for (Window w : Window.getWindows()) if (type.isInstance(w) && w.isShowing()) return type.cast(w);
        throw new AssertionError("no " + type.getSimpleName() + " showing");
    }

    static <T> T edt(Supplier<T> s) throws Exception {
        // One-element array because the lambda can't assign a local; invokeAndWait blocks until s
        // has run, so r[0] is set when it returns.
        Object[] r = new Object[1];
        SwingUtilities.invokeAndWait(() -> r[0] = s.get());
        @SuppressWarnings("unchecked") T t = (T) r[0];
        return t;
    }
}
