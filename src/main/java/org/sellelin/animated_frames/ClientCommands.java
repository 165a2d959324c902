/*
 * Registers the client-only /gif command tree. show plays a local .gif or .png from
 * config/AnimatedFrames/client_media through GifRenderer, stop ends playback, list prints the
 * local files and reports them to the server, and help prints usage. show resolves the name and
 * reads the file, then applies a memory check, the MAX_FILE_SIZE_MB limit from the server spec and
 * a header check before passing the bytes on; any failure sends an error through Utils and returns
 * 0. The suggestion provider and list scan the same folder with the same case-sensitive filter, so
 * suggestions match what list reports.
 */
package org.sellelin.animated_frames;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = Animatedframes.MOD_ID, value = Dist.CLIENT)
public class ClientCommands {

    private static final Logger LOGGER = LogManager.getLogger("animated_frames");

    /**
     * Rebuilt on every suggestion request, so newly added files appear without a restart; only
     * .gif and .png are offered, unlike the server cache, which also takes .mp4.
     */
    private static final SuggestionProvider<CommandSourceStack> MEDIA_SUGGESTIONS = (ctx, builder) -> {
        File configDir = new File("config/AnimatedFrames/client_media");
        if (configDir.exists()) {
            List<String> mediaFiles = Arrays.stream(configDir.listFiles((dir, name) -> name.endsWith(".gif") || name.endsWith(".png")))
                    .map(File::getName)
                    .collect(Collectors.toList());
            return SharedSuggestionProvider.m_82970_(mediaFiles, builder);
        }
        // Offers nothing when the folder is missing.
        return SharedSuggestionProvider.m_82967_(new String[0], builder);
    };

