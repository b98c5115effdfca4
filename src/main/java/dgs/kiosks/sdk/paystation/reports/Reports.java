/*
 * Watches every JPOS printer configured in the Property table and keeps a PNG copy plus a database
 * row for every printed report. setup is meant to run once. It reads the printer properties and
 * stores each printer's name in the state store. It then registers a status listener per printer
 * that turns errors into alerts and status updates into state values. Finally it installs one
 * image logger on Report, which saves each printed image under REPORT_DIR and records the print
 * and save outcome in the Report table.
 */
package dgs.kiosks.sdk.paystation.reports;

import dgs.jposprint.services.JPOSPrinterStatus;
import dgs.jposprint.services.JPOSPrinterStatusListener;
import dgs.jposprint.services.JPOSPrinters;
import dgs.kiosks.sdk.data.DBHelper;
import dgs.kiosks.sdk.paystation.data.Service;
import dgs.kiosks.sdk.paystation.data.TransactionContext;
import dgs.kiosks.sdk.ui.reports.Report;

import eu.prideno.common.logging.Log;
import eu.prideno.common.sdb.client.AlertSeverity;
import eu.prideno.db.DB;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.imageio.ImageIO;

public class Reports
{
    /**
     * A relative path, so the folder is resolved against the process working directory.
     */
    static final File REPORT_DIR = new File("Report");
    
    static
    {
        // Runs once when the class loads; any exception is logged instead of failing class
        // initialization.
        try { REPORT_DIR.mkdirs(); } catch(Exception ex) { Log.error(ex); }
    }

    static public void setup()
    {
        //Get printer check alerts in motion
        DB.getDB()
          .executeQuery("select replace(Value, 'jpos:', '') as Printer, replace(Key, 'com.printer.', '') as Key from Property where Key like 'com.printer.%' and Value like 'jpos:%'")
          .stream()
          .forEach((rec) ->
          {
            // The query strips both prefixes, so a property com.printer.main with value
            // jpos:Receipt gives key main and printer Receipt.
            String printer = rec.getValue("Printer");
            String key = rec.getValue("Key");
            DBHelper.setState("printer.name", key, printer);
            
            Log.info("Enabling JPOS printer monitoring for \"" + printer + "\"");
            
            // The listener captures key, so every alert and state value from this printer is filed
            // under its property key, not its device name.
            JPOSPrinters.monitorPrinter(printer, new JPOSPrinterStatusListener()
            {
                @Override
                public void printerError(String code, String codeExtended, String location, String response)
                {
                    //Add alert about print error
                     DB.getDB().addAlert(key, "printer.error", "Printer error - " + code + " " + location, AlertSeverity.Warning);
                }

                @Override
                public void printerStatusUpdate(JPOSPrinterStatus status)
                {
                    //Update printer status
                    DBHelper.setState("printer.offline", key, status.isOffline());
                    // When the printer is offline, only operational is forced to false; the paper,
                    // jam and cover values keep whatever was last written while it was online.
                    if(!status.isOffline())
                    {
                        DBHelper.setState("printer.paper.present", key, status.isPaperPresent());
                        DBHelper.setState("printer.paper.nearend", key, status.isPaperNearEnd());
                        DBHelper.setState("printer.paper.jam", key, status.isPaperJam());
                        DBHelper.setState("printer.operational", key, status.isOperational());
                        DBHelper.setState("printer.open", key, status.isCoverOpen());
                    }
                    else
                        DBHelper.setState("printer.operational", key, false);
                }
            });
          });
        
        //Setup logging images
        Report.setImageLogger((report, printer, img, printedOut, error) ->
        {
            Long serviceIdForDb = report.getAssociatedServiceId();
            Long transactionIdForDb = report.getAssociatedTransactionId();
            // A missing id becomes N only in the file name; the database row still receives the
            // null.
            String serviceIdToDisplay = (serviceIdForDb == null) ? "N" : serviceIdForDb.toString();
            String transactionIdToDisplay = (transactionIdForDb == null) ? "N" : transactionIdForDb.toString();
            
            if(serviceIdForDb != null)
                Service.logOperation(serviceIdForDb, "Printing " + report.getClass().getSimpleName());
            
            if(transactionIdForDb != null)
                TransactionContext.logEvent(transactionIdForDb, "Printing " + report.getClass().getSimpleName());
            
            // The random UUID without dashes keeps names distinct, for example s12-tN-<32 hex
            // digits>.png for service 12 with no transaction.
            File reportFile = new File(REPORT_DIR, "s"+ serviceIdToDisplay + "-t" + transactionIdToDisplay + "-" + UUID.randomUUID().toString().replace("-", "") + ".png");
            
            String saveResult = "ok";
            // A save failure does not stop the database insert; the exception class and message
            // are stored as SaveResult instead of ok.
            try
            {
                ImageIO.write(img, "png", reportFile);
            }
            catch (IOException ex)
            {
                Log.error("Error saving report image", ex);
                saveResult = "Error: " + ex.getClass().getName() + " " + ex.getMessage();
            }

            String printResult = "ok";
            if(!printedOut)
                printResult = "Print error";
            
            //Save report log to the database
            try
            {
                // Insert failures are only logged, so an image file can exist without a matching
                // row.
                DB.getDB()
                .insert("Report")
                .addValue("Transaction", transactionIdForDb)
                .addValue("Service", serviceIdForDb)
                .addValue("Printer", printer)
                .addValue("PrintResult", printResult)
                .addValue("SaveResult", saveResult)
                .addValue("Type", report.getClass().getSimpleName())
                .addValue("Name", reportFile.getName())
                .addValue("Path", reportFile.getAbsolutePath())
                .execute();
            }
            catch (IOException ex)
            {
                Log.error("Error saving report to database", ex);
            }
        });
    }
}
