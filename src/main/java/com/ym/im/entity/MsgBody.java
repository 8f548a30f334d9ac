package com.ym.im.entity;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 推送给客户端的消息: status 状态码, data 内容
 */
@Data
@Accessors(chain = true)
public class MsgBody<T> {

    private Integer status;

    private T data;
}
