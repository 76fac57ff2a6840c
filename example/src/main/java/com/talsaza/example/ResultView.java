/*
 * Spring View that writes the controller's result. A WrappedStream is sent as an attachment with
 * its name, its type and its size when known; anything else is serialised to JSON with the
 * injected Gson. getContentType returns null, so the content type is set inside render.
 */
package com.talsaza.example;

import com.talsaza.framework.bean.WrappedStream;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StreamUtils;
import org.springframework.web.servlet.View;

/**
 * 在拦截器的postHandle之后写出结果：ResponseResult为JSON，WrappedStream为下载文件
 *
 */
public class ResultView implements View {
    private Gson gson;
    private Object result;

    public ResultView(Gson gson, Object result) {
        this.gson = gson;
        this.result = result;
    }

    @Override
    public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (result instanceof WrappedStream) {
            WrappedStream ws = (WrappedStream) result;
            // 文件名按HttpRestUtil.download的解析方式编码(GB2312字节)
            String fileName = new String(ws.getFileName().getBytes("GB2312"), "ISO-8859-1");
            response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
            response.setContentType("application/octet-stream");
            // The length header is set only when the size is known.
            if (ws.getSize() != null) {
                response.setContentLengthLong(ws.getSize());
            }
            // The source stream is closed after copying, while the response stream is left to the
            // container.
            try (InputStream in = ws.getInputStream()) {
                StreamUtils.copy(in, response.getOutputStream());
            }
            return;
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(gson.toJson(result));
    }

    @Override
    public String getContentType() {
        return null;
    }
}
