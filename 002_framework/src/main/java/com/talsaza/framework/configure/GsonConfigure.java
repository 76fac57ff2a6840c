/*
 * Builds a new Gson on every getGson call, always with the same setup. Fields marked Not2Front are
 * left out of serialized output, null values are written, HTML characters stay literal, and Date
 * uses GsonDateAdapter. Because STATIC is the only modifier excluded, transient fields, which Gson
 * skips by default, are serialized and deserialized.
 */
package com.talsaza.framework.configure;

import com.talsaza.framework.annotation.Not2Front;
import com.talsaza.framework.util.GsonDateAdapter;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.Date;

/**
 * @className : GsonConfigure
 * @describe : GSON的统一配置信息.<br>
 *
 */
public class GsonConfigure {
    /**
     * @Description: (用于创建一致的gson对象)
     *
     */
    public Gson getGson(){
        //config exclusion strategy
        ExclusionStrategy myExclusionStrategy = new ExclusionStrategy() {
            // Applies to serialization only; JSON input can still fill Not2Front fields.
            public boolean shouldSkipField(FieldAttributes fa) {
                Not2Front not2Front = fa.getAnnotation(Not2Front.class);
                return not2Front != null;
            }
            // No class is excluded as a whole.
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        };
        //config gson
        return new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.STATIC)                //不支持静态字段
                .addSerializationExclusionStrategy(myExclusionStrategy)
                .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                .registerTypeAdapter( Date.class,new GsonDateAdapter() )
                .serializeNulls()                                           // 打开null 值的控制
                .disableHtmlEscaping()                                      //禁用类似<符号变成\u003c
                .create();
    }
}
