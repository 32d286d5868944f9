package de.maxhenkel.voicechat.api;

/** Stand-in for Simple Voice Chat's API handle, which the mod only receives. */
public interface VoicechatApi {
}
