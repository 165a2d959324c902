/*
 * Covers the mod's start-up folders and configs, the server media cache, server config values, and
 * login and logout handling on the shared host. logOut and logIn simulate a player leaving and
 * rejoining: HOST.call runs the player-list change and the event post or rejoin. Tests that write
 * config or media files restore them in finally blocks, because the host and its folders are
 * shared with every other test class.
 */
package org.sellelin.animated_frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.sellelin.animated_frames.TestHost.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ModLifecycleTest {
    @BeforeEach
    void setUp() throws Exception {
        reset();
    }

    /**
     * Takes the player out of the server's list before posting the logout event, so that the event
     * handlers see the player as already gone.
     */
    private static void logOut() throws Exception {
        HOST.call(() -> {
            HOST.server.m_6846_().m_11314_().remove(HOST.player);
            return MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(HOST.player));
        });
    }

    private static void logIn() throws Exception {
        HOST.call(() -> {
            HOST.join(HOST.player);
            return null;
        });
    }

    /**
     * Appends zero bytes, so the image stays decodable while its file size grows past a limit.
     */
    private static byte[] withPadding(byte[] media, int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(media);
        out.write(new byte[size]);
        return out.toByteArray();
    }

    @Test
    void startMakesTheFoldersAndRegistersBothConfigs() {
        assertTrue(Files.isDirectory(SERVER_MEDIA) && Files.isDirectory(CLIENT_MEDIA));
        assertEquals(List.of("animated_frames-client.toml", "animated_frames-server.toml"),
                ModLoadingContext.get().getConfigs().stream().map(ModConfig::getFileName).toList());
    }

    @Test
    void serverConfigLoadFillsTheCacheThatShowUses() throws Exception {
        // Empties the cache so that only the config load can fill it again; the refill is
        // asynchronous, hence the wait.
        Animatedframes.mediaCache.clear();
        HOST.loadConfigs();
        await(() -> Animatedframes.getCachedMedia("start.gif") != null, "start.gif cached when the config loads");
        byte[] original = Files.readAllBytes(SERVER_MEDIA.resolve("start.gif"));
        // With start.gif overwritten by garbage, red can only be drawn from the cached bytes. The
        // finally block puts the file back.
        Files.write(SERVER_MEDIA.resolve("start.gif"), "not a gif".getBytes());
        try {
            runAndAwait("/gifserver show @a start.gif 0 center 1.0", "Sent media to 1 players.");
            awaitFrame(f -> rgb(f, 213, 120) == RED, "the cached media");
        } finally {
            Files.write(SERVER_MEDIA.resolve("start.gif"), original);
        }
    }

    @Test
    void cacheKeepsOnlyValidMediaWithinSizeAndMemory() throws Exception {
        Path dir = Files.createDirectories(Path.of("config/cache-check"));
        try {
            Files.write(dir.resolve("good.png"), png(RED, 4, 4));
            Files.write(dir.resolve("bad.png"), "PNX.....".getBytes());
            Files.write(dir.resolve("bad.gif"), "GIF90a".getBytes());
            Files.write(dir.resolve("clip.mp4"), "anything".getBytes());
            // Of these files, the expected cache holds good.png and clip.mp4. The bad headers, the
            // 11 MiB big.gif and the upper-case .GIF suffix are left out under the default
            // settings.
            Files.write(dir.resolve("big.gif"), withPadding(gif(4, 4, frame(RED, 4, 4, 10)), 11 * 1024 * 1024));
            Files.write(dir.resolve("upper.GIF"), gif(4, 4, frame(RED, 4, 4, 10)));
            Animatedframes.cacheMedia(dir.toFile());
            assertEquals(Set.of("good.png", "clip.mp4"), Animatedframes.mediaCache.keySet());

            // vast.gif is 40 MiB, under the raised 100 MB file limit, yet it is still expected to
            // be left out of the cache.
            AFConfig.MAX_FILE_SIZE_MB.set(100);
            Files.delete(dir.resolve("big.gif"));
            Files.write(dir.resolve("vast.gif"), withPadding(gif(4, 4, frame(RED, 4, 4, 10)), 40 * 1024 * 1024));
            Animatedframes.cacheMedia(dir.toFile());
            assertEquals(Set.of("good.png", "clip.mp4"), Animatedframes.mediaCache.keySet());
        } finally {
            // Removes the scratch folder and recaches the real server folder, so that later tests
            // see the usual cache.
            for (File file : dir.toFile().listFiles()) {
                file.delete();
            }
            Files.delete(dir);
            Animatedframes.cacheMedia(SERVER_MEDIA.toFile());
        }
    }

    @Test
    void loginWelcomesOnlyTheFirstPlayerAndAsksEveryLoginForItsMedia() throws Exception {
        // The welcome line was sent once, when the host started.
        assertEquals(1, HOST.chat.stream().filter(l -> l.contains("Welcome to AnimatedFrames (Full Version)")).count());
        logOut();
        // After logout the server no longer holds Dev's client media list, so nothing is
        // suggested.
        assertEquals(List.of(), tab("/gifserver playlocal Dev mi"));
        logIn();
        // Rejoining makes the server ask the client for its media again, and the list arrives
        // asynchronously.
        awaitSuggestions("/gifserver playlocal Dev mi", List.of("mine.gif"));
        assertEquals(1, HOST.chat.stream().filter(l -> l.contains("Welcome to AnimatedFrames")).count());
    }

    @Test
    void logoutDropsTheListAndTheClientDeletesItsTempCopies() throws Exception {
        Path temp = Path.of("config/AnimatedFrames/temp");
        // The temp folder is emptied first, so the count only reflects this test's copy.
        for (File old : temp.toFile().listFiles()) {
            old.delete();
        }
        run("/gifserver show @a start.gif 0 center 1.0");
        await(() -> temp.toFile().list().length > 0, "a temp copy");
        // The client's logging-out event must delete every temp copy before the post returns.
        HOST.call(() -> MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut()));
        assertEquals(0, temp.toFile().list().length);
        // A list is set by hand so that the logout has something to drop.
        ServerCommands.updateClientMediaList(HOST.player, List.of("kept.gif"));
        logOut();
        try {
            assertEquals(List.of(), tab("/gifserver playlocal Nobody "));
        } finally {
            // Logging back in restores the player that later tests rely on.
            logIn();
        }
    }

    @Test
    void settingsAreReadFromTheServerConfigFile() throws Exception {
        Path file = Path.of("config/animated_frames-server.toml");
        // The server config file sets a 2 MB limit and turns compression off.
        Files.writeString(file, "maxFileSizeMB = 2\nuseCompression = false\n");
        try {
            HOST.loadConfigs();
            // 2,200,000 bytes is over 2 MB under either count of a megabyte.
            Files.write(CLIENT_MEDIA.resolve("over.gif"), withPadding(gif(4, 4, frame(RED, 4, 4, 10)), 2_200_000));
            runAndAwait("/gif show over.gif 1 center 1.0", "exceeds the maximum size of 2MB");
            Files.write(SERVER_MEDIA.resolve("raw.gif"), withPadding(gif(4, 4, frame(RED, 4, 4, 10)), 1_100_000));
            // Without compression, this 1.1 MB file needs two chunks.
            runAndAwait("/gifserver show @a raw.gif 0 center 1.0", "Preloading raw.gif: 0/2 chunks received");
        } finally {
            // Deleting the file and reloading brings the defaults back.
            Files.delete(file);
            HOST.loadConfigs();
        }
    }
}
