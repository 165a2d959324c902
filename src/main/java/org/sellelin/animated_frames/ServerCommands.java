/*
 * Registers a "gifserver" command tree whose subcommands are show, playlocal, stop, list, reload
 * and help, and keeps a map from player UUID to a list of media names that feeds the playlocal
 * name suggestions. In show, media bytes come from Animatedframes' cache or from
 * config/AnimatedFrames/server_media, are size- and header-checked when read from disk, pass a
 * memory check, and are compressed once and cut into chunks. A background thread then sends each
 * target a prep packet, every chunk, and a retry schedule. The playlocal and stop subcommands send
 * one packet per target and never touch the folder. The media-name map is written only through
 * updateClientMediaList and removeClientMediaList and is read only by LOCAL_MEDIA_SUGGESTIONS.
 */
package org.sellelin.animated_frames;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod.EventBusSubscriber(modid = "animated_frames")
public class ServerCommands {
    /**
     * Every log line from the commands and the sending thread uses this logger, including
     * per-chunk info lines and per-player send errors.
     */
    private static final Logger LOGGER = LogManager.getLogger("animated_frames");

    // Lista de mídias cliente por jogador
    private static final Map<UUID, List<String>> clientMediaLists = new ConcurrentHashMap<>();

    /**
     * Replaces, rather than merges, the whole stored list for the player's UUID, so the last call
     * wins. ConcurrentHashMap rejects a null list with a NullPointerException. The list passed in
     * is the one later read by LOCAL_MEDIA_SUGGESTIONS. A stored empty list is treated there the
     * same as no list at all.
     */
    public static void updateClientMediaList(ServerPlayer player, List<String> mediaFiles) {
        clientMediaLists.put(player.m_20148_(), mediaFiles);
        LOGGER.debug("Updated media list for player {}: {}", player.m_7755_().getString(), mediaFiles);
    }

    /**
     * Removing a UUID that has no entry is a no-op, but the info line is logged either way. After
     * removal, that player's target contributes nothing to the playlocal suggestions.
     */
    public static void removeClientMediaList(java.util.UUID playerUUID) {
        clientMediaLists.remove(playerUUID);
        LOGGER.info("Removed media list for player with UUID {}", playerUUID);
    }

    /**
     * Completes the target argument of show, playlocal and stop. It offers the getString text of
     * each player from the source's m_81377_().m_6846_().m_11314_() chain, plus three selectors.
     * These are only suggestions: the argument itself is parsed by the entity argument type, so
     * any valid selector or name is still accepted.
     */
    private static final SuggestionProvider<CommandSourceStack> PLAYER_SUGGESTIONS = (context, builder) -> {
        List<String> suggestions = context.getSource().m_81377_().m_6846_().m_11314_().stream()
                .map(Player::m_7755_)
                .map(Component::getString)
                .collect(Collectors.toList());
        // The selectors are appended after the player strings, so with two players the list holds
        // five entries, and a player whose text equals one of them appears twice.
        suggestions.addAll(Arrays.asList("@a", "@p", "@r"));
        return SharedSuggestionProvider.m_82970_(suggestions, builder);
    };

    /**
     * Reads the media folder again on every suggestion request, so files added or removed show up
     * at once with no reload. Only names ending in .gif, .png or .mp4 are offered, and the match
     * is case-sensitive, so "A.GIF" is left out.
     */
    private static final SuggestionProvider<CommandSourceStack> MEDIA_SUGGESTIONS = (context, builder) -> {
        File configDir = new File("config/AnimatedFrames/server_media");
        if (configDir.exists()) {
            List<String> mediaFiles = Arrays.stream(configDir.listFiles((dir, name) -> name.endsWith(".gif") || name.endsWith(".png") || name.endsWith(".mp4")))
                    .map(File::getName)
                    .collect(Collectors.toList());
            return SharedSuggestionProvider.m_82970_(mediaFiles, builder);
        }
        // With no folder there is nothing to offer, and an empty array still yields a valid, empty
        // suggestion result.
        return SharedSuggestionProvider.m_82967_(new String[0], builder);
    };

