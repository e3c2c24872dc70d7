// Stands in for a sound card, which these machines lack: its microphone, which hears a 440 Hz tone.
package sounddevice;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Yields a sine tone in the opened format, as fast as a real microphone would.
 */
final class StandInMicrophone extends StandInLine implements TargetDataLine {

    private long toneFrame;

    StandInMicrophone(final DataLine.Info info) {
        super(info);
    }

    @Override
    synchronized void tick() {
        final long frames = elapse();
        position += frames;
        buffered = Math.min(bufferFrames, buffered + frames);
    }

    // Blocks until len bytes are heard, or the line stops and its buffer is read out
    @Override
    public int read(final byte[] b, final int off, final int len) {
        final int frames = frames(len);
        int done = 0;
        while (done < frames && isOpen()) {
            synchronized (this) {
                tick();
                final int n = (int) Math.min(buffered, frames - done);
                tone(b, off + done * format.getFrameSize(), n);
                buffered -= n;
                done += n;
                if (!isRunning() && buffered == 0) {
                    break;
                }
            }
            if (done < frames && !pause()) {
                break;
            }
        }
        return done * format.getFrameSize();
    }

    private void tone(final byte[] b, final int off, final int frames) {
        final int bytes = format.getSampleSizeInBits() / 8;
        final boolean unsigned = AudioFormat.Encoding.PCM_UNSIGNED.equals(format.getEncoding());
        int i = off;
        for (int f = 0; f < frames; f++, toneFrame++) {
            final double value = 0.3 * Math.sin(2 * Math.PI * 440 * (toneFrame % (long) format.getFrameRate())
                    / format.getFrameRate());
            int sample = (int) Math.round(value * (bytes == 1 ? 127 : 32767));
            if (unsigned) {
                sample += bytes == 1 ? 128 : 32768;
            }
            for (int c = 0; c < format.getChannels(); c++) {
                if (bytes == 1) {
                    b[i++] = (byte) sample;
                } else if (format.isBigEndian()) {
                    b[i++] = (byte) (sample >> 8);
                    b[i++] = (byte) sample;
                } else {
                    b[i++] = (byte) sample;
                    b[i++] = (byte) (sample >> 8);
                }
            }
        }
    }

    @Override
    public synchronized int available() {
        tick();
        return (int) buffered * format.getFrameSize();
    }

    @Override
    public boolean isActive() {
        return isRunning();
    }

    /**
     * drain returns at once in this stub and reads nothing out, unlike javax.sound.sampled, where
     * drain keeps the line's data moving and blocks until its internal buffer is empty.
     */
    @Override
    public void drain() {
    }
}
