/*
 * writeAndFlush serializes a MsgBody to JSON and sends it as one WebSocket text frame on the
 * stored channel. WebSocketHandler creates userIds as a concurrent set, and StaffService adds user
 * ids to it when it assigns users.
 */
package com.ym.im.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ym.im.util.JsonUtils;
import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Set;

/**
 * 在线客服: 其用户和连接, 离线时经 RabbitMQ 发出 (不含连接)
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StaffSocketInfo {

    private Long staffId;

    private Set<Long> userIds;

    @JsonIgnore
    private Channel channel;

    public void writeAndFlush(MsgBody msgBody) {
        channel.writeAndFlush(new TextWebSocketFrame(JsonUtils.obj2Json(msgBody)));
    }
}
