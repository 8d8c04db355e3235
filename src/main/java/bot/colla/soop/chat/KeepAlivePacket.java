package bot.colla.soop.chat;

/**
 * Service code 0, no fields; the chat server's keep-alive is written back as it came.
 */
public class KeepAlivePacket extends SoopPacket {

    public KeepAlivePacket() {
        super(0);
    }
}
