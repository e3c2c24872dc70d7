// Stands in for a sound card, which these machines lack: what its microphone and speaker lines share.
package sounddevice;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineListener;

/**
 * A line with a buffer that a real-time clock moves on while the line runs.
 */
abstract class StandInLine implements DataLine {

    private final DataLine.Info info;
    private volatile boolean open;
    private volatile boolean running;

    AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
    int bufferFrames;
    // Frames in the buffer, and frames the clock has moved through (heard or played)
    long buffered;
    long position;

    private long lastNanos;
    private double due;

    StandInLine(final DataLine.Info info) {
        this.info = info;
    }

    // The microphone fills the buffer, the speaker empties it, as time passes
    abstract void tick();

    // Frames that fell due since the last call, while running
    final synchronized long elapse() {
        final long now = System.nanoTime();
        if (running) {
            due += (now - lastNanos) / 1e9 * format.getFrameRate();
        }
        lastNanos = now;
        final long frames = (long) due;
        due -= frames;
        return frames;
    }

    // Waits a little for the clock; false when interrupted
    static boolean pause() {
        try {
            Thread.sleep(5);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    final int frames(final int bytes) {
        if (bytes % format.getFrameSize() != 0) {
            throw new IllegalArgumentException("Not a whole number of frames: " + bytes);
        }
        return bytes / format.getFrameSize();
    }

    public final synchronized void open(final AudioFormat format, final int bufferSize) {
        if (!info.isFormatSupported(format) || format.getFrameRate() <= 0) {
            throw new IllegalArgumentException("The stand-in sound card can't take " + format);
        }
        this.format = format;
        bufferFrames = bufferSize > 0
                ? Math.max(1, bufferSize / format.getFrameSize())
                : Math.max(1, (int) format.getFrameRate() / 2);
        buffered = 0;
        position = 0;
        open = true;
    }

    public final void open(final AudioFormat format) {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public final void open() {
        open(format);
    }

    @Override
    public final synchronized void close() {
        running = false;
        open = false;
        buffered = 0;
    }

    @Override
    public final boolean isOpen() {
        return open;
    }

    @Override
    public final synchronized void start() {
        lastNanos = System.nanoTime();
        running = open;
    }

    @Override
    public final synchronized void stop() {
        tick();
        running = false;
    }

    @Override
    public final boolean isRunning() {
        return running;
    }

    @Override
    public final synchronized void flush() {
        buffered = 0;
    }

    @Override
    public final AudioFormat getFormat() {
        return format;
    }

    @Override
    public final int getBufferSize() {
        return bufferFrames * format.getFrameSize();
    }

    @Override
    public final synchronized int getFramePosition() {
        return (int) getLongFramePosition();
    }

    @Override
    public final synchronized long getLongFramePosition() {
        tick();
        return position;
    }

    @Override
    public final long getMicrosecondPosition() {
        return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
    }

    @Override
    public final float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public final DataLine.Info getLineInfo() {
        return info;
    }

    @Override
    public final Control[] getControls() {
        return new Control[0];
    }

    @Override
    public final boolean isControlSupported(final Control.Type control) {
        return false;
    }

    @Override
    public final Control getControl(final Control.Type control) {
        throw new IllegalArgumentException("No controls on the stand-in sound card");
    }

    /**
     * Listeners are dropped in this stub, so they never get events. Java Sound lines send a
     * LineEvent to each listener on OPEN, CLOSE, START and STOP.
     */
    @Override
    public final void addLineListener(final LineListener listener) {
    }

    @Override
    public final void removeLineListener(final LineListener listener) {
    }
}
