/*
 * Runs the WebSocket listener on netty.port for the life of the bean: start binds once the bean is
 * built, and stop releases both event loop groups when the context closes. Each accepted
 * connection gets a pipeline that decodes HTTP, aggregates the upgrade request, performs the
 * handshake under CS, and then passes events to the shared WebSocketHandler.
 */
package com.ym.im.netty;

import com.ym.im.entity.NettyConstant;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * WebSocket 服务: ws://host:netty.port/cs/app (用户) 或 /cs/web (客服) ?id=&token=&col=
 */
@Slf4j
@Component
public class NettyServer {

    @Value("${netty.port}")
    private int port;

    @Autowired
    private WebSocketHandler webSocketHandler;

    /**
     * One boss thread accepts connections; the worker group, at Netty's default size, runs all
     * channel I/O and handler calls.
     */
    private final EventLoopGroup bossGroup = new NioEventLoopGroup(1);

    private final EventLoopGroup workerGroup = new NioEventLoopGroup();

    @PostConstruct
    public void start() throws InterruptedException {
        // sync() blocks bean creation until the port is bound, so a bind failure surfaces as a
        // startup exception.
        new ServerBootstrap().group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Order matters: the protocol handler needs a fully aggregated HTTP
                        // request for the handshake, and WebSocketHandler, added last, receives
                        // the HandshakeComplete event it fires.
                        ch.pipeline().addLast(new HttpServerCodec(),
                                new HttpObjectAggregator(NettyConstant.MAX_FRAME_LENGTH),
                                new WebSocketServerProtocolHandler(NettyConstant.CS, null, true,
                                        NettyConstant.MAX_FRAME_LENGTH, false, true),
                                webSocketHandler);
                    }
                }).bind(port).sync();
        log.info("netty 端口: " + port);
    }

    @PreDestroy
    public void stop() {
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
    }
}
