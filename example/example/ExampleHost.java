package example;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MergeClientSoundEvent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;

/**
 * Example host: does what Fabric and Simple Voice Chat do for the mod, and no more. It starts the
 * entrypoints named in fabric.mod.json, then plays a recording through the registered sound
 * handlers one 20 ms frame at a time, in real time, and writes what would be sent to the other
 * players as a WAV.
 *
 * <p>Arguments: the recording (default stubs/speech.wav) and the output WAV (default
 * target/example-sent.wav). The game directory is the working directory.</p>
 */
public final class ExampleHost {
    private static final int FRAME_SIZE = 960;
    private static final AudioFormat FORMAT =
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 48000, 16, 1, 2, 48000, false);
    /** How long the host keeps asking for merged audio after the recording ends. */
    private static final int AFTER_FRAMES = 150;

    private ExampleHost() {
    }

    public static void main(String[] args) throws Exception {
        File recording = new File(args.length > 0 ? args[0] : "stubs/speech.wav");
        File output = new File(args.length > 1 ? args[1] : "target/example-sent.wav");
        EventRegistration registration = new EventRegistration();
        startEntrypoints(registration);

        short[] mic = readPcm(recording);
        int micFrames = (mic.length + FRAME_SIZE - 1) / FRAME_SIZE;
        int totalFrames = micFrames + AFTER_FRAMES;
        short[] sent = new short[totalFrames * FRAME_SIZE];
        int sentFrames = 0;
        int sentAfter = 0;
        Minecraft client = Minecraft.getInstance();
        long start = System.nanoTime();
        long nextTick = start;

        for (int f = 0; f < totalFrames; f++) {
            // ---- Real time: one frame every 20 ms, a client tick every 50 ms ----
            long due = start + f * 20_000_000L;
            long wait = due - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
            while (System.nanoTime() >= nextTick) {
                client.tick();
                nextTick += 50_000_000L;
            }

            // ---- One frame, as voice chat builds it ----
            MergeClientSoundEvent merge = new MergeClientSoundEvent();
            registration.dispatch(merge);
            short[] merged = merge.getMergedAudio();
            short[] frame = null;
            if (f < micFrames) {
                frame = new short[FRAME_SIZE];
                System.arraycopy(mic, f * FRAME_SIZE, frame, 0, Math.min(FRAME_SIZE, mic.length - f * FRAME_SIZE));
                for (int i = 0; merged != null && i < FRAME_SIZE; i++) {
                    frame[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, frame[i] + merged[i]));
                }
            } else if (merged != null) {
                frame = merged;
            }
            if (frame == null) {
                continue;
            }
            ClientSoundEvent sound = new ClientSoundEvent(frame);
            registration.dispatch(sound);
            System.arraycopy(sound.getRawAudio(), 0, sent, f * FRAME_SIZE, FRAME_SIZE);
            sentFrames++;
            if (f >= micFrames) {
                sentAfter++;
            }
        }

        for (ClientPlayConnectionEvents.Disconnect listener : ClientPlayConnectionEvents.DISCONNECT.listeners()) {
            listener.onPlayDisconnect(null, client);
        }
        writeWav(sent, output);
        System.out.printf("Sent %d of %d frames, %d of them after the recording ended; wrote %s%n",
                sentFrames, totalFrames, sentAfter, output);
        System.exit(0);
    }

    /** Creates and calls each entrypoint as Fabric and Simple Voice Chat do. */
    public static void startEntrypoints(EventRegistration registration) throws Exception {
        JsonObject mod;
        try (Reader reader = new InputStreamReader(
                ExampleHost.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = new Gson().fromJson(reader, JsonObject.class);
        }
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (var name : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) create(name.getAsString())).onInitializeClient();
        }
        for (var name : entrypoints.getAsJsonArray("voicechat")) {
            VoicechatPlugin plugin = (VoicechatPlugin) create(name.getAsString());
            plugin.initialize(new VoicechatApi() {
            });
            plugin.registerEvents(registration);
        }
    }

    private static Object create(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private static short[] readPcm(File file) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(FORMAT, AudioSystem.getAudioInputStream(file))) {
            byte[] bytes = in.readAllBytes();
            short[] samples = new short[bytes.length / 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            return samples;
        }
    }

    private static void writeWav(short[] samples, File file) throws Exception {
        ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(samples);
        file.getAbsoluteFile().getParentFile().mkdirs();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes.array()), FORMAT, samples.length),
                AudioFileFormat.Type.WAVE, file);
    }
}
