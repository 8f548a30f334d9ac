/*
 * Wraps RabbitTemplate for delayed sends. The MsgBody is converted to JSON by the configured
 * converter and sent by queue name through the template's default exchange.
 */
package com.ym.im.mq;

import com.ym.im.config.RabbitConfig;
import com.ym.im.entity.MsgBody;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Queue {

    @Autowired
    private RabbitTemplate rabbitTemplate;

    /**
     * 延时 DELAY_TTL 毫秒后进入 delayQueue, 由 Receiver.delayAckHandler 接收
     */
    public void delaysQueue(MsgBody msgBody) {
        rabbitTemplate.convertAndSend(RabbitConfig.DELAY_TTL_QUEUE, msgBody);
    }
}
