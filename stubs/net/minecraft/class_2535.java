// Stand-in for Minecraft's ClientConnection (intermediary class_2535): its two client event loop groups, on daemon threads.
package net.minecraft;

import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.DefaultThreadFactory;

public class class_2535 {
    public static final class_3528<NioEventLoopGroup> field_11650 =
            new class_3528<>(() -> new NioEventLoopGroup(0, new DefaultThreadFactory("Netty Client IO", true)));
    public static final class_3528<EpollEventLoopGroup> field_11657 =
            new class_3528<>(() -> new EpollEventLoopGroup(0, new DefaultThreadFactory("Netty Epoll Client IO", true)));
}
