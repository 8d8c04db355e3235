package bot.colla.soop.chat;

/**
 * Service code 2, no fields; sent before the connection closes.
 */
public class QuitPacket extends SoopPacket {

    public QuitPacket() {
        super(2);
    }
}
