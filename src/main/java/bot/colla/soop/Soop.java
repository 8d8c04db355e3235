/*
 * Shows status text as chat lines prefixed with TAG and holds the one shared SoopService.
 * showMessage hands a line to minecraft.execute when field_1724 is set, and otherwise queues it in
 * messages. flushMessages later sends the queued lines in order. Both methods are static
 * synchronized, so they never touch the list at the same time. SERVICE stays null until init
 * creates and starts it.
 */
package bot.colla.soop;

import bot.colla.soop.api.SoopService;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;

import org.slf4j.Logger;

public abstract class Soop {
    public static final String MODID = "soop";
    public static final Logger LOGGER = LogUtils.getLogger();

    public static final class_5250 TAG = class_2561.method_43470("[")
            .method_10852(class_2561.method_43470("API").method_27692(class_124.field_1075))
            .method_27693("] ");

    private static final List<String> messages = new ArrayList<>();

    public static SoopService SERVICE;

    /**
     * 플레이어 인스턴스가 null일 경우를 적절히 처리해서 메시지를 출력
     * 기본 태그가 함께 출력됨
     * @param msg 출력할 메시지
     */
    public static synchronized void showMessage(String msg) {
        var minecraft = class_310.method_1551();
        if (minecraft.field_1724 != null)
            minecraft.execute(() -> minecraft.field_1724.method_7353(TAG.method_27661().method_27693(msg), false));
        else
            messages.add(msg);
    }

    public static synchronized void flushMessages() {
        var minecraft = class_310.method_1551();
        if (!messages.isEmpty() && minecraft.field_1724 != null) {
            for (var msg : messages)
                minecraft.field_1724.method_7353(TAG.method_27661().method_27693(msg), false);
            // The queue is cleared only after the loop, and only when field_1724 is set, so lines
            // that could not be sent wait for a later call.
            messages.clear();
        }
    }

    public void init() {
        SERVICE = new SoopService();
        SERVICE.start();
    }
}
