/*
 * Swing window that takes an original ROM dump, checks it, and saves a new file built by applying
 * the bundled BPS patch and, when the checkbox is set, Cheat. chooseRom fills rom and romFile and
 * enables bCreate only when the image's CRC32 equals SRC_CRC. create reads those fields, so it can
 * only run after a successful selection. The source array is never written, because Bps.apply
 * returns a new array and Cheat edits that one. main also runs the same steps from the command
 * line without dialogs.
 */
package lg30;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.CRC32;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/** Fenêtre du patcher de ROM. */
public class Patcher extends JFrame {

    /**
     * Expected CRC32 and size of the source once any 512-byte header is removed; SRC_SIZE is 2
     * MiB.
     */
    static final long SRC_CRC = 0x7DC98176L;
    static final int SRC_SIZE = 2097152;
    static final String OUT_NAME = "Yu Yu Hakusho Gaiden (Francais).bin";

    static final Color BG = new Color(0x16, 0x0A, 0x0E);
    static final Color PANEL = new Color(0x24, 0x10, 0x16);
    static final Color ACCENT = new Color(0xEB, 0x32, 0x32);
    static final Color ORANGE = new Color(0xFF, 0x8C, 0x00);
    static final Color YEL  = new Color(0xFF, 0xD6, 0x00);
    static final Color RED  = new Color(0xEB, 0x2D, 0x2D);
    static final Color TXT  = new Color(0xE6, 0xE8, 0xF0);
    static final Color DIM  = new Color(0xA0, 0xA5, 0xBE);
    static final Color GREEN = new Color(0x28, 0xAA, 0x46);

    /**
     * The point size is truncated to int, so 17f gives 17.
     */
    static Font font(int style, float size) { return new Font("SansSerif", style, (int) size); }

    /**
     * Holds the verified source image, or null when no accepted file is loaded; create does
     * nothing while it is null.
     */
    byte[] rom;
    /**
     * The last file read successfully; its folder becomes the default save location.
     */
    File romFile;
    JLabel lFile, lSize, lStatus;
    JCheckBox cbCheat;
    JButton bCreate;

