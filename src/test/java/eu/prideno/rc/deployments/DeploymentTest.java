/*
 * Covers two deployment steps. The first test builds a package zip with a jar, an OS-specific
 * deploy script and a file list. DgrcDeployment then unpacks it into its cache folder, checks the
 * listed files and runs the script, and the test reads the progress lines it emits; a later list
 * that names a missing file must make preparation throw. The second test starts the UI debug
 * server and a watchdog server in this JVM and shows a page that reports busy. It then walks
 * DeploymentHelper through locking the screen, waiting for idle and unlocking, checking the exact
 * messages.
 */
package eu.prideno.rc.deployments;

import dgs.kiosks.sdk.RaspuiApplication;
import dgs.kiosks.sdk.debug.RaspuiDebugServer;
import dgs.kiosks.sdk.paystation.basis.PreBasePage;
import dgs.sdk.dgman.dto.BuildInfoDTO;
import eu.prideno.common.utils.ThreadUtils;
import eu.prideno.rc.watchdog.WatchdogServer;
import eu.prideno.utils.GsonUtils;
import eu.prideno.wwwsrv.WebTestSupport;
import eu.prideno.wwwsrv.impl.json.BasicJsonApiServer;

import java.awt.EventQueue;

import java.io.FileOutputStream;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DeploymentTest {

    @Test
    void unpacksChecksTheFileListAndRunsTheDeployScript(@TempDir Path dir) throws Exception {
        DgrcDeployment deployment = new DgrcDeployment(GsonUtils.newGson(false).fromJson("{codeName:'kiosk',buildNumber:42}", BuildInfoDTO.class));
        deployment.cacheDir = dir.toFile();
        // The script name follows Support.OS_FAMILY; both names get the same shell body.
        String script = Support.OS_FAMILY == Support.OSFamily.Linux ? "deploy-linux.sh" : "deploy.sh";
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dir.resolve("package.zip").toFile()))) {
            // The list has padded and blank lines, and the expected count of 2 shows they are
            // trimmed and skipped.
            String[][] entries = {{"app/kiosk.jar", "jar"}, {script, "echo \"deploying $1 build $2 in $(basename $PWD)\"\necho warning >&2\n"},
                    {"deploy-file-list.txt", "app/kiosk.jar\n " + script + " \n\n"}};
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        List<String> lines = Collections.synchronizedList(new ArrayList<>());
        // prepareFiles extracts the zip into cacheDir and then deletes the zip, as the next checks
        // assert.
        deployment.prepareFiles(lines::add);
        assertFalse(Files.exists(dir.resolve("package.zip")));
        assertEquals("jar", Files.readString(dir.resolve("app/kiosk.jar")));
        assertTrue(lines.contains("All (2) required files are present"), lines.toString());

        deployment.runScripts(lines::add);
        // The script gets the code name and build number as arguments and runs in the cache
        // folder; its stdout lines come back prefixed with one asterisk and its stderr lines with
        // two.
        assertTrue(lines.contains("*deploying kiosk build 42 in " + dir.getFileName()), lines.toString());
        assertTrue(lines.contains("**warning"), lines.toString());

        // After the list is rewritten with a missing entry, the next prepareFiles reports the file
        // with two asterisks and an escaped-space indent, then throws.
        Files.writeString(dir.resolve("deploy-file-list.txt"), "app/kiosk.jar\napp/missing.jar\n");
        assertThrows(RuntimeException.class, () -> deployment.prepareFiles(lines::add));
        assertTrue(lines.contains("**&nbsp;&nbsp;The required file \"app/missing.jar\" is missing."), lines.toString());
    }

    @Test
    void locksTheScreenWaitsUntilTheUiIsIdleAndUnlocks() throws Exception {
        BasicJsonApiServer[] debugApi = new BasicJsonApiServer[1];
        // The port is fixed, so a kiosk that another test run on this machine started is waited for.
        for (long end = System.currentTimeMillis() + 180000; ; ThreadUtils.sleep(1000)) {
            try {
                RaspuiDebugServer.start(server -> debugApi[0] = server);
                break;
            } catch (BindException ex) {
                if (System.currentTimeMillis() > end)
                    throw ex;
            }
        }
        List<String> lines = new ArrayList<>();
        try (WatchdogServer watchdog = new WatchdogServer()) {
            AtomicBoolean busy = new AtomicBoolean(true);
            RaspuiApplication.getApplication();
            RaspuiApplication.getMainFrame().getTouchScreen().switchToPage(new PreBasePage() {
                @Override
                public boolean isBusy() {
                    return busy.get();
                }
            });
            // An empty invokeAndWait returns only after event-thread work already queued has run,
            // so the page is in place before locking.
            EventQueue.invokeAndWait(() -> { });
            DeploymentHelper.tryToLockScreen(lines::add);
            assertEquals("Updating. Please wait...", watchdog.getLockMessage());

            // The page turns idle after one second, so the helper sees busy once and waits its
            // three-second poll before it sees idle.
            new Thread(() -> {
                ThreadUtils.sleep(1000);
                busy.set(false);
            }).start();
            long start = System.currentTimeMillis();
            DeploymentHelper.waitForTransactions(lines::add);
            assertFalse(busy.get());
            // At least 3000 ms shows that one full poll interval passed, matching the waiting
            // message.
            assertTrue(System.currentTimeMillis() - start >= 3000, "waited one more poll");

            DeploymentHelper.tryToUnlockScreen(lines::add);
            assertNull(watchdog.getLockMessage());
        } finally {
            WebTestSupport.stop(debugApi[0]);
        }
        // The waiting message appears once, since it says further responses are muted.
        assertEquals(List.of("The watchdog API confirmed the screen to be locked",
                "UI is reportedly busy. Waiting 3 seconds before retrying. Further responses will be muted.",
                "UI is reportedly idle. Resuming the deployment", "The watchdog API confirmed the screen to be unlocked"), lines);
    }
}
