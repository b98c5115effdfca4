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
    /**
     * Stays null until makeCacheDirs runs; prepareFiles and runScripts read it directly, so one of
     * the two must be called first.
     */
    File cacheDir;

    public DgrcDeployment(BuildInfoDTO _buildInfo)
    {
        this.buildInfo = _buildInfo;
    }

    public void makeCacheDirs()
    {
        // The cache path is absolute and shared, one subdirectory per code name and build number.
        File cachesDir = new File("/dgs/deploy/cache/");
        cachesDir.mkdirs();
        cacheDir = new File(cachesDir.getAbsolutePath()+"/"+buildInfo.getCodeName()+"/"+buildInfo.getBuildNumber());
        cacheDir.mkdirs();
    }

    /**
     * Creates the directories on first use only; later calls return the same path.
     */
    public File getCacheDir() {
        if (cacheDir == null) {
            makeCacheDirs();
        }
        return cacheDir;
    }

    public void addFile(File _file) {
        files.add(_file);
    }

    /**
     * The zip is unpacked before the checklist runs, so files from the package count toward it.
     */
    public void prepareFiles(IOConsumer<String> _statusUpdateRunnable) throws IOException
    {
        // A zipped package in the cache directory is unzipped into it and then deleted.
        File packageZipFile = new File(cacheDir, "package.zip");
        if (packageZipFile.exists()) {
            _statusUpdateRunnable.accept("Zipped package file found. Unzipping...");
            DeploymentHelper.unzipPackage(_statusUpdateRunnable, cacheDir, packageZipFile);
            _statusUpdateRunnable.accept("Package file unzipped. Deleting the archive file.");
            // Deleting the archive means a second call does not unpack it again.
            packageZipFile.delete();
        }

        // Check that the files in the file list are present before moving on.

        File fileListFile = new File(cacheDir, "deploy-file-list.txt");
        if (fileListFile.exists()) {
            _statusUpdateRunnable.accept("Checking if the file checklist is satisfied");
            DeploymentHelper.checkFileList(_statusUpdateRunnable, cacheDir, fileListFile);
        }
    }


    public void runScripts(IOConsumer<String> _statusUpdateRunnable) throws IOException, InterruptedException
    {
        DeploymentHelper.executeShellIfExists(
            _statusUpdateRunnable,
            cacheDir,
            buildInfo.getCodeName(),
            "" + buildInfo.getBuildNumber());
    }
    
}
