/*
 * Mod entry point that wires event listeners, network and config registration, makes sure the
 * media folders exist, and keeps an in-memory cache of server-side media. Files in
 * config/AnimatedFrames/server_media are read into mediaCache on a background thread whenever the
 * server config loads or reloadConfigsAndMedia runs, and getCachedMedia answers lookups from that
 * map. On each login, a server player is sent a request for its client media list, and the first
 * player since startup also gets a welcome message. On logout, that player's stored list is
 * dropped through ServerCommands.
 */
package org.sellelin.animated_frames;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.PacketDistributor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod("animated_frames")
public class Animatedframes {
    private static final Logger LOGGER = LogManager.getLogger("animated_frames");
    public static final String MOD_ID = "animated_frames";
    /**
     * Keys are plain file names including the extension, for example "intro.gif". cacheMedia
     * clears this map and refills it on its own thread, so a lookup made during a reload can miss.
     * A concurrent map, since reloads and lookups run on different threads.
     */
    public static final Map<String, byte[]> mediaCache = new ConcurrentHashMap<>();
    /**
     * Flipped once by the first login after the mod loads and never reset, so only one player per
     * game process sees the welcome message.
     */
    private static final AtomicBoolean firstPlayerJoined = new AtomicBoolean(false);

    public Animatedframes() {
        MinecraftForge.EVENT_BUS.register(this);
        NetworkHandler.register();
        AFConfig.register();
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::onConfigLoad);
        MinecraftForge.EVENT_BUS.addListener(this::onPlayerLogout);
        createDirectories();
    }

    /**
     * Paths are relative to the working directory. The result of mkdirs is not checked, so a
     * folder that could not be created only shows up later, when listing or reading it.
     */
    private static void createDirectories() {
        File configDir = new File("config/AnimatedFrames");
        if (!configDir.exists()) {
            configDir.mkdirs();
            LOGGER.info("Created base config directory: {}", configDir.getAbsolutePath());
        }
        File serverMediaDir = new File("config/AnimatedFrames/server_media");
        if (!serverMediaDir.exists()) {
            serverMediaDir.mkdirs();
            LOGGER.info("Created server media directory: {}", serverMediaDir.getAbsolutePath());
        }
        File clientMediaDir = new File("config/AnimatedFrames/client_media");
        if (!clientMediaDir.exists()) {
            clientMediaDir.mkdirs();
            LOGGER.info("Created client media directory: {}", clientMediaDir.getAbsolutePath());
        }
    }

    @SubscribeEvent
    public void onConfigLoad(ModConfigEvent.Loading event) {
        // Only the server spec triggers caching; loading the client spec is ignored, so a game
        // that never loads the server spec never fills mediaCache.
        if (event.getConfig().getSpec() == AFConfig.SERVER_SPEC) {
            LOGGER.info("Configuration loaded, initializing server media cache async");
            // A fresh thread keeps file reads off the loading thread; lookups made before it
            // finishes find an empty or partial map.
            new Thread(() -> cacheMedia(new File("config/AnimatedFrames/server_media"))).start();
        }
    }

    /**
     * Empties the map first, then checks each matching file in turn against memory headroom, the
     * size limit and the header. A file that fails a check or throws IOException is logged and
     * skipped without stopping the others.
     */
    public static void cacheMedia(File serverMediaDir) {
        mediaCache.clear();
        if (!serverMediaDir.exists()) {
            serverMediaDir.mkdirs();
            LOGGER.info("Created server media directory: {}", serverMediaDir.getAbsolutePath());
        }
        // The filter is case-sensitive, so "A.GIF" is not picked up; a null result from an
        // unreadable folder is treated like an empty one.
        File[] mediaFiles = serverMediaDir.listFiles((dir, name) -> name.endsWith(".gif") || name.endsWith(".png") || name.endsWith(".mp4"));
        if (mediaFiles == null || mediaFiles.length == 0) {
            LOGGER.info("No media files found in {}", serverMediaDir.getAbsolutePath());
            return;
        }
        for (File mediaFile : mediaFiles) {
            try {
                byte[] mediaData = Files.readAllBytes(mediaFile.toPath());
                int maxSize = AFConfig.MAX_FILE_SIZE_MB.get() * 1024 * 1024;
                // Requests ten times the file size as headroom: a 2 MB file needs about 20 MB.
                // This check runs before the size limit.
                if (!Utils.checkMemoryForGif(mediaData.length * 10L)) {
                    LOGGER.error("Insufficient memory to cache media {}", mediaFile.getName());
                    continue;
                }
                if (mediaData.length > maxSize) {
                    LOGGER.error("Media {} too large for cache: {}MB", mediaFile.getName(), mediaData.length / 1048576.0);
                    continue;
                }
                // Since the filter only admits lowercase endings, this yields "gif", "png" or
                // "mp4".
                String extension = mediaFile.getName().substring(mediaFile.getName().lastIndexOf('.') + 1).toLowerCase();
                if (extension.equals("png")) {
                    // Requires at least 8 bytes and the ASCII letters "PNG" at offsets 1 to 3 of
                    // the signature.
                    if (mediaData.length < 8 || !new String(mediaData, 1, 3).equals("PNG")) {
                        LOGGER.error("File is not a valid PNG: {}", mediaFile.getName());
                        continue;
                    }
                } else if (extension.equals("gif")) {
                    // Accepts only the two standard GIF signatures in the first six bytes.
                    if (mediaData.length < 6 || (!new String(mediaData, 0, 6).startsWith("GIF89a") && !new String(mediaData, 0, 6).startsWith("GIF87a"))) {
                        LOGGER.error("File is not a valid GIF: {}", mediaFile.getName());
                        continue;
                    }
                } else if (extension.equals("mp4")) {
                    // MP4 files are cached without validation
                }
                // Keyed by the bare file name; an entry with the same name is replaced.
                mediaCache.put(mediaFile.getName(), mediaData);
                LOGGER.info("Cached media: {}, size: {} bytes", mediaFile.getName(), mediaData.length);
            } catch (IOException e) {
                LOGGER.error("Error caching media {}: {}", mediaFile.getName(), e.getMessage(), e);
            }
        }
        LOGGER.info("Cached {} media files successfully", mediaCache.size());
    }

    public static byte[] getCachedMedia(String mediaName) {
        if (mediaName == null) return null;
        // Names without a known extension are treated as GIFs: "intro" looks up "intro.gif", while
        // "intro.png" is used as given.
        return mediaCache.get(mediaName.endsWith(".gif") || mediaName.endsWith(".png") || mediaName.endsWith(".mp4") ? mediaName : mediaName + ".gif");
    }

    public static void reloadConfigsAndMedia() {
        LOGGER.info("Reloading AnimatedFrames media cache async");
        // Returns before the reload completes; the log line that follows does not wait for the
        // thread.
        new Thread(() -> cacheMedia(new File("config/AnimatedFrames/server_media"))).start();
        LOGGER.info("Media cache reloaded. Note: Config changes require a server restart or manual file edit.");
    }

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // compareAndSet lets only one login win, even when two logins race.
            if (firstPlayerJoined.compareAndSet(false, true)) {
                MutableComponent message = Component.m_237113_("╔═══════════════════════════════════════════╗\n" +
                                "║ Welcome to AnimatedFrames (Full Version)\n" +
                                "║ Thank you for using the full version.\n" +
                                "║ Warning: Media files of 1MB or more may cause errors.\n" +
                                "║ support & Credits  ")
                        .m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(0xFFFFFF)));
                MutableComponent linkComponent = Component.m_237113_("social.example/mod_author")
                        .m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(0xAA00FF)).m_131162_(true));
                message.m_7220_(linkComponent);
                message.m_7220_(Component.m_237113_("\n╚═══════════════════════════════════════════╝")
                        .m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(0xFFFFFF))));
                player.m_213846_(message);
            }
            // Sent on every login, not only the first.
            NetworkHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new NetworkHandler.RequestClientMediaListPacket());
        }
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Dropping the list on logout means the list request sent at the next login starts
            // from nothing.
            ServerCommands.removeClientMediaList(player.m_20148_());
            LOGGER.info("Removed media list for player {}", player.m_7755_().getString());
        }
    }
}