    /**
     * Suggests, for playlocal, only media names that every target with a known list has, found by
     * intersecting the lists stored by updateClientMediaList.
     */
    private static final SuggestionProvider<CommandSourceStack> LOCAL_MEDIA_SUGGESTIONS = (context, builder) -> {
        try {
            // Resolving "target" can throw CommandSyntaxException while the typed selector does
            // not yet resolve. That exception goes to the catch below rather than out of the
            // provider.
            Collection<ServerPlayer> targetPlayers = net.minecraft.commands.arguments.EntityArgument.m_91477_(context, "target");
            // A selector matching nobody gives no suggestions at all, not a fallback list.
            if (targetPlayers.isEmpty()) {
                return SharedSuggestionProvider.m_82967_(new String[0], builder);
            }
            // Targets with no entry, or with an empty list, are dropped here so that they cannot
            // force the intersection below to become empty.
            List<List<String>> allMediaLists = targetPlayers.stream()
                    .map(player -> clientMediaLists.getOrDefault(player.m_20148_(), List.of()))
                    .filter(mediaList -> !mediaList.isEmpty())
                    .collect(Collectors.toList());
            // When every target lacks a list, no names are offered.
            if (allMediaLists.isEmpty()) {
                return SharedSuggestionProvider.m_82967_(new String[0], builder);
            }
            // The first list seeds the set, and intersecting it with itself again in the loop
            // changes nothing. For example, [a.gif, b.gif] and [b.gif, c.png] leave {b.gif}, and
            // duplicates inside one list collapse into one entry.
            Set<String> commonMedia = new HashSet<>(allMediaLists.get(0));
            for (List<String> mediaList : allMediaLists) {
                commonMedia.retainAll(new HashSet<>(mediaList));
            }
            return SharedSuggestionProvider.m_82970_(commonMedia, builder);
        } catch (CommandSyntaxException e) {
            // The fallback when target resolution fails: it suggests the executor's own stored
            // list, or nothing when the source is not a ServerPlayer and m_230896_ returns null.
            ServerPlayer executor = context.getSource().m_230896_();
            if (executor != null) {
                List<String> mediaFiles = clientMediaLists.getOrDefault(executor.m_20148_(), List.of());
                return SharedSuggestionProvider.m_82970_(mediaFiles, builder);
            }
            return SharedSuggestionProvider.m_82967_(new String[0], builder);
        }
    };

