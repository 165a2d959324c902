/*
 * Checks the overlay that GifRenderer draws: fading in and out, looping frames by their own
 * delays, placement by position and size, and the playback time being changed by a server sync
 * packet or by media sent straight from the server. Every assertion reads pixels from frames that
 * the host renders, sampled mostly at (213, 120) on a 427x240 frame.
 */
package org.sellelin.animated_frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.sellelin.animated_frames.TestHost.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;

import net.minecraftforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GifRendererTest {
    @BeforeEach
    void setUp() throws Exception {
        reset();
    }

    /**
     * Returns the red channel of the middle pixel. Over a black background, red media shows its
     * blend alpha here: about 127 at half alpha and 255 at full alpha.
     */
    private static int red(BufferedImage frame) {
        return rgb(frame, 213, 120) >> 16;
    }

    @Test
    void overlayFadesInAndLoopsTheFramesByTheirDelays() throws Exception {
        Files.write(CLIENT_MEDIA.resolve("loop.gif"), gif(20, 20, frame(RED, 20, 20, 40), frame(BLUE, 20, 20, 40)));
        run("/gif show loop.gif 0 center 1.0");
        BufferedImage first = awaitFrame(f -> rgb(f, 213, 120) != 0, "the first drawn frame");
        // The first drawn frame must already be partly red but still below 200, which proves the
        // overlay fades in rather than appearing at full strength.
        assertTrue(red(first) > 0 && red(first) < 200, "fading in: " + Integer.toHexString(rgb(first, 213, 120)));
        awaitFrame(f -> rgb(f, 213, 120) == RED, "the first frame at full alpha");
        awaitFrame(f -> rgb(f, 213, 120) == BLUE, "the second frame");
        awaitFrame(f -> rgb(f, 213, 120) == RED, "the first frame again");
    }

    @Test
    void overlayFadesOutAndStopsAfterItsDuration() throws Exception {
        // A duration of 2 makes the overlay end by itself, unlike the 0 used elsewhere, where the
        // tests stop the media by hand.
        run("/gif show mine.gif 2 center 1.0");
        awaitFrame(f -> rgb(f, 213, 120) == RED, "full alpha");
        BufferedImage fading = awaitFrame(f -> red(f) < 255, "fading out");
        assertTrue(red(fading) > 0, "still drawn while fading out");
        awaitFrame(f -> rgb(f, 213, 120) == 0, "nothing after the duration");
        assertFalse(GifRenderer.isActive());
    }

    @Test
    void overlaySitsAtEachPositionScaledBySize() throws Exception {
        Files.write(CLIENT_MEDIA.resolve("dot.png"), png(RED, 10, 10));
        // At size 2.0 the 10x10 PNG covers 20x20 pixels. Center starts at (427-20)/2 = 203 and
        // (240-20)/2 = 110, so (202, 110) is the pixel just outside it. Topright starts at x 407,
        // and bottomleft starts at y 220. For bottomright, (426, 219) is the pixel just above the
        // media.
        int[][] cases = {
                // position's inside pixel, then the pixel just outside it (media 20x20 on 427x240)
                {203, 110, 202, 110}, {19, 19, 20, 19}, {407, 0, 406, 0}, {0, 220, 0, 219}, {426, 239, 426, 219}};
        String[] positions = {"center", "topleft", "topright", "bottomleft", "bottomright"};
        for (int i = 0; i < positions.length; i++) {
            int[] c = cases[i];
            run("/gif show dot.png 0 " + positions[i] + " 2.0");
            BufferedImage frame = awaitFrame(f -> rgb(f, c[0], c[1]) == RED, positions[i]);
            // The pixel just outside the media must stay black, which pins the edge exactly.
            assertEquals(0, rgb(frame, c[2], c[3]), positions[i]);
        }
    }

    @Test
    void syncPacketMovesPlaybackToTheServersTime() throws Exception {
        // Each frame lasts 300 hundredths of a second, so in the test's short window the blue
        // frame can only appear because of the sync.
        Files.write(CLIENT_MEDIA.resolve("sync.gif"), gif(20, 20, frame(RED, 20, 20, 300), frame(BLUE, 20, 20, 300)));
        run("/gif show sync.gif 0 center 1.0");
        awaitFrame(f -> rgb(f, 213, 120) == RED, "the first frame at full alpha");
        // Read as milliseconds, 4500 lies between 3000 and 6000, inside the second (blue) frame of
        // the 6-second loop.
        NetworkHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> HOST.player),
                new NetworkHandler.SyncMediaPacket("sync.gif", 1, 4500));
        // One frame is rendered so that the packet can take effect before the frame that is
        // sampled.
        HOST.nextFrame();
        assertEquals(BLUE, rgb(HOST.nextFrame(), 213, 120));
    }

    @Test
    void sendMediaPacketDeliversAndPlaysMedia() throws Exception {
        // The bytes go to the client directly, with no file in either media folder.
        NetworkHandler.sendMediaPacket(HOST.player, "direct.gif", gif(20, 20, frame(BLUE, 20, 20, 10)), 0, "center", 1.0f);
        awaitFrame(f -> rgb(f, 213, 120) == BLUE, "the sent media");
    }
}
