/*
 * One shared ObjectMapper serializes and parses for the whole app; getJavaType builds generic
 * types such as MsgBody<ChatRecord>, so json2Obj can read a typed payload.
 */
package com.ym.im.util;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.SneakyThrows;

import java.io.IOException;

public class JsonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Lombok rethrows serialization errors unchecked, so callers need no try block.
     */
    @SneakyThrows
    public static String obj2Json(Object obj) {
        return MAPPER.writeValueAsString(obj);
    }

    /** "null" 返回 null */
    public static <T> T json2Obj(String json, JavaType type) throws IOException {
        return MAPPER.readValue(json, type);
    }

    public static JavaType getJavaType(Class<?> type, Class<?>... params) {
        return MAPPER.getTypeFactory().constructParametricType(type, params);
    }
}
