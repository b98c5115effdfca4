/*
 * Swing component that plays a rotating playlist of images and videos listed in the database's
 * MediaFile table, each resolved under the media directory. refreshMediaList fills the list, and
 * startPlayingMediaList resets the index and calls playNext. playNext either hands a video to the
 * shared VLC player or loads an image and arms a one-shot timer. The next item follows from the
 * player's finished event or from that timer firing, and an empty list arms a 30-second retry
 * timer. start must run before addMouseListener or stop, since both use the static player that
 * start creates.
 */
package dgs.kiosks.sdk.ui;

import dgs.kiosks.sdk.ui.components.external.VlcVideoPlayer;
import dgs.kiosks.sdk.utils.MediaFile;

import eu.prideno.common.files.PathBuilder;
import eu.prideno.common.logging.Log;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.client.SdbClientConnection;

import java.awt.EventQueue;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.Timer;

import uk.co.caprica.vlcj.player.MediaPlayer;
import uk.co.caprica.vlcj.player.MediaPlayerEventAdapter;

public class MediaFeed extends JComponent {

    /**
     * Shared by every MediaFeed instance and created once by the first start(); the event listener
     * is attached only then, so it is the adapter of that first feed.
     */
    static VlcVideoPlayer videoPlayer;

    /**
     * Remaining playbacks of the current video; it is set from the item's repeats in playNext and
     * decremented in the finished handler.
     */
    int mediaRepeats = 0;

    ArrayList<MediaFile> mediaList = new ArrayList<>();
    /**
     * Index into mediaList of the item showing; startPlayingMediaList sets it to -1 so that
     * playNext's increment lands on 0.
     */
    int currentMediaIndex = 0;
    Image image = new Image();
    /**
     * One-shot, as set in the constructor; triggerDisplayTimer resets its delay for each image or
     * retry.
     */
    Timer imageDisplayTimer = new Timer(10000, e -> playNext());
    /**
     * One-shot retry that fires 30 s after an empty list was found; if the list is still empty,
     * startPlayingMediaList arms it again.
     */
    Timer reloadMediaListTimer = new Timer(30000, e -> {
        refreshMediaList();
        startPlayingMediaList();
    });

    public static final String MEDIA_PATH = "media";
    private SdbClientConnection db;

    public void setDb(SdbClientConnection db) {
        this.db = db;
    }

    /**
     * Draws the last loaded image stretched to fill the component; nothing is painted until
     * loadImage has read a file.
     */
    class Image extends JComponent {
        BufferedImage image = null;

        protected void paintComponent(java.awt.Graphics g) {
            if (image != null) {
                g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
            }
        }

        public void loadImage(File file) throws IOException {
            // ImageIO.read returns null for an unrecognised format, so such a file leaves nothing
            // painted instead of throwing.
            image = ImageIO.read(file);
            repaint();
        }
    }

    /**
     * Each finished playback uses up one repeat; the next item plays once the count reaches zero,
     * or at once when the file is gone, so playNext() reads the stale list again.
     */
    MediaPlayerEventAdapter mediaPlayerEventAdapter = new MediaPlayerEventAdapter() {
        @Override
        public void finished(MediaPlayer mediaPlayer) {
            // called on vlcj's thread; the player and Swing are driven from the event thread
            EventQueue.invokeLater(() -> {
                mediaRepeats--;
                if (mediaRepeats > 0 && mediaList.get(currentMediaIndex).getFile().exists()) {
                    videoPlayer.play();
                } else {
                    playNext();
                }
            });
        }
    };

    /**
     * Both timers are made one-shot, so each firing schedules at most one advance.
     */
    public MediaFeed() {
        imageDisplayTimer.setRepeats(false);
        reloadMediaListTimer.setRepeats(false);
    }

    /**
     * Forwards listeners to both children rather than to this component, since the children cover
     * it; the player must already exist.
     */
    public synchronized void addMouseListener(MouseListener l) {
        image.addMouseListener(l);
        videoPlayer.addMouseListener(l);
    }

    /**
     * Creates the shared player on first use, sizes both children to a fixed 1280x800 and then
     * loads and starts the playlist; any exception is logged rather than thrown.
     */
    public void start() {
        try {
            if (videoPlayer == null) {
                videoPlayer = new VlcVideoPlayer();
                videoPlayer.addMediaPlayerEventListener(mediaPlayerEventAdapter);
            }
            image.setBounds(0, 0, 1280, 800);
            videoPlayer.setBounds(0, 0, 1280, 800);
            refreshMediaList();
            startPlayingMediaList();
        } catch (Exception ex) {
            Log.error(ex);
        }
    }

