/*
 * Runs the /gifserver commands on the server side and follows their effect to the client on the
 * same host. It covers chunked sending with confirmations and retries, telling targets to play
 * their own client media, stopping, listing, reloading the cache, permission levels and tab
 * suggestions. The host's own player is Dev; otherPlayer adds extra ServerPlayers to the list, so
 * that selectors such as @a reach several targets. Tests that add players or move folders undo
 * this in finally blocks.
 */
package org.sellelin.animated_frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.sellelin.animated_frames.TestHost.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServerCommandsTest {
    private static final List<String> POSITIONS = List.of("center", "topleft", "topright", "bottomleft", "bottomright");

    @BeforeEach
    void setUp() throws Exception {
        reset();
    }

    /** A valid GIF followed by zeros: over 1 MiB raw, a few KB compressed. */
    private static byte[] padded(int rgb, int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(gif(20, 20, frame(rgb, 20, 20, 10)));
        out.write(new byte[size]);
        return out.toByteArray();
    }

    /**
     * The added player is only put on the server's list, so nothing ever confirms chunks for it,
     * as the retry test expects.
     */
    private static ServerPlayer otherPlayer(String name) {
        ServerPlayer other = new ServerPlayer(name, UUID.randomUUID());
        HOST.server.m_6846_().m_11314_().add(other);
        return other;
    }

    @Test
    void showSendsChunksThatTheClientConfirmsAssemblesAndPlays() throws Exception {
        Files.write(SERVER_MEDIA.resolve("show.gif"), gif(20, 10, frame(RED, 20, 10, 10)));
        int mark = HOST.chat.size();
        run("/gifserver show @a show.gif 0 center 1.0");
        // A small GIF fits in one chunk, and the preloading progress is reported before the send
        // is confirmed.
        awaitChat(mark, "Preloading show.gif: 0/1 chunks received");
        awaitChat(mark, "Sent media to 1 players.");
        awaitFrame(f -> rgb(f, 213, 120) == RED, "the media in the middle");
        // The server records confirmed chunk indices under the file name, a colon and the value
        // m_20148_ gives for the player. Here only chunk 0 exists.
        assertEquals(List.of(0), NetworkHandler.receivedChunks.get("show.gif:" + HOST.player.m_20148_()), "the server's confirmed chunks");
        // The client keeps a temp copy whose name starts with the file name and an underscore.
        try (var temp = Files.list(Path.of("config/AnimatedFrames/temp"))) {
            assertTrue(temp.anyMatch(f -> f.getFileName().toString().startsWith("show.gif_")));
        }
    }

    @Test
    void chunkCountFollowsCompressionAndBothPlay() throws Exception {
        Files.write(SERVER_MEDIA.resolve("zipped.gif"), padded(RED, 1_200_000));
        Files.write(SERVER_MEDIA.resolve("plain.gif"), padded(BLUE, 1_200_000));
        // The padded 1.2 MB GIF compresses into a single chunk.
        runAndAwait("/gifserver show @a zipped.gif 0 center 1.0", "Preloading zipped.gif: 0/1 chunks received");
        awaitFrame(f -> rgb(f, 213, 120) == RED, "the compressed media");
        // With compression off, the same size needs two chunks, and a 1 s delay is set between
        // them.
        AFConfig.USE_COMPRESSION.set(false);
        AFConfig.CHUNK_DELAY_MS.set(1000L);
        int mark = HOST.chat.size();
        long begin = System.nanoTime();
        run("/gifserver show @a plain.gif 0 center 1.0");
        // The command must return in under a second, so the delayed chunks are sent after it has
        // returned rather than during it.
        assertTrue(System.nanoTime() - begin < 1_000_000_000L, "the command waits for no chunk delay");
        awaitChat(mark, "Preloading plain.gif: 0/2 chunks received");
        awaitFrame(f -> rgb(f, 213, 120) == BLUE, "the uncompressed media");
        awaitChat(mark, "Sent media to 1 players.");
    }

    @Test
    void missingChunksAreResentUntilTheRetryLimit() throws Exception {
        // A retry is set up by hand. Only chunk 0 of a two-chunk lost.gif is marked as confirmed
        // for Dev, and one retry is allowed.
        AFConfig.RETRY_LIMIT.set(1);
        byte[] data = NetworkHandler.compressData(gif(20, 20, frame(GREEN, 20, 20, 10)));
        // The compressed bytes are split at byte 10 into the two chunks that a retry can resend.
        List<byte[]> chunks = List.of(Arrays.copyOfRange(data, 0, 10), Arrays.copyOfRange(data, 10, data.length));
        NetworkHandler.receivedChunks.put("lost.gif:" + HOST.player.m_20148_(), new ArrayList<>(List.of(0)));
        int mark = HOST.chat.size();
        NetworkHandler.initializeRetryCount("lost.gif", HOST.player);
        NetworkHandler.scheduleMediaRetry(HOST.player, "lost.gif", 2, chunks);
        // Bob never confirms, so sending away.gif to @a must fail for him after the one allowed
        // retry.
        ServerPlayer bob = otherPlayer("Bob");
        try {
            Files.write(SERVER_MEDIA.resolve("away.gif"), gif(20, 20, frame(GREEN, 20, 20, 10)));
            run("/gifserver show @a away.gif 0 center 1.0");
            awaitChat(mark, "Preloading lost.gif: 1/2 chunks received");
            // Leaves time for the scheduled retries to run before the failure line is awaited.
            Thread.sleep(4000);
            awaitChat(mark, "Failed to receive all media chunks for away.gif after max retries.");
            // lost.gif must not fail: resending chunk 1 completes it for Dev.
            assertTrue(chatFrom(mark).stream().noneMatch(l -> l.contains("for lost.gif after max retries")), chatFrom(mark).toString());
        } finally {
            HOST.server.m_6846_().m_11314_().remove(bob);
        }
    }

    @Test
    void playlocalPlaysTheTargetsOwnMediaAndRefusesOthers() throws Exception {
        Files.write(CLIENT_MEDIA.resolve("local.png"), png(BLUE, 30, 20));
        // The target plays the file from its own client media folder, not from the server.
        runAndAwait("/gifserver playlocal @a local.png 0 center 1.0", "Instructed 1 players to play local media: local.png");
        awaitFrame(f -> rgb(f, 213, 120) == BLUE, "the local media");
        // A name given without its suffix is expected to resolve to mine.gif.
        run("/gifserver playlocal @a mine 0 center 1.0");
        awaitFrame(f -> rgb(f, 213, 120) == RED, "mine.gif, named without its suffix");
        // A path that leads out of the client folder is refused, and the error is reported in
        // #FF5555.
        String outside = runAndAwait("/gifserver playlocal @a \"../server_media/start.gif\" 0 center 1.0", "is not inside");
        assertTrue(outside.startsWith("[chat #FF5555] The media ../server_media/start.gif"), outside);
        runAndAwait("/gifserver playlocal Dev nothere.gif 0 center 1.0",
                "The media nothere.gif does not exist in config/AnimatedFrames/client_media.");
    }

    @Test
    void stopEndsTheTargetsMedia() throws Exception {
        run("/gifserver show @a start.gif 0 center 1.0");
        awaitFrame(f -> rgb(f, 213, 120) == RED, "the media");
        runAndAwait("/gifserver stop @a", "Media stopped for 1 players.");
        awaitFrame(f -> rgb(f, 213, 120) == 0, "an empty screen");
        assertFalse(GifRenderer.isActive());
    }

    @Test
    void listNamesServerMediaOrSaysThereIsNone() throws Exception {
        // A .txt file must not be listed as server media.
        Files.write(SERVER_MEDIA.resolve("notes.txt"), new byte[] {1});
        String listed = runAndAwait("/gifserver list", "Available server media: ");
        assertTrue(listed.contains("start.gif") && !listed.contains("notes.txt"), listed);
        // The folder is moved away to reach the "not found" reply, then recreated empty for the
        // "no media" reply. The finally block puts the original folder back.
        Path moved = Files.move(SERVER_MEDIA, SERVER_MEDIA.resolveSibling("server_media.away"));
        try {
            runAndAwait("/gifserver list", "Folder config/AnimatedFrames/server_media/ not found.");
            Files.createDirectory(SERVER_MEDIA);
            runAndAwait("/gifserver list", "No media files found in config/AnimatedFrames/server_media/.");
        } finally {
            Files.delete(SERVER_MEDIA);
            Files.move(moved, SERVER_MEDIA);
        }
    }

    @Test
    void reloadReadsNewMediaIntoTheCache() throws Exception {
        Files.write(SERVER_MEDIA.resolve("late.gif"), gif(8, 8, frame(BLUE, 8, 8, 10)));
        // The file is not in the cache until the reload.
        assertNull(Animatedframes.getCachedMedia("late.gif"));
        runAndAwait("/gifserver reload", "Reloaded AnimatedFrames configs and media cache.");
        // After the reload, the cached entry is also found by the name without its suffix.
        await(() -> Animatedframes.getCachedMedia("late") != null, "late.gif in the cache");
    }

    @Test
    void helpListsTheServerCommands() throws Exception {
        String help = runAndAwait("/gifserver help", "AnimatedFrames Commands (Server):");
        assertTrue(help.contains("/gifserver playlocal <players>"), help);
    }

    @Test
    void gifserverNeedsPermissionLevelTwo() throws Exception {
        // At permission level 0 the command is expected to fail to parse; at level 2 it runs and
        // returns 1.
        CommandSourceStack player = new CommandSourceStack(m -> { }, 0, HOST.server, HOST.player);
        assertThrows(CommandSyntaxException.class, () -> HOST.serverCommands.execute("gifserver help", player));
        CommandSourceStack moderator = new CommandSourceStack(m -> { }, 2, HOST.server, HOST.player);
        assertEquals(1, HOST.serverCommands.execute("gifserver help", moderator));
    }

    @Test
    void suggestionsOfferPlayersMediaAndPositions() throws Exception {
        // The first argument suggests online player names and selectors.
        assertTrue(tab("/gifserver show ").containsAll(List.of("Dev", "@a", "@p", "@r")));
        assertTrue(tab("/gifserver show Dev st").contains("start.gif"));
        assertEquals(POSITIONS, tab("/gifserver show Dev start.gif 1 "));
        assertEquals(POSITIONS, tab("/gifserver playlocal Dev mine.gif 1 "));
    }

    @Test
    void playlocalSuggestsMediaEveryTargetHas() throws Exception {
        // Dev reports a.gif and b.png, Bob reports b.png and c.gif, and Carl reports nothing.
        ServerCommands.updateClientMediaList(HOST.player, List.of("a.gif", "b.png"));
        ServerPlayer bob = otherPlayer("Bob");
        ServerPlayer carl = otherPlayer("Carl");
        try {
            ServerCommands.updateClientMediaList(bob, List.of("b.png", "c.gif"));
            // With @a covering all three, only b.png, the entry common to the two reported lists,
            // is expected. Carl alone yields nothing, and a name that matches no player is
            // expected to yield Dev's list.
            assertEquals(List.of("b.png"), tab("/gifserver playlocal @a "));
            assertEquals(List.of(), tab("/gifserver playlocal Carl "));
            assertEquals(List.of("a.gif", "b.png"), tab("/gifserver playlocal Nobody "));
        } finally {
            HOST.server.m_6846_().m_11314_().removeAll(List.of(bob, carl));
        }
    }
}
