/*
 * Formats dates to the pattern yyyy-MM-dd HH:mm:ss and parses them back, using the JVM's default
 * time zone, for registration with Gson.
 */
package com.talsaza.framework.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Gson的日期转换，格式为yyyy-MM-dd HH:mm:ss
 *
 */
public class GsonDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    @Override
    public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe and
        // Gson may run on several threads at once.
        return new JsonPrimitive(new SimpleDateFormat(PATTERN).format(date));
    }

    @Override
    public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        try {
            return new SimpleDateFormat(PATTERN).parse(json.getAsString());
        } catch (ParseException e) {
            // Parse failures, e.g. a value without the time part, are rethrown as Gson's unchecked
            // parse exception.
            throw new JsonParseException(e);
        }
    }
}
