// Stand-in for Minecraft 1.20.1 with Fabric Loader and Fabric API, which can't run here: it loads the mod as
// Fabric does (fabric.mod.json, its mixins' RETURN handlers, the "main" entrypoints) and plays the game's part
// on lines typed on standard input. What the player sees and what the game server gets go to standard output.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.netty.buffer.Unpooled;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_340;
import net.minecraft.class_634;
import net.minecraft.class_7157;
import net.minecraft.class_746;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class Game {
    private static final Map<String, List<Consumer<CallbackInfoReturnable<?>>>> RETURN_HANDLERS = new ConcurrentHashMap<>();
    private static final PacketSender SENDER = new PacketSender() {};
    private static CommandDispatcher<FabricClientCommandSource> dispatcher;
    private static int permissionLevel;

    public static void main(String[] args) throws Exception {
        load();
        System.out.println("Type: join [permission level], /<command>, f3, status <amount>..., quit");
        var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("quit"); )
            run(line.strip());
        System.exit(0);
    }

    /** What Fabric Loader does at launch: the game folder, the mixins, then each "main" entrypoint. */
    public static void load() throws Exception {
        Files.createDirectories(Path.of("config"));
        JsonObject mod = readJson("fabric.mod.json");
        for (var configName : mod.getAsJsonArray("mixins")) {
            JsonObject config = readJson(configName.getAsString());
            for (var side : List.of("mixins", "client"))
                if (config.has(side))
                    for (var mixin : config.getAsJsonArray(side))
                        applyMixin(Class.forName(config.get("package").getAsString() + "." + mixin.getAsString()));
        }
        // Fabric Loader on a client also runs the "client" entrypoints; this stub runs only
        // "main".
        for (var entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("main"))
            ((ModInitializer) Class.forName(entrypoint.getAsString()).getConstructor().newInstance()).onInitialize();
    }

    private static JsonObject readJson(String resource) throws Exception {
        try (InputStream in = Game.class.getClassLoader().getResourceAsStream(resource)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** @Mixin stays in the class file only, so ASM reads the targets; each @Inject at RETURN is kept for them. */
    private static void applyMixin(Class<?> mixin) throws Exception {
        var node = new ClassNode();
        try (InputStream in = mixin.getClassLoader().getResourceAsStream(mixin.getName().replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        // Real Mixin merges handler methods into the target class, so this in a handler is the
        // target object; here each mixin is a separate instance made with its public no-argument
        // constructor, shared by all its handlers.
        Object instance = mixin.getConstructor().newInstance();
        for (AnnotationNode annotation : node.invisibleAnnotations) {
            if (!annotation.desc.equals(Type.getDescriptor(Mixin.class)))
                continue;
            List<?> targets = (List<?>) annotation.values.get(annotation.values.indexOf("value") + 1);
            for (Method method : mixin.getDeclaredMethods()) {
                Inject inject = method.getAnnotation(Inject.class);
                // Only RETURN injections are kept; Mixin itself also applies HEAD and other
                // injection points, which this stub skips.
                if (inject == null || Arrays.stream(inject.at()).noneMatch(at -> at.value().equals("RETURN")))
                    continue;
                method.setAccessible(true);
                for (Object target : targets)
                    for (String name : inject.method())
                        RETURN_HANDLERS.computeIfAbsent(((Type) target).getClassName() + "." + name, key -> new CopyOnWriteArrayList<>())
                                .add(info -> {
                                    try {
                                        method.invoke(instance, info);
                                    } catch (ReflectiveOperationException e) {
                                        throw new IllegalStateException(e);
                                    }
                                });
            }
        }
    }

    /** Called by a stand-in method as it returns: the mixins' RETURN handlers see the value first. */
    public static <T> T atReturn(Class<?> owner, String method, T value) {
        var info = new CallbackInfoReturnable<T>(method, false, value);
        RETURN_HANDLERS.getOrDefault(owner.getName() + "." + method, List.of()).forEach(handler -> handler.accept(info));
        return info.getReturnValue();
    }

    /** One typed line. */
    @SuppressWarnings("unchecked")
    public static void run(String line) throws Exception {
        var client = class_310.method_1551();
        String[] words = line.split(" +");
        if (words[0].equals("join")) {
            join(client, words.length > 1 ? Integer.parseInt(words[1]) : 0);
        } else if (words[0].equals("f3")) {
            Method leftText = class_340.class.getDeclaredMethod("method_1835");
            leftText.setAccessible(true);
            ((List<String>) leftText.invoke(new class_340())).forEach(System.out::println);
        } else if (client.field_1724 == null && (line.startsWith("/") || words[0].equals("status"))) {
            System.out.println("Join a world first: join [permission level]");
        } else if (line.startsWith("/")) {
            var source = source(client);
            try {
                // Fabric API passes a command that no client command matches on to the game
                // server; here it fails with a syntax error shown through sendError.
                dispatcher.execute(line.substring(1), source);
            } catch (CommandSyntaxException e) {
                source.sendError(class_2561.method_43470(e.getMessage()));
            }
        } else if (words[0].equals("status")) {
            // The game server's soop:status: a VarInt count, then each amount as a VarInt.
            var amounts = new IntArrayList();
            for (int i = 1; i < words.length; i++)
                amounts.add(Integer.parseInt(words[i]));
            var buf = new class_2540(Unpooled.buffer());
            buf.method_34060(amounts);
            var receiver = ClientPlayNetworking.RECEIVERS.get(new class_2960("soop", "status"));
            if (receiver != null)
                receiver.receive(client, client.method_1562(), buf, SENDER);
        } else if (!line.isEmpty()) {
            System.out.println("Unknown: " + line + ". Type: join [permission level], /<command>, f3, status <amount>..., quit");
        }
    }

    /** Joining a world, as Fabric API sees it: a new command dispatcher for the client commands, then JOIN. */
    private static void join(class_310 client, int level) {
        permissionLevel = level;
        client.field_1724 = new class_746();
        client.networkHandler = new class_634();
        dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157() {});
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(client.networkHandler, SENDER, client);
    }

    private static FabricClientCommandSource source(class_310 client) {
        return new FabricClientCommandSource() {
            @Override
            public void sendFeedback(class_2561 message) {
                client.field_1724.method_7353(message, false);
            }

            @Override
            public void sendError(class_2561 message) {
                // Fabric API shows errors in red; since colours are dropped here, this stub
                // prefixes [ERROR] instead.
                client.field_1724.method_7353(class_2561.method_43470("[ERROR] ").method_10852(message), false);
            }

            @Override
            public boolean method_9259(int level) {
                return permissionLevel >= level;
            }
        };
    }
}
