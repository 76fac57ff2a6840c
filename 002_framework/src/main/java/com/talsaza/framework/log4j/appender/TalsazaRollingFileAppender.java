/*
 * Writes log events to a size-rolled file after removing line feeds from the rendered message
 * text. When that text contains a line feed, the joined text is written into the event's private
 * renderedMessage field by reflection, so the layout then uses it. Carriage returns are left in
 * place. If reflection fails, only a warning is logged and the original text is written.
 */
package com.talsaza.framework.log4j.appender;

import java.lang.reflect.Field;

import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按大小滚动的文件appender，写日志前去除渲染后message中的换行符
 */
public class TalsazaRollingFileAppender extends RollingFileAppender{
   
    private static final Logger logger = LoggerFactory.getLogger(TalsazaRollingFileAppender.class);
    
    /**
     * @see org.apache.log4j.WriterAppender#subAppend(org.apache.log4j.spi.LoggingEvent)
     */
    @Override
    protected void subAppend(LoggingEvent event) {
       // The null test is on the raw message object, while the line-feed test below uses the
       // rendered form.
       if(event.getMessage() == null)
       {
           super.subAppend(event);
           return;
       }
       String logMessage = event.getRenderedMessage();
       //判断是否有换行符
       if(!logMessage.contains("\n"))
       {
           super.subAppend(event);
           return;
       }
       //新的错误日志message
       String newLogMessage = logMessage.replaceAll("[\n]", "");
       //反射修改错误日志message内容，去换行
       try{
           Field field = event.getClass().getDeclaredField("renderedMessage");
           field.setAccessible(true);
           field.set(event, newLogMessage);
       }catch(IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e)
       {
           logger.warn(e.getMessage(),e);
       }
       super.subAppend(event);
    }

}
