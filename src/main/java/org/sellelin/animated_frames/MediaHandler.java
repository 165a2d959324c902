/*
 * Loads a GIF or single PNG, from a config folder or a byte array, and decodes it on a shared
 * background pool. Each frame becomes a texture registered with Minecraft's texture manager, with
 * a delay list alongside. The constructors call processMedia, which checks memory, size and header
 * before handing the bytes to loadMediaAsync. That task reads the metadata for every frame into
 * parallel lists, then draws GIF frames onto one canvas according to each frame's disposal, scales
 * each snapshot and registers it. Failures set loadingFailed instead of throwing. The flags shared
 * with the decoding thread are guarded by the frameTextures lock or by atomics.
 */
package org.sellelin.animated_frames;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Client-only; each instance owns the frame textures of one media, and they stay registered until
 * close() runs.
 */
@OnlyIn(Dist.CLIENT)
public class MediaHandler implements AutoCloseable {
    private static final Logger LOGGER = LogManager.getLogger("animated_frames");
    /**
     * One cached pool is shared by every handler, and each load submits one task, so several media
     * can decode at once on separate threads.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Playback may begin once decoding reaches this frame index at a batch boundary (see
     * processGIFFrames).
     */
    private static final int MIN_FRAMES_TO_START = 2;
    /**
     * Frames per batch when priorityLoad is set: playback starts sooner and pauses come more
     * often.
     */
    private static final int INITIAL_BATCH_SIZE = 2;
    /**
     * Frames per batch when priorityLoad is false.
     */
    private static final int FRAMES_PER_BATCH = 5;
    /**
     * Pause between batches, which spaces out the decoding work on the pool thread.
     */
    private static final long BATCH_SLEEP_MS = 15;

    /**
     * Registered frame locations in playback order; also the lock for list changes and for the
     * loading flags shared with the decoding thread.
     */
    private final List<ResourceLocation> frameTextures = new ArrayList<>();
    /**
     * Delays in ms, disposal codes, offsets and sizes are parallel lists indexed by frame, filled
     * for every GIF frame by extractAllMetadata before any frame is decoded; a PNG adds only one
     * delay and one disposal entry.
     */
    private final List<Integer> delays = new ArrayList<>();
    private final List<Integer> disposals = new ArrayList<>();
    private final List<Integer> lefts = new ArrayList<>();
    private final List<Integer> tops = new ArrayList<>();
    private final List<Integer> frameWidths = new ArrayList<>();
    private final List<Integer> frameHeights = new ArrayList<>();
    /**
     * Canvas size, first from the GIF logical screen, replaced by a PNG's decoded size; the
     * getters read it without locking.
     */
    private final AtomicInteger mediaWidth = new AtomicInteger(0);
    private final AtomicInteger mediaHeight = new AtomicInteger(0);
    private final AtomicBoolean isLoaded = new AtomicBoolean(false);
    private final AtomicBoolean isLoading = new AtomicBoolean(false);
    /**
     * Frame count after the MAX_FRAMES cap; the size fallbacks in getScreenWidth and
     * getScreenHeight loop over it, so it is set before they run.
     */
    private final AtomicInteger totalExpectedFrames = new AtomicInteger(0);
    private final TextureManager textureManager;
    private final String modId;
    private final String mediaName;
    /**
     * Set on any failure, from the constructor or the decoding thread; volatile so polling threads
     * see it.
     */
    private volatile boolean loadingFailed = false;
    /**
     * Set by close(). Decoding stops at the next frame, and a frame registered after close() is
     * released again.
     */
    private volatile boolean closed = false;
    /**
     * Sum of width*height*4 for each decoded raw image, before scaling.
     */
    private final AtomicLong estimatedMemory = new AtomicLong(0);
    /**
     * When true, GIF decoding pauses every INITIAL_BATCH_SIZE frames rather than every
     * FRAMES_PER_BATCH.
     */
    private final boolean priorityLoad;

