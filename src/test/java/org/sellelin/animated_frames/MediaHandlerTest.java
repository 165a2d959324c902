/*
 * Checks how MediaHandler turns GIF and PNG bytes into frame textures. It covers compositing
 * offset frames with their disposal methods, converting delays, capping and scaling frames, and
 * refusing other formats or a broken GIF header. Expected colours are written in the textures'
 * ABGR order, so red 0xFF0000 reads back as 0xFF0000FF.
 */
package org.sellelin.animated_frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.sellelin.animated_frames.TestHost.*;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MediaHandlerTest {
    @BeforeEach
    void setUp() throws Exception {
        reset();
    }

    private static DynamicTexture texture(ResourceLocation location) {
        return (DynamicTexture) Minecraft.m_91087_().m_91097_().getTexture(location);
    }

    /** The ABGR pixels of the frames that /gif show has registered, once all of them are there. */
    private static List<DynamicTexture> shownFrames(int count) throws Exception {
        // The frame list can be null before loading starts, and the textures can appear after the
        // list, so the wait checks both the count and that every texture is registered.
        await(() -> {
            List<ResourceLocation> frames = GifRenderer.getFrameTextures();
            return frames != null && frames.size() == count && frames.stream().allMatch(f -> texture(f) != null);
        }, count + " registered frames");
        return GifRenderer.getFrameTextures().stream().map(MediaHandlerTest::texture).toList();
    }

    @Test
    void gifFramesAreDrawnAtTheirOffsetsWithTheirDisposal() throws Exception {
        // Red fills the canvas. Blue covers the lower-right quarter and is cleared to background
        // afterwards. Green covers a 5x5 corner and is restored to what was there before. Yellow
        // is a single pixel at (19, 0).
        Files.write(CLIENT_MEDIA.resolve("comp.gif"), gif(20, 20,
                new Frame(RED, 0, 0, 20, 20, 10, "none"),
                new Frame(BLUE, 10, 10, 10, 10, 10, "restoreToBackgroundColor"),
                new Frame(GREEN, 0, 0, 5, 5, 10, "restoreToPrevious"),
                new Frame(YELLOW, 19, 0, 1, 1, 10, "none")));
        run("/gif show comp.gif 0 center 1.0");
        List<DynamicTexture> frames = shownFrames(4);
        // ABGR packs alpha, blue, green and red from the top byte down, so RGB 0xFFFF00 (yellow)
        // becomes 0xFF00FFFF.
        int red = 0xFF0000FF, blue = 0xFFFF0000, green = 0xFF00FF00, yellow = 0xFF00FFFF;
        // The second frame keeps the red underneath and adds blue at its offset.
        assertEquals(List.of(red, blue), List.of(frames.get(1).getPixel(0, 0), frames.get(1).getPixel(15, 15)));
        // Blue's restore-to-background leaves (15, 15) transparent in the third frame, so the
        // shift by 24 keeps only the alpha, which is expected to be 0.
        assertEquals(List.of(green, red, 0), List.of(frames.get(2).getPixel(0, 0), frames.get(2).getPixel(5, 5),
                frames.get(2).getPixel(15, 15) >>> 24));
        // Green's restore-to-previous brings red back at the origin, while the cleared quarter
        // stays transparent.
        assertEquals(List.of(red, yellow, 0), List.of(frames.get(3).getPixel(0, 0), frames.get(3).getPixel(19, 0),
                frames.get(3).getPixel(15, 15) >>> 24));
    }

    @Test
    void delaysAreInMillisecondsFramesCappedAndScaled() throws Exception {
        // The frame cap of 2 drops the third frame, and a scale of 0.5 halves each texture.
        AFConfig.MAX_FRAMES.set(2);
        AFConfig.SCALE_FACTOR.set(0.5);
        // Delays are in hundredths of a second: 7 becomes 70 ms, and 0 is expected to come back as
        // 10 ms.
        byte[] data = gif(20, 20, frame(BLUE, 20, 20, 7), frame(GREEN, 20, 20, 0), frame(RED, 20, 20, 5));
        MediaHandler handler = new MediaHandler("animated_frames", "delays.gif", data, true);
        try {
            await(() -> handler.isLoaded() && handler.getFrameTextures().size() == 2
                    && handler.getFrameTextures().stream().allMatch(f -> texture(f) != null), "two frames");
            assertEquals(List.of(70, 10), handler.getFrameDelays());
            // The media keeps its 20-pixel width, while its texture is scaled to 10.
            assertEquals(List.of(20, 10), List.of(handler.getMediaWidth(), texture(handler.getFrameTextures().get(0)).getWidth()));
        } finally {
            // Closing in finally frees the textures even when an assertion fails.
            handler.close();
        }
    }

    @Test
    void pngIsOneFrameAndOtherFormatsAreRefused() throws Exception {
        Files.write(CLIENT_MEDIA.resolve("one.png"), png(BLUE, 6, 4));
        run("/gif show one.png 0 center 1.0");
        // For the 6x4 blue PNG, the far corner (5, 3) reads ABGR blue.
        assertEquals(0xFFFF0000, shownFrames(1).get(0).getPixel(5, 3));
        // The server refuses to show an .mp4 and names the format.
        Files.write(SERVER_MEDIA.resolve("clip.mp4"), "not decoded".getBytes());
        runAndAwait("/gifserver show @a clip.mp4 0 center 1.0", "[chat #FF5555] Unsupported media format: mp4");
        byte[] flat = gif(4, 4, frame(RED, 4, 4, 10));
        flat[6] = flat[7] = flat[8] = flat[9] = 0; // a logical screen of 0x0
        Files.write(CLIENT_MEDIA.resolve("flat.gif"), flat);
        runAndAwait("/gif show flat.gif 0 center 1.0", "[chat #FF5555] Error loading media: ");
    }
}
