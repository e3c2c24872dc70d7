// Stands in for a sound card, which these machines lack: offers javax.sound.sampled the stand-in mixer.
package sounddevice;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Registered in META-INF/services; AudioSystem finds the stand-in microphone and speaker through it.
 */
public class StandInMixerProvider extends MixerProvider {

    private static final StandInMixer MIXER = new StandInMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {StandInMixer.INFO};
    }

    @Override
    public Mixer getMixer(final Mixer.Info info) {
        if (info == null || info.equals(StandInMixer.INFO)) {
            return MIXER;
        }
        throw new IllegalArgumentException("Not this provider's mixer: " + info);
    }
}
