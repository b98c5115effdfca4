/*
 * Checks MediaFeed, a Swing panel that plays the MediaFile rows, inside a real frame with a fresh
 * database and image and video files written under media. The shown helper reads which child the
 * feed holds on the event thread. A listener on the shared video player counts play starts and
 * finishes. The first test checks timing, repeats and skipping of missing files. The second checks
 * that a stopped feed holds its image and that a restart skips a broken image. Each test stops the
 * feed on the event thread, closes the database and deletes its files.
 */
package dgs.kiosks.sdk.ui;

import dgs.kiosks.sdk.utils.MediaTestSupport;

import eu.prideno.common.sdb.client.SdbClientConnection;

import java.awt.Color;
import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import uk.co.caprica.vlcj.player.MediaPlayer;
import uk.co.caprica.vlcj.player.MediaPlayerEventAdapter;

import static org.junit.jupiter.api.Assertions.*;

// the video player is shared and only the first feed hears it finish, so the video test runs first
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MediaFeedTest {

    /**
     * These files are written under media by the first test and deleted after it.
     */
    static final String[] FILES = {"feed-red.png", "feed-blue.png", "feed-clip.avi"};

    /**
     * Starts on an empty playlist, then plays: red image 1 s, a row without its file, a 1 s video twice, blue image 1 s.
     * On the second round the video's file is removed during its first play, so the feed goes on to blue.
     */
    @Test
    @Order(1)
    void waitsForFilesThenLoopsImagesAndVideoSkippingAMissingFile() throws Exception {
        JFrame frame = new JFrame();
        MediaFeed feed = new MediaFeed();
        SdbClientConnection db = MediaTestSupport.freshDatabase("test_media_feed");
        try {
            feed.setDb(db);
            // The first list reload is due 200 ms after start, so the empty check and the later
            // rows are seen quickly.
            feed.reloadMediaListTimer.setInitialDelay(200);
            // The frame is built and the feed started on the event thread; invokeAndWait makes
            // sure the feed is running before the listener is added.
            SwingUtilities.invokeAndWait(() -> {
                frame.add(feed);
                frame.setSize(320, 200);
                frame.setVisible(true);
                feed.start();
            });
            AtomicInteger finished = new AtomicInteger();
            AtomicInteger playing = new AtomicInteger();
            // The player is static, so this listener hears every play start and finish in the
            // feed.
            MediaFeed.videoPlayer.addMediaPlayerEventListener(new MediaPlayerEventAdapter() {
                @Override
                public void finished(MediaPlayer mediaPlayer) {
                    finished.incrementAndGet();
                }

                @Override
                public void playing(MediaPlayer mediaPlayer) {
                    playing.incrementAndGet();
                }
            });
            // The 500 ms wait covers the 200 ms first reload; with no rows the feed must still
            // hold no child.
            Thread.sleep(500);
            assertEquals(0, feed.getComponentCount());

            Files.createDirectories(Path.of("media"));
            Files.write(Path.of("media", FILES[0]), MediaTestSupport.png(Color.RED));
            Files.write(Path.of("media", FILES[1]), MediaTestSupport.png(Color.BLUE));
            Files.write(Path.of("media", FILES[2]), MediaTestSupport.avi(10));
            // Each row holds the file, the seconds and the repeats, with empty text where a value
            // is absent; feed-missing.png is never written to disk.
            String[][] rows = {{FILES[0], "1", ""}, {"feed-missing.png", "1", ""}, {FILES[2], "", "2"}, {FILES[1], "1", ""}};
            for (String[] row : rows) {
                db.insert("MediaFile").addValue("LocalFile", row[0]).addValue("Seconds", row[1]).addValue("Repeats", row[2]).execute();
            }

            // what the feed shows, each change with its time and the videos finished so far
            List<String> shown = new ArrayList<>();
            List<long[]> at = new ArrayList<>();
            long end = System.currentTimeMillis() + 25000;
            // Changes are recorded until six are seen or 25 s pass, with a 20 ms polling step.
            while (shown.size() < 6 && System.currentTimeMillis() < end) {
                String now = shown(feed);
                // Only non-empty changes are recorded, so the gap at the missing file adds nothing
                // and both plays of the video count as one "video" entry.
                if (!now.isEmpty() && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(now))) {
                    shown.add(now);
                    at.add(new long[]{System.currentTimeMillis(), finished.get()});
                }
                // The fifth change is the second round's video, and the third playing event is its
                // first play there, so deleting the clip now leaves no file for its second repeat.
                if (shown.size() == 5 && playing.get() == 3) {
                    Files.deleteIfExists(Path.of("media", FILES[2]));
                }
                Thread.sleep(20);
            }
            // The missing row never appears, so the feed goes from red straight to the video.
            assertEquals(List.of("red", "video", "blue", "red", "video", "blue"), shown);
            // Red is due for 1 s; the 900 ms floor leaves room for the 20 ms polling step.
            assertTrue(at.get(1)[0] - at.get(0)[0] >= 900, "red shown its second");
            // When blue first appears, the finished counter must already read 2, one for each
            // repeat.
            assertEquals(2, at.get(2)[1], "video played twice before blue");
            // The second round adds only one finish, so the counter reads 3 when blue comes back.
            assertEquals(3, at.get(5)[1], "removed video not played again");
        } finally {
            // The timers are stopped along with the feed on the event thread, so nothing fires
            // after the frame is disposed.
            SwingUtilities.invokeAndWait(() -> {
                feed.imageDisplayTimer.stop();
                feed.reloadMediaListTimer.stop();
                feed.stop();
                frame.dispose();
            });
            db.close();
            MediaTestSupport.delete(FILES);
        }
    }

    /**
     * Red and blue images 1 s each and a broken image: stop() on red holds red; once only the broken image is left,
     * start() goes on without overflowing its stack.
     */
    @Test
    @Order(2)
    void staysStoppedAndSkipsABrokenImage() throws Exception {
        // The broken file is the first 30 bytes of a red PNG, so it cannot be read as a whole
        // image.
        String[] files = {"feed-red.png", "feed-blue.png", "feed-broken.png"};
        JFrame frame = new JFrame();
        MediaFeed feed = new MediaFeed();
        SdbClientConnection db = MediaTestSupport.freshDatabase("test_media_feed_stop");
        try {
            Files.createDirectories(Path.of("media"));
            Files.write(Path.of("media", files[0]), MediaTestSupport.png(Color.RED));
            Files.write(Path.of("media", files[1]), MediaTestSupport.png(Color.BLUE));
            Files.write(Path.of("media", files[2]), Arrays.copyOf(MediaTestSupport.png(Color.RED), 30));
            for (String file : files) {
                db.insert("MediaFile").addValue("LocalFile", file).addValue("Seconds", "1").addValue("Repeats", "").execute();
            }
            feed.setDb(db);
            SwingUtilities.invokeAndWait(() -> {
                frame.add(feed);
                frame.setSize(320, 200);
                frame.setVisible(true);
                feed.start();
                // Start and stop run in one task, so the feed stops on its first image, red.
                feed.stop();
            });
            // 1.5 s is longer than red's 1 s, so a feed that kept running would have moved on by
            // now.
            Thread.sleep(1500);
            assertEquals("red", shown(feed), "stopped feed stays on red");

            // With red and blue deleted, only the broken image can be shown; returning from this
            // task at all is the check.
            MediaTestSupport.delete(files[0], files[1]);
            SwingUtilities.invokeAndWait(() -> {
                feed.start();
                feed.stop();
            });
        } finally {
            SwingUtilities.invokeAndWait(() -> {
                feed.stop();
                frame.dispose();
            });
            db.close();
            MediaTestSupport.delete(files);
        }
    }

    /**
     * What the feed shows: "", "red", "blue" (the image's colour) or "video".
     */
    static String shown(MediaFeed feed) throws Exception {
        String[] now = {""};
        SwingUtilities.invokeAndWait(() -> {
            Component child = feed.getComponentCount() == 0 ? null : feed.getComponent(0);
            now[0] = child == null ? "" : child == feed.image ? new Color(feed.image.image.getRGB(0, 0)).equals(Color.RED) ? "red" : "blue" : "video";
        });
        return now[0];
    }
}
