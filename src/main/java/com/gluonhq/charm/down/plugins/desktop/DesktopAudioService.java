/*
 * Records from the microphone into memory on a daemon thread. When recording ends, the bytes are
 * written to the destination as a WAV file and its name is added to an observable list on the
 * JavaFX thread. Files other than MP3 play on a daemon thread that stops once playThread no longer
 * points at it; MP3s go to a JavaFX MediaPlayer. Only one recording runs at a time: startRecord
 * returns while recordLine is set, and endRecord clears all four recording fields. getDuration
 * reports lengths in whole seconds, never below 1.
 */
package com.gluonhq.charm.down.plugins.desktop;

import com.gluonhq.charm.down.plugins.AudioService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Desktop voices through javax.sound.sampled: records WAV files from the microphone, plays WAV files
 * (MP3 files through a JavaFX MediaPlayer).
 */
public class DesktopAudioService implements AudioService {

    // Recorded voices: 16 kHz, 16-bit, mono, signed little-endian PCM
    static final AudioFormat FORMAT = new AudioFormat(16000f, 16, 1, true, false);

    /**
     * This list is only changed through Platform.runLater, so its listeners run on the JavaFX
     * thread.
     */
    private final ObservableList<String> audioChunkFiles = FXCollections.observableArrayList();

    /**
     * A non-null recordLine means a recording is active. These four fields are set together in
     * startRecord and cleared together in endRecord.
     */
    private TargetDataLine recordLine;
    private Thread recordThread;
    private ByteArrayOutputStream recorded;
    private File recordDest;

    // The thread playing a WAV file; playback stops when it is no longer this field
    private volatile Thread playThread;
    private MediaPlayer mediaPlayer;

    @Override
    public void startRecord(final File dest) {
        // A second start while recording is ignored, and its dest is never written.
        if (recordLine != null) {
            return;
        }
        try {
            // If the line can't be opened, the exception is printed and every field stays null, so
            // endRecord returns at once.
            final TargetDataLine line = AudioSystem.getTargetDataLine(FORMAT);
            line.open(FORMAT);
            line.start();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            recordThread = new Thread(() -> {
                // The buffer holds a tenth of a second: 16000 / 10 = 1600 frames × 2 bytes = 3200
                // bytes.
                final byte[] buffer = new byte[(int) FORMAT.getFrameRate() / 10 * FORMAT.getFrameSize()];
                int n;
                // The loop ends once the line is closed or a read yields no bytes, which is how
                // endRecord's stop and close end it.
                while (line.isOpen() && (n = line.read(buffer, 0, buffer.length)) > 0) {
                    out.write(buffer, 0, n);
                }
            });
            recordThread.setDaemon(true);
            // The fields are set only after the line has opened and started.
            recordLine = line;
            recorded = out;
            recordDest = dest;
            recordThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void endRecord() {
        if (recordLine == null) {
            return;
        }
        recordLine.stop();
        recordLine.close();
        try {
            // join waits until the reader has stopped writing, so toByteArray sees every byte.
            recordThread.join();
            final byte[] bytes = recorded.toByteArray();
            // The frame count is bytes / frame size. For example, 32000 bytes give 16000 frames,
            // which is 1 s at 16 kHz.
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), FORMAT,
                    bytes.length / FORMAT.getFrameSize()), AudioFileFormat.Type.WAVE, recordDest);
            final String name = recordDest.getName();
            // The name is read now because the finally block nulls recordDest before the runLater
            // task runs.
            Platform.runLater(() -> audioChunkFiles.add(name));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The fields are cleared even when writing fails, so the next startRecord can begin.
            recordLine = null;
            recordThread = null;
            recorded = null;
            recordDest = null;
        }
    }

    @Override
    public ObservableList<String> getAudioChunkFiles() {
        return audioChunkFiles;
    }

    @Override
    public void startPlay(final File file) {
        // Any earlier playback of either kind is stopped before the new one starts.
        stopPlay();
        if (isMp3(file.getName())) {
            try {
                // The player is kept so that stopPlay can dispose it.
                mediaPlayer = new MediaPlayer(new Media(file.toURI().toString()));
                mediaPlayer.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        final Thread thread = new Thread(() -> play(file));
        thread.setDaemon(true);
        // The field is set before start, so the new thread's identity check finds itself.
        playThread = thread;
        thread.start();
    }

    private void play(final File file) {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(file);
                SourceDataLine line = AudioSystem.getSourceDataLine(in.getFormat())) {
            line.open(in.getFormat());
            line.start();
            final byte[] buffer = new byte[1024 * in.getFormat().getFrameSize()];
            int n;
            // The field is checked before every buffer. stopPlay, or a newer startPlay, replaces
            // it and ends this loop within one buffer of 1024 frames.
            while (playThread == Thread.currentThread() && (n = in.read(buffer)) > 0) {
                line.write(buffer, 0, n);
            }
            // Only playback that was not stopped waits for the queued sound to finish.
            if (playThread == Thread.currentThread()) {
                line.drain();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopPlay() {
        // This volatile write is what running play threads observe.
        playThread = null;
        if (mediaPlayer != null) {
            mediaPlayer.dispose();
            mediaPlayer = null;
        }
    }

    @Override
    public void getDuration(final String path, final Consumer<Integer> seconds) {
        final File file = new File(path);
        try {
            if (isMp3(path)) {
                final MediaPlayer player = new MediaPlayer(new Media(file.toURI().toString()));
                player.setOnReady(() -> {
                    // An MP3's length is known only once the player is ready, and that callback
                    // runs on the JavaFX thread. The value is rounded, kept at least 1, and the
                    // player is then disposed.
                    seconds.accept(Math.max(1, (int) Math.round(player.getTotalDuration().toSeconds())));
                    player.dispose();
                });
                return;
            }
            final AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
            // Length = frames / frame rate. For example, 40000 frames at 16000 Hz give 2.5, which
            // rounds to 3. An unknown frame length (-1) gives a negative value, which max raises
            // to 1.
            final int length = Math.max(1, Math.round(format.getFrameLength() / format.getFormat().getFrameRate()));
            // This hands the value over on the JavaFX thread, as the MP3 path does.
            Platform.runLater(() -> seconds.accept(length));
        } catch (Exception e) {
            // On failure the consumer is never called.
            e.printStackTrace();
        }
    }

    private static boolean isMp3(final String name) {
        // The extension check ignores case, so "A.MP3" counts.
        return name.toLowerCase().endsWith(".mp3");
    }
}
