package dgs.kiosks.sdk.utils;

import com.google.gson.Gson;

import dgs.kiosks.sdk.paystation.services.MediaServiceDbSupport;
import dgs.kiosks.sdk.ui.MediaFeed;

import eu.prideno.common.logging.Log;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.client.SdbClientConnection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * A named playlist of the media server: its MediaPlayList row (Url, PlayListTime, PlayListHash) and its
 * MediaFile rows. The playlist at Url is JSON, each file url absolute or relative to the playlist's:
 * {"time": "...", "files": [{"url": "a.mp4", "localFile": "a.mp4", "type": "video", "seconds": "", "repeats": "2"}]}.
 * PlayListHash is the SHA-256 of the playlist text.
 */
public class MediaList {

    /**
     * Filled by Gson from the playlist JSON; field names match the JSON keys. A missing key keeps
     * its "" default.
     */
    static class PlayList {
        String time = "";
        List<PlayListFile> files = new ArrayList<>();
    }

    static class PlayListFile {
        String url = "";
        String localFile = "";
        String type = "";
        String seconds = "";
        /**
         * Seconds and repeats are strings, as in the JSON, and are stored unparsed.
         */
        String repeats = "";
    }

    private final SdbClientConnection db;
    private final String playListName;
    private String playListId;
    private String url = "";
    private String time = "";
    private String hash = "";
    private PlayList remote;
    private String remoteHash;

    /**
     * With no row of that name, url stays "" and playListId stays null. isUpToDate then returns
     * true and nothing is fetched.
     */
    public MediaList(SdbClientConnection db, String playListName) throws IOException {
        this.db = db;
        this.playListName = playListName;
        MediaServiceDbSupport.initializeMediaService(db);
        Recordset rs = db.select("MediaPlayList", "Name", playListName);
        if (!rs.eof()) {
            playListId = rs.getValue("MediaPlayListId");
            url = rs.getValue("Url");
            time = rs.getValue("PlayListTime");
            hash = rs.getValue("PlayListHash");
        }
    }

    /**
     * Fetches the playlist; true when there is no playlist URL or the playlist has not changed.
     */
    public boolean isUpToDate() throws IOException, NoSuchAlgorithmException {
        // With no URL, nothing is fetched and remote stays null.
        if (url.isEmpty()) {
            return true;
        }
        byte[] body;
        // The whole body is read into memory. The hash is taken over these raw bytes, not over the
        // decoded text.
        try (InputStream in = new URL(url).openStream()) {
            body = in.readAllBytes();
        }
        // Kept for reloadFiles, so a check followed by a reload fetches only once.
        remote = new Gson().fromJson(new String(body, StandardCharsets.UTF_8), PlayList.class);
        remoteHash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body));
        // Both the time and the hash must match the values stored by the last completed reload.
        return remote.time.equals(time) && remoteHash.equals(hash);
    }

    /**
     * Downloads the playlist's files into the media folder, then replaces this playlist's MediaFile rows and
     * deletes the files of dropped rows that no MediaFile row names any more.
     */
    public void reloadFiles() throws IOException, NoSuchAlgorithmException {
        // Fetches only when nothing was fetched yet. Once remote is set, the reload runs without
        // comparing again.
        if (remote == null && isUpToDate()) {
            return;
        }
        File dir = new File(MediaFeed.MEDIA_PATH);
        dir.mkdirs();
        for (PlayListFile file : remote.files) {
            // Downloads to a ".part" file and then moves it, so the real name never holds a
            // half-written file. An error midway leaves earlier files in place and the rows
            // unchanged.
            File part = new File(dir, file.localFile + ".part");
            // The file URL is resolved against the playlist URL; an absolute URL is used as it is.
            try (InputStream in = new URL(new URL(url), file.url).openStream()) {
                Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(part.toPath(), new File(dir, file.localFile).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Old names are collected before the rows are deleted, to find the files to remove
        // afterwards.
        List<String> dropped = new ArrayList<>();
        for (Recordset rs = db.select("MediaFile", "MediaPlayList", playListName); !rs.eof(); rs.next()) {
            dropped.add(rs.getValue("LocalFile"));
        }
        db.executeCommand("delete from MediaFile where MediaPlayList = ?=0", playListName);
        for (PlayListFile file : remote.files) {
            db.insert("MediaFile").addValue("MediaPlayList", playListName).addValue("LocalFile", file.localFile)
                    .addValue("Type", file.type).addValue("RemoteFile", file.url).addValue("Seconds", file.seconds)
                    .addValue("Repeats", file.repeats).execute();
        }
        // A running MediaFeed reads its rows again when it reaches a file that is gone.
        for (String localFile : dropped) {
            // Deleted only if no MediaFile row of any playlist names it. Files kept in the new
            // list, or shared with another playlist, remain.
            if (db.select("MediaFile", "LocalFile", localFile).eof()) {
                Files.deleteIfExists(new File(dir, localFile).toPath());
            }
        }
        // Stored last, so a failure earlier keeps the old time and hash and the next check reloads
        // again.
        db.update("MediaPlayList", playListId).addValue("PlayListTime", remote.time).addValue("PlayListHash", remoteHash).execute();
        // Updated in memory too, so the next isUpToDate compares against the new values.
        time = remote.time;
        hash = remoteHash;
        Log.info("Media playlist " + playListName + " reloaded: " + remote.files.size() + " files");
    }
}
