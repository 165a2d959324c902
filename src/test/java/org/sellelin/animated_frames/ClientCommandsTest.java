/*
 * Runs the client-side /gif commands (show, stop, list, help) through the shared test host. It
 * checks what each command puts in chat, what the host renders, and what is left in the texture
 * registry. Each test starts from reset(), so no media is playing and the settings are back to
 * their defaults. Files are written into the client media folder just before the command that
 * reads them. Pixels are sampled at (213, 120), the middle of the 427x240 frames that the host
 * draws.
 */
package org.sellelin.animated_frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.sellelin.animated_frames.TestHost.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClientCommandsTest {
    @BeforeEach
    void setUp() throws Exception {
        reset();
    }

    @Test
    void showPlaysClientMedia() throws Exception {
        Files.write(CLIENT_MEDIA.resolve("own.gif"), gif(20, 10, frame(GREEN, 20, 10, 10)));
        // The host puts each chat line's colour at the front, so this checks that the success
        // message carries the #55FF55 colour.
        String shown = runAndAwait("/gif show own.gif 0 center 1.0", "Displaying media: own.gif");
        assertTrue(shown.startsWith("[chat #55FF55]"), shown);
        awaitFrame(f -> rgb(f, 213, 120) == GREEN, "the media in the middle");
        Files.write(CLIENT_MEDIA.resolve("Big Cat.gif"), gif(20, 10, frame(BLUE, 20, 10, 10)));
        // The quotes keep the capitals and the space together as one argument, so the name reaches
        // the file lookup unchanged.
        run("/gif show \"Big Cat.gif\" 0 center 1.0");
        awaitFrame(f -> rgb(f, 213, 120) == BLUE, "a media named with capitals and a space");
    }

    @Test
    void showRefusesMissingOversizedAndBadFiles() throws Exception {
        // The GIF itself is valid. Appending 1,100,000 zero bytes puts the file over 1 MB whether
        // a megabyte is counted as 1,000,000 or 1,048,576 bytes, so only the size check can refuse
        // it.
        AFConfig.MAX_FILE_SIZE_MB.set(1);
        ByteArrayOutputStream huge = new ByteArrayOutputStream();
        huge.write(gif(8, 8, frame(RED, 8, 8, 10)));
        huge.write(new byte[1_100_000]);
        Files.write(CLIENT_MEDIA.resolve("huge.gif"), huge.toByteArray());
        // Both fake files carry the right extension but no valid header, so they must be refused
        // by their content rather than by their name.
        Files.write(CLIENT_MEDIA.resolve("fake.gif"), "GIF00a not really".getBytes());
        Files.write(CLIENT_MEDIA.resolve("fake.png"), "\u0089GNP....".getBytes());
        runAndAwait("/gif show gone.gif 1 center 1.0", "[chat #FF5555] The media gone.gif does not exist in config/AnimatedFrames/client_media.");
        runAndAwait("/gif show huge.gif 1 center 1.0", "The media file huge.gif exceeds the maximum size of 1MB");
        runAndAwait("/gif show fake.gif 1 center 1.0", "The file fake.gif is not a valid GIF");
        runAndAwait("/gif show fake.png 1 center 1.0", "The file fake.png is not a valid PNG");
        // None of the four refused files may leave an overlay running.
        assertFalse(GifRenderer.isActive());
    }

    @Test
    void stopEndsTheMedia() throws Exception {
        // mine.gif is the 8x8 red GIF that the host seeds into the client folder when it starts.
        run("/gif show mine.gif 0 center 1.0");
        awaitFrame(f -> rgb(f, 213, 120) == RED, "the media");
        runAndAwait("/gif stop", "Media stopped");
        // A value of 0 is a black pixel, meaning nothing is drawn there any more.
        awaitFrame(f -> rgb(f, 213, 120) == 0, "an empty screen");

        // Raising the frame cap lets all 200 frames load, and the stop is sent as soon as any
        // frame texture exists.
        AFConfig.MAX_FRAMES.set(200);
        Frame[] frames = new Frame[200];
        Arrays.fill(frames, frame(BLUE, 20, 20, 10));
        Files.write(CLIENT_MEDIA.resolve("long.gif"), gif(20, 20, frames));
        run("/gif show long.gif 0 center 1.0");
        await(() -> !GifRenderer.getFrameTextures().isEmpty(), "the first frames of long.gif");
        int mark = HOST.chat.size();
        run("/gif stop");
        // After a wait and one more rendered frame, chat must hold only the stop reply, with no
        // late display or error line. Every media_long.gif_<i> texture must also be gone.
        Thread.sleep(1500);
        HOST.nextFrame();
        assertEquals(List.of("[chat #55FF55] Media stopped"), chatFrom(mark));
        for (int i = 0; i < frames.length; i++) {
            assertNull(Minecraft.m_91087_().m_91097_().getTexture(new ResourceLocation("animated_frames", "media_long.gif_" + i)), "frame " + i);
        }
    }

    @Test
    void listNamesClientMediaAndSendsThemToTheServer() throws Exception {
        Files.write(CLIENT_MEDIA.resolve("listed.png"), png(BLUE, 4, 4));
        // An .mp4 file is not offered as client media.
        Files.write(CLIENT_MEDIA.resolve("skip.mp4"), new byte[] {1});
        String listed = runAndAwait("/gif list", "Available media: ");
        assertTrue(listed.contains("listed.png") && listed.contains("mine.gif") && !listed.contains("skip.mp4"), listed);
        // The same list is sent to the server, so for player Dev, playlocal suggests listed.png
        // for the prefix "li".
        awaitSuggestions("/gifserver playlocal Dev li", List.of("listed.png"));
    }

    @Test
    void helpListsTheClientCommands() throws Exception {
        String help = runAndAwait("/gif help", "AnimatedFrames Commands (Client):");
        assertTrue(help.contains("/gif show <media> <duration> <position> <size>"), help);
    }

    @Test
    void suggestionsOfferClientMediaAndPositions() throws Exception {
        assertTrue(tab("/gif show ").contains("mine.gif"));
        // Only two of the five positions begin with "top".
        assertEquals(List.of("topleft", "topright"), tab("/gif show mine.gif 1 top"));
    }
}