    /**
     * Relies on start() having created the player; the media list and the index stay as they were.
     */
    public void stop() {
        imageDisplayTimer.stop();
        reloadMediaListTimer.stop();
        videoPlayer.stop();
    }

    /**
     * An empty list starts the retry timer, which reloads the list and tries again.
     */
    private void startPlayingMediaList() {
        if (mediaList.isEmpty()) {
            reloadMediaListTimer.start();
            return;
        }
        currentMediaIndex = -1;
        playNext();
    }

    /**
     * Stops the player, advances the index with wrap-around and shows that item. A missing file
     * triggers a full reload and restart, a video is prepared and played once displayable, and an
     * image is shown for its repeats value in seconds. Assumes mediaList is not empty.
     */
    private void playNext() {
        videoPlayer.stop();

        currentMediaIndex++;
        // With 3 items, index 2 advances to 3 and wraps to 0.
        if (currentMediaIndex >= mediaList.size()) {
            currentMediaIndex = 0;
        }

        File currentMediaFile = mediaList.get(currentMediaIndex).getFile();
        if (!currentMediaFile.exists()) {
            refreshMediaList();
            startPlayingMediaList();
            return;
        }

        boolean videoFile = isVideoFile(currentMediaFile);
        if (videoFile) {
            videoPlayer.prepare(currentMediaFile);
            // Only one child is attached at a time, so the player takes the image's place.
            add(videoPlayer);
            remove(image);

            mediaRepeats = mediaList.get(currentMediaIndex).getRepeats();
            // deferred until the player component has been made displayable
            EventQueue.invokeLater(() -> {
                if (videoPlayer.isDisplayable()) {
                    videoPlayer.play();
                } else {
                    // not displayable yet, try again shortly
                    currentMediaIndex--;
                    // The decrement above cancels playNext's increment, so the 50 ms retry
                    // prepares the same video again.
                    triggerDisplayTimer(50);
                }
            });
        } else {
            try {
                // If the read fails, the next item is shown at once from the timer, so it is not
                // replaced by this image and failing images do not recurse.
                image.loadImage(currentMediaFile);
            } catch (IOException ex) {
                Log.error(ex);
                triggerDisplayTimer(0);
                return;
            }
            // For images the repeats value is a display time in seconds; for example, 5 gives a
            // 5000 ms timer.
            triggerDisplayTimer(mediaList.get(currentMediaIndex).getRepeats() * 1000);

            add(image);
            remove(videoPlayer);
        }

        // Revalidates after the children are swapped so the newly added one is laid out and
        // painted.
        invalidate();
        validate();
        repaint();
    }

    /**
     * Sets both delays because the timer is one-shot and its first firing uses the initial delay.
     */
    private void triggerDisplayTimer(int millis) {
        imageDisplayTimer.setDelay(millis);
        imageDisplayTimer.setInitialDelay(millis);
        imageDisplayTimer.start();
    }

    /**
     * Rebuilds the list from the MediaFile table. Without a connection the list is left empty,
     * which makes startPlayingMediaList arm its retry timer.
     */
    private void refreshMediaList() {
        mediaList.clear();
        try {
            if (db == null) {
                Log.warning("Databaset client not set for media feed");
                return;
            }

            Recordset rsMF = db.select("MediaFile");
            while (!rsMF.eof()) {
                String repeats;
                // Seconds takes precedence over Repeats when it is not empty; the chosen number is
                // display seconds for images and play count for videos.
                if (rsMF.getValue("Seconds").isEmpty()) {
                    repeats = rsMF.getValue("Repeats");
                } else {
                    repeats = rsMF.getValue("Seconds");
                }
                // LocalFile is resolved relative to the media directory; for example, clip.mp4
                // becomes media/clip.mp4.
                File file = new File(MEDIA_PATH + "/" + rsMF.getValue("LocalFile"));

                MediaFile mediaFile = new MediaFile(file, Integer.parseInt(repeats));
                // a missing file is left out, so playNext() never reloads the same list for it again
                if (file.exists()) {
                    mediaList.add(mediaFile);
                }
                rsMF.next();
            }

        } catch (IOException ex) {
            Log.error(ex);
        }
    }

    /**
     * Only .avi and .mp4, in any letter case, go to the video player; every other extension is
     * treated as an image.
     */
    private boolean isVideoFile(File file) {
        String extension = PathBuilder.getExtension(file.getName());
        return (extension.equalsIgnoreCase("avi") || extension.equalsIgnoreCase("mp4"));
    }
}
