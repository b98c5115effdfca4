/*
 * Runs the report preview window end to end. It starts ReportScreenOutputFrame through its main
 * method and lets DemoReport show itself. It then checks how a zoom button changes the preview
 * size and saves the report as a PNG through the file chooser. The look-and-feel and the file
 * last-report-save.path in the working directory are global, so both are recorded first and
 * restored in finally. Windows appear and change on the event thread while the test runs on its
 * own thread, so every lookup polls through waitFor.
 */
package dgs.kiosks.sdk.ui.reports;

import static org.junit.jupiter.api.Assertions.*;

import dgs.kiosks.sdk.paystation.reports.DemoReport;
import dgs.kiosks.sdk.ui.components.UiTestSupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs a display (Xvfb).
 */
class ReportScreenOutputFrameTest {

    @Test
    void previewZoomsAndSavesPng(@TempDir Path dir) throws Exception {
        LookAndFeel laf = UIManager.getLookAndFeel();
        Path lastDir = Path.of("last-report-save.path");
        String lastDirBefore = Files.exists(lastDir) ? Files.readString(lastDir) : null;
        try {
            // With the stored last directory pointing at the temp dir, the chooser opens there, so
            // approving it unchanged writes into dir.
            Files.writeString(lastDir, dir.toString());
            ReportScreenOutputFrame.main(new String[0]);
            waitFor(() -> shown(1));
            // on the event thread, as Swing is not thread-safe and the first window is live
            SwingUtilities.invokeAndWait(() -> DemoReport.main(new String[0]));
            List<ReportScreenOutputFrame> frames = waitFor(() -> shown(2));
            ReportScreenOutputFrame frame = frames.get(0);

            ReportScreenOutputFrame.ImageShow show = find(frame, ReportScreenOutputFrame.ImageShow.class, null);
            // At 100% the preview is the 576 px print width plus 16 px. At 50% it is 288 + 16 wide
            // and, from the 602 px demo image, 301 + 16 high.
            assertEquals(576 + 16, show.getPreferredSize().width);
            SwingUtilities.invokeAndWait(() -> find(frame, AbstractButton.class, "50%").doClick());
            assertEquals(288 + 16, show.getPreferredSize().width);
            assertEquals(301 + 16, show.getPreferredSize().height);

            // invokeLater returns at once, so this thread can poll for the chooser while the click
            // is still being handled on the event thread.
            SwingUtilities.invokeLater(() -> find(frame, AbstractButton.class, "Save to file...").doClick());
            JFileChooser chooser = waitFor(() -> {
                for (Window w : Window.getWindows()) {
                    JFileChooser c = w.isShowing() ? find(w, JFileChooser.class, null) : null;
                    if (c != null) return c;
                }
                return null;
            });
            // Approves the file name the chooser proposes. The poll below waits for exactly one
            // matching PNG; a file that cannot be read yet gives null and is tried again.
            SwingUtilities.invokeAndWait(chooser::approveSelection);
            BufferedImage saved = waitFor(() -> {
                File[] files = dir.toFile().listFiles((d, n) -> n.startsWith("Report - DemoReport - ") && n.endsWith(".png"));
                try {
                    return files.length == 1 ? ImageIO.read(files[0]) : null;
                }
                catch (IOException ex) {
                    return null;
                }
            });
            // The saved image keeps the 576 px print width regardless of zoom, and saving writes
            // its directory back to the stored path.
            assertEquals(576, saved.getWidth());
            assertEquals(dir.toString(), Files.readString(lastDir));
            for (ReportScreenOutputFrame f : frames) {
                SwingUtilities.invokeAndWait(f::dispose);
            }
        }
        finally {
            UIManager.setLookAndFeel(laf);
            if (lastDirBefore == null) {
                Files.deleteIfExists(lastDir);
            }
            else {
                Files.writeString(lastDir, lastDirBefore);
            }
        }
    }

    /**
     * Returns the showing demo report frames only when there are exactly count of them, and null
     * otherwise so that waitFor keeps polling.
     */
    static List<ReportScreenOutputFrame> shown(int count) {
        List<ReportScreenOutputFrame> l = new ArrayList<>();
        for (Frame f : Frame.getFrames()) {
            if (f instanceof ReportScreenOutputFrame && f.isShowing() && f.getTitle().equals("Report - DemoReport")) {
                l.add((ReportScreenOutputFrame) f);
            }
        }
        return l.size() == count ? l : null;
    }

    interface Probe<T> {
        T get() throws Exception;
    }

    /**
     * Polls up to 100 times with 100 ms sleeps, about 10 seconds, then fails the test. fail is
     * generic, so its result can be returned.
     */
    static <T> T waitFor(Probe<T> probe) throws Exception {
        for (int i = 0; i < 100; i++) {
            T t = probe.get();
            if (t != null) return t;
            Thread.sleep(100);
        }
        return fail("timed out");
    }

    /**
     * The filter casts to AbstractButton only when text is given, so other component classes must
     * be looked up with a null text. Returns the first match, or null.
     */
    static <T extends Component> T find(Container c, Class<T> cls, String text) {
        List<T> found = UiTestSupport.all(c, cls, child -> text == null || text.equals(((AbstractButton) child).getText()));
        return found.isEmpty() ? null : found.get(0);
    }
}
