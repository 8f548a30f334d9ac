/*
 * Integration tests that boot the whole application, connect real WebSocket clients to the Netty
 * port, and drive Receiver through RabbitMQ, Redis or direct calls, then check what each client
 * receives. connect returns only after the server has registered the client. Because the
 * registries are static, closeClients aborts every client and waits until both maps are empty, so
 * one test's connections cannot leak into the next.
 */
package com.ym.im;

import com.ym.im.entity.ChatRecord;
import com.ym.im.entity.MsgBody;
import com.ym.im.entity.NettyConstant;
import com.ym.im.entity.model.OrderModel;
import com.ym.im.mq.Queue;
import com.ym.im.mq.Receiver;
import com.ym.im.util.JsonUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import static com.ym.im.service.ChannelGroupService.STAFF_GROUP;
import static com.ym.im.service.ChannelGroupService.USER_GROUP;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

/** Needs RabbitMQ and Redis on localhost. */
@SpringBootTest
class ReceiverTest {

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Autowired
    private RedisTemplate redisTemplate;

    @Autowired
    private Queue queue;

    @Autowired
    private Receiver receiver;

    @Value("${netty.port}")
    private int port;

    /**
     * Clients in the order connect opened them; offlineStaffUsersGoToIdleStaff drops index 0, its
     * first staff member.
     */
    private final List<WebSocket> clients = new ArrayList<>();

    @AfterEach
    void closeClients() throws InterruptedException {
        clients.forEach(WebSocket::abort);
        await(() -> USER_GROUP.isEmpty() && STAFF_GROUP.isEmpty());
    }

    @Test
    void retryResendsUntilRetryCountThenDropsRedisCopy() throws Exception {
        BlockingQueue<String> user = connect(NettyConstant.USER_WS, 11);
        MsgBody<ChatRecord> body = chat(11, 111, 1);
        // The Redis copy under MSG_KEY + userId, with the message id as field, is what retry
        // consults; the test expects RETRY_COUNT frames with retryCount 0, 1, and so on, and then
        // the field removed.
        redisTemplate.opsForHash().put(NettyConstant.MSG_KEY + 11, "111", JsonUtils.obj2Json(body));
        queue.delaysQueue(body);
        for (int i = 0; i < NettyConstant.RETRY_COUNT; i++) {
            assertTrue(user.poll(10, SECONDS).contains("\"retryCount\":" + i));
        }
        await(() -> !redisTemplate.opsForHash().hasKey(NettyConstant.MSG_KEY + 11, "111"));
    }

    @Test
    void retryStopsOnConfirmedRedisCopy() throws Exception {
        BlockingQueue<String> user = connect(NettyConstant.USER_WS, 12);
        MsgBody<ChatRecord> body = chat(12, 121, 1);
        // The stored copy differs only by status 3; with it, retry must delete the copy and send
        // nothing, which the empty one-second poll checks.
        redisTemplate.opsForHash().put(NettyConstant.MSG_KEY + 12, "121", JsonUtils.obj2Json(chat(12, 121, 1).setStatus(3)));
        receiver.retry(body);
        assertFalse(redisTemplate.opsForHash().hasKey(NettyConstant.MSG_KEY + 12, "121"));
        assertNull(user.poll(1, SECONDS));
    }

    @Test
    void offlineStaffUsersGoToIdleStaff() throws Exception {
        // Staff 21 is the only staff member when user 22 connects, so 22 is assigned to 21;
        // dropping 21 then must bring staff 23, the only one left, a status 6 frame naming both
        // ids.
        connect(NettyConstant.STAFF_WS, 21);
        connect(NettyConstant.USER_WS, 22);
        BlockingQueue<String> idle = connect(NettyConstant.STAFF_WS, 23);
        clients.get(0).abort();
        assertEquals("{\"status\":6,\"data\":{\"staffId\":21,\"userId\":22}}", idle.poll(10, SECONDS));
    }

    @Test
    void disabledUserIsToldAndClosed() throws Exception {
        BlockingQueue<String> user = connect(NettyConstant.USER_WS, 31);
        // A user id string on the user queue must bring that user a status -3 frame, then a close,
        // which the listener records as "closed".
        rabbitTemplate.convertAndSend(Receiver.USER_QUEUE_NAME, "31");
        assertEquals("{\"status\":-3,\"data\":null}", user.poll(10, SECONDS));
        assertEquals("closed", user.poll(10, SECONDS));
    }

    @Test
    void orderGoesToUsersStaff() throws Exception {
        BlockingQueue<String> staff = connect(NettyConstant.STAFF_WS, 41);
        // User 42 is assigned to staff 41, the only one online, so the order must reach 41 as a
        // status 5 frame echoing the OrderModel.
        connect(NettyConstant.USER_WS, 42);
        rabbitTemplate.convertAndSend(Receiver.ORDER_QUEUE_NAME, order("42"));
        assertEquals("{\"status\":5,\"data\":{\"userId\":\"42\",\"orderId\":\"o1\"}}", staff.poll(10, SECONDS));
    }

    @Test
    void orderFallsBackToRecordedStaff() throws Exception {
        // User 51 connects while no staff is online, so no staff is assigned; the hand-written
        // Redis entry is the only link from user 51 to staff 52.
        connect(NettyConstant.USER_WS, 51);
        redisTemplate.opsForHash().put(NettyConstant.IM_USERS, "51", 52L);
        BlockingQueue<String> staff = connect(NettyConstant.STAFF_WS, 52);
        rabbitTemplate.convertAndSend(Receiver.ORDER_QUEUE_NAME, order("51"));
        assertTrue(staff.poll(10, SECONDS).startsWith("{\"status\":5,"));
    }

    /** Connects a client and waits until the server has registered it; frames and "closed" go into the returned queue. */
    private BlockingQueue<String> connect(String type, long id) throws Exception {
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        URI uri = URI.create("ws://localhost:" + port + NettyConstant.CS + "/" + type + "?id=" + id + "&token=t&col=c");
        clients.add(HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(uri, new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                frames.add(data.toString());
                // The Java client delivers one message per request, so without this the listener
                // stops after the first frame.
                webSocket.request(1);
                return null;
            }

            @Override
            public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
                frames.add("closed");
                return null;
            }
        }).get());
        // Waits out the gap between the client handshake finishing and the server's
        // HandshakeComplete handler registering the connection.
        await(() -> (type.equals(NettyConstant.USER_WS) ? USER_GROUP : STAFF_GROUP).containsKey(id));
        return frames;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 seconds, then asserts, so a timeout fails the
        // test.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static MsgBody<ChatRecord> chat(long userId, long id, int sendReceive) {
        ChatRecord record = new ChatRecord();
        record.setId(id);
        record.setUserId(userId);
        record.setSendReceive(sendReceive);
        record.setRetryCount(0);
        record.setMsgInfo("hi");
        return new MsgBody<ChatRecord>().setStatus(1).setData(record);
    }

    private static OrderModel order(String userId) {
        OrderModel order = new OrderModel();
        order.setUserId(userId);
        order.setOrderId("o1");
        return order;
    }
}
