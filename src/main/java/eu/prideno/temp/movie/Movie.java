package eu.prideno.temp.movie;

import java.awt.event.MouseListener;
import java.io.File;

import uk.co.caprica.vlcj.component.EmbeddedMediaPlayerComponent;
import uk.co.caprica.vlcj.player.MediaPlayerEventListener;

/**
 * A video on screen: an AWT panel whose canvas libVLC (through vlcj 3) draws into. The panel must be
 * displayable before play().
 */
public class Movie extends EmbeddedMediaPlayerComponent {

    public void prepare(File file) {
        // Only loads the media; nothing plays until play().
        getMediaPlayer().prepareMedia(file.getAbsolutePath());
    }

    /**
     * Plays the prepared file from its start, also after it has ended (libVLC ignores play on an ended input).
     */
    public void play() {
        // Stopping first resets an ended or playing input, so play always starts at the beginning.
        getMediaPlayer().stop();
        getMediaPlayer().play();
    }

    public void stop() {
        getMediaPlayer().stop();
    }

    public void addMediaPlayerEventListener(MediaPlayerEventListener listener) {
        getMediaPlayer().addMediaPlayerEventListener(listener);
    }

    /**
     * The video canvas is a native window of its own that takes the clicks, so the listener goes there too.
     */
    @Override
    public synchronized void addMouseListener(MouseListener listener) {
        // The panel keeps its own listener; without the surface call, clicks on the video would
        // never arrive.
        super.addMouseListener(listener);
        getVideoSurface().addMouseListener(listener);
    }
}
