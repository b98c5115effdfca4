/*
 * Test helpers for media code: a fresh Postgres database set up by MediaServiceDbSupport, small
 * generated PNGs and AVI clips, and cleanup of the media folder. The AVI is assembled bottom up
 * from little-endian RIFF chunks. Frame data and the index come first, then the headers, then the
 * nested lists, and finally the outer list is relabelled as the file header.
 */
package dgs.kiosks.sdk.utils;

import dgs.kiosks.sdk.paystation.services.MediaServiceDbSupport;

import eu.prideno.common.sdb.client.SdbClientConnection;
import eu.prideno.common.sdb.client.SdbManagementSystem;
import eu.prideno.common.sdb.client.TestDatabases;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * A new database with the media tables, and media made at test time: one-colour PNGs and raw RGB AVI clips.
 */
public class MediaTestSupport {

    /**
     * Drops the named database first, so nothing from an earlier run remains before the media
     * tables are set up.
     */
    public static SdbClientConnection freshDatabase(String name) throws Exception {
        SdbManagementSystem pg = SdbManagementSystem.Postgres;
        TestDatabases.drop(name);
        SdbClientConnection db = new SdbClientConnection(pg, name);
        MediaServiceDbSupport.initializeMediaService(db);
        return db;
    }

    public static byte[] png(Color color) throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        // Writes the colour straight into the int pixel buffer of the TYPE_INT_RGB image, one int
        // per pixel.
        Arrays.fill(((java.awt.image.DataBufferInt) image.getRaster().getDataBuffer()).getData(), color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * An uncompressed 16x16 AVI of the given frames at 10 frames a second.
     */
    public static byte[] avi(int frames) {
        // 16 × 16 pixels of 3 bytes each is 768 bytes per frame.
        int frameSize = 16 * 16 * 3;
        // Room for the "movi" type plus, for each frame, an 8-byte chunk header and the pixels.
        ByteBuffer movi = buffer(4 + frames * (8 + frameSize)).put("movi".getBytes());
        ByteBuffer index = buffer(frames * 16);
        for (int i = 0; i < frames; i++) {
            // Each index entry is 16 bytes: chunk id, flags, offset and size. The offset is taken
            // before the frame is written, so it counts from the "movi" type and is 4 for the
            // first frame.
            index.put("00db".getBytes()).putInt(0x10).putInt(movi.position()).putInt(frameSize);
            byte[] pixels = new byte[frameSize];
            // Each frame is one flat byte value, 0, 25, 50 and so on; the byte cast wraps past
            // 255, so frame 11 gets 275 - 256 = 19.
            Arrays.fill(pixels, (byte) (i * 25));
            movi.put("00db".getBytes()).putInt(frameSize).put(pixels);
        }
        // 100000 microseconds per frame gives the 10 frames a second; the frame size is 16x16.
        ByteBuffer avih = buffer(56).putInt(100000).putInt(frameSize * 10).putInt(0).putInt(0x10).putInt(frames).putInt(0).putInt(1)
                .putInt(frameSize).putInt(16).putInt(16);
        // The stream's rate of 10 over a scale of 1 also gives 10 frames a second.
        ByteBuffer strh = buffer(56).put("vids".getBytes()).putInt(0).putInt(0).putInt(0).putInt(0).putInt(1).putInt(10).putInt(0)
                .putInt(frames).putInt(frameSize).putInt(-1).putInt(0).putShort((short) 0).putShort((short) 0).putShort((short) 16).putShort((short) 16);
        // A 40-byte bitmap header: 16x16, one plane, 24 bits per pixel.
        ByteBuffer strf = buffer(40).putInt(40).putInt(16).putInt(16).putShort((short) 1).putShort((short) 24).putInt(0).putInt(frameSize);
        byte[] strl = list("strl", chunk("strh", strh.array()), chunk("strf", strf.array()));
        byte[] hdrl = list("hdrl", chunk("avih", avih.array()), strl);
        byte[] body = list("AVI ", hdrl, chunk("LIST", movi.array()), chunk("idx1", index.array()));
        // A LIST chunk has the same layout as the RIFF header (id, length, type), so overwriting
        // the first four bytes turns the outer list into the file header.
        return ByteBuffer.wrap(body).put(0, "RIFF".getBytes()).array();
    }

    /**
     * Removes the named files from the media folder in the working directory, then the folder
     * itself. File.delete does not throw, so a folder that still holds other files just stays.
     */
    public static void delete(String... mediaFiles) {
        for (String name : mediaFiles) {
            new File("media", name).delete();
        }
        new File("media").delete();
    }

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Chunk layout: a four-byte id, the little-endian data length, then the data.
     */
    private static byte[] chunk(String id, byte[] data) {
        return buffer(8 + data.length).put(id.getBytes()).putInt(data.length).put(data).array();
    }

    private static byte[] list(String type, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(type.getBytes());
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return chunk("LIST", out.toByteArray());
    }
}
