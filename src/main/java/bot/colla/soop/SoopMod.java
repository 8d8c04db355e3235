package bot.colla.soop;

import bot.colla.soop.command.FabricSoopCommand;
import bot.colla.soop.net.FabricNetworkManager;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

public class SoopMod extends Soop implements ModInitializer {
    public static SoopMod INSTANCE;

    public SoopMod() {
        INSTANCE = this;
    }

    @Override
    public void onInitialize() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> FabricSoopCommand.register(dispatcher));
        // Every join flushes messages queued while field_1724 was null, such as the not-logged-in
        // notice from start() at launch.
        ClientPlayConnectionEvents.JOIN.register((listener, sender, minecraft) -> flushMessages());

        new FabricNetworkManager().init();

        // Runs last, so the join hook already exists when the service raises its first messages.
        init();
    }
}
