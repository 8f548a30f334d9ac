/*
 * Starts the Spring Boot context, whose component scan brings up the Netty WebSocket server and
 * the RabbitMQ queue beans.
 */
package com.ym.im;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ImApplication {

    public static void main(String[] args) {
        SpringApplication.run(ImApplication.class, args);
    }
}
