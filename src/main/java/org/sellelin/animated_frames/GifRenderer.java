/*
 * Receives media over the network in chunks or loads it locally, then draws it as a looping
 * animated overlay on the client's GUI. The chunks go into a per-name buffer owned by
 * NetworkHandler. Once every slot is filled, a background task joins, decompresses and saves them
 * to a temp file, then hands the bytes to startAsync on the game thread. Loading is polled from
 * onRenderGui, which switches from pending to active once the MediaHandler reports loaded, picks
 * the frame from elapsed time and the cumulative delays, and draws it with fade and position. All
 * playback state is static, so stop() must reset it before each new media; temp files are deleted
 * on logout.
 */
package org.sellelin.animated_frames;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "animated_frames", value = Dist.CLIENT) // Register client-side listeners
public class GifRenderer {
    private static final Logger LOGGER = LogManager.getLogger("animated_frames");
    /**
     * A cached pool creates threads on demand and reuses idle ones, so each assembly task can run
     * at once without blocking the caller.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private static MediaHandler mediaHandler;
    private static int currentFrame = 0;
    private static long lastFrameTime = 0;
    private static float duration = -1.0f;
    private static String position = "center";
    public static float scale = 1.0f;
    /**
     * Both flags are volatile because they are set from network and game-thread code and read on
     * the render thread; pending means a handler exists but is not yet loaded.
     */
    private static volatile boolean isActive = false;
    private static volatile boolean isPendingActivation = false;
    private static long serverSyncTime = -1;

    private static final float FADE_DURATION = 0.7f;
    /**
     * Milliseconds from System.nanoTime at activation, or shifted back by sync; every elapsed-time
     * figure in onRenderGui is measured against it.
     */
    private static long startTime;

    private static long totalDurationMs = 0;
    private static final File TEMP_DIR = new File("config/AnimatedFrames/temp");
    private static final Map<String, File> tempMediaFiles = new ConcurrentHashMap<>();

    /**
     * Entry i is the end time in ms of frame i within one loop; with delays 100, 50, 200 it holds
     * 100, 150, 350.
     */
    private static List<Long> cumulativeFrameTimes = new ArrayList<>();

    static {
        // The path is relative to the working directory, and mkdirs also creates any missing
        // parents.
        if (!TEMP_DIR.exists()) TEMP_DIR.mkdirs();
        MinecraftForge.EVENT_BUS.addListener(GifRenderer::onClientLogout);
    }
    /**
     * Runs once at activation; it rebuilds cumulativeFrameTimes and totalDurationMs from the
     * handler's delays, leaving 0 when nothing is loaded or there are no delays.
     */
    private static void calculateTotalDuration() {
        if (mediaHandler == null || !mediaHandler.isLoaded()) {
            totalDurationMs = 0;
            return;
        }
        List<Integer> frameDelays = mediaHandler.getFrameDelays();
        if (frameDelays != null && !frameDelays.isEmpty()) {
            long sum = 0;
            cumulativeFrameTimes.clear();
            for (int delay : frameDelays) {
                sum += delay;
                cumulativeFrameTimes.add(sum);
            }
            totalDurationMs = sum;
        } else {
            totalDurationMs = 0;
        }
    }

    public static boolean isActive() {
        return isActive;
    }

    public static List<ResourceLocation> getFrameTextures() {
        return mediaHandler != null ? mediaHandler.getFrameTextures() : null;
    }

    public static String getCurrentMediaName() {
        return mediaHandler != null ? mediaHandler.getMediaName() : null;
    }


    /**
     * The stored duration, position and scale survive until the last chunk arrives, because the
     * assembly task reads these static fields when it runs rather than taking them as arguments.
     */
    public static void prepare(String mediaName, int totalChunks, float duration, String position, float scale) {
        LOGGER.info("Preparing media: {}, chunks: {}, duration: {}s, position: {}, scale: {}",
                mediaName, totalChunks, duration, position, scale);
        stop(); // Clear previous state
        GifRenderer.duration = duration;
        GifRenderer.position = position;
        GifRenderer.scale = scale;
        showProgress(mediaName, 0, totalChunks);
    }

