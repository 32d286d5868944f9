package me.aldanix.simplevoicechatfilters;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import de.maxhenkel.voicechat.api.events.EventRegistration;

import example.ExampleHost;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;

/** Starts the mod as its hosts do, and the sounds, widgets and waits that the tests share. */
public final class ModTestSupport {
    public static final int FRAME = 960;

    private ModTestSupport() {
    }

    /** Removes the game's config folder, so the mod starts as on a first launch. */
    public static void wipeConfig() throws IOException {
        Path dir = FabricLoader.getInstance().getConfigDir();
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    /** Creates and calls the entrypoints of fabric.mod.json, as Fabric and voice chat do. */
    public static EventRegistration startMod() throws Exception {
        EventRegistration registration = new EventRegistration();
        ExampleHost.startEntrypoints(registration);
        return registration;
    }

    public static short[] tone(double hz, int samples, double amplitude) {
        short[] pcm = new short[samples];
        for (int i = 0; i < samples; i++) {
            pcm[i] = (short) Math.round(amplitude * Math.sin(2.0 * Math.PI * hz * i / 48000.0));
        }
        return pcm;
    }

    /** Writes 16-bit mono little-endian PCM as a WAV. */
    public static void writeWav(Path file, short[] pcm, float sampleRate) throws IOException {
        ByteBuffer bytes = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(pcm);
        AudioFormat format = new AudioFormat(sampleRate, 16, 1, true, false);
        Files.createDirectories(file.toAbsolutePath().getParent());
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes.array()), format, pcm.length),
                AudioFileFormat.Type.WAVE, file.toFile());
    }

    /** Amplitude of one frequency in the block (Goertzel), in sample units. */
    public static double level(short[] pcm, int from, int to, double hz) {
        double coeff = 2.0 * Math.cos(2.0 * Math.PI * hz / 48000.0);
        double s1 = 0.0;
        double s2 = 0.0;
        for (int i = from; i < to; i++) {
            double s = pcm[i] + coeff * s1 - s2;
            s2 = s1;
            s1 = s;
        }
        return 2.0 * Math.sqrt(Math.max(0.0, s1 * s1 + s2 * s2 - coeff * s1 * s2)) / (to - from);
    }

    /** The widget of the open screen whose label starts with the text. */
    public static AbstractWidget widget(String label) {
        for (AbstractWidget widget : Minecraft.getInstance().gui.screen.children()) {
            if (widget.getMessage() != null && widget.getMessage().getString().startsWith(label)) {
                return widget;
            }
        }
        return fail("No widget labelled " + label);
    }

    public static void press(String label) {
        ((AbstractButton) widget(label)).onPress();
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean(), "Timed out waiting for " + what);
    }
}
