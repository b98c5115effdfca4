/*
 * Periodically gathers host health figures and writes them to the state store through DBHelper.
 * Each execute run goes through five checks in a fixed order: disk, database, memory, CPU and OS.
 * Each check is first marked enabled, then marked operational with 1 or 0 depending on whether it
 * threw. The database check uses the connection handed over in provision, so provision must run
 * before execute for Postgres figures to appear.
 */
package dgs.kiosks.sdk.paystation.services;

import dgs.kiosks.sdk.RaspuiApplication;
import dgs.kiosks.sdk.data.DBHelper;

import eu.prideno.common.logging.Log;
import eu.prideno.common.sdb.client.SdbClientConnection;
import eu.prideno.common.sdb.client.SdbManagementSystem;
import eu.prideno.common.services.ContinuousService;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.filechooser.FileSystemView;

public class HardwareMonitorService extends ContinuousService
{
    /**
     * Stays null until provision supplies it; while null, monitorPostgres writes nothing.
     */
    SdbClientConnection db;
    
    public HardwareMonitorService()
    {
    }

    @Override
    protected void provision(HashMap<Class, Object> provisionedObjects)
    {
        // Looked up by class in the provisioned map; a missing entry leaves db null instead of
        // failing.
        this.db = (SdbClientConnection) provisionedObjects.get(SdbClientConnection.class);
    }

    @Override
    protected void execute() throws Exception
    {
        Log.info("Hardware monitoring");
        
        //---------------------------------------------------------------------
        //                       Monitoring - Disk
        //---------------------------------------------------------------------
        DBHelper.setState("monitoring.enabled", "disk", 1, true);
        // Each check has its own try block, so a failure only sets that check's operational flag
        // to 0, and the later checks still run.
        try
        {
            monitorDiskSpace();
            DBHelper.setState("monitoring.operational", "disk", 1, true);
        }
        catch(Exception ex)
        {
            Log.warning("Hardware monitoring error on disk space calculation", ex);
            DBHelper.setState("monitoring.operational", "disk", 0, true);
        }
        
        //---------------------------------------------------------------------
        //                       Monitoring - Postgres
        //---------------------------------------------------------------------
        DBHelper.setState("monitoring.enabled", "db", 1, true);
        // Reported as operational even when there is no Postgres connection, because
        // monitorPostgres returns without error in that case.
        try
        {
            monitorPostgres();
            DBHelper.setState("monitoring.operational", "db", 1, true);
        }
        catch(Exception ex)
        {
            Log.warning("Hardware monitoring error on database checks", ex);
            DBHelper.setState("monitoring.operational", "db", 0, true);
        }
        
        //---------------------------------------------------------------------
        //                       Monitoring - RAM
        //---------------------------------------------------------------------
        DBHelper.setState("monitoring.enabled", "ram", 1, true);
        try
        {
            monitorMemory();
            DBHelper.setState("monitoring.operational", "ram", 1, true);
        }
        catch(Exception ex)
        {
            Log.warning("Hardware monitoring error on memory usage calculation", ex);
            DBHelper.setState("monitoring.operational", "ram", 0, true);
        }
        
        //---------------------------------------------------------------------
        //                       Monitoring - CPU
        //---------------------------------------------------------------------
        DBHelper.setState("monitoring.enabled", "cpu", 1, true);
        try
        {
            monitorCpu();
            DBHelper.setState("monitoring.operational", "cpu", 1, true);
        }
        catch(Exception ex)
        {
            Log.warning("Hardware monitoring error on cpu usage calculation", ex);
            DBHelper.setState("monitoring.operational", "cpu", 0, true);
        }
        
        //---------------------------------------------------------------------
        //                       Monitoring - OperatingSystem
        //---------------------------------------------------------------------
        DBHelper.setState("monitoring.enabled", "os", 1, true);
        try
        {
            monitorOS();
            DBHelper.setState("monitoring.operational", "os", 1, true);
        }
        catch(Exception ex)
        {
            Log.warning("Hardware monitoring error on the OS step", ex);
            DBHelper.setState("monitoring.operational", "os", 0, true);
        }
    }

    @Override
    protected void setUp(ContinuousServiceSetup setup)
    {
        setup.setName("HardwareMonitor");
        setup.setInitialDelay(9000);
        // Debug mode waits 66 * 1000 = 66000 between runs; otherwise the wait is 666 * 1000 =
        // 666000.
        setup.setSleepBetweenIterations((RaspuiApplication.isDebugMode() ? 66 : 666) * 1000);
    }
    