    public Patcher() {
        super("Yu Yu Hakusho Gaiden ROM Patcher XR77");
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        JPanel root = new JPanel(new BorderLayout(0, 10));
        root.setBackground(BG);
        root.setBorder(new EmptyBorder(10, 10, 6, 10));
        setContentPane(root);

        root.add(new JLabel(img("/res/banner.png")), BorderLayout.NORTH);

        JPanel center = new JPanel(new BorderLayout(0, 10));
        center.setOpaque(false);
        root.add(center, BorderLayout.CENTER);

        // Étape 1 : ROM
        JPanel p1 = section("1. SÉLECTION DE LA ROM", ACCENT);
        p1.setLayout(new BorderLayout(12, 0));
        JButton bChoose = bigButton("Choisir la ROM Yu Yu Hakusho Gaiden (Japan)", new Color(0xBE, 0x1E, 0x1E), 15);
        bChoose.addActionListener(e -> chooseRom());
        JPanel left = new JPanel(new GridBagLayout());
        left.setOpaque(false);
        left.add(bChoose);
        p1.add(left, BorderLayout.WEST);

        JPanel infos = new JPanel(new GridBagLayout());
        infos.setOpaque(false);
        // The value labels are kept in fields so chooseRom and status can rewrite them later.
        lFile = val("Aucun fichier"); lSize = val("—"); lStatus = val("Sélectionnez la ROM japonaise originale");
        String[] keys = {"Fichier sélectionné :", "Taille :", "Statut :"};
        JLabel[] vals = {lFile, lSize, lStatus};
        for (int i = 0; i < 3; i++) {
            GridBagConstraints c1 = new GridBagConstraints();
            c1.gridx = 0; c1.gridy = i; c1.anchor = GridBagConstraints.WEST; c1.insets = new Insets(6, 10, 6, 14);
            infos.add(key(keys[i]), c1);
            GridBagConstraints c2 = new GridBagConstraints();
            // Column 1 takes all extra width and fills it, so values stretch while keys keep their
            // natural size.
            c2.gridx = 1; c2.gridy = i; c2.anchor = GridBagConstraints.WEST; c2.weightx = 1; c2.fill = GridBagConstraints.HORIZONTAL;
            // A fixed preferred width stops the column from resizing when longer file names or
            // status messages arrive.
            vals[i].setPreferredSize(new Dimension(380, 22));
            infos.add(vals[i], c2);
        }
        p1.add(infos, BorderLayout.CENTER);

        JLabel thumb = new JLabel(img("/res/thumb.png"));
        thumb.setBorder(new LineBorder(ACCENT, 2));
        p1.add(thumb, BorderLayout.EAST);
        center.add(p1, BorderLayout.NORTH);

        // 3 colonnes
        JPanel cols = new JPanel(new GridLayout(1, 3, 10, 0));
        cols.setOpaque(false);
        center.add(cols, BorderLayout.CENTER);

        JPanel p2 = section("2. TRADUCTION", ORANGE);
        p2.setLayout(new BorderLayout());
        JPanel p2c = new JPanel();
        p2c.setOpaque(false);
        p2c.setLayout(new BoxLayout(p2c, BoxLayout.Y_AXIS));
        JCheckBox cb2 = check("Traduction française XR77");
        cb2.setSelected(true);
        // The box re-selects itself on every click, so the translation option cannot be turned
        // off.
        cb2.addActionListener(e -> cb2.setSelected(true)); // toujours active (simple coche)
        p2c.add(cb2);
        p2c.add(text("Profitez de Yu Yu Hakusho Gaiden entièrement en français !", TXT, 13, Font.PLAIN));
        p2c.add(Box.createVerticalStrut(6));
        for (String s : new String[]{
                "Dialogues et narration intégralement traduits",
                "Menus traduits (actions, lieux, choix, sauvegarde)",
                "Écran titre et options traduits",
                "Noms des ennemis traduits",
                "Nouvelle police avec accents (é, è, à, ç…)",
                "PV / PS en combat",
                "Écran de démarrage XR77 / Crew Nova Harbor"}) {
            p2c.add(text("•  " + s, TXT, 13, Font.PLAIN));
        }
        p2.add(p2c, BorderLayout.CENTER);
        p2.add(new Slogan(), BorderLayout.SOUTH);
        cols.add(p2);

        JPanel p3 = section("3. CHEATS / OPTIONS DE JEU", YEL);
        p3.setLayout(new BorderLayout());
        JPanel p3c = new JPanel();
        p3c.setOpaque(false);
        p3c.setLayout(new BoxLayout(p3c, BoxLayout.Y_AXIS));
        cbCheat = check("PV & PS infinis");
        p3c.add(cbCheat);
        p3c.add(text("<html>Vos points de vie ne diminuent plus et votre<br>énergie spirituelle est illimitée.</html>", DIM, 13, Font.PLAIN));
        p3.add(p3c, BorderLayout.NORTH);
        cols.add(p3);

        JPanel p4wrap = new JPanel(new BorderLayout(0, 10));
        p4wrap.setOpaque(false);
        JPanel p4 = section("4. CRÉATION", GREEN);
        p4.setLayout(new BorderLayout(0, 8));
        bCreate = bigButton("▶  CRÉER MA ROM", GREEN, 24);
        // Stays disabled until chooseRom accepts a ROM.
        bCreate.setEnabled(false);
        bCreate.addActionListener(e -> create());
        p4.add(bCreate, BorderLayout.NORTH);
        p4.add(text("<html><div style='width:290px'>Le programme créera une nouvelle ROM avec les options sélectionnées. La ROM originale ne sera jamais modifiée.</div></html>", TXT, 13, Font.PLAIN), BorderLayout.CENTER);
        p4wrap.add(p4, BorderLayout.NORTH);

        JPanel pinfo = section("INFORMATIONS", RED);
        pinfo.setLayout(new BoxLayout(pinfo, BoxLayout.Y_AXIS));
        pinfo.add(text("Yu Yu Hakusho Gaiden © 1994", TXT, 13, Font.PLAIN));
        pinfo.add(text("Sega Mega Drive / Genesis", TXT, 13, Font.PLAIN));
        pinfo.add(text("Hack réalisé par XR77 / Crew Nova Harbor", TXT, 13, Font.PLAIN));
        pinfo.add(text("Beta testeur : pixelfox42", TXT, 13, Font.PLAIN));
        p4wrap.add(pinfo, BorderLayout.CENTER);
        cols.add(p4wrap);

        // pied
        JPanel foot = new JPanel(new BorderLayout());
        foot.setOpaque(false);
        foot.add(text("  v1.0.0", DIM, 12, Font.BOLD), BorderLayout.WEST);
        JLabel legal = text("Pour usage personnel uniquement. Respectez les droits d'auteur de SEGA.", DIM, 12, Font.PLAIN);
        legal.setHorizontalAlignment(SwingConstants.CENTER);
        foot.add(legal, BorderLayout.CENTER);
        foot.add(text("CREW NOVA HARBOR  ", YEL, 14, Font.BOLD), BorderLayout.EAST);
        root.add(foot, BorderLayout.SOUTH);

        // The minimum size equals the packed size, so the layout is never squeezed below what it
        // needs.
        pack();
        setMinimumSize(getSize());
        setLocationRelativeTo(null);
    }

