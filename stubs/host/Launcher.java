// Stand-in for the game and Forge's mod loader: the host launcher. It loads the mod as Forge does, starts an
// integrated server with one operator player, runs the game thread and takes commands from standard input.
package host;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

public class Launcher {
    private static final Logger LOGGER = LogManager.getLogger("host");
    /**
     * Frames are paced to at most one per 50 ms here, where the game draws as often as its frame
     * rate limit allows.
     */
    private static final long FRAME_MS = 50;

    public final MinecraftServer server = new MinecraftServer();
    public final CommandDispatcher<CommandSourceStack> serverCommands = new CommandDispatcher<>();
    public final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    /** Every chat line shown so far, as printed: "[chat #RRGGBB] text". */
    public final List<String> chat = new CopyOnWriteArrayList<>();
    public final ServerPlayer player;
    private final PrintStream out;
    private final Minecraft minecraft = Minecraft.m_91087_();
    private final Thread gameThread = new Thread(this::runGameLoop, "Render thread");
    private volatile BufferedImage lastFrame;
    private volatile long frameCount;
    private volatile boolean running = true;

    public Launcher(PrintStream out) {
        this.out = out;
        UUID uuid = UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes());
        minecraft.f_91074_ = new LocalPlayer("Dev", uuid, this::showChat);
        minecraft.setSingleplayerServer(server);
        minecraft.setGameThread(gameThread);
        player = new ServerPlayer("Dev", uuid);
    }

    public static void main(String[] args) throws Exception {
        Configurator.setRootLevel(Level.INFO);
        Launcher host = new Launcher(System.out);
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            host.input(line);
        }
        host.stop();
        System.exit(0);
    }

    /** Loads the mod and its configs, lets the player join the integrated server and starts the game thread. */
    public void start() throws Exception {
        loadMod();
        loadConfigs();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(serverCommands));
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        join(player);
        gameThread.start();
    }

    private void loadMod() throws Exception {
        URL modsToml = Launcher.class.getClassLoader().getResource("META-INF/mods.toml");
        if (modsToml == null) {
            throw new IllegalStateException("No META-INF/mods.toml on the classpath");
        }
        Config toml;
        try (Reader reader = new InputStreamReader(modsToml.openStream())) {
            toml = new TomlParser().parse(reader);
        }
        List<Config> mods = toml.get("mods");
        // Only the first [[mods]] entry of mods.toml is loaded, where Forge loads every mod the
        // file lists.
        String modId = mods.get(0).get("modId");
        Path root = Path.of(modsToml.toURI()).getParent().getParent();
        Class<?> modClass = null;
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                Class<?> type = Class.forName(name, false, Launcher.class.getClassLoader());
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) {
                    modClass = type;
                }
                Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                // Each matching client subscriber goes on the Forge event bus whatever bus it
                // names, where Forge registers MOD-bus subscribers on the mod's own event bus.
                if (subscriber != null && subscriber.modid().equals(modId) && Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) {
                    MinecraftForge.EVENT_BUS.register(type);
                }
            }
        }
        if (modClass == null) {
            throw new IllegalStateException("No @Mod class for mod id " + modId);
        }
        modClass.getConstructor().newInstance();
        LOGGER.info("Loaded mod {} ({})", modId, modClass.getName());
    }

    /** Reads each registered config from config/<fileName> when present, then posts ModConfigEvent.Loading on the mod bus. */
    public void loadConfigs() throws IOException {
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            Path file = Path.of("config", config.getFileName());
            Config data = null;
            // A missing file passes null to the spec and nothing is written, where Forge creates
            // the file from the spec's defaults; server configs are also read from config/ here,
            // not from the world's serverconfig folder.
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    data = new TomlParser().parse(reader);
                }
            }
            config.getSpec().acceptConfig(data);
            FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Loading(config));
        }
    }

    /** Adds a player to the integrated server, as a login does. */
    public void join(ServerPlayer joining) {
        server.m_6846_().m_11314_().add(joining);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(joining));
    }

    private void runGameLoop() {
        while (running) {
            long begin = System.nanoTime();
            renderFrame();
            long left = FRAME_MS - (System.nanoTime() - begin) / 1_000_000;
            if (left > 0) {
                try {
                    Thread.sleep(left);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void renderFrame() {
        minecraft.runTasks();
        BufferedImage frame = new BufferedImage(minecraft.m_91268_().m_85445_(), minecraft.m_91268_().m_85446_(), BufferedImage.TYPE_INT_RGB);
        // One Post event per frame on a blank black image, where the game draws the world first
        // and fires a Post event for each registered overlay.
        MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(new GuiGraphics(frame)));
        lastFrame = frame;
        frameCount++;
    }

    /** Runs the task on the game thread and waits for its result. */
    public <T> T call(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        minecraft.execute(() -> {
            try {
                result.complete(task.call());
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });
        try {
            return result.get();
        } catch (java.util.concurrent.ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    /** Waits until the game thread has drawn a frame that began after this call, and returns it. */
    public BufferedImage nextFrame() throws Exception {
        long wanted = call(() -> frameCount) + 1;
        while (frameCount <= wanted) {
            Thread.sleep(5);
        }
        return lastFrame;
    }

    /** One line of input: a /gif or /gifserver command, "tab <partial command>" or "screenshot <file>". */
    public void input(String line) throws Exception {
        if (line.startsWith("/")) {
            call(() -> {
                runCommand(line.substring(1));
                return null;
            });
        } else if (line.startsWith("tab ")) {
            out.println("[suggestions] " + String.join(", ", suggest(line.substring(4))));
        } else if (line.startsWith("screenshot ")) {
            ImageIO.write(nextFrame(), "png", new File(line.substring(11).trim()));
            out.println("[screenshot] " + line.substring(11).trim());
        } else if (!line.isEmpty()) {
            out.println("[host] unknown input: " + line);
        }
    }

    /** The suggestions for a partly typed command, as the chat's tab key lists them. */
    public List<String> suggest(String partial) throws Exception {
        String command = partial.replaceFirst("^/", "");
        return call(() -> dispatcherFor(command).getCompletionSuggestions(command, sourceFor(command)));
    }

    /** Executes a command typed without its "/": client commands on the client dispatcher, the rest on the server's. */
    public int runCommand(String command) {
        try {
            return dispatcherFor(command).execute(command, sourceFor(command));
        } catch (CommandSyntaxException e) {
            // Only the exception's message is shown, where the game also echoes the typed input up
            // to the failing position.
            showError(e.getMessage());
            return 0;
        } catch (RuntimeException e) {
            LOGGER.error("Command /{} failed", command, e);
            showError("An unexpected error occurred trying to execute that command");
            return 0;
        }
    }

    private void showError(String message) {
        minecraft.f_91074_.m_213846_(Component.m_237113_(message).m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(0xFF5555))));
    }

    private boolean isClientCommand(String command) {
        // Only "gif" is routed to the client dispatcher here, where Forge runs a command on the
        // client whenever its first word matches a client command node.
        return command.equals("gif") || command.startsWith("gif ");
    }

    private CommandDispatcher<CommandSourceStack> dispatcherFor(String command) {
        return isClientCommand(command) ? clientCommands : serverCommands;
    }

    private CommandSourceStack sourceFor(String command) {
        return isClientCommand(command)
                ? new CommandSourceStack(minecraft.f_91074_::m_213846_, 4, server, null)
                : new CommandSourceStack(player::m_213846_, 4, server, player);
    }

    private void showChat(Component message) {
        TextColor color = message.getStyle().getColor();
        String line = String.format("[chat #%06X] %s", color != null ? color.getValue() : 0xFFFFFF, message.getString());
        chat.add(line);
        out.println(line);
    }

    /** Logs the player out: the client's LoggingOut, then the server's PlayerLoggedOutEvent; the game thread stops. */
    public void stop() throws Exception {
        call(() -> {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            server.m_6846_().m_11314_().remove(player);
            return null;
        });
        running = false;
    }
}
