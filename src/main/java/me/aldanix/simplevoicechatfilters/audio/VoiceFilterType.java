/*
 * Lists the selectable voice filters, each with a string id used for lookup and for building
 * translation keys. next and previous step through declaration order and wrap around.
 */
package me.aldanix.simplevoicechatfilters.audio;

public enum VoiceFilterType {
    NONE("none"),
    ROBOT("robot"),
    MUFFLED("muffled"),
    PITCH("pitch"),
    DEMON("demon"),
    RADIO("radio"),
    ECHO("echo"),
    CHORUS("chorus"),
    MEGAPHONE("megaphone"),
    DEEP_FRIED("deep_fried"),
    HARMONIZER("harmonizer"),
    GROWL("growl"),
    BITCRUSH("bitcrush"),
    WHISPER("whisper"),
    REVERB("reverb");

    private final String id;

    VoiceFilterType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getTranslationKey() {
        return "message.simplevoicechatfilters.filter." + id;
    }

    /**
     * Wraps at the ends: REVERB.next() gives NONE, and NONE.previous() gives REVERB.
     */
    public VoiceFilterType next() {
        VoiceFilterType[] values = values();
        return values[(ordinal() + 1) % values.length];
    }

    public VoiceFilterType previous() {
        VoiceFilterType[] values = values();
        return values[(ordinal() - 1 + values.length) % values.length];
    }

    /**
     * Unknown ids, including null, fall back to NONE.
     */
    public static VoiceFilterType byId(String id) {
        for (VoiceFilterType type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return NONE;
    }
}