    void chooseRom() {
        FileDialog fd = new FileDialog(this, "Choisir la ROM Yu Yu Hakusho Gaiden (Japan)", FileDialog.LOAD);
        fd.setVisible(true);
        // getFile returns null when the dialog is cancelled, and then nothing changes.
        if (fd.getFile() == null) return;
        File f = new File(fd.getDirectory(), fd.getFile());
        try {
            byte[] data = Files.readAllBytes(f.toPath());
            romFile = f;
            lFile.setText(f.getName());
            // The size shown is taken before any header is stripped; comma grouping separators are
            // replaced with spaces.
            lSize.setText(String.format("%,d octets", data.length).replace(',', ' '));
            // retire l'éventuel en-tête SMD (512 o)
            if (data.length == SRC_SIZE + 512) {
                byte[] t = new byte[SRC_SIZE];
                System.arraycopy(data, 512, t, 0, SRC_SIZE);
                data = t;
            }
            long c = crc(data);
            if (c == SRC_CRC) {
                rom = data;
                status("ROM japonaise originale reconnue ✔", new Color(0x50, 0xDC, 0x6E));
                bCreate.setEnabled(true);
            } else if (data.length == SRC_SIZE * 2) {
                rom = null;
                status("ROM déjà modifiée : choisissez la ROM japonaise originale", RED);
                bCreate.setEnabled(false);
            } else {
                rom = null;
                // Shows the computed CRC beside the expected one so the user can compare dumps.
                status(String.format("ROM non reconnue (CRC32 %08X, attendu 7DC98176)", c), RED);
                bCreate.setEnabled(false);
            }
        } catch (IOException ex) {
            // romFile is set only after the read succeeds, so a failed read leaves the previous
            // file, rom and button state as they were.
            status("Erreur de lecture : " + ex.getMessage(), RED);
        }
    }

