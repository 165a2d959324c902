/*
 * Streams media from the server to one player at a time and carries the playback, stop and
 * local-file messages over one Forge SimpleChannel. sendMediaPacket optionally gzips the bytes,
 * splits them into chunks of at most MAX_PACKET_SIZE, sends a MediaPrepPacket and then every
 * MediaChunkPacket, and hands the chunk list to a background retry task. ChunkConfirmPacket
 * messages that reach the server add chunk indices to receivedChunks under a "media name:player"
 * key. The retry task reads that map every few seconds and resends only the indices still missing,
 * until all are confirmed or the configured retry limit ends the chain. register has to run on
 * both sides in the same order, because the call order fixes each message's wire id.
 */
package org.sellelin.animated_frames;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetworkHandler {
    private static final Logger LOGGER = LogManager.getLogger("animated_frames");
    /**
     * Both acceptance predicates pass only an exact "1", so the other side has to report this same
     * version string.
     */
    private static final String PROTOCOL_VERSION = "1";
    public static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("animated_frames", "main"),
            () -> PROTOCOL_VERSION,
            version -> PROTOCOL_VERSION.equals(version),
            version -> PROTOCOL_VERSION.equals(version)
    );
    // 896 KiB: a chunk with its name (up to 32767 chars) and headers stays under the game's
    // 1 MiB (1048576 bytes) limit for a packet to the client.
    public static final int MAX_PACKET_SIZE = 917504;
    protected static final Map<String, List<byte[]>> chunkBuffer = new ConcurrentHashMap<>();
    protected static final Map<String, Integer> expectedChunks = new ConcurrentHashMap<>();
    /**
     * Holds the chunk indices confirmed for each "mediaName:" plus the player's m_20148_() string.
     * ChunkConfirmPacket writes it on the server thread and the retry thread reads it. Indices are
     * never stored twice, so size() counts distinct chunks.
     */
    protected static final Map<String, List<Integer>> receivedChunks = new ConcurrentHashMap<>();
    /**
     * Counts the resend rounds already run for each transfer key. initializeRetryCount sets it
     * back to 0 whenever sendMediaPacket sends that media to that player again.
     */
    private static final Map<String, Integer> retryCounts = new ConcurrentHashMap<>();
    /**
     * A single thread, so the retry rounds of all transfers run one after another and never on the
     * server thread.
     */
    private static final ScheduledExecutorService RETRY_EXECUTOR = Executors.newScheduledThreadPool(1);
    /**
     * The wait before the first check after a send, and again between rounds.
     */
    private static final long RETRY_DELAY_SEC = 3;

    /**
     * Ids are handed out 0 to 7 in call order (MediaPrepPacket is 0, RequestClientMediaListPacket
     * is 7), so adding or moving a registration changes the ids on both ends. ChunkConfirmPacket
     * and ClientMediaListPacket run only when received on the server. The other six run only on
     * the client. A packet that arrives on the wrong side is still marked handled, so it is
     * dropped without effect.
     */
    public static void register() {
        int id = 0;
        INSTANCE.registerMessage(id++, MediaPrepPacket.class,
                MediaPrepPacket::encode, MediaPrepPacket::decode,
                (msg, ctx) -> {
                    if (ctx.get().getDirection().getReceptionSide().isClient()) msg.handle(ctx);
                    ctx.get().setPacketHandled(true);
                });
        INSTANCE.registerMessage(id++, MediaChunkPacket.class,
                MediaChunkPacket::encode, MediaChunkPacket::decode,
                (msg, ctx) -> {
                    if (ctx.get().getDirection().getReceptionSide().isClient()) msg.handle(ctx);
                    ctx.get().setPacketHandled(true);
                });
        INSTANCE.registerMessage(id++, SyncMediaPacket.class,
                SyncMediaPacket::encode, SyncMediaPacket::decode,
                (msg, ctx) -> {
                    if (ctx.get().getDirection().getReceptionSide().isClient()) msg.handle(ctx);
                    ctx.get().setPacketHandled(true);
                });
        INSTANCE.registerMessage(id++, StopMediaPacket.class,
                StopMediaPacket::encode, StopMediaPacket::decode,
                (msg, ctx) -> {
                    if (ctx.get().getDirection().getReceptionSide().isClient()) msg.handle(ctx);
                    ctx.get().setPacketHandled(true);
                });
        INSTANCE.registerMessage(id++, ChunkConfirmPacket.class,
                ChunkConfirmPacket::encode, ChunkConfirmPacket::decode,
                (msg, ctx) -> {
                    if (ctx.get().getDirection().getReceptionSide().isServer()) msg.handle(ctx);
                    ctx.get().setPacketHandled(true);
                });
        INSTANCE.registerMessage(id++, PlayLocalMediaPacket.class,
                PlayLocalMediaPacket::encode, PlayLocalMediaPacket::decode,
                (msg, ctx) -> {
                    if (ctx.get().getDirection().getReceptionSide().isClient()) msg.handle(ctx);
                    ctx.get().setPacketHandled(true);
                });
        INSTANCE.registerMessage(id++, ClientMediaListPacket.class,
                ClientMediaListPacket::encode, ClientMediaListPacket::decode,
                (msg, ctx) -> {
                    if (ctx.get().getDirection().getReceptionSide().isServer()) msg.handle(ctx);
                    ctx.get().setPacketHandled(true);
                });
        INSTANCE.registerMessage(id++, RequestClientMediaListPacket.class,
                RequestClientMediaListPacket::encode, RequestClientMediaListPacket::decode,
                (msg, ctx) -> {
                    if (ctx.get().getDirection().getReceptionSide().isClient()) msg.handle(ctx);
                    ctx.get().setPacketHandled(true);
                });
    }

    public static void initializeRetryCount(String mediaName, ServerPlayer player) {
        // The key format must match scheduleRetry and ChunkConfirmPacket exactly, or the count and
        // the confirmations would belong to different entries.
        String key = mediaName + ":" + player.m_20148_().toString();
        retryCounts.put(key, 0);
    }

    public static void scheduleMediaRetry(ServerPlayer player, String mediaName, int totalChunks, List<byte[]> chunks) {
        scheduleRetry(player, mediaName, totalChunks, chunks);
    }

    /**
     * Each run has three outcomes. If the limit is used up and chunks are still missing, it logs,
     * reports and stops. If chunks are missing, it resends them, raises the count and schedules
     * itself again. If every chunk is confirmed, it does nothing, which ends the chain. Example
     * with RETRY_LIMIT 3 and 4 chunks, of which only 0 and 2 are ever confirmed: chunks 1 and 3
     * are resent at 3, 6 and 9 seconds (count 1, 2, 3), and the run at 12 seconds stops with an
     * error.
     */
    private static void scheduleRetry(ServerPlayer player, String mediaName, int totalChunks, List<byte[]> chunks) {
        String key = mediaName + ":" + player.m_20148_().toString();
        RETRY_EXECUTOR.schedule(() -> {
            int currentRetry = retryCounts.getOrDefault(key, 0);
            List<Integer> received = receivedChunks.get(key);
            // The limit is checked before resending, so no extra round is sent once the budget is
            // spent. A finished transfer skips both branches whatever its count is.
            if (currentRetry >= AFConfig.RETRY_LIMIT.get() && (received == null || received.size() < totalChunks)) {
                LOGGER.error("Max retries reached for media {} to player {} ({}/{})", mediaName, player.m_7755_().getString(), currentRetry, AFConfig.RETRY_LIMIT.get());
                Utils.sendErrorMessage(null, "Failed to receive all media chunks for " + mediaName + " after max retries.", true);
                return;
            }
            if (received == null || received.size() < totalChunks) {
                LOGGER.info("Retrying missing chunks for media {}, received: {}/{} (retry {}) to player {}", mediaName, received != null ? received.size() : 0, totalChunks, currentRetry + 1, player.m_7755_().getString());
                for (int i = 0; i < totalChunks; i++) {
                    // A null list means no chunk was confirmed at all, so every index is resent.
                    if (received == null || !received.contains(i)) {
                        LOGGER.info("Resending chunk {} for media {} to player {}", i, mediaName, player.m_7755_().getString());
                        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                                new MediaChunkPacket(mediaName, i, chunks.get(i), totalChunks));
                    }
                }
                // The count is stored before rescheduling so that the next run sees the raised
                // value.
                retryCounts.put(key, currentRetry + 1);
                scheduleRetry(player, mediaName, totalChunks, chunks);
            }
        }, RETRY_DELAY_SEC, TimeUnit.SECONDS);
    }

    /**
     * Announces a transfer before any chunk arrives: media name, chunk count, duration, a position
     * string and a scale. GifRenderer.prepare receives them unchanged.
     */
    public static class MediaPrepPacket {
        private final String mediaName;
        private final int totalChunks;
        private final float duration;
        private final String position;
        private final float scale;

        public MediaPrepPacket(String mediaName, int totalChunks, float duration, String position, float scale) {
            this.mediaName = mediaName;
            this.totalChunks = totalChunks;
            this.duration = duration;
            this.position = position;
            this.scale = scale;
        }

        public void encode(FriendlyByteBuf buf) {
            // Strings use m_130072_ with a 32767 limit and are read back by m_130136_ with the
            // same limit. The field order here must match decode.
            buf.m_130072_(mediaName, 32767);
            buf.writeInt(totalChunks);
            buf.writeFloat(duration);
            buf.m_130072_(position, 32767);
            buf.writeFloat(scale);
        }

        public static MediaPrepPacket decode(FriendlyByteBuf buf) {
            // Java evaluates arguments left to right, so the reads happen in encode order: name,
            // count, duration, position, scale.
            return new MediaPrepPacket(
                    buf.m_130136_(32767),
                    buf.readInt(),
                    buf.readFloat(),
                    buf.m_130136_(32767),
                    buf.readFloat()
            );
        }

        @OnlyIn(Dist.CLIENT)
        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // enqueueWork moves the call off the network thread onto the client's main thread.
            context.enqueueWork(() -> GifRenderer.prepare(mediaName, totalChunks, duration, position, scale));
            context.setPacketHandled(true);
        }
    }

    /**
     * Carries one slice of the possibly compressed media. totalChunks is repeated in every chunk,
     * so the receiver gets the count with each slice and not only from the prep packet.
     */
    public static class MediaChunkPacket {
        private final String mediaName;
        private final int chunkIndex;
        private final byte[] chunkData;
        private final int totalChunks;

        public MediaChunkPacket(String mediaName, int chunkIndex, byte[] chunkData, int totalChunks) {
            this.mediaName = mediaName;
            this.chunkIndex = chunkIndex;
            this.chunkData = chunkData;
            this.totalChunks = totalChunks;
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130072_(mediaName, 32767);
            buf.writeInt(chunkIndex);
            // The byte array goes through m_130087_ and is read back by m_130052_ in decode. Its
            // place between the two ints must stay the same on both sides.
            buf.m_130087_(chunkData);
            buf.writeInt(totalChunks);
        }

        public static MediaChunkPacket decode(FriendlyByteBuf buf) {
            return new MediaChunkPacket(
                    buf.m_130136_(32767),
                    buf.readInt(),
                    buf.m_130052_(),
                    buf.readInt()
            );
        }

        @OnlyIn(Dist.CLIENT)
        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // A checked IOException from addChunk cannot leave this Runnable, so it is logged here
            // and the chunk is dropped. Any later retry can send it again.
            context.enqueueWork(() -> {
                try {
                    GifRenderer.addChunk(mediaName, chunkIndex, chunkData, totalChunks);
                } catch (IOException e) {
                    LOGGER.error("Error handling chunk {} for media {}: {}", chunkIndex, mediaName, e.getMessage(), e);
                }
            });
            context.setPacketHandled(true);
        }
    }

    public static class SyncMediaPacket {
        private final String mediaName;
        private final int frame;
        private final long serverTime;

        public SyncMediaPacket(String mediaName, int frame, long serverTime) {
            this.mediaName = mediaName;
            this.frame = frame;
            this.serverTime = serverTime;
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130072_(mediaName, 32767);
            buf.writeInt(frame);
            buf.writeLong(serverTime);
        }

        public static SyncMediaPacket decode(FriendlyByteBuf buf) {
            return new SyncMediaPacket(
                    buf.m_130136_(32767),
                    buf.readInt(),
                    buf.readLong()
            );
        }

        /**
         * Passes the frame and the server's time to GifRenderer.sync on the client's main thread,
         * without changing them.
         */
        @OnlyIn(Dist.CLIENT)
        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> GifRenderer.sync(mediaName, frame, serverTime));
            context.setPacketHandled(true);
        }
    }

    /**
     * Has no payload: the registered id alone tells the client to call GifRenderer.stop.
     */
    public static class StopMediaPacket {
        public void encode(FriendlyByteBuf buf) {}
        public static StopMediaPacket decode(FriendlyByteBuf buf) {
            return new StopMediaPacket();
        }

        @OnlyIn(Dist.CLIENT)
        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(GifRenderer::stop);
            context.setPacketHandled(true);
        }
    }

    public static class ChunkConfirmPacket {
        private final String mediaName;
        private final int chunkIndex;

        public ChunkConfirmPacket(String mediaName, int chunkIndex) {
            this.mediaName = mediaName;
            this.chunkIndex = chunkIndex;
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130072_(mediaName, 32767);
            buf.writeInt(chunkIndex);
        }

        public static ChunkConfirmPacket decode(FriendlyByteBuf buf) {
            return new ChunkConfirmPacket(
                    buf.m_130136_(32767),
                    buf.readInt()
            );
        }

        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null) {
                    // Keyed per player like retryCounts, and read by the retry thread.
                    List<Integer> received = receivedChunks.computeIfAbsent(mediaName + ":" + player.m_20148_().toString(), k -> new CopyOnWriteArrayList<>());
                    // Duplicates are skipped so received.size() stays equal to the number of
                    // distinct indices. scheduleRetry compares that number with totalChunks to
                    // decide whether chunks are missing.
                    if (!received.contains(chunkIndex)) {
                        received.add(chunkIndex);
                        LOGGER.info("Confirmed chunk {} for media {} from player {}", chunkIndex, mediaName, player.m_7755_().getString());
                    }
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Tells the client to play a file from its own client_media folder, so no media bytes cross
     * the network.
     */
    public static class PlayLocalMediaPacket {
        private final String mediaName;
        private final float duration;
        private final String position;
        private final float scale;

        public PlayLocalMediaPacket(String mediaName, float duration, String position, float scale) {
            this.mediaName = mediaName;
            this.duration = duration;
            this.position = position;
            this.scale = scale;
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130072_(mediaName, 32767);
            buf.writeFloat(duration);
            buf.m_130072_(position, 32767);
            buf.writeFloat(scale);
        }

        public static PlayLocalMediaPacket decode(FriendlyByteBuf buf) {
            return new PlayLocalMediaPacket(
                    buf.m_130136_(32767),
                    buf.readFloat(),
                    buf.m_130136_(32767),
                    buf.readFloat()
            );
        }

        @OnlyIn(Dist.CLIENT)
        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                // Playback is stopped first, so the old media ends even when the checks below
                // reject the new one.
                GifRenderer.stop();
                File configDir = new File("config/AnimatedFrames/client_media");
                // A name ending in .gif or .png is kept as it is. Any other name gets .gif
                // appended, e.g. "intro" becomes intro.gif.
                File mediaFile = new File(configDir, mediaName.endsWith(".gif") || mediaName.endsWith(".png") ? mediaName : mediaName + ".gif");
                // Both paths are made absolute and normalized so that "." and ".." segments are
                // resolved before comparing. Path.startsWith compares whole name elements, so a
                // sibling folder such as client_media2 does not match the base.
                java.nio.file.Path basePath = configDir.toPath().toAbsolutePath().normalize();
                java.nio.file.Path mediaPath = mediaFile.toPath().toAbsolutePath().normalize();
                // A name such as "../x.gif" normalizes to a path outside the folder and is
                // refused. A path equal to the folder itself is refused as well.
                if (!mediaPath.startsWith(basePath) || mediaPath.equals(basePath)) {
                    LOGGER.error("Local media {} is not inside config/AnimatedFrames/client_media", mediaName);
                    Utils.sendErrorMessage(null, "The media " + mediaName + " is not inside config/AnimatedFrames/client_media.", true);
                    return;
                }
                if (!mediaFile.exists()) {
                    LOGGER.error("Local media {} does not exist in config/AnimatedFrames/client_media", mediaName);
                    Utils.sendErrorMessage(null, "The media " + mediaName + " does not exist in config/AnimatedFrames/client_media.", true);
                    return;
                }
                try {
                    // Read once so unreadable files are reported before playback starts
                    Files.readAllBytes(mediaFile.toPath());
                    GifRenderer.startLocal(mediaName, duration, position, scale);
                    LOGGER.info("Playing local media: {}", mediaName);
                } catch (IOException e) {
                    LOGGER.error("Error reading local media {}: {}", mediaName, e.getMessage(), e);
                    Utils.sendErrorMessage(null, "Error reading local media: " + e.getMessage(), true);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Reply to RequestClientMediaListPacket, sent from client to server, listing the media file
     * names the client has locally.
     */
    public static class ClientMediaListPacket {
        private final List<String> mediaFiles;

        public ClientMediaListPacket(List<String> mediaFiles) {
            this.mediaFiles = mediaFiles;
        }

        public void encode(FriendlyByteBuf buf) {
            // The count is written first, so decode knows how many strings follow.
            buf.writeInt(mediaFiles.size());
            for (String file : mediaFiles) {
                buf.m_130072_(file, 32767);
            }
        }

        public static ClientMediaListPacket decode(FriendlyByteBuf buf) {
            // A zero or negative count leaves the loop unrun and yields an empty list.
            int size = buf.readInt();
            List<String> mediaFiles = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                mediaFiles.add(buf.m_130136_(32767));
            }
            return new ClientMediaListPacket(mediaFiles);
        }

        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null) {
                    // Hands the list to ServerCommands.updateClientMediaList for this sender.
                    ServerCommands.updateClientMediaList(player, mediaFiles);
                    LOGGER.info("Received media list from player {}: {}", player.m_7755_().getString(), mediaFiles);
                }
            });
            context.setPacketHandled(true);
        }
    }

    public static class RequestClientMediaListPacket {
        public void encode(FriendlyByteBuf buf) {}
        public static RequestClientMediaListPacket decode(FriendlyByteBuf buf) {
            return new RequestClientMediaListPacket();
        }

        @OnlyIn(Dist.CLIENT)
        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                File configDir = new File("config/AnimatedFrames/client_media");
                if (configDir.exists()) {
                    // The filter keeps names ending in .gif or .png. File.list returns null when
                    // the path is not a readable directory, and the check below handles that.
                    String[] mediaFiles = configDir.list((dir, name) -> name.endsWith(".gif") || name.endsWith(".png"));
                    // With no matching files nothing is sent, so the server gets no reply at all,
                    // not an empty list.
                    if (mediaFiles != null && mediaFiles.length > 0) {
                        List<String> mediaList = Arrays.asList(mediaFiles);
                        INSTANCE.send(PacketDistributor.SERVER.noArg(), new ClientMediaListPacket(mediaList));
                        LOGGER.info("Sent media list to server: {}", mediaList);
                    } else {
                        LOGGER.info("No media files found in config/AnimatedFrames/client_media to send to server");
                    }
                } else {
                    LOGGER.info("Folder config/AnimatedFrames/client_media not found; no media list sent to server");
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * When USE_COMPRESSION is off, the input array itself is returned. Otherwise the data is
     * gzipped, and a failure is logged, shown to the user and rethrown to the caller.
     */
    public static byte[] compressData(byte[] data) throws IOException {
        if (!AFConfig.USE_COMPRESSION.get()) {
            return data;
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(baos)) {
                gzip.write(data);
            }
            return baos.toByteArray();
        } catch (IOException e) {
            LOGGER.error("Error compressing media data: {}", e.getMessage(), e);
            Utils.sendErrorMessage(null, "Error compressing media: " + e.getMessage(), true);
            throw e;
        }
    }

    /**
     * Returns the input as it is when USE_COMPRESSION is off. The result matches the original data
     * only if the flag has the same value here as when compressData ran.
     */
    public static byte[] decompressData(byte[] compressedData) throws IOException {
        if (!AFConfig.USE_COMPRESSION.get()) {
            return compressedData;
        }
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(compressedData);
            try (GZIPInputStream gzip = new GZIPInputStream(bais)) {
                // readAllBytes inflates the whole stream into one array, so memory use follows the
                // uncompressed size.
                return gzip.readAllBytes();
            }
        } catch (IOException e) {
            LOGGER.error("Error decompressing media data: {}", e.getMessage(), e);
            Utils.sendErrorMessage(null, "Error decompressing media: " + e.getMessage(), true);
            throw e;
        }
    }

    public static void sendMediaPacket(ServerPlayer player, String mediaName, byte[] mediaData, float duration, String position, float scale) throws IOException {
        byte[] compressedData = compressData(mediaData);
        // Ceiling division: 2,000,000 compressed bytes / 917,504 is about 2.18, which gives 3
        // chunks of 917,504, 917,504 and 164,992 bytes.
        int totalChunks = (int) Math.ceil(compressedData.length / (double) MAX_PACKET_SIZE);
        List<byte[]> chunks = new ArrayList<>();
        for (int i = 0; i < totalChunks; i++) {
            int start = i * MAX_PACKET_SIZE;
            // Only the last chunk can be shorter than MAX_PACKET_SIZE, because Math.min caps it at
            // the bytes left after start.
            int length = Math.min(MAX_PACKET_SIZE, compressedData.length - start);
            byte[] chunk = new byte[length];
            System.arraycopy(compressedData, start, chunk, 0, length);
            chunks.add(chunk);
        }
        // The prep packet is sent first so the client knows the name and chunk count before any
        // chunk comes in.
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new MediaPrepPacket(mediaName, totalChunks, duration, position, scale));
        for (int i = 0; i < totalChunks; i++) {
            INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new MediaChunkPacket(mediaName, i, chunks.get(i), totalChunks));
            LOGGER.info("Sent chunk {}/{} for media {} to player {}", i, totalChunks, mediaName, player.m_7755_().getString());
            try {
                // Blocks the calling thread for CHUNK_DELAY_MS after every chunk, the last one
                // included. An interrupt is logged and the loop keeps sending.
                Thread.sleep(AFConfig.CHUNK_DELAY_MS.get());
            } catch (InterruptedException e) {
                LOGGER.warn("Interrupted while delaying chunk send");
            }
        }
        // The count is reset before scheduling, so the first check runs RETRY_DELAY_SEC after the
        // last chunk with the full retry budget.
        initializeRetryCount(mediaName, player);
        scheduleMediaRetry(player, mediaName, totalChunks, chunks);
    }
}
