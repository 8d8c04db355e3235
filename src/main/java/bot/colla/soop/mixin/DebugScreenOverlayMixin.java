/*
 * Appends a blank line and an API status line to the list returned by class_340.method_1835. The
 * line reads Connected when the service connection is alive, otherwise Not connected if started,
 * otherwise Stopped; §b and §r color the tag.
 */
package bot.colla.soop.mixin;

import bot.colla.soop.Soop;

import java.util.List;

import net.minecraft.class_340;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_340.class)
public class DebugScreenOverlayMixin {

    @Inject(method = "method_1835", at = @At("RETURN"))
    protected void addSoopDebugInfo(CallbackInfoReturnable<List<String>> info) {
        List<String> list = info.getReturnValue();
        list.add("");
        list.add("§b[API]§r " + (Soop.SERVICE.isConnectionAlive() ? "Connected" : Soop.SERVICE.isStarted() ? "Not connected" : "Stopped"));
    }
}
