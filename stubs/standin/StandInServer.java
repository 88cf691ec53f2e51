// Stand-in for the host: does for the mod what the game server and NeoForge's loader do, no more.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Loads the world file, constructs the @Mod class, registers the @EventBusSubscriber classes on
 * the game bus and posts RegisterCommandsEvent; then ticks, running console lines inside a tick:
 * "lag &lt;ms&gt;" makes every later tick take that long, "stop" ends the server, any other line is a
 * command from the console (permission level 4).
 */
public final class StandInServer {
    private final MinecraftServer server;
    private final IEventBus gameBus = BusBuilder.builder().build();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Queue<String> console = new ConcurrentLinkedQueue<>();
    private long lagMs = 0L;
    private boolean running = true;

    public StandInServer(Path worldFile) throws Exception {
        server = new MinecraftServer(readWorld(worldFile));
        // The mod's compiled classes, as the loader finds them in the mod's jar.
        Path root = Path.of(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(f).toString().replace(f.getFileSystem().getSeparator(), ".");
                classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, StandInServer.class.getClassLoader()));
            }
        }
        for (Class<?> c : classes) {
            if (c.isAnnotationPresent(Mod.class)) {
                c.getConstructor(IEventBus.class).newInstance(BusBuilder.builder().build());
            }
        }
        for (Class<?> c : classes) {
            if (c.isAnnotationPresent(EventBusSubscriber.class)) {
                gameBus.register(c);
            }
        }
        gameBus.post(new RegisterCommandsEvent(dispatcher));
    }

    /** Lines "&lt;dimension&gt; entity|block_entity &lt;type&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt;"; blank and # lines are skipped. */
    private static List<ServerLevel> readWorld(Path file) throws Exception {
        Map<String, List<Entity>> entities = new LinkedHashMap<>();
        Map<String, List<BlockEntity>> blockEntities = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file)) {
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty() || w[0].startsWith("#")) continue;
            if (w.length != 6 || !(w[1].equals("entity") || w[1].equals("block_entity"))) {
                throw new IllegalArgumentException("bad world line: " + line);
            }
            ResourceLocation type = ResourceLocation.parse(w[2]);
            BlockPos pos = new BlockPos(Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5]));
            entities.computeIfAbsent(w[0], k -> new ArrayList<>());
            blockEntities.computeIfAbsent(w[0], k -> new ArrayList<>());
            if (w[1].equals("entity")) {
                entities.get(w[0]).add(new Entity(BuiltInRegistries.ENTITY_TYPE.getOrRegister(type, EntityType::new), pos));
            } else {
                blockEntities.get(w[0]).add(new BlockEntity(BuiltInRegistries.BLOCK_ENTITY_TYPE.getOrRegister(type, BlockEntityType::new), pos));
            }
        }
        List<ServerLevel> levels = new ArrayList<>();
        entities.forEach((dim, list) -> levels.add(new ServerLevel(ResourceLocation.parse(dim), list, blockEntities.get(dim))));
        return levels;
    }

    /** A console line, run inside the next tick. */
    public void console(String line) {
        console.add(line);
    }

    /** One tick: Pre, the console lines, the tick's work (lag), Post. */
    public void tick() throws InterruptedException {
        gameBus.post(new ServerTickEvent.Pre(server));
        for (String line; (line = console.poll()) != null; ) {
            if (line.startsWith("lag ")) {
                try {
                    lagMs = Long.parseLong(line.substring(4).trim());
                } catch (NumberFormatException e) {
                    System.out.println("lag takes milliseconds: " + line);
                }
            } else if (line.trim().equals("stop")) {
                running = false;
            } else if (!line.isBlank()) {
                System.out.println(run(line, 4));
            }
        }
        if (lagMs > 0) Thread.sleep(lagMs);
        gameBus.post(new ServerTickEvent.Post(server));
    }

    /** Runs a command (a leading / dropped) for a source of that level; the reply or the error. */
    public String run(String command, int permissionLevel) {
        StringBuilder out = new StringBuilder();
        CommandSourceStack source = new CommandSourceStack(server, permissionLevel, s -> out.append(s).append('\n'));
        try {
            dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException e) {
            out.append(e.getMessage());
        }
        return out.toString().trim();
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = new StandInServer(Path.of(args.length > 0 ? args[0] : "stubs/world.txt"));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) s.console(line);
            } catch (Exception e) {
                s.console("stop");
            }
        }, "console");
        reader.setDaemon(true);
        reader.start();
        // 20 ticks a second; a tick that runs long pushes the next one back.
        long next = System.nanoTime();
        while (s.running) {
            s.tick();
            next = Math.max(next + 50_000_000L, System.nanoTime());
            Thread.sleep(Math.max(0L, next - System.nanoTime()) / 1_000_000L);
        }
    }
}