    void create() {
        if (rom == null) return;
        try {
            // The patch is read from the classpath on each click, and Bps.apply checks the source
            // size and CRC again, throwing on any mismatch.
            byte[] patch = readResource("/patch/fr.bps");
            byte[] full = Bps.apply(rom, patch);
            // Cheat runs after patching because it overwrites patched bytes and recomputes the
            // checksum over the final image.
            if (cbCheat.isSelected()) Cheat.apply(full);
            FileDialog fd = new FileDialog(this, "Enregistrer la ROM française", FileDialog.SAVE);
            // Suggests the source folder and OUT_NAME; cancelling returns without writing and
            // discards the built image.
            fd.setDirectory(romFile.getParent());
            fd.setFile(OUT_NAME);
            fd.setVisible(true);
            if (fd.getFile() == null) return;
            File out = new File(fd.getDirectory(), fd.getFile());
            // Files.write creates the chosen file or overwrites it.
            Files.write(out.toPath(), full);
            status("ROM créée : " + out.getName(), new Color(0x50, 0xDC, 0x6E));
            JOptionPane.showMessageDialog(this,
                    "ROM créée avec succès :\n" + out.getAbsolutePath()
                            + (cbCheat.isSelected() ? "\n\nOption : PV & PS infinis" : ""),
                    "Terminé", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            // Catches every Exception, including runtime ones such as out-of-range indexes from a
            // malformed patch, and reports it in both the status line and a dialog.
            status("Erreur : " + ex.getMessage(), RED);
            JOptionPane.showMessageDialog(this, "Erreur : " + ex.getMessage(), "Erreur", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Every status message goes through here so text and colour change together.
     */
    void status(String msg, Color c) { lStatus.setText(msg); lStatus.setForeground(c); }

    /**
     * CRC32 over the whole array, the same kind of value Bps compares against.
     */
    static long crc(byte[] d) { CRC32 c = new CRC32(); c.update(d); return c.getValue(); }

    /**
     * Reads a classpath resource fully into memory; a missing resource becomes an IOException
     * instead of a null stream.
     */
    static byte[] readResource(String path) throws IOException {
        try (InputStream in = Patcher.class.getResourceAsStream(path)) {
            if (in == null) throw new IOException("ressource manquante " + path);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            return bo.toByteArray();
        }
    }

    static ImageIcon img(String path) {
        URL u = Patcher.class.getResource(path);
        // A missing image yields an empty icon, so the window still builds without it.
        return u == null ? new ImageIcon() : new ImageIcon(u);
    }

    // --- widgets de style ---

    static JPanel section(String titre, Color c) {
        // Titled panel with a rounded coloured border and inner padding; callers choose the layout
        // afterwards.
        JPanel p = new JPanel();
        p.setBackground(PANEL);
        TitledBorder tb = BorderFactory.createTitledBorder(
                new LineBorder(c, 2, true), "  " + titre + "  ");
        tb.setTitleColor(c);
        tb.setTitleFont(font(Font.BOLD, 17f));
        p.setBorder(BorderFactory.createCompoundBorder(tb, new EmptyBorder(6, 10, 8, 10)));
        return p;
    }

    static JLabel text(String s, Color c, int size, int style) {
        JLabel l = new JLabel(s);
        l.setForeground(c);
        l.setFont(font(style, size));
        // Left alignment keeps components flush in the BoxLayout columns, where mixed alignment
        // values would shift them sideways.
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }
    static JLabel key(String s) { return text(s, TXT, 15, Font.BOLD); }
    /**
     * key and val fix the two label styles used in the ROM information grid.
     */
    static JLabel val(String s) { return text(s, DIM, 15, Font.PLAIN); }

    static JCheckBox check(String s) {
        JCheckBox cb = new JCheckBox(s);
        // Transparent so the section's PANEL background shows through.
        cb.setOpaque(false);
        cb.setForeground(TXT);
        cb.setFont(font(Font.BOLD, 17f));
        cb.setFocusPainted(false);
        cb.setAlignmentX(Component.LEFT_ALIGNMENT);
        return cb;
    }

    static JButton bigButton(String s, Color bg, int size) {
        // All painting is done here: a rounded fill in bg, brighter on rollover and grey when
        // disabled, with the label centred.
        JButton b = new JButton(s) {
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(isEnabled() ? (getModel().isRollover() ? bg.brighter() : bg) : new Color(70, 75, 95));
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 14, 14);
                g2.setColor(isEnabled() ? Color.WHITE : new Color(150, 150, 165));
                g2.setFont(getFont());
                FontMetrics fm = g2.getFontMetrics();
                // The baseline is (height + ascent - descent) / 2, which centres the glyphs:
                // height 72, ascent 22 and descent 5 give 44.
                g2.drawString(getText(), (getWidth() - fm.stringWidth(getText())) / 2,
                        (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
                g2.dispose();
            }
        };
        b.setFont(font(Font.BOLD, size));
        // The default fill and border are turned off so only the custom rounded shape shows.
        b.setContentAreaFilled(false);
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        b.setRolloverEnabled(true);
        // Width is the text width plus 50, but at least 260; height is three times the font size,
        // so size 24 gives 72 pixels.
        b.setPreferredSize(new Dimension(Math.max(260, b.getFontMetrics(b.getFont()).stringWidth(s) + 50), size * 3));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return b;
    }

    /** Slogan du panneau 2. */
    static class Slogan extends JComponent {
        Slogan() { setPreferredSize(new Dimension(300, 80)); }
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setFont(font(Font.BOLD | Font.ITALIC, 17f));
            // Both lines are tilted by -0.08 radians around the centre and right-aligned 10 pixels
            // from the edge, each drawn first in black 2 pixels lower and to the right as a
            // shadow, then in yellow.
            g2.rotate(-0.08, getWidth() / 2.0, getHeight() / 2.0);
            String a = "Yusuke et sa bande", b = "parlent enfin français !";
            FontMetrics fm = g2.getFontMetrics();
            int xa = getWidth() - fm.stringWidth(a) - 10;
            int xb = getWidth() - fm.stringWidth(b) - 10;
            g2.setColor(Color.BLACK);
            g2.drawString(a, xa + 2, 36);
            g2.drawString(b, xb + 2, 62);
            g2.setColor(YEL);
            g2.drawString(a, xa, 34);
            g2.drawString(b, xb, 60);
            g2.dispose();
        }
    }

    public static void main(String[] args) throws Exception {
        // Three arguments switch to command-line mode: input path, output path, and "1" to add
        // Cheat. Header stripping works as in chooseRom, and the only source check is the one
        // inside Bps.apply.
        if (args.length == 3) { // mode ligne de commande : Patcher in.bin out.bin 0|1
            byte[] d = Files.readAllBytes(Paths.get(args[0]));
            if (d.length == SRC_SIZE + 512) {
                byte[] t = new byte[SRC_SIZE];
                System.arraycopy(d, 512, t, 0, SRC_SIZE);
                d = t;
            }
            byte[] full = Bps.apply(d, readResource("/patch/fr.bps"));
            if (args[2].equals("1")) Cheat.apply(full);
            Files.write(Paths.get(args[1]), full);
            // Prints the CRC32 of the written image.
            System.out.printf("OK %08X%n", crc(full));
            return;
        }
        // If the cross-platform look and feel cannot be set, the default stays in effect.
        try { UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName()); }
        catch (Exception ignored) { }
        // The window is built and shown on the event dispatch thread.
        SwingUtilities.invokeLater(() -> new Patcher().setVisible(true));
    }
}
