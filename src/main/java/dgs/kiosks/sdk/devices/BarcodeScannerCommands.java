/*
 * Sends short byte commands to a service on this machine's TCP port. Each call opens its own
 * socket on a new thread, writes its bytes and closes the socket, so callers return at once and
 * never see failures.
 */
package dgs.kiosks.sdk.devices;

import eu.prideno.common.logging.Log;

import java.io.IOException;
import java.net.Socket;

public class BarcodeScannerCommands
{
    public final static String LOOPBACK = "127.0.0.1";
    public final static int PORT = 8734;

    /**
     * Sends 'J', then one byte for each true flag in the order '=', '>', '?', then 'Q'; for
     * example (true, false, true) sends J = ? Q.
     */
    public static void askForOCR(boolean mirrorHoriz, boolean mirrorVert, boolean half)
    {
        new Thread(() ->
        {
            try (Socket sck = new Socket(LOOPBACK, PORT);)
            {
                sck.getOutputStream().write('J');

                if (mirrorHoriz)
                    sck.getOutputStream().write('=');
                if (mirrorVert)
                    sck.getOutputStream().write('>');
                if (half)
                    sck.getOutputStream().write('?');

                sck.getOutputStream().write('Q');
            }
            catch (IOException ex)
            {
                Log.error("Error while requesting OCR image", ex);
            }
        }).start();
    }
    public static void askForOCR()
    {
        // Sets only the vertical flag, so this sends J > Q.
        BarcodeScannerCommands.askForOCR(false, true, false);
    }

    /**
     * Set on the first failure in enable or disable, so later failures there are not logged;
     * askForOCR logs every failure.
     */
    private static boolean ocrErrorReported = false;
    public static void enable()
    {
        new Thread(() ->
        {
            try (Socket sck = new Socket(LOOPBACK, PORT);)
            {
                sck.getOutputStream().write('J');
            }
            catch (IOException ex)
            {
                if (!ocrErrorReported)
                {
                    Log.error("Connection error while requesting OCR image");
                    ocrErrorReported = true;
                }
            }
        }).start();
    }

    public static void disable()
    {
        new Thread(() ->
        {
            try (Socket sck = new Socket(LOOPBACK, PORT);)
            {
                sck.getOutputStream().write('K');
            }
            catch (IOException ex)
            {
                if (!ocrErrorReported)
                {
                    Log.error("Connection error while requesting OCR image");
                    ocrErrorReported = true;
                }
            }
        }).start();
    }

}