    /**
     * Media read from disk default to priority loading; the byte-array constructor defaults to
     * false.
     */
    public MediaHandler(String modId, String mediaName) {
        this(modId, mediaName, true);
    }

    public MediaHandler(String modId, String mediaName, boolean priorityLoad) {
        this.modId = modId;
        this.mediaName = mediaName;
        this.priorityLoad = priorityLoad;
        this.textureManager = Minecraft.m_91087_().m_91097_();

        // A name ending in neither .gif nor .png gets .gif appended, so "cat" reads
        // config/AnimatedFrames/client_media/cat.gif, relative to the working directory.
        File configDir = new File("config/AnimatedFrames/client_media");
        File mediaFile = new File(configDir, mediaName.endsWith(".gif") || mediaName.endsWith(".png") ? mediaName : mediaName + ".gif");

        try {
            // A missing or unreadable file lands in the catch, which marks the handler failed
            // without starting a load.
            byte[] mediaData = Files.readAllBytes(mediaFile.toPath());
            processMedia(mediaData);
        } catch (IOException e) {
            LOGGER.error("IOException loading media {}: {}", mediaName, e.getMessage(), e);
            Utils.sendErrorMessage(null, "Error loading media: " + e.getMessage(), true);
            loadingFailed = true;
        }
    }

    public MediaHandler(String modId, String mediaName, byte[] mediaData) {
        this(modId, mediaName, mediaData, false);
    }

    /**
     * Takes bytes already in memory and follows the same checks and async path as the file
     * constructor.
     */
    public MediaHandler(String modId, String mediaName, byte[] mediaData, boolean priorityLoad) {
        this.modId = modId;
        this.mediaName = mediaName;
        this.priorityLoad = priorityLoad;
        this.textureManager = Minecraft.m_91087_().m_91097_();
        processMedia(mediaData);
    }

    /**
     * Checks run in turn, and any failure returns before a task is submitted, so a rejected file
     * never sets isLoading.
     */
    private void processMedia(byte[] mediaData) {
        // Configured megabytes converted to bytes in int arithmetic, e.g. 10 gives 10,485,760.
        int maxSize = AFConfig.MAX_FILE_SIZE_MB.get() * 1024 * 1024;
        // The estimate passed on is three times the file size, e.g. a 2,000,000-byte file gives
        // 6,000,000.
        if (!Utils.checkMemoryForGif(mediaData.length * 3L)) {
            LOGGER.error("Insufficient memory to load media {} (estimated size: {} bytes)", mediaName, mediaData.length * 3L);
            Utils.sendErrorMessage(null, "Insufficient memory to load media " + mediaName, true);
            loadingFailed = true;
            return;
        }

        if (mediaData.length > maxSize) {
            LOGGER.error("Media {} exceeds max size of {}MB", mediaName, AFConfig.MAX_FILE_SIZE_MB.get());
            Utils.sendErrorMessage(null, "The media file " + mediaName + " exceeds the maximum size of " + AFConfig.MAX_FILE_SIZE_MB.get() + "MB", true);
            loadingFailed = true;
            return;
        }

        // validateMediaHeader reports by setting loadingFailed instead of returning a value, hence
        // the flag check.
        validateMediaHeader(mediaData, mediaName);
        if (loadingFailed) return;

        LOGGER.info("Starting to load media {}, size: {} bytes, priorityLoad: {}", mediaName, mediaData.length, priorityLoad);
        // Returns at once; decoding continues on EXECUTOR while the constructor finishes.
        loadMediaAsync(mediaData);

        // For files over 5,242,880 bytes a collection is requested after the task is submitted.
        if (mediaData.length > 5 * 1024 * 1024) {
            System.gc();
        }
    }