    @SubscribeEvent
    public static void registerCommands(RegisterClientCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // All four show arguments are required, because only the innermost size node executes.
        // duration must be at least 0 and size between 0.1 and 10. position is free text: the five
        // suggested values are only hints, and any string reaches GifRenderer.start.
        dispatcher.register(
                Commands.m_82127_("gif")
                        .then(Commands.m_82127_("show")
                                .then(Commands.m_82129_("mediaName", StringArgumentType.string())
                                        .suggests(MEDIA_SUGGESTIONS)
                                        .then(Commands.m_82129_("duration", FloatArgumentType.floatArg(0))
                                                .then(Commands.m_82129_("position", StringArgumentType.string())
                                                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82970_(
                                                                Arrays.asList("center", "topleft", "topright", "bottomleft", "bottomright"), builder))
                                                        .then(Commands.m_82129_("size", FloatArgumentType.floatArg(0.1f, 10))
                                                                .executes(ctx -> {
                                                                    String mediaName = StringArgumentType.getString(ctx, "mediaName");
                                                                    float duration = FloatArgumentType.getFloat(ctx, "duration");
                                                                    String position = StringArgumentType.getString(ctx, "position");
                                                                    float size = FloatArgumentType.getFloat(ctx, "size");

                                                                    File configDir = new File("config/AnimatedFrames/client_media");
                                                                    // Same default as the server lookup, but only .gif
                                                                    // and .png count as extensions: "cat" becomes
                                                                    // cat.gif and "clip.mp4" becomes clip.mp4.gif. The
                                                                    // match is case-sensitive, so "A.PNG" becomes
                                                                    // A.PNG.gif.
                                                                    File mediaFile = new File(configDir, mediaName.endsWith(".gif") || mediaName.endsWith(".png") ? mediaName : mediaName + ".gif");
                                                                    if (!mediaFile.exists()) {
                                                                        Utils.sendErrorMessage(ctx.getSource(), "The media " + mediaName + " does not exist in config/AnimatedFrames/client_media.", true);
                                                                        return 0;
                                                                    }

                                                                    try {
                                                                        byte[] mediaData = Files.readAllBytes(mediaFile.toPath());
                                                                        // A size in bytes, for example the default of 10 MB
                                                                        // gives 10,485,760.
                                                                        int maxSize = AFConfig.MAX_FILE_SIZE_MB.get() * 1024 * 1024;
                                                                        // Unlike the server cache, this passes the raw file
                                                                        // length rather than ten times it.
                                                                        if (!Utils.checkMemoryForGif(mediaData.length)) {
                                                                            Utils.sendErrorMessage(ctx.getSource(), "Insufficient memory to load media " + mediaName, true);
                                                                            return 0;
                                                                        }
                                                                        if (mediaData.length > maxSize) {
                                                                            Utils.sendErrorMessage(ctx.getSource(), "The media file " + mediaName + " exceeds the maximum size of " + AFConfig.MAX_FILE_SIZE_MB.get() + "MB", true);
                                                                            return 0;
                                                                        }

                                                                        // The extension comes from the resolved file, so
                                                                        // "cat" is checked as cat.gif.
                                                                        String extension = mediaFile.getName().substring(mediaFile.getName().lastIndexOf('.') + 1).toLowerCase();
                                                                        // After name resolution the extension is always gif
                                                                        // or png, so every file read here goes through one
                                                                        // of the two header checks.
                                                                        if (extension.equals("png")) {
                                                                            if (mediaData.length < 8 || !new String(mediaData, 1, 3).equals("PNG")) {
                                                                                Utils.sendErrorMessage(ctx.getSource(), "The file " + mediaName + " is not a valid PNG", true);
                                                                                return 0;
                                                                            }
                                                                        } else if (extension.equals("gif")) {
                                                                            if (mediaData.length < 6 || (!new String(mediaData, 0, 6).startsWith("GIF89a") && !new String(mediaData, 0, 6).startsWith("GIF87a"))) {
                                                                                Utils.sendErrorMessage(ctx.getSource(), "The file " + mediaName + " is not a valid GIF", true);
                                                                                return 0;
                                                                            }
                                                                        }

                                                                        // Receives the name as typed, not the resolved file
                                                                        // name, together with bytes that have already passed
                                                                        // every check above.
                                                                        GifRenderer.start(mediaName, mediaData, duration, position, size);
                                                                        ctx.getSource().m_288197_(() -> Component.m_237113_("Displaying media: " + mediaName)
                                                                                .m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(0x55FF55))), false);
                                                                        return 1;
                                                                    } catch (Exception e) {
                                                                        LOGGER.error("Error reading media {}: {}", mediaName, e.getMessage(), e);
                                                                        Utils.sendErrorMessage(ctx.getSource(), "Error reading media: " + e.getMessage(), true);
                                                                        return 0;
                                                                    }
                                                                })))))
                        )
                        .then(Commands.m_82127_("stop")
                                .executes(ctx -> {
                                    // The confirmation below is sent once the call returns,
                                    // without checking whether anything was playing.
                                    GifRenderer.stop();
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Media stopped")
                                            .m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(0x55FF55))), false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("list")
                                .executes(ctx -> {
                                    File configDir = new File("config/AnimatedFrames/client_media");
                                    if (configDir.exists()) {
                                        // Gives names only; a null result from an unreadable
                                        // folder falls through to the "No media files" error.
                                        String[] mediaFiles = configDir.list((dir, name) -> name.endsWith(".gif") || name.endsWith(".png"));
                                        if (mediaFiles != null && mediaFiles.length > 0) {
                                            List<String> mediaList = Arrays.asList(mediaFiles);
                                            // The names go to the server before they are printed;
                                            // nothing is sent when the folder is empty, unreadable
                                            // or missing.
                                            NetworkHandler.INSTANCE.send(PacketDistributor.SERVER.noArg(), new NetworkHandler.ClientMediaListPacket(mediaList));
                                            ctx.getSource().m_288197_(() -> Component.m_237113_("Available media: " + String.join(", ", mediaFiles))
                                                    .m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(0x55FF55))), false);
                                        } else {
                                            Utils.sendErrorMessage(ctx.getSource(), "No media files found in config/AnimatedFrames/client_media.", true);
                                        }
                                    } else {
                                        Utils.sendErrorMessage(ctx.getSource(), "Folder config/AnimatedFrames/client_media not found.", true);
                                    }
                                    // Returns 1 even after an error message, unlike show, which
                                    // returns 0 on every failure.
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("help")
                                .executes(ctx -> {
                                    // The help text lists only the client subcommands; like the
                                    // suggestions, it names .gif and .png as the accepted formats.
                                    MutableComponent helpMessage = Component.m_237113_("═══════════════════════════════\n")
                                            .m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(0xFFFFFF)));
                                    helpMessage.m_7220_(Component.m_237113_("AnimatedFrames Commands (Client):\n")
                                            .m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(0x55FF55))));
                                    helpMessage.m_7220_(Component.m_237113_("/gif show <media> <duration> <position> <size> - Displays a GIF or PNG locally.\n")
                                            .m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(0xFFFFFF))));
                                    helpMessage.m_7220_(Component.m_237113_("  Example: /gif show example.gif 10 center 1.0\n")
                                            .m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(0xAAAAAA))));
                                    helpMessage.m_7220_(Component.m_237113_("  Place media in config/AnimatedFrames/client_media folder (.gif or .png).\n")
                                            .m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(0xAAAAAA))));
                                    helpMessage.m_7220_(Component.m_237113_("/gif stop - Stops the current media.\n")
                                            .m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(0xFFFFFF))));
                                    helpMessage.m_7220_(Component.m_237113_("/gif list - Lists available local media.\n")
                                            .m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(0xFFFFFF))));
                                    helpMessage.m_7220_(Component.m_237113_("/gif help - Shows this help.\n")
                                            .m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(0xFFFFFF))));
                                    helpMessage.m_7220_(Component.m_237113_("═══════════════════════════════")
                                            .m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(0xFFFFFF))));
                                    ctx.getSource().m_288197_(() -> helpMessage, false);
                                    return 1;
                                })
                        )
        );
    }
}
