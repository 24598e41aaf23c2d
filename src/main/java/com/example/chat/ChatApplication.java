/*
 * Boots the Spring application with caching and scheduled tasks turned on, so the component beans
 * here, such as the UDP server, start at launch.
 */
package com.example.chat;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
//开启缓存组件
@EnableCaching
//开启调度组件
@EnableScheduling
public class ChatApplication {
    public static void main(String[] args) {
        SpringApplication.run(ChatApplication.class, args);
    }
}
