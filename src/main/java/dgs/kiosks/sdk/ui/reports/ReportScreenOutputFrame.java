/*
 * Shows a finished report image in a window where it can be viewed at 50%, 75% or 100% and saved
 * as a PNG file. The constructor first builds the toolbar, scroll pane and panel through
 * initComponents, then puts an ImageShow component holding the image into the panel. The zoom
 * buttons go through setZoom, which resizes ImageShow and the panel together and repacks the
 * window. Saving writes the unscaled image and remembers the chosen folder in a small text file in
 * the working directory, so the next save dialog opens there. showReport is the entry used by
 * other classes, and main picks a look and feel and then runs a demo report.
 */
package dgs.kiosks.sdk.ui.reports;

import dgs.kiosks.sdk.paystation.reports.DemoReport;

import eu.prideno.common.data.DateTime;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Window for showing draw result on the screen
 *
 */
public class ReportScreenOutputFrame extends javax.swing.JFrame {

    /**
     * Creates new form ReportScreenOutput
     *
     * @param image the image to show
     */
    public ReportScreenOutputFrame(BufferedImage image) {
        // Must run first, because it creates panel, scrollPane and the toolbar that the following
        // lines use.
        initComponents();
        imageShow = new ImageShow(image);
        // Replaces the placeholder GroupLayout set in initComponents, so the image component fills
        // the panel's center.
        panel.setLayout(new BorderLayout());
        panel.add(imageShow, BorderLayout.CENTER);
        // The window is the image component's size plus 48 pixels each way, with the height capped
        // at 700; e.g. a 400x1200 image gives a 416x1216 component and a 464x700 window, and the
        // rest is reached by scrolling.
        this.setPreferredSize(new Dimension(imageShow.getWidth() + 48,
                Math.min(imageShow.getHeight() + 48, 700)));
        this.setLocation(100, 100);
        pack();
        // Overrides the EXIT_ON_CLOSE set in initComponents, so closing one report window disposes
        // only that window instead of ending the application; it takes effect only because it
        // comes after initComponents.
        this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    }

    /**
     * Holds the displayed image; saveBtnActionPerformed reads the image from it, and setZoom
     * resizes it.
     */
    private final ImageShow imageShow;

    /**
     * Paints the image scaled by the current zoom, inside an 8-pixel margin on every side.
     */
    final class ImageShow extends JComponent {

        public ImageShow(BufferedImage image) {
            this.image = image;
            fitImage(1);
        }

        private final BufferedImage image;
        /**
         * Scale factor used when painting, where 1 means actual pixels; it changes only through
         * fitImage.
         */
        private double zoom;

        /**
         * Sets both the preferred and the actual size to the scaled image plus 16 pixels, e.g. a
         * 400x600 image at 0.5 becomes 216x316; setting the size directly lets setZoom read the
         * new size at once, before any layout pass.
         */
        public void fitImage(double zoom) {
            this.zoom = zoom;
            Dimension size = new Dimension(((int) (image.getWidth() * zoom)) + 16,
                    ((int) (image.getHeight() * zoom)) + 16);
            setPreferredSize(size);
            setSize(size);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2d = ((Graphics2D) g);
            // Bicubic interpolation smooths the image when it is drawn at 50% and 75%.
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            // The 8,8 origin matches the 16 pixels of padding added in fitImage, and the scaled
            // width and height are truncated to whole pixels in the same way.
            g2d.drawImage(image, 8, 8, (int) (image.getWidth() * zoom),
                    (int) (image.getHeight() * zoom), null);
        }

    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        scrollPane = new javax.swing.JScrollPane();
        panel = new javax.swing.JPanel();
        toolbar = new javax.swing.JPanel();
        zoom50 = new javax.swing.JToggleButton();
        zoom75 = new javax.swing.JToggleButton();
        zoom100 = new javax.swing.JToggleButton();
        jSeparator1 = new javax.swing.JSeparator();
        saveBtn = new javax.swing.JButton();

        // Replaced by DISPOSE_ON_CLOSE in the constructor.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Print result");

        scrollPane.setBorder(null);
        // The vertical scrollbar is always present, so the viewport width does not change when a
        // zoom makes the image taller or shorter than the window.
        scrollPane.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        panel.setBackground(new java.awt.Color(102, 102, 102));

