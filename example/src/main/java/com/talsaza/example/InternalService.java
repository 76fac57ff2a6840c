/*
 * Example service for calls made with HttpRestUtil. greet and words decode their JSON parameter
 * values with Gson, upload keeps file contents in memory by name, and download serves them back as
 * streams.
 */
package com.talsaza.example;

import com.talsaza.framework.annotation.Internal;
import com.talsaza.framework.bean.WrappedStream;
import com.talsaza.framework.exception.ServiceException;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.util.StreamUtils;

/**
 * 示例内部服务：供其他服务通过HttpRestUtil调用，不需要会话；参数值为HttpRestUtil写入的JSON
 *
 */
@Internal
@Named("internal")
public class InternalService {
    /**
     * 上传的文件，按文件名保存在内存中
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

    @Inject
    private Gson gson;

    public String greet(Map<String, String> params) {
        // A parameter value of "\"world\"" decodes to world, giving hello world.
        return "hello " + gson.fromJson(params.get("name"), String.class);
    }

    public List<String> words(Map<String, String> params) {
        // "one two three" becomes [one, two, three]; the text is split on single spaces only.
        return Arrays.asList(gson.fromJson(params.get("text"), String.class).split(" "));
    }

    /**
     * 保存上传的文件，返回各文件的文件名与字节数
     */
    public List<String> upload(Map<String, String> params, List<WrappedStream> uploaded) throws IOException {
        List<String> names = new ArrayList<String>();
        for (WrappedStream ws : uploaded) {
            // Each stream is read fully into memory, and a second upload with the same name
            // replaces the first.
            byte[] bytes = StreamUtils.copyToByteArray(ws.getInputStream());
            files.put(ws.getFileName(), bytes);
            // Reports, for example, "a.txt 9" for a nine-byte file.
            names.add(ws.getFileName() + " " + bytes.length);
        }
        return names;
    }

    public WrappedStream download(Map<String, String> params) throws ServiceException {
        String name = gson.fromJson(params.get("name"), String.class);
        byte[] bytes = files.get(name);
        if (bytes == null) {
            // GatewayController turns this into an error result, which the client raises as a
            // ServiceException with code E404.
            throw new ServiceException("E404", "文件" + name + "不存在");
        }
        // A fresh stream over the stored bytes is made on each call, so the same file can be
        // downloaded again.
        return WrappedStream.createStream(name, new ByteArrayInputStream(bytes), (long) bytes.length);
    }
}
