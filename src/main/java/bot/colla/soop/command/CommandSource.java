/*
 * Defines where command replies go: success messages and failure messages.
 */
package bot.colla.soop.command;

import net.minecraft.class_2561;

public abstract class CommandSource {

    public abstract void sendSuccess(class_2561 message);

    public abstract void sendFailure(class_2561 message);
}