    /**
     * The buffer list is sized from totalChunks on the first chunk for a name; if a later call
     * passes a different totalChunks, the size check below never matches and the media is never
     * assembled.
     */
    public static void addChunk(String mediaName, int chunkIndex, byte[] chunkData, int totalChunks) throws IOException {
        var chunks = NetworkHandler.chunkBuffer.computeIfAbsent(mediaName, k -> {
            List<byte[]> list = new ArrayList<>();
            for (int i = 0; i < totalChunks; i++) {
                list.add(null);
            }
            return list;
        });
        if (chunkIndex >= chunks.size()) {

            LOGGER.error("Invalid chunk index {} for media {}, max expected {}",
                    chunkIndex, mediaName, chunks.size() - 1);
            return;
        }
        // A resent chunk overwrites its slot, and since progress counts non-null slots, duplicates
        // are not counted twice; the server is sent a confirmation for every stored chunk.
        chunks.set(chunkIndex, chunkData);
        NetworkHandler.INSTANCE.sendToServer(new NetworkHandler.ChunkConfirmPacket(mediaName, chunkIndex));
        int receivedCount = (int) chunks.stream().filter(c -> c != null).count();
        showProgress(mediaName, receivedCount, totalChunks);
        if (chunks.stream().allMatch(data -> data != null) && chunks.size() == totalChunks) {
            LOGGER.info("All chunks received for media {}, assembling data async", mediaName);
            // Assembly runs off the calling thread; the chunks are joined in index order,
            // decompressed, written to a temp file and then handed to the game thread.
            EXECUTOR.submit(() -> {
                try {
                    byte[] compressedData = new byte[chunks.stream().mapToInt(d -> d.length).sum()];
                    int offset = 0;
                    for (byte[] chunk : chunks) {
                        System.arraycopy(chunk, 0, compressedData, offset, chunk.length);
                        offset += chunk.length;
                    }
                    byte[] mediaData = NetworkHandler.decompressData(compressedData);
                    LOGGER.info("Media data decompressed for {}, size: {}", mediaName, mediaData.length);

                    // createTempFile adds a unique part between the prefix and suffix, so repeated
                    // loads of one name do not clash; the map keeps only the latest file per name.
                    File tempFile = File.createTempFile(mediaName + "_", ".tmp", TEMP_DIR);
                    Files.write(tempFile.toPath(), mediaData);
                    tempMediaFiles.put(mediaName, tempFile);
                    LOGGER.info("Media {} saved to temporary file: {}", mediaName, tempFile.getAbsolutePath());

                    // startAsync touches render state, so it is queued with execute instead of
                    // being called from the pool thread.
                    Minecraft.m_91087_().execute(() -> {
                        startAsync(mediaName, mediaData, duration, position, scale); // Передаем сохраненные параметры
                    });
                    clearProgress();
                } catch (IOException e) {
                    LOGGER.error("Error decompressing media for {}: {}", mediaName, e.getMessage(), e);
                    clearProgress();
                } finally {
                    // The finally block clears the buffers whether decompression succeeded or
                    // failed, so a later send of the same name starts from empty slots.
                    NetworkHandler.chunkBuffer.remove(mediaName);
                    NetworkHandler.expectedChunks.remove(mediaName);
                }
            });
        }
    }

    /**
     * It only creates the handler and sets the pending flag; onRenderGui turns the media active
     * once the handler reports loaded.
     */
    private static void startAsync(String mediaName, byte[] mediaData, float duration, String position, float scale) {
        stop(); // Очистка предыдущего состояния
        isPendingActivation = true;
        GifRenderer.duration = duration;
        GifRenderer.position = position;
        GifRenderer.scale = scale;
        mediaHandler = new MediaHandler("animated_frames", mediaName, mediaData, false);
        LOGGER.info("Starting async media load: {}, duration: {}s, position: {}, scale: {}",
                mediaName, duration, position, scale);
    }


    public static void start(String mediaName, byte[] mediaData, float duration, String position, float scale) {
        stop();
        startAsync(mediaName, mediaData, duration, position, scale);
    }

    /**
     * Same pending flow as startAsync, but the handler is built from the name alone, with no byte
     * data.
     */
    public static void startLocal(String mediaName, float duration, String position, float scale) {
        stop();
        isPendingActivation = true;
        GifRenderer.duration = duration;
        GifRenderer.position = position;
        GifRenderer.scale = scale;
        mediaHandler = new MediaHandler("animated_frames", mediaName, true);
        LOGGER.info("Starting local media load: {}, duration: {}s, position: {}, scale: {}",
                mediaName, duration, position, scale);
    }

