// Stand-in for the JavaPOS receipt printer library (dgs.jposprint): each printer NAME is a folder
// named by the system property jpos.printer.NAME.dir; a print writes the image there as a PNG.
// A printer without that setting is offline.
package dgs.jposprint.services;

import eu.prideno.common.logging.Log;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class JPOSPrinters {

    static final Map<String, JPOSPrinter> printers = new ConcurrentHashMap<>();

    public static JPOSPrinter getOrConnect(String printerName) {
        return printers.computeIfAbsent(printerName, JPOSPrinter::new);
    }

    public static void monitorPrinter(String printerName, JPOSPrinterStatusListener l) {
        boolean offline = getOrConnect(printerName).getFolder() == null;
        l.printerStatusUpdate(new JPOSPrinterStatus(offline, !offline, false, false, false));
    }

    public static class JPOSPrinter {

        final String name;
        int jobs;

        JPOSPrinter(String name) {
            this.name = name;
        }

        File getFolder() {
            String dir = System.getProperty("jpos.printer." + name + ".dir");
            return dir == null || dir.isEmpty() ? null : new File(dir);
        }

        public void print(String jobName, BufferedImage image, JPOSPrintResultListener l) {
            File folder = getFolder();
            File file = folder == null ? null : new File(folder, jobName + "-" + System.currentTimeMillis() + "-" + nextJob() + ".png");
            Thread t = new Thread(() -> {
                if (file == null) {
                    Log.warning("JPOS printer " + name + " is not configured (jpos.printer." + name + ".dir)");
                    l.printError(JPOSPrintError.OFFLINE);
                    return;
                }
                try {
                    folder.mkdirs();
                    ImageIO.write(image, "png", file);
                    Log.info("JPOS printer " + name + " printed " + file);
                    l.printPresented();
                    l.printDone();
                }
                catch (IOException ex) {
                    Log.error("JPOS printer " + name + " failed", ex);
                    l.printError(JPOSPrintError.FAILURE);
                }
            }, "JPOS printer " + name);
            t.start();
        }

        private synchronized int nextJob() {
            return ++jobs;
        }
    }
}
