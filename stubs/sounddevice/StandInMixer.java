// Stands in for a sound card, which these machines lack: its mixer, with one microphone and one speaker.
package sounddevice;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Hands out any number of microphone lines (a tone) and speaker lines (discarding the sound) in PCM formats.
 */
final class StandInMixer implements Mixer {

    static final Mixer.Info INFO = new Mixer.Info("Stand-in sound card", "micropaint",
            "Microphone hearing a 440 Hz tone, silent speaker", "1.0") {
    };

    // Signed or unsigned PCM, 8 or 16 bits, mono or stereo, either byte order, any rate
    private static final AudioFormat[] FORMATS = formats();

    static final DataLine.Info MICROPHONE = new DataLine.Info(TargetDataLine.class, FORMATS,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
    static final DataLine.Info SPEAKER = new DataLine.Info(SourceDataLine.class, FORMATS,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

    private boolean open;

    private static AudioFormat[] formats() {
        final AudioFormat[] formats = new AudioFormat[16];
        int i = 0;
        for (final AudioFormat.Encoding encoding : new AudioFormat.Encoding[] {
                AudioFormat.Encoding.PCM_SIGNED, AudioFormat.Encoding.PCM_UNSIGNED}) {
            for (int bits = 8; bits <= 16; bits += 8) {
                for (int channels = 1; channels <= 2; channels++) {
                    for (final boolean bigEndian : new boolean[] {false, true}) {
                        formats[i++] = new AudioFormat(encoding, AudioSystem.NOT_SPECIFIED, bits, channels,
                                bits / 8 * channels, AudioSystem.NOT_SPECIFIED, bigEndian);
                    }
                }
            }
        }
        return formats;
    }

    @Override
    public Mixer.Info getMixerInfo() {
        return INFO;
    }

    @Override
    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[] {SPEAKER};
    }

    @Override
    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[] {MICROPHONE};
    }

    @Override
    public Line.Info[] getSourceLineInfo(final Line.Info info) {
        return info.matches(SPEAKER) ? getSourceLineInfo() : new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo(final Line.Info info) {
        return info.matches(MICROPHONE) ? getTargetLineInfo() : new Line.Info[0];
    }

    @Override
    public boolean isLineSupported(final Line.Info info) {
        return info.matches(SPEAKER) || info.matches(MICROPHONE);
    }

    @Override
    public Line getLine(final Line.Info info) {
        if (info.matches(MICROPHONE)) {
            return new StandInMicrophone(MICROPHONE);
        } else if (info.matches(SPEAKER)) {
            return new StandInSpeaker(SPEAKER);
        }
        throw new IllegalArgumentException("No such line on the stand-in sound card: " + info);
    }

    @Override
    public int getMaxLines(final Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    @Override
    public Line[] getSourceLines() {
        // Always gives an empty array, even while speaker lines from getLine are open, since this
        // stub keeps no record of them; a real mixer lists its open source lines here.
        return new Line[0];
    }

    @Override
    public Line[] getTargetLines() {
        // Likewise empty whatever microphone lines are open, unlike a real mixer, which lists its
        // open target lines.
        return new Line[0];
    }

    @Override
    public void synchronize(final Line[] lines, final boolean maintainSync) {
        throw new IllegalArgumentException("The stand-in sound card can't synchronize lines");
    }

    @Override
    public void unsynchronize(final Line[] lines) {
    }

    @Override
    public boolean isSynchronizationSupported(final Line[] lines, final boolean maintainSync) {
        return false;
    }

    @Override
    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    @Override
    public void open() {
        open = true;
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public Control[] getControls() {
        return new Control[0];
    }

    @Override
    public boolean isControlSupported(final Control.Type control) {
        return false;
    }

    @Override
    public Control getControl(final Control.Type control) {
        throw new IllegalArgumentException("No controls on the stand-in sound card");
    }

    /**
     * Listeners are ignored, so opening or closing this mixer sends no OPEN or CLOSE event, which
     * Java Sound lines send to registered listeners.
     */
    @Override
    public void addLineListener(final LineListener listener) {
    }

    @Override
    public void removeLineListener(final LineListener listener) {
    }
}
