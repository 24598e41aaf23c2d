/*
 * Runs a console UDP client that reads lines from standard input and sends each one as a UTF-8
 * datagram to a fixed host and port, printing any datagram that comes back. start binds one
 * channel on a system-chosen local port and loops on the console until the line exit. It then
 * closes the channel, and the finally block shuts the event loop down. Replies are handled by the
 * nested handler on Netty's event loop thread, apart from the sending loop, so their output can
 * interleave.
 */
package com.example.chat;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;
import java.util.Scanner;

/**
 * UDP测试客户端
 * 模拟连接到Java端的Netty UDP服务器并发送数据
 */
public class UdpTestClient {
    
    private final String serverHost;  // Netty UDP服务器地址
    private final int serverPort;     // Netty UDP服务器端口
    
    public UdpTestClient(String serverHost, int serverPort) {
        this.serverHost = serverHost;
        this.serverPort = serverPort;
    }

    /**
     * 启动客户端
     * @throws InterruptedException 线程中断异常
     */
    public void start() throws InterruptedException {
        // 创建UDP客户端的事件循环组
        EventLoopGroup group = new NioEventLoopGroup();
        try {
            // 配置UDP客户端引导类
            Bootstrap b = new Bootstrap();
            b.group(group)
                .channel(NioDatagramChannel.class)  // 使用NIO UDP通道
                .option(ChannelOption.SO_BROADCAST, false)  // 禁止广播
                .handler(new ChannelInitializer<NioDatagramChannel>() {
                    @Override
                    protected void initChannel(NioDatagramChannel ch) {
                        ChannelPipeline pipeline = ch.pipeline();
                        // 添加消息处理器
                        pipeline.addLast(new UdpClientHandler());
                    }
                });

            // 绑定本地端口（0表示系统随机分配）
            Channel channel = b.bind(0).sync().channel();
            // The channel was bound to local port 0, so the OS picked an ephemeral port; server
            // replies arrive on that port and reach UdpClientHandler.
            System.out.println("UDP客户端已启动，输入消息发送到服务端（输入exit退出）");

            // 控制台输入消息并发送
            Scanner scanner = new Scanner(System.in);
            while (true) {
                // nextLine blocks until a line is entered; if standard input ends it throws, and
                // the finally block still shuts the group down.
                String message = scanner.nextLine();
                // Only an exact, case-sensitive "exit" ends the loop, and that line is not sent.
                if ("exit".equals(message)) {
                    scanner.close();
                    break;
                }
                
                // 将字符串转换为ByteBuf并发送
                channel.writeAndFlush(new DatagramPacket(
                    Unpooled.copiedBuffer(message, CharsetUtil.UTF_8),
                    new InetSocketAddress(serverHost, serverPort)
                )).addListener(future -> {
                    // The listener runs once the write completes, possibly after later console
                    // input, and it prints the message captured in its own iteration.
                    if (future.isSuccess()) {
                        System.out.println("消息发送成功: " + message);
                    } else {
                        System.err.println("消息发送失败");
                        // A failed send does not end the loop; the next line is still sent.
                        future.cause().printStackTrace();
                    }
                });
                
                // 短暂休眠避免控制台输入过快
                Thread.sleep(100);
            }
            
            // 关闭Channel
            channel.close().sync();
            
        } finally {
            // 关闭事件循环组
            group.shutdownGracefully();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        // 服务端地址和端口
        String serverHost = "localhost";
        int serverPort = 55277;

        // 启动客户端
        UdpTestClient client = new UdpTestClient(serverHost, serverPort);
        client.start();
    }

    /**
     * UDP客户端处理器
     */
    private static class UdpClientHandler extends SimpleChannelInboundHandler<DatagramPacket> {
        
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) {
            // 接收服务端响应
            String response = packet.content().toString(CharsetUtil.UTF_8);
            // Any datagram that reaches the bound port is decoded and printed, whichever address
            // sent it.
            System.out.println("收到服务端响应: " + response);
        }
        
        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            System.err.println("客户端发生异常: " + cause.getMessage());
            // Once the channel is closed, later writes from the send loop fail and are reported by
            // the send listener.
            ctx.close();
        }
    }
}
