/*
 * Plays a GIF that arrives as bytes, on a screen that does not pause the game. It creates a
 * GifHandler that decodes in the background and, on each render, advances frames by the handler's
 * delays. It draws the current frame scaled and placed at a named corner or at the centre, and
 * closes itself after duration seconds when duration is positive. Closing the screen closes the
 * handler, which releases its textures.
 */
package org.sellelin.animated_frames;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class GifScreen extends Screen {
    private final GifHandler gifHandler;
    private int currentFrame = 0;
    private long lastFrameTime = 0;
    private final float duration;
    private final String position;
    private final float scale;
    private long startTime;

    /**
     * startTime is taken here, so duration counts from construction, including the time the GIF
     * spends decoding.
     */
    public GifScreen(String gifName, byte[] data, float duration, String position, float scale) {
        super(Component.m_237113_("GIF Screen"));
        this.gifHandler = new GifHandler("animated_frames", gifName, data);
        this.duration = duration;
        this.position = position;
        this.scale = scale;
        this.startTime = System.currentTimeMillis();
    }
    
    @Override
    public boolean m_7043_() {
        return false; // Game does not pause
    }
    
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
        
        // Frames are drawn as soon as the first one registers, without waiting for the handler to
        // report itself loaded.
        if (gifHandler == null || gifHandler.getFrameTextures().isEmpty()) {
            return;
        }
        
        // Time Control
        if (duration > 0) {
            float elapsed = (System.currentTimeMillis() - startTime) / 1000.0f;
            if (elapsed > duration) {
                m_7379_();
                return;
            }
        }
        
        // Update frame
        long currentTime = System.currentTimeMillis();
        List<Integer> delays = gifHandler.getFrameDelays();
        // The frame changes once more than its delay has passed since the last change. Because
        // lastFrameTime starts at 0, the first render moves straight from frame 0 to frame 1, or
        // stays at frame 0 when there is only one frame.
        if (!delays.isEmpty() && currentTime - lastFrameTime > delays.get(currentFrame)) {
            currentFrame = (currentFrame + 1) % gifHandler.getFrameTextures().size();
            lastFrameTime = currentTime;
        }
        
        List<ResourceLocation> textures = gifHandler.getFrameTextures();
        if (!textures.isEmpty()) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            
            // For example, a 640x360 GIF at scale 1.5 is drawn at 960x540; the cast drops any
            // fraction.
            int width = (int)(gifHandler.getGifWidth() * scale);
            int height = (int)(gifHandler.getGifHeight() * scale);
            int x, y;
            
            int screenWidth = this.f_96543_;
            int screenHeight = this.f_96544_;
            
            // Position
            switch (position.toLowerCase()) {
                case "topleft":
                    x = 0;
                    y = 0;
                    break;
                case "topright":
                    x = screenWidth - width;
                    y = 0;
                    break;
                case "bottomleft":
                    x = 0;
                    y = screenHeight - height;
                    break;
                case "bottomright":
                    x = screenWidth - width;
                    y = screenHeight - height;
                    break;
                case "center":
                default:
                    x = (screenWidth - width) / 2;
                    y = (screenHeight - height) / 2;
                    break;
            }
            
            guiGraphics.m_280411_(
                    textures.get(currentFrame), x, y,
                    width, height,
                    0, 0, gifHandler.getGifWidth(), gifHandler.getGifHeight(),
                    gifHandler.getGifWidth(), gifHandler.getGifHeight()
            );
            
            RenderSystem.disableBlend();
        }
    }
    
    @Override
    public void m_7379_() {
        // Closes only the GIF screen
        if (gifHandler != null) {
            // The duration check above calls this same method, so a timed close releases the
            // textures too.
            gifHandler.close();
        }
        super.m_7379_();
    }
}