    public static void sync(String mediaName, int frame, long serverTime) {
        // Ignored while the media is only pending or under another name. For multi-frame media,
        // currentFrame is recomputed from startTime on the next render, so the time shift is what
        // lasts: with serverTime 1500, elapsed starts at 1500 ms, which is already past the 0.7 s
        // fade-in.
        if (mediaHandler != null && mediaName.equals(mediaHandler.getMediaName()) && isActive) {
            currentFrame = frame;
            serverSyncTime = serverTime;
            // serverTime is how far the server's playback has run, in ms; the local start time is
            // set back by that much.
            startTime = (System.nanoTime() / 1_000_000) - serverTime;
            LOGGER.info("Media {} synced to frame {} with server time {}", mediaName, frame, serverTime);
        }
    }

    /**
     * Closes the handler and returns every field to its default, so a new start never sees the
     * previous media's timing, frame or layout.
     */
    public static void stop() {
        if (mediaHandler != null) {
            mediaHandler.close();
            mediaHandler = null;
        }
        isActive = false;
        isPendingActivation = false;
        currentFrame = 0;
        lastFrameTime = 0;
        serverSyncTime = -1;
        duration = -1.0f;
        scale = 1.0f;
        position = "center";
        totalDurationMs = 0;
        cumulativeFrameTimes.clear();
        clearProgress();
        LOGGER.info("Media stopped");
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiOverlayEvent.Post event) {
        // The pending phase polls the handler once per overlay render and draws nothing. Once
        // loaded, the clock starts and the first frame is drawn on the next call; if loading
        // failed, or the handler is neither loading nor loaded, everything is reset.
        if (isPendingActivation && mediaHandler != null) {
            if (mediaHandler.isLoaded()) {
                isPendingActivation = false;
                isActive = true;
                startTime = System.nanoTime() / 1_000_000;
                lastFrameTime = startTime;
                calculateTotalDuration();
                LOGGER.info("Media activated successfully: {}", mediaHandler.getMediaName());
            } else if (mediaHandler.hasFailed()) {
                LOGGER.error("Media loading failed during pending activation; stopping");
                stop();
            } else if (!mediaHandler.isLoading()) {
                LOGGER.error("Media handler not loading and not loaded; stopping");
                stop();
            }
            return;
        }

        if (!isActive || mediaHandler == null || !mediaHandler.isLoaded()) {
            return;
        }

        if (mediaHandler.hasFailed()) {
            LOGGER.error("Media handler failed; stopping media");
            stop();
            return;
        }

        long currentTime = System.nanoTime() / 1_000_000;
        long elapsedMs = currentTime - startTime;
        float elapsedSeconds = elapsedMs / 1000f;

        // A duration of zero or less means no time limit, so the media loops until stopped.
        if (duration > 0 && elapsedSeconds > duration) {
            stop();
            return;
        }

        List<Integer> frameDelays = mediaHandler.getFrameDelays();
        int expectedFrames = frameDelays.size();
        if (expectedFrames == 0) {
            LOGGER.error("No valid frames to render; stopping media");
            stop();
            return;
        }

        List<ResourceLocation> frameTextures = mediaHandler.getFrameTextures();
        if (frameTextures == null || frameTextures.isEmpty()) {
            LOGGER.error("Frame textures are null or empty; stopping media");
            stop();
            return;
        }
        int availableFrames = frameTextures.size();
        // A single frame skips the loop arithmetic entirely.
        if (expectedFrames == 1) {
            currentFrame = 0;
        } else {
            // Example: with cumulative times 100, 150, 350 and elapsed 500 ms, loopTime is 150 and
            // the first end time above it is 350, so frame 2 is shown.
            long loopTime = elapsedMs % totalDurationMs;
            // First frame whose cumulative end time lies beyond the position in the loop
            int newFrame = cumulativeFrameTimes.size();
            for (int i = 0; i < cumulativeFrameTimes.size(); i++) {
                if (loopTime < cumulativeFrameTimes.get(i)) {
                    newFrame = i;
                    break;
                }
            }
            // Clamped so the index stays within the textures even when the handler has fewer
            // textures than delays.
            newFrame = Math.min(newFrame, availableFrames - 1);
            if (newFrame != currentFrame) {
                currentFrame = newFrame;
                lastFrameTime = currentTime;
                LOGGER.debug("Advancing to frame {} for media {}", currentFrame, mediaHandler.getMediaName());
            }
        }
        if (currentFrame >= frameTextures.size()) {
            LOGGER.error("Invalid frame index {} or empty textures; stopping media", currentFrame);
            stop();
            return;
        }    ResourceLocation currentTexture = frameTextures.get(currentFrame);
        if (currentTexture == null) {
            LOGGER.error("Null texture for frame {} of {}", currentFrame, mediaHandler.getMediaName());
            stop();
            return;
        }

        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ZERO
        );
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderTexture(0, currentTexture);

