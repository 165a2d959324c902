/*
 * Declares two Forge config specs and registers them under fixed TOML file names. The client spec
 * holds a single synchronous-load threshold. The server spec holds limits for media size,
 * preloading, chunk send timing, retries, frame count and scale. The static block fills every
 * public value handle while it builds each spec, so all eleven handles are non-null once the class
 * is initialized, but get() only returns file values after Forge has loaded the matching file.
 */
package org.sellelin.animated_frames;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

public class AFConfig {

    public static final ForgeConfigSpec CLIENT_SPEC;
    public static final ForgeConfigSpec SERVER_SPEC;

    /**
     * Non-final because they are assigned inside the setup methods rather than in their
     * declarations; each get() reads the currently loaded TOML value.
     */
    public static ForgeConfigSpec.BooleanValue USE_COMPRESSION;
    public static ForgeConfigSpec.IntValue MAX_FILE_SIZE_MB;
    public static ForgeConfigSpec.IntValue PRELOAD_MAX_SIZE_KB;
    public static ForgeConfigSpec.BooleanValue PRELOAD_NEW_PLAYERS;
    public static ForgeConfigSpec.IntValue RETRY_LIMIT;
    public static ForgeConfigSpec.LongValue CHUNK_DELAY_MS;
    public static ForgeConfigSpec.LongValue PRELOAD_CHUNK_DELAY_MS;
    public static ForgeConfigSpec.LongValue PRELOAD_PLAYER_DELAY_MS;
    public static ForgeConfigSpec.IntValue MAX_FRAMES;
    public static ForgeConfigSpec.DoubleValue SCALE_FACTOR;
    public static ForgeConfigSpec.IntValue SYNC_LOAD_THRESHOLD_KB;

    static {
        // Each spec needs its own builder, and the setup call must run before build(), otherwise
        // the spec has no entries and the handles stay null.
        ForgeConfigSpec.Builder clientBuilder = new ForgeConfigSpec.Builder();
        setupClientConfig(clientBuilder);
        CLIENT_SPEC = clientBuilder.build();

        ForgeConfigSpec.Builder serverBuilder = new ForgeConfigSpec.Builder();
        setupServerConfig(serverBuilder);
        SERVER_SPEC = serverBuilder.build();
    }

    private static void setupClientConfig(ForgeConfigSpec.Builder builder) {
        // Range 0 to 10000 KB with a default of 2048 (2 MB); per the comment text, 0 turns the
        // synchronous path off entirely.
        SYNC_LOAD_THRESHOLD_KB = builder
                .comment("File size threshold (in KB) below which media loading is synchronous (faster startup, but may block briefly). Set to 0 to always async.")
                .defineInRange("syncLoadThresholdKB", 2048, 0, 10000);
    }

    private static void setupServerConfig(ForgeConfigSpec.Builder builder) {
        USE_COMPRESSION = builder
                .comment("Whether to compress media data before sending it to clients.")
                .define("useCompression", true);

        // Callers turn this into bytes as value * 1024 * 1024 in an int; the maximum of 100 gives
        // 104,857,600, which still fits.
        MAX_FILE_SIZE_MB = builder
                .comment("Maximum size of a media file in MB.")
                .defineInRange("maxFileSizeMB", 10, 1, 100);

        PRELOAD_MAX_SIZE_KB = builder
                .comment("Maximum size of a media file to preload in KB.")
                .defineInRange("preloadMaxSizeKB", 512, 100, 10000);

        PRELOAD_NEW_PLAYERS = builder
                .comment("Whether to preload media files for new players joining the server.")
                .define("preloadNewPlayers", false);

        // Allowed range is 1 to 10, so at least one retry is always configured.
        RETRY_LIMIT = builder
                .comment("Maximum number of retries for sending missing chunks.")
                .defineInRange("retryLimit", 3, 1, 10);

        // User-initiated sends default to 20 ms between chunks, five times faster than the preload
        // default of 100 ms below.
        CHUNK_DELAY_MS = builder
                .comment("Delay between sending chunks for user-initiated media (in milliseconds).")
                .defineInRange("chunkDelayMs", 20L, 10L, 1000L);

        PRELOAD_CHUNK_DELAY_MS = builder
                .comment("Delay between sending chunks during preloading (in milliseconds).")
                .defineInRange("preloadChunkDelayMs", 100L, 10L, 1000L);

        PRELOAD_PLAYER_DELAY_MS = builder
                .comment("Delay between preloading media for different players (in milliseconds).")
                .defineInRange("preloadPlayerDelayMs", 500L, 100L, 5000L);

        // Range 1 to 1000 frames with a default of 100.
        MAX_FRAMES = builder
                .comment("Maximum number of frames allowed for GIF media.")
                .defineInRange("maxFrames", 100, 1, 1000);

        SCALE_FACTOR = builder
                .comment("Scaling factor for media rendering (0.1 to 2.0).")
                .defineInRange("scaleFactor", 1.0, 0.1, 2.0);
    }

    /**
     * The CLIENT file belongs to the game instance, while the SERVER spec is loaded when a server
     * starts; that load is what Animatedframes.onConfigLoad waits for before building the media
     * cache.
     */
    public static void register() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, CLIENT_SPEC, "animated_frames-client.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, SERVER_SPEC, "animated_frames-server.toml");
    }
}
