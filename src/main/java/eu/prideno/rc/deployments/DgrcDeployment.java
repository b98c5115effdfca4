/*
 * Prepares one build's deployment in a local cache directory, then runs its script. makeCacheDirs
 * or getCacheDir must run first, because prepareFiles and runScripts read the cacheDir field
 * directly. A null cacheDir makes their File lookups resolve against the working directory
 * instead. prepareFiles unzips and then checks the file list. runScripts then hands the same
 * directory, code name and build number to DeploymentHelper's OS-specific script runner.
 */
package eu.prideno.rc.deployments;

import dgs.sdk.dgman.dto.BuildInfoDTO;

import eu.prideno.common.utils.IOConsumer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DgrcDeployment
{
    private final BuildInfoDTO buildInfo;
    private final List<File> files = new ArrayList<>();
    File cacheDir;

    public DgrcDeployment(BuildInfoDTO _buildInfo)
    {
        this.buildInfo = _buildInfo;
    }

    public void makeCacheDirs()
    {
        File cachesDir = new File("/dgs/deploy/cache/");
        cachesDir.mkdirs();
        // For example, code name "app" and build number 42 give /dgs/deploy/cache/app/42.
        cacheDir = new File(cachesDir.getAbsolutePath()+"/"+buildInfo.getCodeName()+"/"+buildInfo.getBuildNumber());
        cacheDir.mkdirs();
    }

    public File getCacheDir() {
        // Creates the directories only on first use; later calls return the cached field.
        if (cacheDir == null) {
            makeCacheDirs();
        }
        return cacheDir;
    }

    public void addFile(File _file) {
        files.add(_file);
    }

    public void prepareFiles(IOConsumer<String> statusUpdate) throws IOException
    {
        // A zipped package in the cache directory is unzipped into it and then deleted.
        File packageZipFile = new File(cacheDir, "package.zip");
        if (packageZipFile.exists()) {
            statusUpdate.accept("Zipped package file found. Unzipping...");
            DeploymentHelper.unzipPackage(statusUpdate, cacheDir, packageZipFile);
            statusUpdate.accept("Package file unzipped. Deleting the archive file.");
            // Deleting the archive means a repeated prepareFiles call finds no package.zip and
            // skips unzipping.
            packageZipFile.delete();
        }

        // Check that the files in the file list are present before moving on.

        File fileListFile = new File(cacheDir, "deploy-file-list.txt");
        if (fileListFile.exists()) {
            statusUpdate.accept("Checking if the file checklist is satisfied");
            // Throws a RuntimeException if any listed file is missing, so the failure propagates
            // out of prepareFiles.
            DeploymentHelper.checkFileList(statusUpdate, cacheDir, fileListFile);
        }
    }


    public void runScripts(IOConsumer<String> statusUpdate) throws IOException, InterruptedException
    {
        // The build number is turned into a decimal string, e.g. 42 becomes "42".
        DeploymentHelper.executeShellIfExists(
            statusUpdate,
            cacheDir,
            buildInfo.getCodeName(),
            "" + buildInfo.getBuildNumber());
    }
    
}
