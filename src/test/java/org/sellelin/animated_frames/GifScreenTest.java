/*
 * Tests GifScreen and GifHandler directly, without commands. The screen draws its GIF into a
 * 427x240 image that the test supplies, and unregisters its texture once its duration has passed.
 * The handler refuses a GIF that is too wide, halves a large one, keeps partial frames at full
 * canvas size, and can load a GIF by name from the config folder. Each handler is closed once it
 * has been checked.
 */
package org.sellelin.animated_frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.sellelin.animated_frames.TestHost.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class GifScreenTest {
    @Test
    void screenPlaysTheGifThenClosesAfterItsDurationAndFreesItsTextures() throws Exception {
        // At size 2.0 the 10x10 GIF becomes 20x20, so at bottomright its left edge sits at x
        // 427-20 = 407, and x 406 must stay black.
        GifScreen screen = new GifScreen("scr.gif", gif(10, 10, frame(GREEN, 10, 10, 10)), 1.0f, "bottomright", 2.0f);
        assertFalse(screen.m_7043_());
        BufferedImage image = new BufferedImage(427, 240, BufferedImage.TYPE_INT_RGB);
        // The GIF may finish loading after the screen is built, so rendering is repeated until the
        // expected pixels appear.
        await(() -> {
            screen.m_88315_(new GuiGraphics(image), 0, 0, 0);
            return rgb(image, 407, 220) == GREEN && rgb(image, 406, 220) == 0;
        }, "the screen's gif at the bottom right");
        // The screen registers its frames as gif_<name>_<index>.
        ResourceLocation texture = new ResourceLocation("animated_frames", "gif_scr.gif_0");
        // The sleep runs past the 1.0 duration, and the following render must leave the first
        // frame's texture unregistered.
        Thread.sleep(1100);
        screen.m_88315_(new GuiGraphics(new BufferedImage(427, 240, BufferedImage.TYPE_INT_RGB)), 0, 0, 0);
        assertNull(Minecraft.m_91087_().m_91097_().getTexture(texture));
    }

    @Test
    void gifHandlerRefusesOver1920PxHalvesOver1024AndReadsConfigFolder() throws Exception {
        int mark = HOST.chat.size();
        // A width of 1921 is one pixel over the limit, so the handler reports failure and names
        // both dimensions in chat.
        GifHandler wide = new GifHandler("animated_frames", "wide.gif", gif(1921, 1, frame(RED, 1921, 1, 10)));
        await(wide::hasFailed, "the wide gif refused");
        awaitChat(mark, "The GIF wide.gif dimensions (1921x1) exceed the maximum of 1920 pixels");
        // A width of 1100 is over 1024, so it is stored halved: 1100 / 2 = 550.
        GifHandler large = new GifHandler("animated_frames", "Large Gif.gif", gif(1100, 10, frame(RED, 1100, 10, 10)));
        await(large::isLoaded, "the large gif");
        assertEquals(550, large.getGifWidth());
        large.close();
        // The second frame is 10x10, placed at (10, 10). Its texture is still expected to be
        // 20x20, because it is composed onto the whole logical screen.
        GifHandler parts = new GifHandler("animated_frames", "parts.gif", gif(20, 20, frame(RED, 20, 20, 10), new Frame(BLUE, 10, 10, 10, 10, 10, "none")));
        await(parts::isLoaded, "the gif with a smaller second frame");
        DynamicTexture second = (DynamicTexture) Minecraft.m_91087_().m_91097_().getTexture(parts.getFrameTextures().get(1));
        assertEquals(List.of(20, 20), List.of(second.getWidth(), second.getHeight()));
        parts.close();
        Files.write(Path.of("config/AnimatedFrames/saved.gif"), gif(8, 8, frame(RED, 8, 8, 10)));
        // Given only the name "saved", the handler is expected to find saved.gif in
        // config/AnimatedFrames.
        GifHandler saved = new GifHandler("animated_frames", "saved");
        await(saved::isLoaded, "the gif from config/AnimatedFrames");
        saved.close();
    }
}