    private void validateMediaHeader(byte[] data, String mediaName) {
        // A name without a .gif, .png or .mp4 suffix was read from name + ".gif", so it is checked
        // as a GIF.
        String extension = mediaName.endsWith(".gif") || mediaName.endsWith(".png") || mediaName.endsWith(".mp4") ? mediaName.substring(mediaName.lastIndexOf('.') + 1) : "gif";
        if (extension.equals("png")) {
            // At least 8 bytes are required, and bytes 1 to 3, decoded with the platform charset,
            // must read PNG; byte 0 is not compared.
            if (data.length < 8 || !new String(data, 1, 3).equals("PNG")) {
                LOGGER.error("Invalid PNG header for {}", mediaName);
                Utils.sendErrorMessage(null, "The file " + mediaName + " is not a valid PNG", true);
                loadingFailed = true;
            }
        } else if (extension.equals("gif")) {
            // Either GIF version tag is accepted in the first six bytes.
            if (data.length < 6 || !(new String(data, 0, 6).startsWith("GIF89a") || new String(data, 0, 6).startsWith("GIF87a"))) {
                LOGGER.error("Invalid GIF header for {}", mediaName);
                Utils.sendErrorMessage(null, "The file " + mediaName + " is not a valid GIF", true);
                loadingFailed = true;
            }
        } else {
            // Names ending in .mp4 reach this branch and are rejected.
            LOGGER.error("Unsupported media format for {}", mediaName);
            Utils.sendErrorMessage(null, "Unsupported media format: " + extension, true);
            loadingFailed = true;
        }
    }

