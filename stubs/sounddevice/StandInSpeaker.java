// Stands in for a sound card, which these machines lack: its speaker, which takes the sound and discards it.
package sounddevice;

import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

/**
 * Takes the bytes as fast as a real speaker would play them.
 */
final class StandInSpeaker extends StandInLine implements SourceDataLine {

    StandInSpeaker(final DataLine.Info info) {
        super(info);
    }

    @Override
    synchronized void tick() {
        final long frames = Math.min(elapse(), buffered);
        position += frames;
        buffered -= frames;
    }

    // Blocks while the buffer is full; returns early when the line is stopped with a full buffer
    @Override
    public int write(final byte[] b, final int off, final int len) {
        final int frames = frames(len);
        int done = 0;
        while (done < frames && isOpen()) {
            synchronized (this) {
                tick();
                final int n = (int) Math.min(bufferFrames - buffered, frames - done);
                buffered += n;
                done += n;
                if (!isRunning() && buffered == bufferFrames) {
                    break;
                }
            }
            if (done < frames && !pause()) {
                break;
            }
        }
        return done * format.getFrameSize();
    }

    @Override
    public synchronized int available() {
        tick();
        return (int) (bufferFrames - buffered) * format.getFrameSize();
    }

    @Override
    public synchronized boolean isActive() {
        tick();
        return isRunning() && buffered > 0;
    }

    // Blocks until the buffer is played out
    @Override
    public void drain() {
        // A stopped line returns at once here, while DataLine.drain blocks until the line runs and
        // empties.
        while (isRunning() && available() < getBufferSize() && pause()) {
        }
    }
}
