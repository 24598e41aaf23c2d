/*
 * Runs a UDP echo-style server as a Spring bean. After construction it binds one datagram channel
 * on the configured port. For each packet it decodes the payload as UTF-8, prints it and sends a
 * prefixed copy back to the sender. The event loop group created in start is the only state shared
 * with stop, which shuts it down when the bean is destroyed. Packets are handled one by one, with
 * no per-sender state.
 */
package com.example.chat.controller;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.util.CharsetUtil;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Netty UDP服务器（基于Netty框架）
 * 核心功能：启动UDP通道、接收并处理UDP消息
 */
@Component
public class NettyUdpServer {
    private static final Logger logger = LoggerFactory.getLogger(NettyUdpServer.class);

    // 从配置文件注入UDP端口
    @Value("${udp.server.port:39019}")
    private int port;

    // Netty事件循环组（用于处理IO操作）
    private EventLoopGroup group;

    /**
     * 启动UDP服务器
     * @throws Exception 启动异常
     */
    @PostConstruct
    public void start() throws Exception {
        group = new NioEventLoopGroup(); // 基于NIO的事件循环组

        // 初始化Netty Bootstrap
        Bootstrap bootstrap = new Bootstrap();
        // SO_RCVBUF and SO_SNDBUF of 1024 * 2048 = 2,097,152 bytes are requests to the OS, which
        // may cap them.
        bootstrap.group(group)
                .channel(NioDatagramChannel.class) // 使用NIO UDP通道
                // 设置UDP广播开启（允许发送/接收广播消息）
                .option(ChannelOption.SO_BROADCAST, true)
                // 设置接收缓冲区大小（2MB）
                .option(ChannelOption.SO_RCVBUF, 1024 * 2048)
                // 设置发送缓冲区大小（2MB）
                .option(ChannelOption.SO_SNDBUF, 1024 * 2048)
                // 绑定自定义消息处理器
                .handler(new UdpServerHandler());

        // 绑定端口并启动服务（阻塞直到绑定成功）
        ChannelFuture future = bootstrap.bind(port).sync();
        // 启动完成回调
        future.addListener(f -> {
            // sync has already waited for the bind, so this listener is notified as soon as it is
            // added.
            if (f.isSuccess()) {
                logger.info("Netty UDP服务已启动，监听端口: {}", port);
            } else {
                logger.error("Netty UDP服务启动失败", f.cause());
            }
        });
    }

    /**
     * 停止UDP服务器（优雅停机）
     */
    @PreDestroy
    public void stop() {
        // group is null only if start never ran. shutdownGracefully is not awaited, so the stop
        // log can print before the threads end.
        if (group != null) {
            group.shutdownGracefully(); // 优雅关闭事件循环组
            logger.info("Netty UDP服务已停止");
        }
    }

    /**
     * 自定义UDP消息处理器
     */
    private static class UdpServerHandler extends SimpleChannelInboundHandler<DatagramPacket> {

        /**
         * 核心方法：处理接收到的UDP消息
         * @param ctx 通道上下文
         * @param packet UDP数据包（包含发送方信息+二进制内容）
         */
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) {
            // SimpleChannelInboundHandler releases the packet after this method returns, so its
            // content must be read here and not kept.
            try {
                // 1. 将ByteBuf转换为String（UTF-8编码）
                String message = packet.content().toString(CharsetUtil.UTF_8);
                System.out.println(message);
                // 2. 处理消息
                String response = handleMessage(message);

                // packet.sender() is this datagram's source address and port, so each client gets
                // its own reply.
                ctx.writeAndFlush(new DatagramPacket(
                        Unpooled.copiedBuffer(response, CharsetUtil.UTF_8),
                        packet.sender() // 回复给原发送方的地址和端口
                ));
            } catch (Exception e) {
                // The error is logged and no reply is sent, and the handler carries on with the
                // next packet.
                logger.error("处理UDP消息出错", e);
            }
        }

        /**
         * 消息处理逻辑（示例：返回固定响应）
         * @param message 接收到的消息
         * @return 回复给发送方的内容
         */
        private String handleMessage(String message) {
            // For input "hello" the reply is "服务端已接收: hello".
            return "服务端已接收: " + message;
        }

        /**
         * 异常处理
         */
        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            logger.error("UDP处理器发生异常", cause);
            ctx.close(); // 关闭当前通道
        }
    }
}
