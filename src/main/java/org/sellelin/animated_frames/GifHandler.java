/*
 * Loads a GIF either from a file under config/AnimatedFrames or from a byte array, checks its size
 * and header, then decodes its frames on a shared two-thread pool. Each decoded frame is scaled if
 * needed and handed to the client thread through Minecraft.m_91087_().execute, where
 * registerTexture turns it into a DynamicTexture and stores its location and delay at the frame's
 * index. The worker then waits for those registrations and sets isLoaded only when every slot is
 * filled; a failure at any stage sets loadingFailed instead. frameTextures is the lock for both
 * lists, and close() releases the textures and stops frames that arrive later from registering.
 */
package org.sellelin.animated_frames;

import com.mojang.blaze3d.platform.NativeImage;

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

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@OnlyIn(Dist.CLIENT)
public class GifHandler implements AutoCloseable {
    /**
     * 10 * 1024 * 1024 is 10,485,760 bytes; both constructors reject larger input before any
     * decoding is queued.
     */
    private static final int MAX_FILE_SIZE = 10 * 1024 * 1024; // 10MB limit
    /**
     * Checked against frame 0's width and height on the worker, and either side above 1920 fails
     * the whole load; sizes above 1024 that stay within this limit are halved instead.
     */
    private static final int MAX_DIMENSION = 1920; // Maximum Full HD
    /**
     * Caps the number of frames decoded; a longer GIF loads only its first 1500 frames, and the
     * user is told so.
     */
    private static final int MAX_FRAMES = 1500;
    /**
     * Indexed by frame number and filled on the client thread. The list is padded with null up to
     * an index before that index is set, so a slot stays null when its frame failed. This list is
     * also the monitor that guards frameDelays.
     */
    private final List<ResourceLocation> frameTextures = new ArrayList<>();
    /**
     * Runs parallel to frameTextures and holds the delay of each frame in milliseconds; slots that
     * were only padded hold 100.
     */
    private final List<Integer> frameDelays = new ArrayList<>();
    /**
     * Target size that every frame is scaled to. It is set once from frame 0, halved when large,
     * before any frame is read, and stays 0 if loading fails earlier.
     */
    private final AtomicInteger gifWidth = new AtomicInteger(0);
    private final AtomicInteger gifHeight = new AtomicInteger(0);
    /**
     * Set true only by the final validation on the worker; isLoaded() combines it with further
     * checks.
     */
    private final AtomicBoolean isLoaded = new AtomicBoolean(false);
    private final TextureManager textureManager;
    private final String modId;
    private final String gifName;

    // ExecutorService for processing GIFs in a separate thread
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    /**
     * Written by the constructors, the worker and the queued client tasks, and read by hasFailed
     * and isLoaded; volatile so each thread sees the latest write.
     */
    private volatile boolean loadingFailed = false;
    /**
     * Set by close(); frames that arrive after it are not registered.
     */
    private volatile boolean closed = false;

    /**
     * Resolves gifName under config/AnimatedFrames and adds ".gif" unless the name already ends
     * with it, so "cat" and "cat.gif" both read config/AnimatedFrames/cat.gif. The constructor
     * returns before decoding finishes, so callers poll isLoaded or hasFailed. A read error, an
     * oversize file or a bad header is reported and sets loadingFailed; none of them throws.
     */
    public GifHandler(String modid, String gifName) {
        this.modId = modid;
        this.gifName = gifName;
        this.textureManager = Minecraft.m_91087_().m_91097_();

        // Load GIF from config/AnimatedFrames
        File configDir = new File("config/AnimatedFrames");
        File gifFile = new File(configDir, gifName.endsWith(".gif") ? gifName : gifName + ".gif");

        try {
            byte[] gifData = Files.readAllBytes(gifFile.toPath());

            // Validate file size
            if (gifData.length > MAX_FILE_SIZE) {
                System.err.println("GIF " + gifName + " exceeds max size of 10MB");
                Utils.sendClientError("The GIF file " + gifName + " exceeds the maximum size of 10MB");
                loadingFailed = true;
                return;
            }

            // Validate GIF header
            if (gifData.length < 6 || (!new String(gifData, 0, 6).startsWith("GIF89a") && !new String(gifData, 0, 6).startsWith("GIF87a"))) {
                System.err.println("Invalid GIF header for " + gifName);
                Utils.sendClientError("The file " + gifName + " is not a valid GIF");
                loadingFailed = true;
                return;
            }

            System.out.println("Starting to load local GIF " + gifName + ", size: " + gifData.length + " bytes");
            // Only hands gifData to the pool; decoding continues after the constructor has
            // returned.
            loadAllFramesAsync(gifData);

            // Suggest garbage collection only if the GIF is large
            if (gifData.length > 5 * 1024 * 1024) {
                System.gc();
            }
        } catch (IOException e) {
            System.err.println("IOException loading GIF " + gifName + ": " + e.getMessage());
            Utils.sendClientError("Error loading GIF: " + e.getMessage());
            loadingFailed = true;
        }
    }

