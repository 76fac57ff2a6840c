/*
 * Checks property lookup from the packaged file and from an adapter bean, then the output rules of
 * the framework Gson.
 */
package com.talsaza.framework.configure;

import static org.junit.jupiter.api.Assertions.*;

import com.talsaza.framework.annotation.Not2Front;
import com.google.gson.Gson;

import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ConfigureTest {
    static class Bean {
        @Not2Front String secret = "s";
        String name = "<a>";
        String empty = null;
        Date date = new Date(0);
    }

    @Test
    void configurationFromFileOrAdapter() {
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(getClass().getPackage().getName())) {
            SystemConfigProperties config = ctx.getBean(SystemConfigProperties.class);
            // The test configuration defines internalKey as testKey.
            assertEquals("testKey", config.getProperty("internalKey"));
            assertEquals("testKey", config.getProperty("internalKey", "x"));
            assertEquals(config.getProperty("title"), config.getProperty("title", "x"));
            assertEquals("x", config.getProperty("missing", "x"));
            assertNull(config.getProperty("missing"));
        }
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext()) {
            Properties props = new Properties();
            props.setProperty("internalKey", "fromAdapter");
            // Registering an adapter before the scan makes its properties replace the file's value
            // for the same key.
            ctx.registerBean(PropertiesAdapterInterface.class, () -> () -> props);
            ctx.scan(getClass().getPackage().getName());
            ctx.refresh();
            assertEquals("fromAdapter", ctx.getBean(SystemConfigProperties.class).getProperty("internalKey"));
        }
    }

    @Test
    void gsonSkipsNot2FrontFormatsDatesKeepsNulls() {
        Gson gson = new GsonConfigure().getGson();
        String json = gson.toJson(new Bean());
        // The date is formatted in the default time zone, so the expected text is built the same
        // way rather than hard-coded.
        String date = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(0));
        // The secret field is absent, "<a>" is not HTML-escaped, the null field is written out and
        // the date follows the pattern.
        assertEquals("{\"name\":\"<a>\",\"empty\":null,\"date\":\"" + date + "\"}", json);
        assertEquals(new Date(0), gson.fromJson(json, Bean.class).date);
    }
}
