/*
 * Static registries shared by WebSocketHandler, StaffService and the tests, keyed by the id from
 * the connection query; a second connection with the same id replaces the earlier entry.
 */
package com.ym.im.service;

import com.ym.im.entity.StaffSocketInfo;
import com.ym.im.entity.UserSocketInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 本机在线的用户和客服, 按 id 查找 (get(null) 返回 null; 遍历时需 synchronized)
 */
public class ChannelGroupService {

    public static final Map<Long, UserSocketInfo> USER_GROUP = Collections.synchronizedMap(new HashMap<>());

    public static final Map<Long, StaffSocketInfo> STAFF_GROUP = Collections.synchronizedMap(new HashMap<>());
}