    /**
     * Builds and registers the whole command tree in one dispatcher.register call. Each subcommand
     * is attached to the gifserver literal, and the requires predicate on that literal,
     * source.m_6761_(2), gates every subcommand at once.
     */
    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        // The dispatcher is taken from the event, so the tree is registered again each time the
        // event fires.
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // The tree nests one argument per .then: target, mediaName, duration, position, size. Only
        // the innermost node has executes, so show and playlocal run only with all five arguments.
        // The duration must be at least 0 and the size between 0.1 and 10.0. Position is a free
        // string(): the five names are only suggestions, and any word or quoted string passes
        // parsing.
        dispatcher.register(Commands.m_82127_("gifserver")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("show")
                        .then(Commands.m_82129_("target", net.minecraft.commands.arguments.EntityArgument.m_91470_())
                                .suggests(PLAYER_SUGGESTIONS)
                                .then(Commands.m_82129_("mediaName", StringArgumentType.string())
                                        .suggests(MEDIA_SUGGESTIONS)
                                        .then(Commands.m_82129_("duration", FloatArgumentType.floatArg(0))
                                                .then(Commands.m_82129_("position", StringArgumentType.string())
                                                        .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(
                                                                Arrays.asList("center", "topleft", "topright", "bottomleft", "bottomright"), builder))
                                                        .then(Commands.m_82129_("size", FloatArgumentType.floatArg(0.1f, 10.0f))
                                                                .executes(context -> {
                                                                    // A CommandSyntaxException from resolving the
                                                                    // targets propagates out of executes and is reported
                                                                    // by the dispatcher. All five arguments are read on
                                                                    // the command thread before any work starts.
                                                                    Collection<ServerPlayer> players = net.minecraft.commands.arguments.EntityArgument.m_91477_(context, "target");
                                                                    String mediaName = StringArgumentType.getString(context, "mediaName");
                                                                    float duration = FloatArgumentType.getFloat(context, "duration");
                                                                    String position = StringArgumentType.getString(context, "position");
                                                                    float size = FloatArgumentType.getFloat(context, "size");

                                                                    // Tenta carregar a mídia do cache
                                                                    byte[] mediaData = Animatedframes.getCachedMedia(mediaName);
                                                                    // Only media missing from the cache goes through the
                                                                    // disk path below. Cached bytes skip the size and
                                                                    // header checks and go straight to the memory check.
                                                                    if (mediaData == null) {
                                                                        // Se não estiver no cache, tenta carregar do disco
                                                                        File configDir = new File("config/AnimatedFrames/server_media");
                                                                        // A name without one of the three case-sensitive
                                                                        // extensions gets ".gif" appended. For example,
                                                                        // "intro" becomes "intro.gif" while "clip.mp4" is
                                                                        // kept. "A.PNG" becomes "A.PNG.gif" and is then
                                                                        // checked as a GIF.
                                                                        File mediaFile = new File(configDir, mediaName.endsWith(".gif") || mediaName.endsWith(".png") || mediaName.endsWith(".mp4") ? mediaName : mediaName + ".gif");
                                                                        // The error names the media as typed, not the
                                                                        // resolved file name, and returns 0 before any bytes
                                                                        // are read.
                                                                        if (!mediaFile.exists()) {
                                                                            Utils.sendErrorMessage(context.getSource(), "The media " + mediaName + " does not exist in config/AnimatedFrames/server_media.", false);
                                                                            return 0;
                                                                        }
                                                                        try {
                                                                            // The whole file is read into memory before the size
                                                                            // limit is checked, so an oversized file is loaded
                                                                            // fully and only then rejected.
                                                                            mediaData = Files.readAllBytes(mediaFile.toPath());
                                                                            // Validate file size
                                                                            int maxSize = AFConfig.MAX_FILE_SIZE_MB.get() * 1024 * 1024;
                                                                            // The limit is in whole megabytes of 1024 × 1024
                                                                            // bytes. With MAX_FILE_SIZE_MB at 10 it is
                                                                            // 10,485,760 bytes, and a file of exactly that size
                                                                            // still passes.
                                                                            if (mediaData.length > maxSize) {
                                                                                Utils.sendErrorMessage(context.getSource(), "The media file " + mediaName + " exceeds the maximum size of " + AFConfig.MAX_FILE_SIZE_MB.get() + "MB", false);
                                                                                return 0;
                                                                            }
                                                                            // Validate file header
                                                                            String extension = mediaFile.getName().substring(mediaFile.getName().lastIndexOf('.') + 1).toLowerCase();
                                                                            if (extension.equals("png")) {
                                                                                // Because the chosen file always ends in one of the
                                                                                // three extensions, the extension here is png, gif
                                                                                // or mp4, and mp4 has no header check. For PNG, at
                                                                                // least 8 bytes are needed, and bytes 1 to 3 must
                                                                                // read "PNG".
                                                                                if (mediaData.length < 8 || !new String(mediaData, 1, 3).equals("PNG")) {
                                                                                    Utils.sendErrorMessage(context.getSource(), "The file " + mediaName + " is not a valid PNG", false);
                                                                                    return 0;
                                                                                }
                                                                            } else if (extension.equals("gif")) {
                                                                                // For GIF, the first six bytes must spell one of the
                                                                                // two signature strings. A file shorter than 6 bytes
                                                                                // is rejected before the String is built.
                                                                                if (mediaData.length < 6 || (!new String(mediaData, 0, 6).startsWith("GIF89a") && !new String(mediaData, 0, 6).startsWith("GIF87a"))) {
                                                                                    Utils.sendErrorMessage(context.getSource(), "The file " + mediaName + " is not a valid GIF", false);
                                                                                    return 0;
                                                                                }
                                                                            }
                                                                        } catch (Exception e) {
                                                                            // Any failure while reading or checking the file,
                                                                            // including the IOException from readAllBytes, is
                                                                            // logged with its stack trace and reported, and the
                                                                            // command returns 0.
                                                                            LOGGER.error("Error reading media {}: {}", mediaName, e.getMessage(), e);
                                                                            Utils.sendErrorMessage(context.getSource(), "Error reading media: " + e.getMessage(), false);
                                                                            return 0;
                                                                        }
                                                                    }

                                                                    // Check memory before compression
                                                                    if (!Utils.checkMemoryForGif(mediaData.length * 3L)) {
                                                                        // The check is handed three times the raw length as
                                                                        // a long, so large files do not overflow int. For
                                                                        // example, a 4 MB file asks about 12 MB. A false
                                                                        // result ends the command with 0 before compression.
                                                                        Utils.sendErrorMessage(context.getSource(), "Insufficient memory on server to process and send media " + mediaName, false);
                                                                        return 0;
                                                                    }

                                                                    // The chunk list is filled once and shared,
                                                                    // read-only, by every player in the sending thread
                                                                    // and by the retry scheduler.
                                                                    List<byte[]> chunks = new ArrayList<>();
                                                                    // It is assigned only inside the try, and the catch
                                                                    // always returns, so it is definitely assigned and
                                                                    // effectively final afterwards. That is what lets
                                                                    // the thread lambda below capture it.
                                                                    int totalChunks;
                                                                    try {
                                                                        // Compress once and split into chunks
                                                                        byte[] compressedData = NetworkHandler.compressData(mediaData);
                                                                        // Chunk count is the compressed length divided by
                                                                        // MAX_PACKET_SIZE (917,504 bytes), rounded up. For
                                                                        // example, 2,500,000 bytes gives ceil(2.72) = 3 chunks,
                                                                        // and the last one holds 664,992 bytes. Empty compressed
                                                                        // data gives 0 chunks, so only the prep packet would
                                                                        // go out.
                                                                        totalChunks = (int) Math.ceil((double) compressedData.length / NetworkHandler.MAX_PACKET_SIZE);
                                                                        // The chunks are stored in index order, so
                                                                        // chunks.get(i) in the sending loop is the i-th
                                                                        // slice of the compressed data.
                                                                        for (int i = 0; i < totalChunks; i++) {
                                                                            // Each start is a multiple of MAX_PACKET_SIZE, so
                                                                            // for chunk 2 it is 2 × MAX_PACKET_SIZE.
                                                                            int start = i * NetworkHandler.MAX_PACKET_SIZE;
                                                                            // Every chunk but the last is exactly MAX_PACKET_SIZE.
                                                                            // The min keeps the last copy inside compressedData, so
                                                                            // the final chunk is only as long as what remains.
                                                                            int length = Math.min(NetworkHandler.MAX_PACKET_SIZE, compressedData.length - start);
                                                                            // Each chunk is a fresh array copied out of
                                                                            // compressedData, so the list does not share storage
                                                                            // with the compressed buffer.
                                                                            byte[] chunk = new byte[length];
                                                                            System.arraycopy(compressedData, start, chunk, 0, length);
                                                                            chunks.add(chunk);
                                                                        }
                                                                    } catch (IOException e) {
                                                                        // Only the compression step can raise this
                                                                        // IOException. Nothing has been sent yet, so no
                                                                        // player gets a partial transfer.
                                                                        LOGGER.error("Error compressing media {}: {}", mediaName, e.getMessage(), e);
                                                                        Utils.sendErrorMessage(context.getSource(), "Error compressing media: " + e.getMessage(), false);
                                                                        return 0;
                                                                    }

                                                                    // Each player gets the prep packet, then every chunk
                                                                    // in index order, then retry tracking. If one player
                                                                    // throws, it is logged and reported to the source,
                                                                    // and the loop moves on to the next player.
                                                                    // The sends run on their own thread, so the chunk
                                                                    // delays do not hold the server thread.
                                                                    new Thread(() -> {
                                                                        // The players collection was resolved when the
                                                                        // command ran, so players who join later are not
                                                                        // included. The same mediaName, totalChunks and
                                                                        // chunks are used for every target.
                                                                        for (ServerPlayer player : players) {
                                                                            try {
                                                                                // Send preparatory packet
                                                                                NetworkHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                                                                                        new NetworkHandler.MediaPrepPacket(mediaName, totalChunks, duration, position, size));

                                                                                // Send chunks with delay (blocking)
                                                                                for (int i = 0; i < totalChunks; i++) {
                                                                                    // Each chunk packet carries its index and the total
                                                                                    // count, alongside the media name, the same total
                                                                                    // that went in the prep packet.
                                                                                    NetworkHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                                                                                            new NetworkHandler.MediaChunkPacket(mediaName, i, chunks.get(i), totalChunks));
                                                                                    // Logs the zero-based index, so the last of 3 chunks
                                                                                    // logs as 2/3.
                                                                                    LOGGER.info("Sent chunk {}/{} for media {} to player {}", i, totalChunks, mediaName, player.m_7755_().getString());
                                                                                    try {
                                                                                        // The delay runs on the sending thread, once after
                                                                                        // every chunk including the last. One command's
                                                                                        // sends therefore take about players × chunks ×
                                                                                        // CHUNK_DELAY_MS. For example, 3 chunks to 4 players
                                                                                        // at 50 ms is 600 ms.
                                                                                        Thread.sleep(AFConfig.CHUNK_DELAY_MS.get());
                                                                                    } catch (InterruptedException e) {
                                                                                        // Catching the exception clears the thread's
                                                                                        // interrupt flag, so the loop goes on with the next
                                                                                        // chunk and later sleeps still wait normally.
                                                                                        LOGGER.warn("Interrupted while delaying chunk send");
                                                                                    }
                                                                                }

                                                                                // Initialize retry tracking and schedule retries
                                                                                NetworkHandler.initializeRetryCount(mediaName, player);
                                                                                // This runs only after every chunk for this player
                                                                                // has been sent and after initializeRetryCount for
                                                                                // the same name and player. It receives the shared
                                                                                // chunk list and total so that retries resend the
                                                                                // same slices.
                                                                                NetworkHandler.scheduleMediaRetry(player, mediaName, totalChunks, chunks);
                                                                            } catch (Exception e) {
                                                                                // A failure for one player does not stop the others.
                                                                                // The error is logged and sent to the command source
                                                                                // from this background thread.
                                                                                LOGGER.error("Error sending media {} to player {}: {}", mediaName, player.m_7755_().getString(), e.getMessage(), e);
                                                                                Utils.sendErrorMessage(context.getSource(), "Error sending media to " + player.m_7755_().getString() + ": " + e.getMessage(), false);
                                                                            }
                                                                        }
                                                                        // Sent once, after all players have been handled. It
                                                                        // counts every resolved target, including those
                                                                        // whose send threw, so the number is how many were
                                                                        // attempted.
                                                                        context.getSource().m_288197_(() -> Component.m_237113_("Sent media to " + players.size() + " players.")
                                                                                .m_6270_(net.minecraft.network.chat.Style.f_131099_.m_131148_(net.minecraft.network.chat.TextColor.m_131266_(0x55FF55))), false);
                                                                    }).start();
                                                                    // Returns success as soon as the thread is started,
                                                                    // before any packet is sent. Send failures are
                                                                    // reported only later, through the messages above.
                                                                    return 1;
                                                                })
                                                        ))))))
                        .then(Commands.m_82127_("playlocal")
                                .then(Commands.m_82129_("target", net.minecraft.commands.arguments.EntityArgument.m_91470_())
                                        .suggests(PLAYER_SUGGESTIONS)
                                        .then(Commands.m_82129_("mediaName", StringArgumentType.string())
                                                .suggests(LOCAL_MEDIA_SUGGESTIONS)
                                                .then(Commands.m_82129_("duration", FloatArgumentType.floatArg(0))
                                                        .then(Commands.m_82129_("position", StringArgumentType.string())
                                                                .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(
                                                                        Arrays.asList("center", "topleft", "topright", "bottomleft", "bottomright"), builder))
                                                                .then(Commands.m_82129_("size", FloatArgumentType.floatArg(0.1f, 10.0f))
                                                                        .executes(context -> {
                                                                            // The same five arguments as show, but no file,
                                                                            // cache or memory work happens: only the name and
                                                                            // display settings are sent.
                                                                            Collection<ServerPlayer> players = net.minecraft.commands.arguments.EntityArgument.m_91477_(context, "target");
                                                                            String mediaName = StringArgumentType.getString(context, "mediaName");
                                                                            float duration = FloatArgumentType.getFloat(context, "duration");
                                                                            String position = StringArgumentType.getString(context, "position");
                                                                            float size = FloatArgumentType.getFloat(context, "size");

                                                                            // Each target gets one PlayLocalMediaPacket with the
                                                                            // name as typed. The server does not check the name
                                                                            // against clientMediaLists, which only shapes the
                                                                            // suggestions.
                                                                            for (ServerPlayer player : players) {
                                                                                NetworkHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                                                                                        new NetworkHandler.PlayLocalMediaPacket(mediaName, duration, position, size));
                                                                            }

                                                                            // The success line counts all resolved targets and
                                                                            // echoes the media name. It is sent on the command
                                                                            // thread because nothing is deferred here.
                                                                            context.getSource().m_288197_(() -> Component.m_237113_("Instructed " + players.size() + " players to play local media: " + mediaName)
                                                                                    .m_6270_(net.minecraft.network.chat.Style.f_131099_.m_131148_(net.minecraft.network.chat.TextColor.m_131266_(0x55FF55))), false);
                                                                            // Success is returned after every packet has been
                                                                            // handed to the network channel, with no per-player
                                                                            // error handling around the sends.
                                                                            return 1;
                                                                        })
                                                                ))))))
                        .then(Commands.m_82127_("stop")
                                .then(Commands.m_82129_("target", net.minecraft.commands.arguments.EntityArgument.m_91470_())
                                        .suggests(PLAYER_SUGGESTIONS)
                                        .executes(context -> {
                                            // Stop needs only the target. The packet carries no
                                            // media name, so the same stop is sent no matter what
                                            // each player is showing.
                                            Collection<ServerPlayer> players = net.minecraft.commands.arguments.EntityArgument.m_91477_(context, "target");
                                            for (ServerPlayer player : players) {
                                                // Each target is sent its own new StopMediaPacket.
                                                NetworkHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                                                        new NetworkHandler.StopMediaPacket());
                                            }
                                            // The count is the number of resolved targets, not the
                                            // number of players that had media showing.
                                            context.getSource().m_288197_(() -> Component.m_237113_("Media stopped for " + players.size() + " players.")
                                                    .m_6270_(net.minecraft.network.chat.Style.f_131099_.m_131148_(net.minecraft.network.chat.TextColor.m_131266_(0x55FF55))), false);
                                            return 1;
                                        })))
                        .then(Commands.m_82127_("list")
                                .executes(context -> {
                                    // Lists the same folder and the same case-sensitive suffixes
                                    // as MEDIA_SUGGESTIONS, so the list matches what show would
                                    // suggest.
                                    File configDir = new File("config/AnimatedFrames/server_media");
                                    if (configDir.exists()) {
                                        // Here the folder is read with a name filter and returns
                                        // only bare names, joined with ", " in the order the
                                        // filesystem returns them.
                                        String[] mediaFiles = configDir.list((dir, name) -> name.endsWith(".gif") || name.endsWith(".png") || name.endsWith(".mp4"));
                                        // A null result and an empty folder are handled alike,
                                        // with the no-media error.
                                        if (mediaFiles != null && mediaFiles.length > 0) {
                                            context.getSource().m_288197_(() -> Component.m_237113_("Available server media: " + String.join(", ", mediaFiles))
                                                    .m_6270_(net.minecraft.network.chat.Style.f_131099_.m_131148_(net.minecraft.network.chat.TextColor.m_131266_(0x55FF55))), false);
                                        } else {
                                            Utils.sendErrorMessage(context.getSource(), "No media files found in config/AnimatedFrames/server_media/.", false);
                                        }
                                    } else {
                                        Utils.sendErrorMessage(context.getSource(), "Folder config/AnimatedFrames/server_media/ not found.", false);
                                    }
                                    // Returns 1 on every branch, including the two error branches,
                                    // so only the message tells the outcome apart.
                                    return 1;
                                }))
                        .then(Commands.m_82127_("reload")
                                .executes(context -> {
                                    // All reload work happens inside
                                    // Animatedframes.reloadConfigsAndMedia, and the confirmation
                                    // is sent only after that call returns.
                                    Animatedframes.reloadConfigsAndMedia();
                                    context.getSource().m_288197_(() -> Component.m_237113_("Reloaded AnimatedFrames configs and media cache.")
                                            .m_6270_(net.minecraft.network.chat.Style.f_131099_.m_131148_(net.minecraft.network.chat.TextColor.m_131266_(0x55FF55))), false);
                                    return 1;
                                }))
                        .then(Commands.m_82127_("help")
                                .executes(context -> {
                                    // Builds one component by chaining m_7220_ calls. Each line
                                    // carries its own colour: 0x55FF55 for the title, 0xFFFFFF for
                                    // command lines and rules, and 0xAAAAAA for examples and
                                    // notes. Each line ends with "\n" except the closing rule.
                                    MutableComponent message = Component.m_237113_("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n")
                                            .m_6270_(net.minecraft.network.chat.Style.f_131099_.m_131148_(net.minecraft.network.chat.TextColor.m_131266_(0xFFFFFF)))
                                            .m_7220_(Component.m_237113_("AnimatedFrames Commands (Server):\n")
                                                    .m_6270_(net.minecraft.network.chat.Style.f_131099_.m_131148_(net.minecraft.network.chat.TextColor.m_131266_(0x55FF55))))
                                            .m_7220_(Component.m_237113_("/gifserver show <players> <media> <duration> <position> <size> - Displays a server-hosted GIF, PNG, or MP4 to players.\n")
                                                    .m_6270_(net.minecraft.network.chat.Style.f_131099_.m_131148_(net.minecraft.network.chat.TextColor.m_131266_(0xFFFFFF))))
                                            .m_7220_(Component.m_237113_("  Example: /gifserver show @a example.gif 10 center 1.0\n")
                                                    .m_6270_(net.minecraft.network.chat.Style.f_131099_.m_131148_(net.minecraft.network.chat.TextColor.m_131266_(0xAAAAAA))))
                                            .m_7220_(Component.m_237113_("  Place media in config/AnimatedFrames/server_media/ folder (.gif, .png, or .mp4).\n")
                                                    .m_6270_(net.minecraft.network.chat.Style.f_131099_.m_131148_(net.minecraft.network.chat.TextColor.m_131266_(0xAAAAAA))))
                                            .m_7220_(Component.m_237113_("/gifserver playlocal <players> <media> <duration> <position> <size> - Instructs players to play local media.\n")
                                                    .m_6270_(net.minecraft.network.chat.Style.f_131099_.m_131148_(net.minecraft.network.chat.TextColor.m_131266_(0xFFFFFF))))
                                            .m_7220_(Component.m_237113_("  Example: /gifserver playlocal @a example.gif 10 center 1.0\n")
                                                    .m_6270_(net.minecraft.network.chat.Style.f_131099_.m_131148_(net.minecraft.network.chat.TextColor.m_131266_(0xAAAAAA))))
                                            .m_7220_(Component.m_237113_("/gifserver stop <players> - Stops the media for players.\n")
                                                    .m_6270_(net.minecraft.network.chat.Style.f_131099_.m_131148_(net.minecraft.network.chat.TextColor.m_131266_(0xFFFFFF))))
                                            .m_7220_(Component.m_237113_("/gifserver list - Lists available server media.\n")
                                                    .m_6270_(net.minecraft.network.chat.Style.f_131099_.m_131148_(net.minecraft.network.chat.TextColor.m_131266_(0xFFFFFF))))
                                            .m_7220_(Component.m_237113_("/gifserver reload - Reloads configs and media cache.\n")
                                                    .m_6270_(net.minecraft.network.chat.Style.f_131099_.m_131148_(net.minecraft.network.chat.TextColor.m_131266_(0xFFFFFF))))
                                            .m_7220_(Component.m_237113_("/gifserver help - Shows this help.\n")
                                                    .m_6270_(net.minecraft.network.chat.Style.f_131099_.m_131148_(net.minecraft.network.chat.TextColor.m_131266_(0xFFFFFF))))
                                            .m_7220_(Component.m_237113_("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
                                                    .m_6270_(net.minecraft.network.chat.Style.f_131099_.m_131148_(net.minecraft.network.chat.TextColor.m_131266_(0xFFFFFF))));
                                    // The finished component is captured once, and the supplier
                                    // returns that same instance each time it is called.
                                    context.getSource().m_288197_(() -> message, false);
                                    // The help text is static, so this branch always succeeds and
                                    // never touches the media folder or the player map.
                                    return 1;
                                })));
    }
}