    /**
     * Runs the same size and header checks as the file constructor, but on bytes already in
     * memory, with no read step and so no IOException path.
     */
    public GifHandler(String modid, String gifName, byte data[]) {
        this.modId = modid;
        this.gifName = gifName;
        this.textureManager = Minecraft.m_91087_().m_91097_();

        if (data.length > MAX_FILE_SIZE) {
            System.err.println("GIF " + gifName + " exceeds max size of 10MB");
            Utils.sendClientError("The GIF file " + gifName + " exceeds the maximum size of 10MB");
            loadingFailed = true;
            return;
        }

        // Validate GIF header
        if (data.length < 6 || (!new String(data, 0, 6).startsWith("GIF89a") && !new String(data, 0, 6).startsWith("GIF87a"))) {
            System.err.println("Invalid GIF header for " + gifName);
            Utils.sendClientError("The file " + gifName + " is not a valid GIF");
            loadingFailed = true;
            return;
        }

        System.out.println("Starting to load GIF from bytes " + gifName + ", size: " + data.length + " bytes");
        loadAllFramesAsync(data);

        // Suggest garbage collection only if the GIF is large
        if (data.length > 5 * 1024 * 1024) {
            System.gc();
        }
    }

    public String getGifName() {
        return gifName;
    }

    /**
     * Runs on a pool thread. It reads the frame count, validates frame 0's size, then decodes,
     * scales and queues registration for each frame, and finally waits up to 10 s for those
     * registrations to land. Any exception outside the per-frame handling sets loadingFailed and
     * is reported through the client thread. The reader and stream are released in finally on
     * every path.
     */
    private void loadAllFramesAsync(byte[] gifData) {
        EXECUTOR.submit(() -> {
            ImageInputStream stream = null;
            ImageReader reader = null;
            try {
                // Create ImageReader
                stream = ImageIO.createImageInputStream(new ByteArrayInputStream(gifData));
                // next() throws NoSuchElementException when no GIF reader is available; the outer
                // catch turns that into a failed load.
                reader = ImageIO.getImageReadersByFormatName("gif").next();
                reader.setInput(stream);
                // getNumImages(true) scans the whole stream to count frames; a 2000-frame GIF
                // gives numFrames = min(2000, 1500) = 1500.
                int totalFrames = reader.getNumImages(true);
                int numFrames = Math.min(totalFrames, MAX_FRAMES);

                System.out.println("Loading GIF " + gifName + " with " + numFrames + " frames");
                if (totalFrames > MAX_FRAMES) {
                    System.out.println("GIF " + gifName + " has " + totalFrames + " frames, limiting to " + MAX_FRAMES);
                    // User messages go through execute so that they run on the client thread, not
                    // on this worker.
                    Minecraft.m_91087_().execute(() ->
                            Utils.sendClientError("The GIF " + gifName + " has more than " + MAX_FRAMES + " frames; loading first " + MAX_FRAMES + " only.")
                    );
                }

                // Check GIF dimensions
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                if (width > MAX_DIMENSION || height > MAX_DIMENSION) {
                    System.err.println("GIF " + gifName + " dimensions (" + width + "x" + height + ") exceed max " + MAX_DIMENSION);
                    // These copies exist because width and height are reassigned below, and a
                    // lambda can capture only effectively final locals.
                    int finalWidth = width;
                    int finalHeight = height;
                    Minecraft.m_91087_().execute(() ->
                            Utils.sendClientError("The GIF " + gifName + " dimensions (" + finalWidth + "x" + finalHeight + ") exceed the maximum of " + MAX_DIMENSION + " pixels")
                    );
                    loadingFailed = true;
                    return;
                }

                // Limit dimensions to improve performance
                if (width > 1024 || height > 1024) {
                    System.out.println("Scaling GIF " + gifName + " from " + width + "x" + height + " to half for performance");
                    width = width / 2;
                    height = height / 2;
                }

                gifWidth.set(width);
                gifHeight.set(height);

                // Process frames one at a time to minimize memory usage
                for (int i = 0; i < numFrames; i++) {
                    try {
                        BufferedImage frame = reader.read(i);
                        if (frame == null) {
                            System.err.println("Frame " + i + " is null for GIF " + gifName);
                            continue;
                        }

                        // The delay is read here on the worker and captured by the lambda, so the
                        // client task only stores it.
                        int delay = getFrameDelay(reader, i);
                        System.out.println("Loaded frame " + i + " for GIF " + gifName + ", dimensions: " + frame.getWidth() + "x" + frame.getHeight() + ", delay: " + delay + "ms");

                        // Scale image if necessary
                        if (gifWidth.get() != frame.getWidth() || gifHeight.get() != frame.getHeight()) {
                            // scaleImage scales the frame to gifWidth/gifHeight. A 1280x720 frame
                            // becomes 640x360, the halved size taken from frame 0, and a smaller
                            // sub-image is stretched to the GIF's size.
                            frame = scaleImage(frame);
                            if (frame == null) {
                                System.err.println("Failed to scale frame " + i + " for GIF " + gifName);
                                continue;
                            }
                            System.out.println("Scaled frame " + i + " to " + frame.getWidth() + "x" + frame.getHeight());
                        }

                        // Effectively final copies for the lambda, because frame and i change on
                        // each iteration.
                        BufferedImage finalFrame = frame;
                        final int frameIndex = i;
                        // Texture creation and the list updates run as a task on the client
                        // thread; the worker goes on to the next frame without waiting for that
                        // task.
                        Minecraft.m_91087_().execute(() -> {
                            try {
                                // A handler closed before this task runs drops the frame; the
                                // finally block still flushes it.
                                if (closed) return;
                                ResourceLocation texture = registerTexture(finalFrame, frameIndex);
                                if (texture != null) {
                                    synchronized (frameTextures) {
                                        // Padding lets a frame land at its own index even while
                                        // earlier ones are missing. For example, registering frame
                                        // 3 into an empty list adds four nulls and then sets index
                                        // 3, leaving indices 0 to 2 null until their own tasks
                                        // fill them.
                                        while (frameTextures.size() <= frameIndex) {
                                            frameTextures.add(null);
                                        }
                                        while (frameDelays.size() <= frameIndex) {
                                            frameDelays.add(100); // Default 100ms
                                        }
                                        frameTextures.set(frameIndex, texture);
                                        frameDelays.set(frameIndex, delay);
                                        System.out.println("Registered frame " + frameIndex + " for GIF " + gifName + " with delay " + delay + "ms, texture: " + texture);
                                    }
                                } else {
                                    // Even on failure, both lists are grown past frameIndex so
                                    // that their sizes can reach numFrames and end the wait loop
                                    // early; the null slot then fails the validation.
                                    System.err.println("Failed to register texture for frame " + frameIndex + " of GIF " + gifName);
                                    synchronized (frameTextures) {
                                        while (frameTextures.size() <= frameIndex) {
                                            frameTextures.add(null);
                                        }
                                        while (frameDelays.size() <= frameIndex) {
                                            frameDelays.add(100);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                System.err.println("Error registering frame " + frameIndex + " for GIF " + gifName + ": " + e.getMessage());
                                Utils.sendClientError("Failed to register frame " + frameIndex + " for GIF " + gifName + ": " + e.getMessage());
                            } finally {
                                finalFrame.flush(); // Free memory
                            }
                        });
                    } catch (Exception e) {
                        System.err.println("Error loading frame " + i + " for GIF " + gifName + ": " + e.getMessage());
                        Utils.sendClientError("Error loading frame " + i + " for GIF " + gifName + ": " + e.getMessage());
                    }
                }

                // Wait for all frames to be available before marking as loaded
                long startTime = System.currentTimeMillis();
                // Polls in 100 ms steps for at most 10 s while the client thread drains the queued
                // registrations. The list reaching numFrames does not mean every slot is filled;
                // the check below decides that. A close() ends the wait, as no frame registers
                // after it.
                while (!closed && System.currentTimeMillis() - startTime < 10000 && frameTextures.size() < numFrames) {
                    // An interrupt during sleep throws InterruptedException, which falls to the
                    // outer catch and marks the load as failed.
                    Thread.sleep(100);
                }

                // A closed handler has released its frames, so there is nothing to validate.
                if (closed) return;
                // Final validation
                synchronized (frameTextures) {
                    // To pass, both lists must be exactly numFrames long and no slot may be null.
                    // For example, 10 frames with frame 4 failed gives size 10 but one null slot,
                    // so the load fails.
                    if (frameTextures.size() != numFrames || frameDelays.size() != numFrames || frameTextures.stream().anyMatch(t -> t == null)) {
                        long nullCount = frameTextures.stream().filter(t -> t == null).count();
                        System.err.println("Final validation failed for GIF " + gifName + ": frames=" + frameTextures.size() + ", delays=" + frameDelays.size() + ", null frames=" + nullCount);
                        loadingFailed = true;
                        // nullCount is computed before the lambda, while frameTextures.size() is
                        // read again only when the message task runs.
                        Minecraft.m_91087_().execute(() ->
                                Utils.sendClientError("Failed to load all frames for GIF " + gifName + ": frames=" + frameTextures.size() + ", delays=" + frameDelays.size() + ", null frames=" + nullCount)
                        );
                    } else {
                        // This is the only place isLoaded becomes true, and it happens inside the
                        // lock, after every slot has been checked.
                        isLoaded.set(true);
                        System.out.println("GIF " + gifName + " fully loaded with " + frameTextures.size() + " frames and " + frameDelays.size() + " delays");
                    }
                }
            } catch (Exception e) {
                System.err.println("Error loading GIF " + gifName + ": " + e.getMessage());
                loadingFailed = true;
                Minecraft.m_91087_().execute(() ->
                        Utils.sendClientError("Error loading GIF " + gifName + ": " + e.getMessage())
                );
            } finally {
                // Safely close resources
                if (reader != null) {
                    reader.dispose();
                }
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        // Ignore error on closing stream
                    }
                }
            }
        });
    }

    /**
     * Scales to the GIF's size. Returns null on failure. A side of 1 halves to 0, the
     * BufferedImage constructor throws, and null comes back.
     */
    private BufferedImage scaleImage(BufferedImage original) {
        if (original == null) return null;
        int newWidth = gifWidth.get();
        int newHeight = gifHeight.get();
        try {
            BufferedImage scaled = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = scaled.createGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.drawImage(original, 0, 0, newWidth, newHeight, null);
            g2d.dispose();
            original.flush(); // Free original image memory
            return scaled;
        } catch (Exception e) {
            System.err.println("Error scaling image for GIF " + gifName + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Looks for a GraphicControlExtension child in the standard GIF image metadata tree and reads
     * its delayTime, which counts hundredths of a second. A value of 7 becomes 70 ms, while values
     * 0 to 4 give at most 40 ms and are raised to 50. A missing extension, or any exception
     * including a non-numeric value, gives 100 ms.
     */
    private int getFrameDelay(ImageReader reader, int frameIndex) {
        try {
            IIOMetadata metadata = reader.getImageMetadata(frameIndex);
            Node root = metadata.getAsTree("javax_imageio_gif_image_1.0");
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                if ("GraphicControlExtension".equals(node.getNodeName())) {
                    String delayTime = ((Element) node).getAttribute("delayTime");
                    if (delayTime != null && !delayTime.isEmpty()) {
                        int delay = Integer.parseInt(delayTime) * 10;
                        System.out.println("Frame " + frameIndex + " delay for GIF " + gifName + ": " + delay + "ms");
                        return Math.max(delay, 50); // Minimum 50ms
                    }
                }
            }
            System.out.println("No delay found for frame " + frameIndex + " of GIF " + gifName + ", using default 100ms");
            return 100;
        } catch (Exception e) {
            System.err.println("Error getting delay for frame " + frameIndex + " of GIF " + gifName + ": " + e.getMessage());
            return 100;
        }
    }
    
    /**
     * Called only from the client-thread task in loadAllFramesAsync. It converts the frame and
     * wraps it in a DynamicTexture, then passes that texture to textureManager.m_118495_ under a
     * location built from the GIF name and index. It returns that location, or null if conversion
     * fails or any step throws.
     */
    private ResourceLocation registerTexture(BufferedImage image, int index) {
        try {
            // Convert BufferedImage to NativeImage
            NativeImage nativeImage = convertToNativeImageOptimized(image);
            if (nativeImage == null) {
                System.err.println("Failed to convert frame " + index + " to NativeImage for GIF " + gifName);
                return null;
            }
            
            // Create DynamicTexture
            DynamicTexture texture = new DynamicTexture(nativeImage);
            // The path is "gif_" + gifName + "_" + index, so the same name and index from two
            // handlers map to the same location. A resource path takes only [a-z0-9/._-], so the
            // name is lower-cased and any other character becomes '_'.
            ResourceLocation location = new ResourceLocation(modId, "gif_" + gifName.toLowerCase().replaceAll("[^a-z0-9/._-]", "_") + "_" + index);
            
            // Register texture
            textureManager.m_118495_(location, texture);

            // Free NativeImage memory
            nativeImage.close();

            System.out.println("Successfully registered texture for frame " + index + " of GIF " + gifName);
            return location;
        } catch (Exception e) {
            System.err.println("Error registering texture for frame " + index + " of GIF " + gifName + ": " + e.getMessage());
            Utils.sendClientError("Error registering texture for frame " + index + " for GIF " + gifName + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Copies the image pixel by pixel into a new NativeImage of the same size. Each int is
     * reordered from the ARGB layout that getRGB returns to ABGR by swapping the red and blue
     * bytes: 0x80FF0000, a half-transparent red, becomes 0x800000FF. The source image is flushed
     * afterwards.
     */
    private NativeImage convertToNativeImageOptimized(BufferedImage image) {
        if (image == null) {
            System.err.println("Cannot convert null image for GIF " + gifName);
            return null;
        }

        try {
            NativeImage nativeImage = new NativeImage(image.getWidth(), image.getHeight(), true);
            
            // Process pixels in scanline order for better cache
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int argb = image.getRGB(x, y);
                    // The right shift is arithmetic, so it copies the sign bit down when alpha is
                    // 128 or more, but the 0xFF mask strips those bits again.
                    int a = (argb >> 24) & 0xFF;
                    int r = (argb >> 16) & 0xFF;
                    int g = (argb >> 8) & 0xFF;
                    int b = argb & 0xFF;
                    int abgr = (a << 24) | (b << 16) | (g << 8) | r;
                    nativeImage.m_84988_(x, y, abgr);
                }
            }

            // Free BufferedImage memory
            image.flush();
            return nativeImage;
        } catch (Exception e) {
            System.err.println("Error converting BufferedImage to NativeImage for GIF " + gifName + ": " + e.getMessage());
            Utils.sendClientError("Error converting GIF image for " + gifName + ": " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Returns a copy taken under the lock, so render code can iterate it while the client thread
     * adds frames. The two lists are copied in separate calls, so their sizes can differ between
     * one call and the next.
     */
    public List<ResourceLocation> getFrameTextures() {
        synchronized (frameTextures) {
            return new ArrayList<>(frameTextures);
        }
    }
    
    public List<Integer> getFrameDelays() {
        synchronized (frameTextures) {
            return new ArrayList<>(frameDelays);
        }
    }
    
    public int getGifWidth() {
        return gifWidth.get();
    }
    
    public int getGifHeight() {
        return gifHeight.get();
    }
    
    /**
     * True only once validation has passed, no failure has been recorded and every slot holds a
     * texture; close() empties the lists, so it returns false afterwards.
     */
    public boolean isLoaded() {
        synchronized (frameTextures) {
            return isLoaded.get() && !loadingFailed && !frameTextures.isEmpty() && frameTextures.size() == frameDelays.size() && frameTextures.stream().allMatch(t -> t != null);
        }
    }

    /**
     * A handler can be neither loaded nor failed while its frames are still in flight.
     */
    public boolean hasFailed() {
        return loadingFailed;
    }

    @Override
    public void close() {
        synchronized (frameTextures) {
            closed = true;
            for (ResourceLocation texture : frameTextures) {
                textureManager.m_118513_(texture);
            }
            frameTextures.clear();
            frameDelays.clear();
            isLoaded.set(false);
            System.out.println("Closed GIF handler for " + gifName);
        }
    }
}
