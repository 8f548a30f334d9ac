/*
 * Consumes RabbitMQ messages and pushes them to users and staff who are connected here, found
 * through the in-memory maps in ChannelGroupService. Delayed chat messages come back into retry,
 * which checks the copy kept in Redis under MSG_KEY plus the user id. It then resends the message
 * and queues it again with a higher count, until the stored copy shows status 3 or the limit is
 * reached. The other listeners hand an offline staff member's users to idle staff, disconnect
 * disabled users, and route order notices to the user's current or last-recorded staff.
 */
package com.ym.im.mq;

import com.alibaba.fastjson.JSON;
import com.ym.im.entity.ChatRecord;
import com.ym.im.entity.IdModel;
import com.ym.im.entity.MsgBody;
import com.ym.im.entity.NettyConstant;
import com.ym.im.entity.StaffSocketInfo;
import com.ym.im.entity.UserSocketInfo;
import com.ym.im.entity.model.OrderModel;
import com.ym.im.service.ChannelGroupService;
import com.ym.im.service.StaffService;
import com.ym.im.util.JsonUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class Receiver {

    /**
     * Used by retry to put a message back on the delay queue after each resend.
     */
    @Autowired
    private Queue queue;

    @Autowired
    private RedisTemplate redisTemplate;

    @Autowired
    private StaffService staffService;

    /** 禁用用户队列名 */
    public static final String USER_QUEUE_NAME = "disable.user";

    /** 订单队列名 */
    public static final String ORDER_QUEUE_NAME = "push.order";


    /**
     * The queue name is read at startup from the name of the delayQueue bean, and every message
     * taken from it goes to retry.
     */
    @RabbitListener(queues = "#{delayQueue.name}")
    public void delayAckHandler(MsgBody<ChatRecord> msgBody) throws IOException {
        log.info("接收时间:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "  消息内容：" + JsonUtils.obj2Json(msgBody));
        retry(msgBody);

    }

    @RabbitListener(queues = "#{staffOfflineQueue.name}")
    public void offlineHandler(StaffSocketInfo staffSocketInfo) {

        Long staffId = staffSocketInfo.getStaffId();

        // The staff's Redis user-id entry is deleted whatever happens next, even if the staff has
        // already reconnected.
        redisTemplate.delete(NettyConstant.STAFF_USERIDS_KEY + staffId);

        // Users are handed over only when the staff has no live channel here; if they reconnected
        // before this message arrived, they keep their users.
        if (ChannelGroupService.STAFF_GROUP.get(staffId) == null) {
            Set<Long> userIds = staffSocketInfo.getUserIds();
            log.info("客服离线队列: ID: UserIds:" +userIds);
            userIds.forEach(userId -> {
                // Only users still connected are offered, and a user is skipped when getIdleStaff
                // returns null.
                if(ChannelGroupService.USER_GROUP.get(userId) != null){
                    StaffSocketInfo idleStaff = staffService.getIdleStaff(userId);
                    if (idleStaff != null) {
                        // 状态 6: 通知空闲客服接手离线客服的用户
                        idleStaff.writeAndFlush(
                                new MsgBody<>()
                                        .setStatus(6)
                                        .setData(new IdModel()
                                                .setStaffId(staffId)
                                                .setUserId(userId)));
                    }
                }
            });
        }
    }

    @RabbitListener(queues = USER_QUEUE_NAME)
    public void disableUserHandler(String userId) {
        // The user id arrives as a decimal string, and Long.valueOf throws on any other text.
        UserSocketInfo userSocketInfo = ChannelGroupService.USER_GROUP.get(Long.valueOf(userId));
        if (userSocketInfo != null) {
            // Status -3 is written before the channel is closed, so the client is told why it is
            // being disconnected.
            userSocketInfo.writeAndFlush(new MsgBody<>().setStatus(-3));
            userSocketInfo.getChannel().close();
            log.info("用户: " + userId + "被禁用");
        }
    }

    @RabbitListener(queues = ORDER_QUEUE_NAME)
    public void orderHandler(OrderModel orderModel) {
        log.info("Constants.ORDER_QUEUE_NAME: " + JSON.toJSONString(orderModel));
        UserSocketInfo userSocketInfo =
                ChannelGroupService.USER_GROUP.get(Long.valueOf(orderModel.getUserId()));
        // Orders for users not connected here are dropped.
        if (userSocketInfo == null) {
            return;
        }
        StaffSocketInfo staffSocketInfo =
                ChannelGroupService.STAFF_GROUP.get(userSocketInfo.getStaffId());
        MsgBody<OrderModel> orderInfo =
                new MsgBody<OrderModel>()
                        .setStatus(5)
                        .setData(orderModel);
        // The user's current staff comes first; only when that staff has no live channel does the
        // code fall back to the staff recorded for this user in the IM_USERS hash.
        if (staffSocketInfo != null) {
            staffSocketInfo.writeAndFlush(orderInfo);
            log.info("客服订单: 给客服(" + staffSocketInfo.getStaffId() + ")发送订单:" + orderInfo.toString());
            return;
        }
        // The cast expects the stored hash value to come back as a Long.
        Long staffId = (Long) redisTemplate.opsForHash().get(NettyConstant.IM_USERS,orderModel.getUserId());
        if (staffId != null) {
            log.info("客服订单: 尝试给历史客服(" + staffId + ")发送订单:" + orderInfo.toString());
            staffSocketInfo =
                    ChannelGroupService.STAFF_GROUP.get(staffId);
            // If the recorded staff is also offline, the order is neither delivered nor retried.
            if (staffSocketInfo != null) {
                staffSocketInfo.writeAndFlush(orderInfo);
                log.info("客服订单: 给历史客服(" + staffId + ")发送订单:" + orderInfo.toString());
            }
        }
    }

    /**
     * Example with RETRY_COUNT 3: a record that arrives with count 0 is sent and requeued with
     * count 1, then 2, then 3; on the fourth arrival 3 >= 3, so only the Redis copy is deleted.
     */
    public void retry(MsgBody<ChatRecord> msgBody) throws IOException {
        ChatRecord chatRecord = msgBody.getData();
        Long userId = chatRecord.getUserId().longValue();
        String recordId = String.valueOf(chatRecord.getId());
        if (msgBody == null ||
                chatRecord.getRetryCount() >= NettyConstant.RETRY_COUNT) {
            redisTemplate.opsForHash().delete(NettyConstant.MSG_KEY + userId, recordId);
            return;
        }
        UserSocketInfo userSocketInfo = ChannelGroupService.USER_GROUP.get(userId);
        // A user with no live channel here gets no resend or requeue, and the Redis entry is left
        // in place.
        if (userSocketInfo == null) {
            return;
        }

        // Whether the message was confirmed is decided by the copy stored in Redis, not by the
        // payload that was queued.
        MsgBody<ChatRecord> msg = JsonUtils.json2Obj(
                String.valueOf(redisTemplate.opsForHash().get(NettyConstant.MSG_KEY + userId, recordId)),
                JsonUtils.getJavaType(MsgBody.class, ChatRecord.class));
        // 状态 3: 已确认, 不再重发
        if (msg != null && msg.getStatus().equals(3)) {
            redisTemplate.opsForHash().delete(NettyConstant.MSG_KEY + userId, recordId);
            return;
        }

        // sendReceive 0 goes to the staff side and 1 goes to the user; any other value sends
        // nothing but still counts as an attempt.
        switch (chatRecord.getSendReceive()) {
        case 0:
            // The staff currently bound to the user wins, and the record's own staff id is used
            // only when the user has no binding.
            Long staffId = userSocketInfo.getStaffId() == null ? chatRecord.getStaffId() : userSocketInfo.getStaffId();
            StaffSocketInfo staffSocketInfo =
                    ChannelGroupService.STAFF_GROUP.get(staffId);

            // An offline staff gets nothing this round, but the count still rises and the message
            // is queued again.
            if (staffSocketInfo != null) {
                staffSocketInfo.writeAndFlush(msgBody);
            }
            break;
        case 1:
            userSocketInfo.writeAndFlush(msgBody);
        default:
            break;
        }

        // The count is raised on the same payload that is requeued, so the next delivery sees the
        // new value.
        chatRecord.setRetryCount(chatRecord.getRetryCount() + 1);
        queue.delaysQueue(msgBody);
    }

}
