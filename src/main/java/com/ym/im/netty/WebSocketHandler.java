/*
 * Works from Netty events rather than frames. HandshakeComplete carries the request URI, and the
 * values parsed from its query are stored as channel attributes so that channelInactive can later
 * find the same registry entry. The TYPE attribute links the two methods: a channel without it was
 * never registered and is ignored on close. One instance serves every pipeline, so it holds only
 * injected beans.
 */
package com.ym.im.netty;

import com.ym.im.entity.StaffSocketInfo;
import com.ym.im.entity.UserSocketInfo;
import com.ym.im.service.ChannelGroupService;
import com.ym.im.service.StaffService;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler.HandshakeComplete;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.ym.im.entity.NettyConstant.*;

/**
 * 连接时登记用户/客服 (用户绑定空闲客服), 断开时移除; 客服断开时发到客服离线队列
 */
@Component
@ChannelHandler.Sharable
public class WebSocketHandler extends ChannelInboundHandlerAdapter {

    @Autowired
    private StaffService staffService;

    @Autowired
    private RabbitTemplate rabbitTemplate;

    /**
     * Several Queue beans exist, so Spring picks this one by matching the field name to the bean
     * name; renaming the field breaks injection.
     */
    @Autowired
    private Queue staffOfflineQueue;

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        // Any other user event is passed down the pipeline untouched.
        if (!(evt instanceof HandshakeComplete handshake)) {
            ctx.fireUserEventTriggered(evt);
            return;
        }
        QueryStringDecoder decoder = new QueryStringDecoder(handshake.requestUri());
        Map<String, List<String>> params = decoder.parameters();
        Channel channel = ctx.channel();
        // id is required and must parse as a long, while token and col become null when absent;
        // for ?id=42&token=t&col=c, ID is 42, TOKEN_INFO is "t" and COL_INFO is "c".
        Long id = Long.valueOf(params.get("id").get(0));
        channel.attr(ID).set(id);
        channel.attr(TOKEN_INFO).set(param(params, TOKEN));
        channel.attr(COL_INFO).set(param(params, COL));
        // The path is compared without the query string; any other path under CS completes the
        // handshake but is closed without a TYPE tag, so channelInactive skips it.
        if (decoder.path().equals(CS + "/" + USER_WS)) {
            channel.attr(TYPE).set(CONNECT_TYPE_USER);
            // The user is registered before assignment because getIdleStaff looks the user up in
            // USER_GROUP to set its staffId.
            ChannelGroupService.USER_GROUP.put(id, new UserSocketInfo(id, null, channel));
            staffService.getIdleStaff(id);
        } else if (decoder.path().equals(CS + "/" + STAFF_WS)) {
            channel.attr(TYPE).set(CONNECT_TYPE_STAFF);
            ChannelGroupService.STAFF_GROUP.put(id, new StaffSocketInfo(id, ConcurrentHashMap.newKeySet(), channel));
        } else {
            channel.close();
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        Channel channel = ctx.channel();
        Integer type = channel.attr(TYPE).get();
        if (type == null) {
            return;
        }
        if (type == CONNECT_TYPE_USER) {
            ChannelGroupService.USER_GROUP.remove(channel.attr(ID).get());
        } else {
            // The removed entry, still holding its assigned user ids, becomes the message body.
            StaffSocketInfo staff = ChannelGroupService.STAFF_GROUP.remove(channel.attr(ID).get());
            rabbitTemplate.convertAndSend(staffOfflineQueue.getName(), staff);
        }
    }

    /**
     * Returns the first value of a possibly repeated query parameter, or null when it is absent.
     */
    private static String param(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }
}
