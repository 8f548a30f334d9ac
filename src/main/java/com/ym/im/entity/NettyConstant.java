/*
 * Shared constants for the Netty chat server: attribute keys that tag each channel with its id,
 * connection type, staff, token and col values; codes that tell user connections from staff ones;
 * URL path parts; and the Redis keys and retry limit that the queue listeners use.
 */
package com.ym.im.entity;

import io.netty.util.AttributeKey;

/**
 * NettyConstant netty常量
 *
 */
public class NettyConstant {
    // channel ID 属性
    public static final AttributeKey<Long> ID = AttributeKey.valueOf("id");
    // channel Type 属性
    public static final AttributeKey<Integer> TYPE = AttributeKey.valueOf("type");
    // channel staff  属性
    public static final AttributeKey<Long> STAFF_ID = AttributeKey.valueOf("staff");
    // channel token  属性
    public static final AttributeKey<String> TOKEN_INFO = AttributeKey.valueOf("token");
    // channel col  属性
    public static final AttributeKey<String> COL_INFO = AttributeKey.valueOf("col");
    // 用户连接
    public static final int CONNECT_TYPE_USER = 0;
    // 客服连接
    public static final int CONNECT_TYPE_STAFF = 1;
    // netty url CS 状态值
    public static final String CS = "/cs";
    // netty url 用户端
    public static final String USER_WS = "app";
    // netty url 客服端
    public static final String STAFF_WS = "web";

    public static final String TOKEN = "token";
    public static final String COL = "col";

    public static final Integer MAX_THREADS = 1024;
    public static final Integer MAX_FRAME_LENGTH = 65535;

    /**
     * Joined with a user id, this names a Redis hash of pending chat messages keyed by record id,
     * which Receiver.retry reads and deletes from.
     */
    public static final String MSG_KEY = "MSG: ";
    public static final String STAFF_USERIDS_KEY = "staff.userIds: ";
    public static final String IM_USERS = "im.users";
    /**
     * Receiver.retry stops resending a record once its retry count reaches this value.
     */
    public static final Integer RETRY_COUNT = 3;
}