    /**
     * isLoading is set before submitting, so callers see a load in progress at once; the task
     * clears it when it finishes or fails.
     */
    private void loadMediaAsync(byte[] mediaData) {
        isLoading.set(true);
        EXECUTOR.submit(() -> {
            try (ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(mediaData))) {
                // The first reader that claims the stream is used; if none does, next() throws and
                // the catch marks the load failed.
                ImageReader reader = ImageIO.getImageReaders(stream).next();
                reader.setInput(stream);

                // The extension is taken case-insensitively; a name without a dot yields the whole
                // name, which is not png, so it is read as a GIF.
                String extension = mediaName.substring(mediaName.lastIndexOf('.') + 1).toLowerCase();
                // getNumImages(true) scans the whole stream to count frames; e.g. 120 frames with
                // MAX_FRAMES at 100 gives 100, and the later frames are never read.
                int numFrames = extension.equals("png") ? 1 : Math.min(reader.getNumImages(true), AFConfig.MAX_FRAMES.get());
                totalExpectedFrames.set(numFrames);
                LOGGER.info("Expected {} frames for media {}", numFrames, mediaName);

                // Runs after totalExpectedFrames is set, because the fallback inside loops over
                // that count.
                mediaWidth.set(getScreenWidth(reader));
                mediaHeight.set(getScreenHeight(reader));

                // One ARGB canvas needs width*height*4 bytes, e.g. 500x400 needs 800,000; the long
                // cast keeps large sizes from overflowing int.
                if (!extension.equals("png") && !Utils.checkMemoryForGif((long) mediaWidth.get() * mediaHeight.get() * 4L)) {
                    LOGGER.error("Insufficient memory for canvas {}x{} of media {}", mediaWidth.get(), mediaHeight.get(), mediaName);
                    Utils.sendErrorMessage(null, "Insufficient memory to load media " + mediaName, true);
                    loadingFailed = true;
                    isLoading.set(false);
                    return;
                }

                if (extension.equals("png")) {
                    processPNGFrame(reader);
                } else {
                    // All metadata is read first so that processGIFFrames can index offsets, sizes
                    // and disposals by frame.
                    extractAllMetadata(reader, numFrames);
                    processGIFFrames(reader, numFrames);
                }

                // Done under the lock so the empty check and the flag changes cannot interleave
                // with close() or the getters.
                synchronized (frameTextures) {
                    // Covers decoding that stopped before registering frame 0, and a list that
                    // close() has emptied.
                    if (frameTextures.isEmpty()) {
                        loadingFailed = true;
                        isLoading.set(false);
                        LOGGER.error("No frames loaded for media {}", mediaName);
                        return;
                    }
                    // A GIF that stopped partway with loadingFailed set still reaches here with
                    // its frames, but isLoaded() then returns false because of the failure flag.
                    isLoaded.set(true);
                    isLoading.set(false);
                    LOGGER.info("Successfully loaded {} frames for media {}", frameTextures.size(), mediaName);
                }
            } catch (Exception e) {
                // close() clears the lists that decoding reads, so an error after it is not
                // reported.
                if (closed) return;
                LOGGER.error("Error loading media {}: {}", mediaName, e.getMessage(), e);
                Utils.sendErrorMessage(null, "Error loading media: " + e.getMessage(), true);
                loadingFailed = true;
                isLoading.set(false);
            }
        });
    }

    /**
     * Reads logicalScreenWidth from the GIF stream metadata tree; with no stream metadata or no
     * LogicalScreenDescriptor it falls back to the widest of the first totalExpectedFrames frames.
     */
    private int getScreenWidth(ImageReader reader) throws IOException {
        IIOMetadata meta = reader.getStreamMetadata();
        if (meta != null) {
            Node root = meta.getAsTree("javax_imageio_gif_stream_1.0");
            NodeList children = root.getChildNodes();
            for (int j = 0; j < children.getLength(); j++) {
                Node node = children.item(j);
                if ("LogicalScreenDescriptor".equals(node.getNodeName())) {
                    return Integer.parseInt(((Element) node).getAttribute("logicalScreenWidth"));
                }
            }
        }
        int maxW = 0;
        for (int i = 0; i < totalExpectedFrames.get(); i++) {
            maxW = Math.max(maxW, reader.getWidth(i));
        }
        return maxW;
    }

    /**
     * Same lookup for height, e.g. frames 100 and 120 tall with no descriptor give 120.
     */
    private int getScreenHeight(ImageReader reader) throws IOException {
        IIOMetadata meta = reader.getStreamMetadata();
        if (meta != null) {
            Node root = meta.getAsTree("javax_imageio_gif_stream_1.0");
            NodeList children = root.getChildNodes();
            for (int j = 0; j < children.getLength(); j++) {
                Node node = children.item(j);
                if ("LogicalScreenDescriptor".equals(node.getNodeName())) {
                    return Integer.parseInt(((Element) node).getAttribute("logicalScreenHeight"));
                }
            }
        }
        int maxH = 0;
        for (int i = 0; i < totalExpectedFrames.get(); i++) {
            maxH = Math.max(maxH, reader.getHeight(i));
        }
        return maxH;
    }

    /**
     * Single-frame path: one texture with a fixed 100 ms delay and disposal 0, and no canvas or
     * offsets.
     */
    private void processPNGFrame(ImageReader reader) throws IOException {
        if (!Utils.checkMemoryForGif((long) reader.getWidth(0) * reader.getHeight(0) * 4L)) {
            LOGGER.error("Insufficient memory to decode image of media {}", mediaName);
            Utils.sendErrorMessage(null, "Insufficient memory to load media " + mediaName, true);
            loadingFailed = true;
            return;
        }
        BufferedImage image = reader.read(0);
        // The decoded image's own size overrides what getScreenWidth and getScreenHeight set.
        mediaWidth.set(image.getWidth());
        mediaHeight.set(image.getHeight());
        estimatedMemory.addAndGet(image.getWidth() * image.getHeight() * 4L);

        BufferedImage scaled = scaleImage(image);
        if (scaled == null) {
            loadingFailed = true;
            return;
        }

        // Index 0 gives the name media_<name>_0.
        ResourceLocation texture = registerTexture(scaled, 0);
        if (texture != null) {
            synchronized (frameTextures) {
                // Checked under the lock close() takes, so a frame either joins the list before
                // close() handles it or is passed to m_118513_ here.
                if (closed) {
                    Minecraft.m_91087_().execute(() -> textureManager.m_118513_(texture));
                    return;
                }
                frameTextures.add(texture);
                delays.add(100);
                disposals.add(0);
            }
        } else {
            loadingFailed = true;
        }
    }

    /**
     * Each lookup below falls back to a default instead of throwing, so unless getImageMetadata
     * throws, all six lists get exactly numFrames entries.
     */
    private void extractAllMetadata(ImageReader reader, int numFrames) throws IOException {
        for (int i = 0; i < numFrames; i++) {
            IIOMetadata metadata = reader.getImageMetadata(i);
            delays.add(getFrameDelay(metadata, i));
            disposals.add(getDisposalMethod(metadata));
            lefts.add(getImageLeft(metadata));
            tops.add(getImageTop(metadata));
            frameWidths.add(getImageFrameWidth(metadata));
            frameHeights.add(getImageFrameHeight(metadata));
        }
        LOGGER.info("Extracted metadata for {} frames in media {}", numFrames, mediaName);
    }

    /**
     * Frame x offset from ImageDescriptor; 0 when absent or unparsable.
     */
    private int getImageLeft(IIOMetadata metadata) {
        try {
            Node root = metadata.getAsTree("javax_imageio_gif_image_1.0");
            NodeList children = root.getChildNodes();
            for (int j = 0; j < children.getLength(); j++) {
                Node node = children.item(j);
                if ("ImageDescriptor".equals(node.getNodeName())) {
                    return Integer.parseInt(((Element) node).getAttribute("imageLeftPosition"));
                }
            }
            return 0;
        } catch (Exception e) {
            LOGGER.error("Error getting image left for {}: {}", mediaName, e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Frame y offset, with the same defaults.
     */
    private int getImageTop(IIOMetadata metadata) {
        try {
            Node root = metadata.getAsTree("javax_imageio_gif_image_1.0");
            NodeList children = root.getChildNodes();
            for (int j = 0; j < children.getLength(); j++) {
                Node node = children.item(j);
                if ("ImageDescriptor".equals(node.getNodeName())) {
                    return Integer.parseInt(((Element) node).getAttribute("imageTopPosition"));
                }
            }
            return 0;
        } catch (Exception e) {
            LOGGER.error("Error getting image top for {}: {}", mediaName, e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Frame width; when absent or unparsable it falls back to the canvas width set before this
     * runs.
     */
    private int getImageFrameWidth(IIOMetadata metadata) {
        try {
            Node root = metadata.getAsTree("javax_imageio_gif_image_1.0");
            NodeList children = root.getChildNodes();
            for (int j = 0; j < children.getLength(); j++) {
                Node node = children.item(j);
                if ("ImageDescriptor".equals(node.getNodeName())) {
                    return Integer.parseInt(((Element) node).getAttribute("imageWidth"));
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error getting frame width for {}: {}", mediaName, e.getMessage(), e);
        }
        return mediaWidth.get();
    }

    /**
     * Frame height, falling back to the canvas height.
     */
    private int getImageFrameHeight(IIOMetadata metadata) {
        try {
            Node root = metadata.getAsTree("javax_imageio_gif_image_1.0");
            NodeList children = root.getChildNodes();
            for (int j = 0; j < children.getLength(); j++) {
                Node node = children.item(j);
                if ("ImageDescriptor".equals(node.getNodeName())) {
                    return Integer.parseInt(((Element) node).getAttribute("imageHeight"));
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error getting frame height for {}: {}", mediaName, e.getMessage(), e);
        }
        return mediaHeight.get();
    }

    /**
     * Frames are drawn in order onto one persistent canvas, because each GIF frame may cover only
     * a sub-rectangle over what came before, and a full-canvas snapshot of each is registered.
     */
    private void processGIFFrames(ImageReader reader, int numFrames) throws IOException {
        BufferedImage canvas = new BufferedImage(mediaWidth.get(), mediaHeight.get(), BufferedImage.TYPE_INT_ARGB);
        BufferedImage prevCanvas = null;

        for (int i = 0; i < numFrames; i++) {
            // At batch boundaries (i = 2, 4, 6... with priorityLoad, i = 5, 10... without) the
            // thread sleeps, and the first boundary at or past MIN_FRAMES_TO_START marks the media
            // loaded, so playback starts with 2 or 5 frames registered.
            if (i % (priorityLoad ? INITIAL_BATCH_SIZE : FRAMES_PER_BATCH) == 0 && i > 0) {
                try {
                    Thread.sleep(BATCH_SLEEP_MS);
                } catch (InterruptedException e) {
                    LOGGER.warn("Interrupted during batch sleep for media {}", mediaName);
                }
                if (i >= MIN_FRAMES_TO_START && !isLoaded.get()) {
                    synchronized (frameTextures) {
                        isLoaded.set(true);
                        LOGGER.info("Initial frames loaded ({}), starting playback for media {}", frameTextures.size(), mediaName);
                    }
                }
            }

            // Checked per frame, from that frame's own size, before it is read.
            if (!Utils.checkMemoryForGif((long) reader.getWidth(i) * reader.getHeight(i) * 4L)) {
                LOGGER.error("Insufficient memory to decode frame {} of media {}", i, mediaName);
                loadingFailed = true;
                return;
            }

            BufferedImage rawFrame = reader.read(i);
            estimatedMemory.addAndGet(rawFrame.getWidth() * rawFrame.getHeight() * 4L);
            int x = lefts.get(i);
            int y = tops.get(i);
            int fw = frameWidths.get(i);
            int fh = frameHeights.get(i);
            int disposal = disposals.get(i);

            // For restore-to-previous, the canvas is saved before this frame draws so it can be
            // put back afterwards.
            if (disposal == 3) {
                prevCanvas = copyImage(canvas);
            }

            Graphics2D g = canvas.createGraphics();
            // SrcOver keeps existing canvas pixels under the transparent parts of the frame.
            g.setComposite(AlphaComposite.SrcOver);
            g.drawImage(rawFrame, x, y, null);
            g.dispose();

            // The snapshot is what gets scaled and registered; the canvas itself carries on to the
            // next frame, and the disposal step below changes it only after the snapshot.
            BufferedImage fullFrame = copyImage(canvas);
            BufferedImage scaled = scaleImage(fullFrame);
            if (scaled == null) {
                loadingFailed = true;
                return;
            }

            // Index i names the texture, so names follow frame order.
            ResourceLocation texture = registerTexture(scaled, i);
            if (texture == null) {
                loadingFailed = true;
                return;
            }

            synchronized (frameTextures) {
                if (closed) {
                    // close() has released the frames so far; this one is released after its
                    // queued registration, and decoding stops.
                    Minecraft.m_91087_().execute(() -> textureManager.m_118513_(texture));
                    return;
                }
                frameTextures.add(texture);
                LOGGER.debug("Registered frame {} for media {}", i, mediaName);
            }

            // Disposal 2 clears the frame's rectangle to transparent after its snapshot; e.g.
            // offset 10,20 with size 30x40 clears x 10 to 39 and y 20 to 59.
            if (disposal == 2) {
                g = canvas.createGraphics();
                g.setComposite(AlphaComposite.Clear);
                g.fillRect(x, y, fw, fh);
                g.dispose();
            } else if (disposal == 3) {
                canvas = prevCanvas;
            }

            rawFrame.flush();
            fullFrame.flush();
        }
    }

    /**
     * Same size and type, drawn with default compositing; a null input gives null.
     */
    private BufferedImage copyImage(BufferedImage src) {
        if (src == null) return null;
        BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), src.getType());
        Graphics2D g = copy.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return copy;
    }

    /**
     * Resizes by AFConfig.SCALE_FACTOR with bilinear interpolation and truncated sizes, e.g.
     * 301x201 at 0.5 gives 150x100; any exception, including a factor that gives a zero size,
     * returns null, and the caller marks the load failed.
     */
    private BufferedImage scaleImage(BufferedImage original) {
        if (original == null) return null;

        int newWidth = (int) (original.getWidth() * AFConfig.SCALE_FACTOR.get());
        int newHeight = (int) (original.getHeight() * AFConfig.SCALE_FACTOR.get());

        try {
            BufferedImage scaled = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = scaled.createGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
            g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
            g2d.setComposite(AlphaComposite.SrcOver);
            g2d.drawImage(original, 0, 0, newWidth, newHeight, null);
            g2d.dispose();
            // The input is flushed here, so callers pass an image they no longer need.
            original.flush();
            return scaled;
        } catch (Exception e) {
            LOGGER.error("Error scaling media for {}: {}", mediaName, e.getMessage(), e);
            return null;
        }
    }

    /**
     * GIF delayTime is in hundredths of a second, so it is multiplied by 10 and floored at 10 ms:
     * 5 gives 50 ms and 0 gives 10 ms. A missing GraphicControlExtension or an error gives 100 ms.
     */
    private int getFrameDelay(IIOMetadata metadata, int frameIndex) {
        try {
            Node root = metadata.getAsTree("javax_imageio_gif_image_1.0");
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                if ("GraphicControlExtension".equals(node.getNodeName())) {
                    String delayTime = ((Element) node).getAttribute("delayTime");
                    if (delayTime != null && !delayTime.isEmpty()) {
                        int delay = Integer.parseInt(delayTime) * 10;
                        return Math.max(delay, 10);
                    }
                }
            }
            return 100;
        } catch (Exception e) {
            LOGGER.error("Error getting delay for frame {} of media {}: {}", frameIndex, mediaName, e.getMessage(), e);
            return 100;
        }
    }

    /**
     * Maps the disposal name to the code processGIFFrames acts on: none and doNotDispose give 1,
     * restoreToBackgroundColor 2, restoreToPrevious 3, and any other name or no extension 0.
     */
    private int getDisposalMethod(IIOMetadata metadata) {
        try {
            Node root = metadata.getAsTree("javax_imageio_gif_image_1.0");
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                if ("GraphicControlExtension".equals(node.getNodeName())) {
                    String disposal = ((Element) node).getAttribute("disposalMethod");
                    switch (disposal) {
                        case "none":
                            return 1;
                        case "doNotDispose":
                            return 1;
                        case "restoreToBackgroundColor":
                            return 2;
                        case "restoreToPrevious":
                            return 3;
                        default:
                            return 0;
                    }
                }
            }
            return 0;
        } catch (Exception e) {
            LOGGER.error("Error getting disposal method for {}: {}", mediaName, e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Converts the frame, wraps it in a DynamicTexture and queues its registration, returning the
     * location at once, or null on any failure.
     */
    private ResourceLocation registerTexture(BufferedImage image, int frameIndex) {
        if (image == null) {
            LOGGER.error("Cannot register null image for frame {} of {}", frameIndex, mediaName);
            return null;
        }

        try {
            NativeImage nativeImage = convertToNativeImageOptimized(image);
            if (nativeImage == null) {
                LOGGER.error("Failed to convert frame {} to NativeImage for {}", frameIndex, mediaName);
                return null;
            }

            // Checked after conversion, so the native image is closed on this path.
            if (!Utils.checkMemoryForGif(nativeImage.m_84982_() * nativeImage.m_85084_() * 4L)) {
                LOGGER.error("Insufficient memory to register texture for frame {} of {}", frameIndex, mediaName);
                nativeImage.close();
                return null;
            }

            DynamicTexture texture = new DynamicTexture(nativeImage);
            // Texture names are unique per media name and frame index, so two handlers with the
            // same mediaName and modId produce the same locations. A resource path takes only
            // [a-z0-9/._-], so the name is lower-cased and any other character becomes '_'.
            ResourceLocation resourceLocation = new ResourceLocation(modId, "media_" + mediaName.toLowerCase().replaceAll("[^a-z0-9/._-]", "_") + "_" + frameIndex);

            // Registration is queued through execute, while the location is returned at once. A
            // registration that comes after close() frees the texture instead.
            Minecraft.m_91087_().execute(() -> {
                if (closed) {
                    texture.close();
                } else {
                    textureManager.m_118495_(resourceLocation, texture);
                }
            });
            return resourceLocation;
        } catch (Exception e) {
            LOGGER.error("Error registering texture for frame {} of {}: {}", frameIndex, mediaName, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Copies ARGB ints into the NativeImage with red and blue swapped: the value passed to
     * m_84988_ holds alpha, blue, green, red from the high byte down, e.g. 0xFF112233 becomes
     * 0xFF332211.
     */
    private NativeImage convertToNativeImageOptimized(BufferedImage image) {
        if (image == null) {
            LOGGER.error("Cannot convert null image for {}", mediaName);
            return null;
        }

        try {
            int width = image.getWidth();
            int height = image.getHeight();
            int[] argb = new int[width * height];
            image.getRGB(0, 0, width, height, argb, 0, width);

            NativeImage nativeImage = new NativeImage(NativeImage.Format.RGBA, width, height, true);
            // Index i in the row-major array maps to x = i % width and y = i / width.
            for (int i = 0; i < argb.length; i++) {
                int alpha = (argb[i] >> 24) & 0xFF;
                int red = (argb[i] >> 16) & 0xFF;
                int green = (argb[i] >> 8) & 0xFF;
                int blue = argb[i] & 0xFF;
                nativeImage.m_84988_(i % width, i / width, (alpha << 24) | (blue << 16) | (green << 8) | red);
            }

            image.flush();
            return nativeImage;
        } catch (Exception e) {
            LOGGER.error("Error converting BufferedImage to NativeImage for {}: {}", mediaName, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate while frames are still being
     * added.
     */
    public List<ResourceLocation> getFrameTextures() {
        synchronized (frameTextures) {
            return new ArrayList<>(frameTextures);
        }
    }

    /**
     * GIF delays all exist once extractAllMetadata has run, before their textures do, so during
     * loading this list can be longer than getFrameTextures().
     */
    public List<Integer> getFrameDelays() {
        synchronized (delays) {
            return new ArrayList<>(delays);
        }
    }

    public int getMediaWidth() {
        return mediaWidth.get();
    }

    public int getMediaHeight() {
        return mediaHeight.get();
    }

    /**
     * True only when loading has been marked ready, no failure is recorded and at least one frame
     * is registered; it can turn true while later GIF frames are still decoding.
     */
    public boolean isLoaded() {
        synchronized (frameTextures) {
            return isLoaded.get() && !loadingFailed && !frameTextures.isEmpty();
        }
    }

    /**
     * Stays true through early playback until the decoding task ends.
     */
    public boolean isLoading() {
        return isLoading.get();
    }

    public boolean hasFailed() {
        return loadingFailed;
    }

    public String getMediaName() {
        return mediaName;
    }

    /**
     * A location added to the list before its queued registration ran is passed to m_118513_ here,
     * and that queued task then sees closed and closes the texture instead of registering it.
     */
    @Override
    public void close() {
        synchronized (frameTextures) {
            closed = true;
            for (ResourceLocation texture : frameTextures) {
                textureManager.m_118513_(texture);
            }
            frameTextures.clear();
            delays.clear();
            disposals.clear();
            isLoaded.set(false);
            isLoading.set(false);
            LOGGER.info("Closed media handler for {}", mediaName);
            System.gc();
        }
    }
}
