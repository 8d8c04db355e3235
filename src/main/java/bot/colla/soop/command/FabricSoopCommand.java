/*
 * Builds the client command tree and hands each subcommand to the shared SoopCommand handlers.
 * Each handler gets the Fabric source wrapped in FabricCommandSource, so the handlers never touch
 * Fabric types. Two roots are registered: a Korean one with login, logout, start, stop and a test
 * subcommand, and an English alias with only the first four.
 */
package bot.colla.soop.command;

import bot.colla.soop.net.ChatPacket;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;

public class FabricSoopCommand extends SoopCommand {

    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        LiteralArgumentBuilder<FabricClientCommandSource> command = ClientCommandManager.literal("숲")
            .then(ClientCommandManager.literal("로그인").executes(ctx -> login(new FabricCommandSource(ctx.getSource()))))
            .then(ClientCommandManager.literal("로그아웃").executes(ctx -> logout(new FabricCommandSource(ctx.getSource()))))
            .then(ClientCommandManager.literal("시작").executes(ctx -> start(new FabricCommandSource(ctx.getSource()))))
            .then(ClientCommandManager.literal("중지").executes(ctx -> stop(new FabricCommandSource(ctx.getSource()))))
            .then(ClientCommandManager.literal("테스트")
                .requires(s -> s.method_9259(2))
            .then(ClientCommandManager.argument("종류", IntegerArgumentType.integer(0, ChatPacket.Type.values().length - 1))
            .then(ClientCommandManager.argument("닉네임", StringArgumentType.string())
            .then(ClientCommandManager.argument("개수", IntegerArgumentType.integer(-1))
            .executes(ctx -> sendTest(
                new FabricCommandSource(ctx.getSource()),
                ChatPacket.Type.values()[IntegerArgumentType.getInteger(ctx, "종류")],
                StringArgumentType.getString(ctx, "닉네임"),
                IntegerArgumentType.getInteger(ctx, "개수")))))));

        // The alias reuses the same handlers as the Korean root but has no test branch.
        LiteralArgumentBuilder<FabricClientCommandSource> alias = ClientCommandManager.literal("soop")
            .then(ClientCommandManager.literal("login").executes(ctx -> login(new FabricCommandSource(ctx.getSource()))))
            .then(ClientCommandManager.literal("logout").executes(ctx -> logout(new FabricCommandSource(ctx.getSource()))))
            .then(ClientCommandManager.literal("start").executes(ctx -> start(new FabricCommandSource(ctx.getSource()))))
            .then(ClientCommandManager.literal("stop").executes(ctx -> stop(new FabricCommandSource(ctx.getSource()))));

        dispatcher.register(command);
        dispatcher.register(alias);
    }
}
