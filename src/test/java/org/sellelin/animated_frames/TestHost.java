/*
 * Starts one Launcher for the whole test JVM and gives every test class its helpers: resetting
 * state, running command lines, and waiting for chat lines, suggestions, conditions or rendered
 * frames. It also builds GIF and PNG bytes in memory. The host starts on first use of the class,
 * after the config folder is wiped and seeded with start.gif in the server folder and mine.gif in
 * the client folder, both 8x8 red. Waits poll with an 8 s limit and fail the test on timeout,
 * because loading, networking and rendering finish asynchronously.
 */
package org.sellelin.animated_frames;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import host.Launcher;

/** The one host of the test JVM, started as the launcher starts, with media made on the fly. */
final class TestHost {
    /**
     * Both paths are relative to the working directory, which is why start() can wipe and rebuild
     * them.
     */
    static final Path SERVER_MEDIA = Path.of("config/AnimatedFrames/server_media");
    static final Path CLIENT_MEDIA = Path.of("config/AnimatedFrames/client_media");
    /**
     * These colours carry no alpha and are compared against rgb(), which masks alpha off.
     */
    static final int RED = 0xFF0000, BLUE = 0x0000FF, GREEN = 0x00FF00, YELLOW = 0xFFFF00;
    /**
     * Set during class initialisation, so the first test to touch any helper starts the host. A
     * failure in start() then makes the class unusable.
     */
    static final Launcher HOST = start();

    private TestHost() {
    }

    private static Launcher start() {
        try {
            if (Files.exists(Path.of("config"))) {
                try (Stream<Path> files = Files.walk(Path.of("config"))) {
                    // Reverse order deletes children before their parent directories, so each
                    // directory is empty by the time it is deleted.
                    files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
            Files.createDirectories(SERVER_MEDIA);
            Files.createDirectories(CLIENT_MEDIA);
            Files.write(SERVER_MEDIA.resolve("start.gif"), gif(8, 8, frame(RED, 8, 8, 10)));
            Files.write(CLIENT_MEDIA.resolve("mine.gif"), gif(8, 8, frame(RED, 8, 8, 10)));
            Launcher host = new Launcher(System.out);
            host.start();
            return host;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops any media and puts the settings back to their defaults. */
    static void reset() throws Exception {
        // Stopping through the client command clears any overlay a previous test left running.
        HOST.input("/gif stop");
        AFConfig.SERVER_SPEC.acceptConfig(null);
        AFConfig.CLIENT_SPEC.acceptConfig(null);
    }

    static void run(String line) throws Exception {
        HOST.input(line);
    }

    /** Runs the line and waits for a chat line containing the text, which it returns. */
    static String runAndAwait(String line, String text) throws Exception {
        // The chat size is noted before input, so the reply cannot be missed and older matching
        // lines are ignored.
        int mark = HOST.chat.size();
        HOST.input(line);
        return awaitChat(mark, text);
    }

    static String awaitChat(int from, String text) throws Exception {
        // The failure text is built before waiting begins, so on timeout it shows the chat as it
        // stood when the wait started.
        await(() -> chatFrom(from).stream().anyMatch(l -> l.contains(text)), "chat line with: " + text + " in " + chatFrom(from));
        return chatFrom(from).stream().filter(l -> l.contains(text)).findFirst().orElseThrow();
    }

    static List<String> chatFrom(int from) {
        // Copying first gives a stable snapshot while the host keeps adding lines; from must not
        // exceed the chat's size.
        List<String> chat = List.copyOf(HOST.chat);
        return chat.subList(from, chat.size());
    }

    static List<String> tab(String partial) throws Exception {
        return HOST.suggest(partial);
    }

    static void awaitSuggestions(String partial, List<String> expected) throws InterruptedException {
        await(() -> {
            // A suggestion call that throws counts as "not yet" rather than failing the wait.
            try {
                return tab(partial).equals(expected);
            } catch (Exception e) {
                return false;
            }
        }, expected + " suggested for " + partial);
    }

    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** The first rendered frame that matches, within 8 s. */
    static BufferedImage awaitFrame(Predicate<BufferedImage> wanted, String what) throws Exception {
        // There is no sleep between tries, because each nextFrame call renders a fresh frame.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            BufferedImage frame = HOST.nextFrame();
            if (wanted.test(frame)) {
                return frame;
            }
        }
        // fail is written as a return value so that the method needs no separate return statement
        // after the loop.
        return fail("no frame with " + what);
    }

    static int rgb(BufferedImage image, int x, int y) {
        // Masking with 0xFFFFFF drops alpha. For example, an opaque red pixel 0xFFFF0000 becomes
        // 0xFF0000, equal to RED.
        return image.getRGB(x, y) & 0xFFFFFF;
    }

    /** One GIF frame: a rectangle of one colour at (x, y); delay in 1/100 s. */
    record Frame(int rgb, int x, int y, int width, int height, int delay, String disposal) {
    }

    /**
     * Builds a frame that starts at the canvas origin and is not disposed afterwards.
     */
    static Frame frame(int rgb, int width, int height, int delay) {
        return new Frame(rgb, 0, 0, width, height, delay, "none");
    }

    static byte[] gif(int screenWidth, int screenHeight, Frame... frames) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            IIOMetadata stream = writer.getDefaultStreamMetadata(null);
            IIOMetadataNode streamRoot = (IIOMetadataNode) stream.getAsTree("javax_imageio_gif_stream_1.0");
            // The logical screen is set explicitly, so the canvas can differ from the frames: a
            // 20x20 screen can hold a 10x10 frame, and a 1921x1 screen tests the width limit.
            IIOMetadataNode screen = new IIOMetadataNode("LogicalScreenDescriptor");
            screen.setAttribute("logicalScreenWidth", String.valueOf(screenWidth));
            screen.setAttribute("logicalScreenHeight", String.valueOf(screenHeight));
            screen.setAttribute("colorResolution", "8");
            screen.setAttribute("pixelAspectRatio", "0");
            streamRoot.appendChild(screen);
            stream.setFromTree("javax_imageio_gif_stream_1.0", streamRoot);
            writer.prepareWriteSequence(stream);
            for (Frame f : frames) {
                BufferedImage image = solid(f.rgb(), f.width(), f.height());
                IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode descriptor = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
                // Offsets, delay and disposal go into each frame's GIF image metadata. The delay
                // is in hundredths of a second, and disposal uses the metadata format's method
                // names such as "restoreToPrevious".
                descriptor.setAttribute("imageLeftPosition", String.valueOf(f.x()));
                descriptor.setAttribute("imageTopPosition", String.valueOf(f.y()));
                IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                control.setAttribute("delayTime", String.valueOf(f.delay()));
                control.setAttribute("disposalMethod", f.disposal());
                meta.setFromTree("javax_imageio_gif_image_1.0", root);
                writer.writeToSequence(new IIOImage(image, null, meta), null);
            }
            // Ending the sequence completes the GIF before the stream closes, so the bytes
            // returned are a whole file.
            writer.endWriteSequence();
        }
        return bytes.toByteArray();
    }

    static byte[] png(int rgb, int width, int height) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(solid(rgb, width, height), "png", bytes);
        return bytes.toByteArray();
    }

    static BufferedImage solid(int rgb, int width, int height) {
        // TYPE_INT_RGB has no alpha, so every pixel of the solid image is opaque.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }
}
