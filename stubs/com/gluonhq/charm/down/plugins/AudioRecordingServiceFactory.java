// Stand-in for Gluon Charm Down's AudioRecordingServiceFactory (Charm Down plugins are not served by the registry): Services.get(AudioRecordingService.class) looks this class up.
package com.gluonhq.charm.down.plugins;

import com.gluonhq.charm.down.DefaultServiceFactory;

/**
 * Finds the AudioRecordingService of the running platform (on desktop: desktop.DesktopAudioRecordingService).
 */
public class AudioRecordingServiceFactory extends DefaultServiceFactory<AudioRecordingService> {

    public AudioRecordingServiceFactory() {
        super(AudioRecordingService.class);
    }
}
