/*
 * Drives one connection attempt to the chat server. Once the connect future succeeds, it installs
 * the encoder and the inbound chain (idle timeout, frame splitter, SoopDecoder, then per-type
 * handlers) and sends the join request with the client's access token. Decoded game packets go to
 * NetworkManager.sendToServer, keep-alives are echoed back, and a join reply shows a message. A
 * failed connect and a closed channel both mark the connection dead and, unless close(false) was
 * called, schedule SoopClient.connect one second later, which builds a fresh SoopConnection. The
 * volatile flags are shared between the caller's thread and the channel's event loop.
 */
package bot.colla.soop.chat;

import bot.colla.soop.Soop;
import bot.colla.soop.net.NetworkManager;
import bot.colla.soop.net.Packet;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

public class SoopConnection {
    private final SoopClient client;
    private final Channel channel;
    private volatile ChannelFuture channelFuture;
    /**
     * Starts true so the client treats a pending connect as alive, and turns false only when the
     * connect fails or the channel closes.
     */
    private volatile boolean alive = true;
    /**
     * Read by the failure and close listeners; close sets it before closing the channel so those
     * listeners see the caller's choice.
     */
    private volatile boolean reconnect = true;

    public SoopConnection(final SoopClient client, final ChannelFuture channelFuture) {
        this.client = client;
        this.channelFuture = channelFuture;
        this.channel = channelFuture.channel();
        channelFuture.addListener(future -> {
            // Cleared once the attempt completes, so close only cancels a connect that is still
            // pending.
            this.channelFuture = null;
            if (future.isSuccess()) {
                // The encoder handles only outbound data, so putting it first leaves the inbound
                // order alone. Every write, including the join request and the keep-alive echo,
                // passes through it.
                channel
                        .pipeline()
                        .addFirst("[OUTPUT] Packet encoder", new MessageToByteEncoder<SoopPacket>() {
                            @Override
                            protected void encode(ChannelHandlerContext ctx, SoopPacket msg, ByteBuf out) {
                                msg.toBytes(out);
                            }
                        });
                channel
                        .pipeline()
                        .addLast("[INPUT] Idle state handler", new IdleStateHandler(150, 0, 0));
                channel
                        .pipeline()
                        .addLast("[INPUT] Catch idle", new ChannelDuplexHandler() {
                            @Override
                            public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
                                // isFirst limits this to one close per idle stretch, and that
                                // close asks for a reconnect.
                                if (evt instanceof IdleStateEvent e
                                        && (e.state() == IdleState.READER_IDLE && e.isFirst())) {
                                    SoopConnection.this.close(true);
                                }
                            }
                        });
                // Frames are cut by a little-endian two-byte length at offset 3. The adjustment of
                // 2 plus the 5 bytes up to the end of that field make the length count only the
                // bytes after a 7-byte header, so a length of 10 gives a 17-byte frame. With
                // failFast, an oversized length fails as soon as it is read.
                channel
                        .pipeline()
                        .addLast(
                                "[INPUT] Packet splitter",
                                new LengthFieldBasedFrameDecoder(
                                        ByteOrder.LITTLE_ENDIAN, 0x8006, 3, 2, 2, 0, true));
                channel
                        .pipeline()
                        .addLast("[INPUT] Packet decoder", new SoopDecoder());
                // Each typed handler takes only messages of its own type and passes the rest down
                // the chain.
                channel
                        .pipeline()
                        .addLast("[INPUT] Minecraft packet handler", new SimpleChannelInboundHandler<Packet<?>>() {
                            @Override
                            protected void channelRead0(ChannelHandlerContext ctx, Packet<?> msg) {
                                NetworkManager.sendToServer(msg);
                            }
                        });
                channel
                        .pipeline()
                        .addLast("[INPUT] KeepAlive handler", new SimpleChannelInboundHandler<KeepAlivePacket>() {
                            @Override
                            protected void channelRead0(ChannelHandlerContext ctx, KeepAlivePacket msg) {
                                // Echoes the same decoded instance straight back to the server.
                                channel.writeAndFlush(msg);
                            }
                        });
                channel
                        .pipeline()
                        .addLast("[INPUT] JoinChannel handler", new SimpleChannelInboundHandler<JoinChannelPacket>() {
                            @Override
                            protected void channelRead0(ChannelHandlerContext ctx, JoinChannelPacket msg) {
                                Soop.showMessage("채팅 서버에 연결되었습니다.");
                            }
                        });
                // Decoder errors end here and are only logged, so a corrupt frame does not close
                // the connection.
                channel
                        .pipeline()
                        .addLast("[INPUT] Exception handler", new ChannelInboundHandlerAdapter() {
                            @Override
                            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                                Soop.LOGGER.warn("Inbound exception", cause);
                            }
                        });
                channel
                        .closeFuture()
                        .addListener(closeFuture -> {
                            alive = false;
                            Soop.LOGGER.warn("Connection closed", closeFuture.cause());
                            Soop.showMessage("채팅 서버와 연결이 끊겼습니다.");
                            // The new attempt runs on this channel's event loop; connect finds
                            // alive false and replaces the client's connection.
                            if (reconnect) {
                                channel
                                        .eventLoop()
                                        .schedule(client::connect, 1, TimeUnit.SECONDS);
                            }
                        });
                channel
                        .writeAndFlush(new JoinChannelPacket(client.getAccessToken()));
            } else {
                alive = false;
                Soop.LOGGER.warn("Connection failed", future.cause());
                if (reconnect) {
                    channel
                            .eventLoop()
                            .schedule(client::connect, 1, TimeUnit.SECONDS);
                }
            }
        });
    }

    public boolean isAlive() {
        return alive;
    }

    /**
     * Setting the flag first matters because both listeners read it, and close(false) is what
     * stops the cycle of automatic reconnects.
     */
    public void close(boolean reconnect) {
        this.reconnect = reconnect;
        channel.writeAndFlush(new QuitPacket());
        channel.close();
        var future = channelFuture;
        if (future != null) {
            // Cancelling a pending connect completes the future unsuccessfully, so the failure
            // branch runs and follows the flag just set.
            future.cancel(true);
        }
    }
}