        // This layout only holds a fixed minimum size until the constructor switches the panel to
        // BorderLayout.
        javax.swing.GroupLayout panelLayout = new javax.swing.GroupLayout(panel);
        panel.setLayout(panelLayout);
        panelLayout.setHorizontalGroup(
            panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 412, Short.MAX_VALUE)
        );
        panelLayout.setVerticalGroup(
            panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 429, Short.MAX_VALUE)
        );

        scrollPane.setViewportView(panel);

        getContentPane().add(scrollPane, java.awt.BorderLayout.CENTER);

        toolbar.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        // The three zoom buttons share one ButtonGroup, so only one stays selected; 100% starts
        // selected to match the fitImage(1) call in the constructor.
        buttonGroup1.add(zoom50);
        zoom50.setText("50%");
        zoom50.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                zoom50ActionPerformed(evt);
            }
        });
        toolbar.add(zoom50);

        buttonGroup1.add(zoom75);
        zoom75.setText("75%");
        zoom75.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                zoom75ActionPerformed(evt);
            }
        });
        toolbar.add(zoom75);

        buttonGroup1.add(zoom100);
        zoom100.setSelected(true);
        zoom100.setText("100%");
        zoom100.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                zoom100ActionPerformed(evt);
            }
        });
        toolbar.add(zoom100);

        jSeparator1.setOrientation(javax.swing.SwingConstants.VERTICAL);
        toolbar.add(jSeparator1);

        saveBtn.setText("Save to file...");
        saveBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveBtnActionPerformed(evt);
            }
        });
        toolbar.add(saveBtn);

        getContentPane().add(toolbar, java.awt.BorderLayout.PAGE_START);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void zoom100ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_zoom100ActionPerformed
        // Each zoom button passes its fixed factor to setZoom, and the other two buttons work the
        // same way.
        setZoom(1);
    }//GEN-LAST:event_zoom100ActionPerformed

    private void zoom75ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_zoom75ActionPerformed
        setZoom(.75);
    }//GEN-LAST:event_zoom75ActionPerformed

    private void zoom50ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_zoom50ActionPerformed
        setZoom(.5);
    }//GEN-LAST:event_zoom50ActionPerformed

    private void saveBtnActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_saveBtnActionPerformed
        // The path is relative, so the remembered folder is stored in the directory the program
        // was started from.
        File defaultDirSave = new File("last-report-save.path");
        File dir = null;
        // Any read failure, such as the file not existing before the first save, is ignored and
        // leaves dir null.
        try {
            String dirPath = Files.readString(defaultDirSave.toPath());
            dir = new File(dirPath);
        } catch (IOException e) {

        }
        // Falls back to the current working directory when no folder was remembered.
        if (dir == null) {
            dir = new File(".");
        }

        JFileChooser fileDialog = new JFileChooser();
        fileDialog.setFileFilter(new FileNameExtensionFilter("PNG Image", "png"));
        fileDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // The proposed name joins the window title, a separator and the name part from
        // DateTime.makeFileName, inside the remembered folder; with showReport the title starts
        // with "Report - ".
        fileDialog.setSelectedFile(new File(dir, this.getTitle() + " - "
                + DateTime.makeFileName() + ".png"));
        if (fileDialog.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = fileDialog.getSelectedFile();
            try {
                // The folder is remembered before the image is written, so it is kept even if
                // writing the image fails afterwards.
                Files.writeString(defaultDirSave.toPath(), file.getParentFile().getAbsolutePath());
                // Adds the extension only when the name does not already end in lowercase ".png",
                // so "summary" is saved as "summary.png".
                if (!file.getName().endsWith(".png")) {
                    file = new File(file.getAbsolutePath() + ".png");
                }
                // Writes the original, unscaled image, whatever zoom is on screen.
                ImageIO.write(this.imageShow.image, "PNG", file);
            } catch (IOException ex) {
                // A failed save is reported only on standard error; the window shows no message.
                System.err.println("Error while saving the file");
            }
        }
    }//GEN-LAST:event_saveBtnActionPerformed

    /**
     * Keeps the panel the same size as the image component so that the scroll pane's viewport
     * follows the zoom, then revalidates and packs so the window resizes to the new content; e.g.
     * zoom 0.75 on a 400x600 image makes both 316x466.
     */
    private void setZoom(double zoom) {
        imageShow.fitImage(zoom);
        repaint();
        panel.setPreferredSize(imageShow.getSize());
        panel.setSize(imageShow.getSize());
        scrollPane.invalidate();
        scrollPane.validate();
        pack();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the look and feel */
        lookAndFeel();

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(() -> {
            // Runs on the event dispatch thread, where Swing components are meant to be created,
            // and asks DemoReport to print with the "screen" target and a null second argument.
            DemoReport demoReport = new DemoReport();
            demoReport.printReport("screen", null);
        });
    }

    /**
     * Prefers the "Windows" look and feel, tries "Nimbus" only if no Windows one is installed, and
     * otherwise keeps the current default; if setting the Windows one throws, the exception is
     * logged and Nimbus is not tried.
     */
    public static void lookAndFeel() {
        try {
            boolean isWindows = false;
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Windows".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    isWindows = true;
                    break;
                }
            }
            if (!isWindows) {
                for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                    if ("Nimbus".equals(info.getName())) {
                        javax.swing.UIManager.setLookAndFeel(info.getClassName());
                        break;
                    }
                }
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(ReportScreenOutputFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JPanel panel;
    private javax.swing.JButton saveBtn;
    private javax.swing.JScrollPane scrollPane;
    private javax.swing.JPanel toolbar;
    private javax.swing.JToggleButton zoom100;
    private javax.swing.JToggleButton zoom50;
    private javax.swing.JToggleButton zoom75;
    // End of variables declaration//GEN-END:variables

    static void showReport(BufferedImage image, String title) {
        ReportScreenOutputFrame reportScreenOutput = new ReportScreenOutputFrame(image);
        reportScreenOutput.setVisible(true);
        reportScreenOutput.setTitle("Report - " + title);
    }
}
