/*
 * Declares the RabbitMQ queues this service uses, plus a Jackson converter so objects given to
 * RabbitTemplate travel as JSON. The delay works by dead-lettering: a message on the TTL queue
 * expires and is rerouted to DELAY_QUEUE.
 */
package com.ym.im.config;

import com.ym.im.mq.Receiver;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.QueueBuilder;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RabbitConfig {

    public static final String DELAY_QUEUE = "im.delay";
    /** 消息在此队列过期后转入 DELAY_QUEUE */
    public static final String DELAY_TTL_QUEUE = "im.delay.ttl";
    /**
     * Per-message time-to-live in milliseconds on the TTL queue; changing it changes how long
     * every delayed message waits before it reaches DELAY_QUEUE.
     */
    public static final int DELAY_TTL = 2000;

    @Bean
    public Queue delayQueue() {
        return new Queue(DELAY_QUEUE);
    }

    @Bean
    public Queue delayTtlQueue() {
        // The empty exchange name is the default exchange, which routes by queue name, so the
        // dead-letter routing key must equal DELAY_QUEUE exactly.
        return QueueBuilder.durable(DELAY_TTL_QUEUE).ttl(DELAY_TTL)
                .deadLetterExchange("").deadLetterRoutingKey(DELAY_QUEUE).build();
    }

    @Bean
    public Queue staffOfflineQueue() {
        return new Queue("im.staff.offline");
    }

    @Bean
    public Queue userQueue() {
        return new Queue(Receiver.USER_QUEUE_NAME);
    }

    @Bean
    public Queue orderQueue() {
        return new Queue(Receiver.ORDER_QUEUE_NAME);
    }

    @Bean
    public MessageConverter messageConverter() {
        return new Jackson2JsonMessageConverter();
    }
}
