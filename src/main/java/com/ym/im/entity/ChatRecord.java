/*
 * Chat message carried inside MsgBody; retryCount travels with the record through delayed resends.
 */
package com.ym.im.entity;

import lombok.Data;

/**
 * 聊天记录, sendReceive 0: 发给客服, 1: 发给用户
 */
@Data
public class ChatRecord {

    private Long id;

    private Long userId;

    private Long staffId;

    private String msgInfo;

    private Integer sendReceive;

    private Integer retryCount;
}
