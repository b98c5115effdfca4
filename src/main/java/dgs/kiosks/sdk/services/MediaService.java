/*
 * Runs as a continuous background service that checks the "default" media list against the
 * database on each iteration and reloads its files when it is out of date. The connection comes
 * either from the constructor or from the provisioned-object map, which replaces it before execute
 * runs.
 */
package dgs.kiosks.sdk.services;

import dgs.kiosks.sdk.utils.MediaList;

import eu.prideno.common.sdb.client.SdbClientConnection;
import eu.prideno.common.services.ContinuousService;

import java.util.HashMap;

public class MediaService extends ContinuousService {
    private SdbClientConnection db;
    public MediaList mediaList;

    public MediaService() {
    }

    public MediaService(SdbClientConnection db) {
        this.db = db;
    }

    @Override
    protected void provision(HashMap<Class, Object> provisionedObjects) {
        // Replaces any constructor-supplied connection, and becomes null if the map holds no entry
        // for the class.
        db = (SdbClientConnection) provisionedObjects.get(SdbClientConnection.class);
    }

    @Override
    protected void execute() throws Exception {
        // updating list of media
        mediaList = new MediaList(db, "default");
        if (!mediaList.isUpToDate()) {
            mediaList.reloadFiles();
        }
    }

    @Override
    protected void setUp(ContinuousService.ContinuousServiceSetup setup) {
        setup.setName("Media");
        setup.setInitialDelay(15000);
        setup.setSleepBetweenIterations(3000_000);
    }
}
