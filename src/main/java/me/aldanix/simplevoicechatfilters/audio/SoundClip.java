package me.aldanix.simplevoicechatfilters.audio;

/** One loaded soundboard sound: its file's base name, its button label and 48 kHz mono samples. */
public final class SoundClip {
    public final String id;
    public final String label;
    public final short[] samples;

    public SoundClip(String id, String label, short[] samples) {
        this.id = id;
        this.label = label;
        this.samples = samples;
    }
}