    private void monitorDiskSpace()
    {
        File[] roots = File.listRoots();
        FileSystemView fsv = FileSystemView.getFileSystemView();
        // Each root is checked separately. An IOException for one root is logged and the loop
        // moves on, while other exceptions reach execute and mark disk as not operational.
        for (File root : roots)
        {
            try
            {
                FileStore fileStore= Files.getFileStore(root.toPath());
                fsv.getSystemTypeDescription(root);
                // Read-only roots write no state; each writable root gets one size entry and one
                // free entry, keyed by its absolute path.
                if(!fileStore.isReadOnly())
                {
                    DBHelper.setState("disk.size", root.getAbsolutePath(), fileStore.getTotalSpace(), false);
                    // Usable space counts only the bytes available to this JVM, which can be less
                    // than the total unallocated space.
                    DBHelper.setState("disk.free", root.getAbsolutePath(), fileStore.getUsableSpace(), false);
                }
            }
            catch (IOException ex)
            {
                Logger.getLogger(HardwareMonitorService.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private void monitorPostgres()
    {
        if(db != null && db.getManagementSystem() == SdbManagementSystem.Postgres)
        {
            // The row count of pg_stat_activity serves as the active connection figure.
            int count = db.executeQuery("SELECT 1 FROM pg_stat_activity").getRowCount();
            int max = db.executeQuery("SELECT setting FROM pg_settings WHERE name = 'max_connections'").getInteger("setting");
            DBHelper.setState("db.maxConnections", "postgres", max, false);
            DBHelper.setState("db.activeConnections", "postgres", count, false);
            
            // Sums table and toast sizes outside system schemas, excluding indexes.
            long size = db.executeQuery("SELECT sum(pg_total_relation_size(C.oid)) AS TotalSize FROM pg_class C LEFT JOIN pg_namespace N ON (N.oid = C.relnamespace) WHERE nspname NOT IN ('pg_catalog', 'information_schema') AND C.relkind <> 'i' AND nspname !~ '^pg_toast';").getLong("TotalSize");
            // The cast to long comes before the multiplication. In int arithmetic 4 * 1024 * 1024
            // * 1024 would overflow, while as long it gives 4294967296. This is a fixed 4 GiB
            // limit, not a server setting.
            long maxSize = (long)4 * 1024 * 1024 * 1024;
            DBHelper.setState("db.maxSize", "postgres", maxSize, false);
            DBHelper.setState("db.currentSize", "postgres", size, false);
        }
    }

    private void monitorMemory()
    {
        Runtime runtime = Runtime.getRuntime();
        // A collection is requested first so the free figure reflects memory after garbage is
        // reclaimed; the JVM may ignore the request.
        runtime.gc();
        long totalJava = runtime.totalMemory();
        long freeJava = runtime.freeMemory();
        long maxJava = runtime.maxMemory();
        
        DBHelper.setState("mem.java.max", null, maxJava, false);
        DBHelper.setState("mem.java.total", null, totalJava, false);
        DBHelper.setState("mem.java.free", null, freeJava, false);
        // Used memory is measured against the heap currently reserved, not against maxJava: total
        // 256 MiB with 100 MiB free gives 156 MiB used.
        DBHelper.setState("mem.java.used", null, totalJava - freeJava, false);
    }

    private void monitorCpu()
    {
        OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
        DBHelper.setState("cpu.count", null, operatingSystemMXBean.getAvailableProcessors(), false);
        // The load average is scaled by 100 and rounded, so 1.25 is stored as 125. Where the
        // platform has no load average, the method returns a negative value, which is stored as a
        // negative figure.
        DBHelper.setState("cpu.load", null, (int) Math.round(operatingSystemMXBean.getSystemLoadAverage() * 100), false);
    }

    private void monitorOS()
    {
        DBHelper.setState("os.name", null, System.getProperty("os.name"), false);
        DBHelper.setState("os.arch", null, System.getProperty("os.arch"), false);
        DBHelper.setState("java.version", null, System.getProperty("java.version"), false);
        DBHelper.setState("java.vendor", null, System.getProperty("java.vendor"), false);
        DBHelper.setState("user.timezone", null, System.getProperty("user.timezone"), false);
        DBHelper.setState("java.vm.name", null, System.getProperty("java.vm.name"), false);
        DBHelper.setState("java.vm.version", null, System.getProperty("java.vm.version"), false);
        DBHelper.setState("java.vm.vendor", null, System.getProperty("java.vm.vendor"), false);
        DBHelper.setState("java.runtime.name", null, System.getProperty("java.runtime.name"), false);
    }
}