        float alpha = 1.0f;
        // FADE_DURATION is 0.7 s: at 0.35 s alpha is 0.5, and with duration 5 the fade-out gives
        // alpha 0.5 at 4.65 s.
        if (elapsedSeconds < FADE_DURATION) {
            alpha = Math.min(elapsedSeconds / FADE_DURATION, 1.0f);
        } else if (duration > 0 && elapsedSeconds > duration - FADE_DURATION) {
            alpha = Math.max((duration - elapsedSeconds) / FADE_DURATION, 0.0f);
        }
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, alpha);

        // The scaled size is truncated to whole pixels, so 100 px at scale 1.5 becomes 150.
        int mediaWidth = (int) (mediaHandler.getMediaWidth() * scale);
        int mediaHeight = (int) (mediaHandler.getMediaHeight() * scale);
        int screenWidth = Minecraft.m_91087_().m_91268_().m_85445_();
        int screenHeight = Minecraft.m_91087_().m_91268_().m_85446_();
        int x, y;

        // Matching is case-insensitive and any unknown value falls back to center; on a 400-wide
        // screen a 150-wide image sits at x 125.
        switch (position.toLowerCase()) {
            case "topleft":
                x = 0;
                y = 0;
                break;
            case "topright":
                x = screenWidth - mediaWidth;
                y = 0;
                break;
            case "bottomleft":
                x = 0;
                y = screenHeight - mediaHeight;
                break;
            case "bottomright":
                x = screenWidth - mediaWidth;
                y = screenHeight - mediaHeight;
                break;
            case "center":
            default:
                x = (screenWidth - mediaWidth) / 2;
                y = (screenHeight - mediaHeight) / 2;
                break;
        }

        GuiGraphics guiGraphics = event.getGuiGraphics();
        // The scaled rectangle goes at x, y, while the source size and the texture size are both
        // the unscaled media dimensions.
        guiGraphics.m_280411_(currentTexture, x, y, mediaWidth, mediaHeight, 0.0f, 0.0f,
                mediaHandler.getMediaWidth(), mediaHandler.getMediaHeight(),
                mediaHandler.getMediaWidth(), mediaHandler.getMediaHeight());

        // Restoring the default blend state keeps this overlay's settings from affecting GUI
        // drawing that happens after it.
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    }
    public static void showProgress(String mediaName, int received, int total) {
        // Once all chunks are in, no message is sent.
        if (received == total) {
            clearProgress();
            return;
        }
        Component message = Component.m_237113_("Preloading " + mediaName + ": " + received + "/" + total + " chunks received")
                .m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(0x55FF55)));
        // The message is only sent when that field is non-null, so progress before it exists is
        // silently skipped.
        if (Minecraft.m_91087_().f_91074_ != null) {
            Minecraft.m_91087_().f_91074_.m_213846_(message);
        }
    }

public static void clearProgress() {}

@SubscribeEvent
public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
    // A failed delete is only logged; the map is cleared afterwards anyway, so those files are no
    // longer tracked.
    for (File tempFile : tempMediaFiles.values()) {
        try {
            if (tempFile.delete()) {
                LOGGER.info("Temporary file deleted: {}", tempFile.getAbsolutePath());
            } else {
                LOGGER.warn("Could not delete temporary file: {}", tempFile.getAbsolutePath());
            }
        } catch (Exception e) {
            LOGGER.error("Error deleting temporary file {}: {}", tempFile.getAbsolutePath(), e.getMessage(), e);
        }
    }
    tempMediaFiles.clear();
}
}
