/*
 * Assigns a user to a connected staff member and records the choice in three places: the staff's
 * user-id set, the user's in-memory entry and a Redis hash keyed by user id.
 */
package com.ym.im.service;

import com.ym.im.entity.NettyConstant;
import com.ym.im.entity.StaffSocketInfo;
import com.ym.im.entity.UserSocketInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

import java.util.Comparator;

@Service
public class StaffService {

    @Autowired
    private RedisTemplate redisTemplate;

    /**
     * 用户数最少的在线客服, 并把用户绑定给他; 无客服在线时返回 null
     */
    public StaffSocketInfo getIdleStaff(Long userId) {
        StaffSocketInfo staff;
        // The map lock must be held while streaming its values; on a tie the first entry in
        // HashMap iteration order wins, so with counts 2, 0, 0 it picks whichever zero-user staff
        // comes first.
        synchronized (ChannelGroupService.STAFF_GROUP) {
            staff = ChannelGroupService.STAFF_GROUP.values().stream()
                    .min(Comparator.comparingInt(s -> s.getUserIds().size())).orElse(null);
        }
        if (staff == null) {
            return null;
        }
        staff.getUserIds().add(userId);
        UserSocketInfo user = ChannelGroupService.USER_GROUP.get(userId);
        if (user != null) {
            user.setStaffId(staff.getStaffId());
        }
        // The hash field is the user id as a string and the value is the staff id;
        // orderFallsBackToRecordedStaff writes the same shape by hand.
        redisTemplate.opsForHash().put(NettyConstant.IM_USERS, String.valueOf(userId), staff.getStaffId());
        return staff;
    }
}
