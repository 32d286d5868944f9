package me.aldanix.simplevoicechatfilters.voicechat;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MergeClientSoundEvent;

import java.util.Arrays;

import me.aldanix.simplevoicechatfilters.Simplevoicechatfilters;
import me.aldanix.simplevoicechatfilters.audio.FilterEngine;
import me.aldanix.simplevoicechatfilters.audio.MicPreview;
import me.aldanix.simplevoicechatfilters.audio.SoundboardManager;
import me.aldanix.simplevoicechatfilters.audio.VoiceFilterType;
import me.aldanix.simplevoicechatfilters.config.FiltersConfig;

/**
 * Hooks the voice-chat audio pipeline.
 *
 * MERGE: if the soundboard is playing or a filter tail is still active, merge a silent
 * frame — this keeps the microphone lane open so audio is still sent when nobody is
 * talking on the mic.
 *
 * SOUND (when mic audio exists): apply the filter chain to the mic, then mix the
 * soundboard on top, and return that.
 */
public class FiltersVoicechatPlugin implements VoicechatPlugin {

    /** Samples per voice-chat frame — what a silent frame needs. */
    private static final int FRAME_SIZE = 960;
    /** How long the lane stays open after the last signal frame, so filter tails can fade out. */
    private static final long TAIL_HOLD_NANOS = 2_000_000_000L;
    /** Amplitude threshold for "signal present"; anything within ±50 counts as background noise. */
    private static final short SIGNAL_FLOOR = 50;

    /** The single, process-wide filter engine driven by both the listener and the GUI. */
    public static final FilterEngine ENGINE = new FilterEngine();

    /** The shared mic preview instance. */
    public static final MicPreview PREVIEW = new MicPreview();

    /** When the tail (after the last signal frame) expires. */
    private static volatile long tailExpiresAtNanos = 0L;

    @Override
    public String getPluginId() {
        return "simplevoicechatfilters";
    }

    @Override
    public void initialize(VoicechatApi api) {
        Simplevoicechatfilters.LOGGER.info(
                "Simple Voice Chat Filters ready (active filter: {})", ENGINE.getType());
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(ClientSoundEvent.class, this::onClientSound);
        registration.registerEvent(MergeClientSoundEvent.class, this::onMergeClientSound);
    }

    /**
     * Copies the current filter settings from ENGINE into the PREVIEW engine.
     */
    public static void syncPreviewEngine() {
        // Every chain field is copied, so the preview hears the same three-stage chain, tone and
        // mix as the live engine.
        FilterEngine pe = PREVIEW.getEngine();
        pe.setType(ENGINE.getType());
        pe.setIntensity(ENGINE.getIntensity());
        pe.setTypeB(ENGINE.getTypeB());
        pe.setIntensityB(ENGINE.getIntensityB());
        pe.setTypeC(ENGINE.getTypeC());
        pe.setIntensityC(ENGINE.getIntensityC());
        pe.setTone(ENGINE.getTone());
        pe.setMixOverride(ENGINE.getMixOverride());
    }

    /**
     * Resets the entire stacked filter chain back to "neutral" (none + 0.0) in the engine,
     * the config and the preview engine.
     */
    public static void resetAllFilters() {
        // Audio engine (live effect)
        ENGINE.setType(VoiceFilterType.NONE);
        // Each intensity is zeroed together with its NONE type, so a later type change starts from
        // zero strength.
        ENGINE.setIntensity(0.0f);
        ENGINE.setTypeB(VoiceFilterType.NONE);
        ENGINE.setIntensityB(0.0f);
        ENGINE.setTypeC(VoiceFilterType.NONE);
        ENGINE.setIntensityC(0.0f);
        ENGINE.setTone(0.0f);
        ENGINE.setMixOverride(0.0f);

        // Persisted config
        FiltersConfig cfg = FiltersConfig.get();
        // Types go through setters but the intensities are written as plain fields, so the saved
        // config matches the engine values set above.
        cfg.setFilterType(VoiceFilterType.NONE);
        cfg.intensity = 0.0f;
        cfg.setFilterTypeB(VoiceFilterType.NONE);
        cfg.intensityB = 0.0f;
        cfg.setFilterTypeC(VoiceFilterType.NONE);
        cfg.intensityC = 0.0f;
        cfg.tone = 0.0f;
        cfg.mixOverride = 0.0f;

        // Keep PREVIEW in lockstep
        syncPreviewEngine();
    }

    /**
     * Force-sends frames when the soundboard is playing — even if nobody is talking on
     * the mic. Also holds the lane open for a short tail so filter tails keep
     * the microphone active. The actual samples are written in
     * {@link #onClientSound}.
     */
    private void onMergeClientSound(MergeClientSoundEvent event) {
        // The deadline is only honoured while smoothTails is on. Turning the setting off closes
        // the lane at once, even if a deadline is still pending.
        boolean tailActive = FiltersConfig.get().smoothTails
                && System.nanoTime() < tailExpiresAtNanos;
        if (SoundboardManager.hasActivePlayback() || tailActive) {
            // The merged frame is all zeros and only keeps the lane open. The real samples come
            // from onClientSound.
            event.mergeAudio(new short[FRAME_SIZE]);
        }
    }

    /** Runs every tick the mic has audio: apply filters, mix soundboard, deliver. */
    private void onClientSound(ClientSoundEvent event) {
        short[] audio = event.getRawAudio();
        // An empty or absent frame is passed through untouched, so nothing is filtered, mixed or
        // used to extend the tail.
        if (audio == null || audio.length == 0) {
            return;
        }

        // Mic preview: silence the mic and drop any queued soundboard transmit audio.
        if (PREVIEW.isRunning()) {
            // While the preview runs, the frame is zeroed and queued soundboard audio is dropped,
            // so neither the mic nor the soundboard reaches other players.
            Arrays.fill(audio, (short) 0);
            event.setRawAudio(audio);
            SoundboardManager.discardTransmitQueue();
            return;
        }

        // Tail keepalive: if smooth tails are on and this frame has signal AND a
        // tail-capable filter is actually running, extend the tail window.
        if (FiltersConfig.get().smoothTails && hasSignal(audio)
                && ENGINE.hasTailCapableFilterActive()) {
            // Only frames above the noise floor with a tail-capable filter push the deadline
            // forward. Each such frame resets it to two seconds ahead, so the lane closes two
            // seconds after the last loud frame.
            tailExpiresAtNanos = System.nanoTime() + TAIL_HOLD_NANOS;
        }

        // The filters run before the soundboard mix, so soundboard audio is never coloured by the
        // voice filter.
        ENGINE.process(audio);
        SoundboardManager.mixInto(audio);
        event.setRawAudio(audio);
    }

    /** Cheap loudness check — does this frame carry any real audio above the noise floor? */
    private static boolean hasSignal(short[] audio) {
        for (short sample : audio) {
            // Both polarities are checked. For example, -51 counts as signal, while -50 and 50 do
            // not.
            if (sample > SIGNAL_FLOOR || sample < -SIGNAL_FLOOR) {
                return true;
            }
        }
        return false;
    }
}
