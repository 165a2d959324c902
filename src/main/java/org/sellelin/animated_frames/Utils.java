/*
 * Provides static helpers: a heap check for media sizes, error messages colored with one RGB value
 * and routed to a client-side or command-source target, and a file-name extension filter.
 */
package org.sellelin.animated_frames;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Utils {
    private static final Logger LOGGER = LogManager.getLogger("animated_frames");

    // True if the given size fits in less than half of the currently available heap.
    public static boolean checkMemoryForGif(long size) {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long allocatedMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        // The used heap is allocated minus free, and whatever is left under max counts as
        // available: max 1000, allocated 600 and free 200 give 600, so sizes below 300 pass.
        long availableMemory = maxMemory - (allocatedMemory - freeMemory);
        return size < availableMemory / 2;
    }

    public static void sendErrorMessage(CommandSourceStack source, String message, boolean isClient) {
        Component errorMessage = Component.m_237113_(message)
            .m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(0xFF5555)));
        // The flag alone picks the route, and the client path ignores the source; a missing target
        // on either path is logged, never thrown.
        if (isClient) {
            if (Minecraft.m_91087_().f_91074_ != null) {
                Minecraft.m_91087_().f_91074_.m_213846_(errorMessage);
            } else {
                LOGGER.error("Cannot send client-side error message: No player available");
            }
        } else {
            if (source != null) {
                source.m_81352_(errorMessage);
            } else {
                LOGGER.error("Cannot send server-side error message: No CommandSourceStack available");
            }
        }
    }
    
    public static void sendClientError(String message) {
        // A null source is fine here because the client path never reads it.
        sendErrorMessage(null, message, true);
    }

    public static boolean isValidMediaExtension(String name) {
        // The check is case-sensitive and looks only at the suffix, so "a.GIF" fails.
        return name.endsWith(".gif") || name.endsWith(".png") || name.endsWith(".mp4") || name.endsWith(".jpg") || name.endsWith(".jpeg");
    }
}
