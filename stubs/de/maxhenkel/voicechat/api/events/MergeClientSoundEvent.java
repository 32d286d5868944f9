package de.maxhenkel.voicechat.api.events;

/**
 * Stand-in for Simple Voice Chat's merge event: audio merged here is added to the next outgoing
 * frame, and a merge makes a frame go out even while the microphone is quiet.
 */
public class MergeClientSoundEvent {
    private short[] merged;

    public void mergeAudio(short[] audio) {
        if (merged == null) {
            merged = new short[audio.length];
        }
        for (int i = 0; i < Math.min(audio.length, merged.length); i++) {
            merged[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, merged[i] + audio[i]));
        }
    }

    /** Host part: the merged audio, or null when nothing was merged. */
    public short[] getMergedAudio() {
        return merged;
    }
}
