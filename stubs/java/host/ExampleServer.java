// The example host (stubs/, not Minecraft or Forge): does the host's part and no more. It starts the
// stand-in server on a world folder in the current folder, hands the mod its FML events, posts the
// server's tick and player events to the mod's handlers, and reads console lines from standard input.
package host;

import com.gtnewhorizon.gtnhlib.eventbus.EventBusSubscriber;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppingEvent;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.command.CommandException;
import net.minecraft.command.ICommand;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.world.WorldProvider;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

import serverutils.ServerUtilities;
import serverutils.task.backup.PlayerFileGuard;

public class ExampleServer {
    private static final ICommandSender CONSOLE = line -> System.out.println("[console] " + line.func_150260_c());
    private static final List<Method> handlers = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        Configurator.setRootLevel(Level.INFO);
        final File world = new File(args.length > 0 ? args[0] : "world");
        world.mkdirs();
        final MinecraftServer server = new MinecraftServer();
        final Set<Integer> dimensions = new TreeSet<>(Arrays.asList(0, -1, 1));
        for (File folder : world.listFiles((dir, name) -> name.matches("DIM-?\\d+"))) {
            dimensions.add(Integer.parseInt(folder.getName().substring(3)));
        }
        for (int dimension : dimensions) {
            DimensionManager.registerDimension(dimension);
            DimensionManager.setWorld(dimension, new WorldServer(() -> world, new WorldProvider(dimension)));
        }

        final Object mod = ServerUtilities.class.getConstructor().newInstance();
        final String modid = ServerUtilities.class.getAnnotation(Mod.class).modid();
        Loader.LOADED.add(modid);
        try (InputStream lang = ServerUtilities.class.getResourceAsStream("/assets/" + modid + "/lang/en_US.lang")) {
            ChatComponentTranslation.LANG.load(new InputStreamReader(lang, StandardCharsets.UTF_8));
        }
        registerSubscribers(ServerUtilities.class);
        fml(mod, new FMLPreInitializationEvent(new File("config", modid + ".cfg")));
        fml(mod, new FMLServerStartingEvent(server));

        final BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
            final String[] words = line.trim().split("\\s+");
            if (words[0].equals("join")) {
                // Joining here reads no player data file, unlike a real login, so every player
                // starts fresh.
                final EntityPlayerMP player = new EntityPlayerMP(DimensionManager.getWorld(0), words[1]);
                player.field_71135_a = new NetHandlerPlayServer(player);
                server.func_71203_ab().field_72404_b.add(player);
                player.field_70170_p.field_73010_i.add(player);
                post(new PlayerEvent.PlayerLoggedInEvent(player));
            } else if (words[0].equals("leave")) {
                for (EntityPlayerMP player : new ArrayList<>(server.func_71203_ab().field_72404_b)) {
                    if (player.func_70005_c_().equals(words[1])) {
                        post(new PlayerEvent.PlayerLoggedOutEvent(player));
                        // This writes two text lines, not the NBT data Minecraft stores in player
                        // files.
                        writePlayerFile(world, player, server.func_71259_af());
                        server.func_71203_ab().field_72404_b.remove(player);
                        player.field_70170_p.field_73010_i.remove(player);
                        player.field_71135_a = null;
                    }
                }
            } else if (words[0].equals("tick")) {
                // A tick here only posts the two events, advances the counters and each world's
                // time, and records its duration. A real server also runs worlds, entities and
                // players.
                for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) {
                    final long start = System.nanoTime();
                    post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
                    server.field_71315_w++;
                    for (WorldServer dimension : server.field_71305_c) {
                        dimension.worldTime++;
                    }
                    post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
                    server.field_71311_j[server.field_71315_w % 100] = System.nanoTime() - start;
                }
            } else if (words[0].equals("motd")) {
                System.out.println(server.func_147134_at().func_151317_a().func_150260_c());
            } else if (!words[0].isEmpty()) {
                final ICommand command = server.commands.get(words[0]);
                try {
                    if (command == null) {
                        throw new CommandException("Unknown command: " + words[0]);
                    }
                    // No permission check is made before running the command, unlike Minecraft's
                    // command handler, which refuses a command the sender may not use.
                    command.func_71515_b(CONSOLE, Arrays.copyOfRange(words, 1, words.length));
                } catch (CommandException e) {
                    System.out.println("[console] " + e.getMessage());
                }
            }
        }
        // Stopping only posts the event. A real server also saves its worlds and players before it
        // exits.
        fml(mod, new FMLServerStoppingEvent());
    }

    /** Writes the player's data file as the patched host does: the guard's hook first, then a replace. */
    private static void writePlayerFile(File world, EntityPlayerMP player, int tick) throws Exception {
        final File file = new File(world, "playerdata/" + player.func_110124_au() + ".dat");
        file.getParentFile().mkdirs();
        PlayerFileGuard.beforeWrite(file);
        final Path temporary = Paths.get(file.getPath() + ".tmp");
        Files.write(temporary, ("name=" + player.func_70005_c_() + "\ntick=" + tick + "\n").getBytes(StandardCharsets.UTF_8));
        Files.move(temporary, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Registers the static @SubscribeEvent methods of the mod's @EventBusSubscriber classes. */
    private static void registerSubscribers(Class<?> modClass) throws Exception {
        final Path root = Paths.get(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
        final List<String> names;
        try (Stream<Path> classes = Files.walk(root.resolve(modClass.getPackage().getName().replace('.', '/')))) {
            names = classes.map(path -> root.relativize(path).toString()).filter(name -> name.endsWith(".class"))
                    .map(name -> name.substring(0, name.length() - 6).replace(File.separatorChar, '.')).sorted().collect(Collectors.toList());
        }
        for (String name : names) {
            final Class<?> type = Class.forName(name, false, modClass.getClassLoader());
            if (type.isAnnotationPresent(EventBusSubscriber.class)) {
                for (Method method : type.getMethods()) {
                    if (method.isAnnotationPresent(SubscribeEvent.class)) {
                        handlers.add(method);
                    }
                }
            }
        }
    }

    private static void post(Object event) throws Exception {
        for (Method handler : handlers) {
            if (handler.getParameterTypes()[0].isInstance(event)) {
                handler.invoke(null, event);
            }
        }
    }

    private static void fml(Object mod, Object event) throws Exception {
        for (Method handler : mod.getClass().getMethods()) {
            if (handler.isAnnotationPresent(Mod.EventHandler.class) && handler.getParameterTypes()[0].isInstance(event)) {
                handler.invoke(mod, event);
            }
        }
    }
}
