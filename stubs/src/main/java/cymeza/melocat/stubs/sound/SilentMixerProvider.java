/*
 * Stand-in for the phone's sound output: a Java Sound mixer provider with one silent mixer.
 * Why: these machines have no sound card, so Java Sound has no mixer, AudioSystem.getLine fails and
 * MicroEmulator's SampledAudioPlayer (which plays audio/x-wav through a javax.sound.sampled.Clip
 * from AudioSystem.getLine) never starts. Registered in
 * META-INF/services/javax.sound.sampled.spi.MixerProvider, so AudioSystem finds it on the classpath.
 * Where it is the only mixer (no sound card) AudioSystem takes it for every Clip. To force it on a
 * machine that has a sound card, start the JVM with
 * -Djavax.sound.sampled.Clip=cymeza.melocat.stubs.sound.SilentMixerProvider
 */
package cymeza.melocat.stubs.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public final class SilentMixerProvider extends MixerProvider {

    private static final SilentMixer MIXER = new SilentMixer();

    public SilentMixerProvider() {
    }

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { SilentMixer.INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info == null || SilentMixer.INFO.equals(info)) {
            return MIXER;
        }
        throw new IllegalArgumentException("mixer not provided by " + getClass().getName() + ": " + info);
    }
}
