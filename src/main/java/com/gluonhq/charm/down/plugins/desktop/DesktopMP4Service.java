/*
 * Encodes a list of JavaFX images as an H.264 MP4 through jcodec at a fixed 3 frames a second.
 * Each image is painted over white on a canvas sized from the first frame, converted from RGB to
 * the encoder's colour space, encoded, and added with timestamp i in units of 1/3 s. The voice
 * files are read from the application root folder, joined, and added as one 16 kHz mono PCM track
 * only when any bytes were read. Any exception, including an empty frame list, deletes the partial
 * file and returns false.
 */
package com.gluonhq.charm.down.plugins.desktop;

import com.jalderel.animation.AnimationApplication;
import com.gluonhq.charm.down.plugins.MP4Service;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.AWTUtil;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

/**
 * Desktop video export through jcodec: an H.264 MP4 of the captured frames, with the slides' voices as PCM sound.
 */
public class DesktopMP4Service implements MP4Service {

    // SlideSnapshotter captures 3 frames a second
    private static final int FRAMES_PER_SECOND = 3;

    @Override
    public boolean export(final File dest, final List<Image> frames, final String[] voiceFiles) {
        // Declared outside the try so that catch and finally can close it.
        SeekableByteChannel out = null;
        try {
            out = NIOUtils.writableChannel(dest);
            final MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(out);

            // Every frame is drawn at the first frame's size, rounded down to even numbers for H.264
            final int width = (int) frames.get(0).getWidth() & ~1;
            // The & ~1 clears the lowest bit, so a 601 px high frame gives 600. An empty frame
            // list already fails above, in frames.get(0).
            final int height = (int) frames.get(0).getHeight() & ~1;
            final H264Encoder encoder = H264Encoder.createH264Encoder();
            // The encoder's first supported colour space is used both for the track description
            // and for every Picture, so they match.
            final ColorSpace color = encoder.getSupportedColorSpaces()[0];
            final Transform transform = ColorUtil.getTransform(ColorSpace.RGB, color);
            final MuxerTrack video = muxer.addVideoTrack(Codec.H264,
                    VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), color));
            // One canvas is reused for every frame. Larger frames are cropped to it.
            final BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            final Graphics2D graphics = canvas.createGraphics();
            for (int i = 0; i < frames.size(); i++) {
                // White fills the whole canvas first, so areas a smaller frame doesn't cover don't
                // keep the previous frame's pixels.
                graphics.setColor(Color.WHITE);
                graphics.fillRect(0, 0, width, height);
                graphics.drawImage(SwingFXUtils.fromFXImage(frames.get(i), null), 0, 0, null);
                final Picture yuv = Picture.create(width, height, color);
                transform.transform(AWTUtil.fromBufferedImageRGB(canvas), yuv);
                final VideoEncoder.EncodedFrame encoded = encoder.encodeFrame(yuv,
                        ByteBuffer.allocate(encoder.estimateBufferSize(yuv)));
                // Timestamp i with timescale 3 and duration 1 shows frame i at i/3 s. For example,
                // frame 6 appears at 2 s.
                video.addFrame(Packet.createPacket(encoded.getData(), i, FRAMES_PER_SECOND, 1, i,
                        encoded.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
            }
            graphics.dispose();

            final byte[] voices = readVoices(voiceFiles);
            if (voices.length > 0) {
                // The track format matches what readVoices produces, 16-bit little-endian mono at
                // the recording rate.
                muxer.addPCMAudioTrack(AudioFormat.MONO_S16_LE((int) DesktopAudioService.FORMAT.getSampleRate()))
                        .addSamples(ByteBuffer.wrap(voices));
            }
            // The file counts as written only after finish completes the container.
            muxer.finish();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // out is null when the channel could not even be opened, so there is no file to
            // delete.
            if (out != null) {
                // a video that could not be finished is not left behind
                NIOUtils.closeQuietly(out);
                dest.delete();
            }
            return false;
        } finally {
            NIOUtils.closeQuietly(out);
        }
    }

    // The voice files one after another, in the recording format (an MP3 is decoded to 16-bit PCM at its own rate
    // and channels first); files that can't be read are left out.
    private static byte[] readVoices(final String[] voiceFiles) {
        final ByteArrayOutputStream voices = new ByteArrayOutputStream();
        for (final String name : voiceFiles) {
            // Voice names are taken as relative to the application root folder.
            final File file = new File(AnimationApplication.getRootDir(), name);
            try (AudioInputStream in = AudioSystem.getAudioInputStream(file);
                    AudioInputStream decoded = AudioSystem.getAudioInputStream(new javax.sound.sampled.AudioFormat(
                            in.getFormat().getSampleRate(), 16, in.getFormat().getChannels(), true, false), in);
                    AudioInputStream pcm = AudioSystem.getAudioInputStream(DesktopAudioService.FORMAT, decoded)) {
                // Bytes are written only after the whole file has converted, so a file that fails
                // part way adds nothing.
                voices.write(pcm.readAllBytes());
            } catch (Exception e) {
                System.err.println("No sound from " + file + ": " + e);
            }
        }
        return voices.toByteArray();
    }

    @Override
    public void saveImage(final File file, final Image image) {
        try {
            // Write failures are printed, and the caller is not told of them.
            ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
