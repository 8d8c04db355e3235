/*
 * Opens the TCP connection to the chat server and keeps the current SoopConnection in a field,
 * using the epoll transport when it is available and NIO otherwise. The pipeline is empty at
 * connect time, because SoopConnection adds its handlers only after the connect succeeds.
 * SoopConnection also calls connect again itself when a reconnect is due.
 */
package bot.colla.soop.chat;

import bot.colla.soop.api.SoopService;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import net.minecraft.class_2535;
import net.minecraft.class_3528;

import org.jetbrains.annotations.NotNull;

public class SoopClient {
    /**
     * The host can be overridden with the soop.chatHost system property, but the port is fixed.
     */
    private static final String CHAT_URL = System.getProperty("soop.chatHost", "openchatbr.sooplive.co.kr");
    private static final int CHAT_PORT = 8744;
    private final SoopService service;
    private SoopConnection connection;

    public SoopClient(SoopService service) {
        this.service = service;
    }

    public String getAccessToken() {
        return this.service.getAccessToken();
    }

    public boolean isConnectionAlive() {
        return connection != null && connection.isAlive();
    }

    public void connect() {
        // A connect still in flight counts as alive because SoopConnection starts with alive set
        // to true, so repeated calls do not open parallel connections.
        if (this.isConnectionAlive()) {
            return;
        }
        Class<? extends SocketChannel> channelClass;
        class_3528<? extends EventLoopGroup> eventLoopGroup;
        if (Epoll.isAvailable()) {
            channelClass = EpollSocketChannel.class;
            eventLoopGroup = class_2535.field_11657;
        } else {
            channelClass = NioSocketChannel.class;
            eventLoopGroup = class_2535.field_11650;
        }
        // method_15332 supplies the EventLoopGroup taken from the chosen class_2535 field, and
        // TCP_NODELAY sends each small packet at once instead of batching it.
        var bootstrap = new Bootstrap()
                .channel(channelClass)
                .group(eventLoopGroup.method_15332())
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(@NotNull SocketChannel ch) {
                    }
                })
                .option(ChannelOption.TCP_NODELAY, true);
        this.connection = new SoopConnection(this, bootstrap.connect(CHAT_URL, CHAT_PORT));
    }

    public void disconnect(boolean reconnect) {
        // Does nothing before the first connect.
        if (connection != null) {
            connection.close(reconnect);
        }
    }
}
