/*
 * Command-line client that configures the HTTP utilities from configure.properties, then exercises
 * each kind of call against a running example server and prints each outcome. The given file is
 * uploaded first so that the later download can fetch it by the same name, since the server keeps
 * uploads in memory by file name. Each synchronous call goes through print, which turns results
 * and exceptions into one line. The asynchronous post ends the run, with main waiting on a latch
 * for its callback.
 */
package com.talsaza.example;

import com.talsaza.framework.bean.WrappedStream;
import com.talsaza.framework.configure.ConfigureProperties;
import com.talsaza.framework.configure.GsonConfigure;
import com.talsaza.framework.exception.ServiceException;
import com.talsaza.framework.remote.HttpAsyncRestUtil;
import com.talsaza.framework.remote.HttpRestConfig;
import com.talsaza.framework.remote.HttpRestUtil;
import com.talsaza.framework.remote.IHandler;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 示例客户端：读取示例的configure.properties，执行HttpRestConfig.init，
 * 对运行中的示例(参数：要上传的文件 [端口，默认8080])依次调用post、带文件的post、get、download与异步post
 *
 */
public class ExampleClient {
    public static void main(String[] args) throws Exception {
        // The file argument is required; the port is optional.
        File file = new File(args[0]);
        String url = "http://127.0.0.1:" + (args.length > 1 ? args[1] : "8080") + "/example/internal/";
        ConfigureProperties config = new ConfigureProperties();
        config.initConfigureProperties();
        HttpRestConfig httpRestConfig = new HttpRestConfig();
        httpRestConfig.setSysConfig(config);
        httpRestConfig.setGson(new GsonConfigure().getGson());
        // init must run before any HttpRestUtil or HttpAsyncRestUtil call.
        httpRestConfig.init();

        // A mutable copy is used, since the utilities are handed a map they may add to.
        Map<String, Object> name = new HashMap<String, Object>(Collections.singletonMap("name", "world"));
        print("post", () -> HttpRestUtil.post(url + "greet", name, String.class).getData());
        print("post with file", () -> HttpRestUtil.post(url + "upload", null, List.class,
                Collections.singletonList(WrappedStream.createStream(file.getName(), new FileInputStream(file), file.length()))).getData());
        Map<String, Object> text = new HashMap<String, Object>(Collections.singletonMap("text", "one two three"));
        print("get", () -> HttpRestUtil.get(url + "words", text, new TypeToken<List<String>>() {
        }.getType()).getData());
        print("download", () -> {
            WrappedStream ws = HttpRestUtil.download(url + "download", new HashMap<String, Object>(Collections.singletonMap("name", file.getName())));
            // The file is saved in the working directory under downloaded- plus the server's name,
            // and REPLACE_EXISTING lets reruns overwrite it.
            File saved = new File("downloaded-" + ws.getFileName());
            Files.copy(ws.getInputStream(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return ws.getFileName() + " saved to " + saved + ", same bytes: "
                    + Arrays.equals(Files.readAllBytes(file.toPath()), Files.readAllBytes(saved.toPath()));
        });
        // The server throws E404 here, so print shows a ServiceException rather than a stream.
        print("download of a missing file", () -> HttpRestUtil.download(url + "download", new HashMap<String, Object>(Collections.singletonMap("name", "missing"))));
        // Swapping internal for demo targets DemoService.hello, which needs a session the client
        // lacks, so an error is printed.
        print("call of a service that needs a session", () -> HttpRestUtil.post(url.replace("internal", "demo") + "hello", null, Map.class));

        // The callback runs on another thread, and one countdown in any of the three handlers
        // releases main.
        CountDownLatch done = new CountDownLatch(1);
        HttpAsyncRestUtil.post(url + "greet", name, String.class, new IHandler() {
            public void cancelled() {
                System.out.println("async post: cancelled");
                done.countDown();
            }

            public void failed(Exception ex) {
                System.out.println("async post: failed, " + ex);
                done.countDown();
            }

            public void completed(Object responseData) {
                System.out.println("async post: completed, " + responseData);
                done.countDown();
            }
        });
        // Waits at most 30 seconds; on timeout, main returns without an async result line.
        done.await(30, TimeUnit.SECONDS);
    }

    private static void print(String kind, Callable<Object> call) {
        try {
            System.out.println(kind + ": " + call.call());
        } catch (ServiceException e) {
            // ServiceException is caught first so that its error code and message are printed.
            System.out.println(kind + ": ServiceException " + e.getErrorCode() + ", " + e.getMessage());
        } catch (Exception e) {
            System.out.println(kind + ": " + e);
        }
    }
}
