/*
 * Tests the UDP server that the Spring Boot context starts, both by hand and through
 * UdpTestClient. SpringBootTest brings the context up before either test runs, so the server is
 * already listening on port 55277 when the first datagram is sent. The first test sends one
 * datagram and reads the reply on the same socket. The second test feeds UdpTestClient scripted
 * console input and captures what it prints.
 */
package com.example.chat;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;

/**
 * The UDP server as ChatApplication starts it, on the port that application.properties sets.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class UdpTest {

    @Test
    void serverAnswersEachDatagramToItsSender() throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            // Bounds receive at five seconds, so a silent server makes the test fail with a
            // timeout instead of hanging.
            socket.setSoTimeout(5000);
            byte[] hello = "hello".getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(hello, hello.length, InetAddress.getByName("localhost"), 55277));
            // A reply longer than 1024 bytes would be cut off at that size.
            DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
            socket.receive(answer);
            // Only getLength() bytes are decoded, because the unused tail of the buffer holds
            // zeros.
            assertThat(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8))
                    .isEqualTo("服务端已接收: hello");
        }
    }

    @Test
    void clientSendsEachLineUntilExactExit() throws Exception {
        // The real streams are kept so the finally block can restore them; otherwise later tests
        // would read the used-up fake input or print into this buffer.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Only the exact text exit ends the client, so EXIT is sent like any other line.
        System.setIn(new ByteArrayInputStream("hello\nEXIT\nexit\n".getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            new UdpTestClient("localhost", 55277).start();
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        // The reply for each sent line is checked; the final exit line gets no assertion.
        assertThat(printed.toString(StandardCharsets.UTF_8))
                .contains("收到服务端响应: 服务端已接收: hello", "收到服务端响应: 服务端已接收: EXIT");
    }
}
