/*
 * Created by WebSocketHandler with a null staffId, which StaffService fills in once a staff member
 * is assigned; writeAndFlush sends a MsgBody as a JSON text frame.
 */
package com.ym.im.entity;

import com.ym.im.util.JsonUtils;
import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 在线用户: 当前客服和连接
 */
@Data
@AllArgsConstructor
public class UserSocketInfo {

    private Long userId;

    private Long staffId;

    private Channel channel;

    public void writeAndFlush(MsgBody msgBody) {
        channel.writeAndFlush(new TextWebSocketFrame(JsonUtils.obj2Json(msgBody)));
    }
}
