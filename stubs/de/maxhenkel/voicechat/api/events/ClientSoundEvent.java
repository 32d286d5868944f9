package de.maxhenkel.voicechat.api.events;

/** Stand-in for Simple Voice Chat's microphone frame event: the frame a plugin may replace. */
public class ClientSoundEvent {
    private short[] rawAudio;

    public ClientSoundEvent(short[] rawAudio) {
        this.rawAudio = rawAudio;
    }

    public short[] getRawAudio() {
        return rawAudio;
    }

    public void setRawAudio(short[] rawAudio) {
        this.rawAudio = rawAudio;
    }
}
