/*
 * Starts the example by hosting one Spring DispatcherServlet on embedded Jetty at the root path,
 * then blocks until the server stops.
 */
package com.talsaza.example;

import java.net.InetSocketAddress;

import javax.servlet.MultipartConfigElement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * 示例应用：在嵌入式Jetty上启动Spring MVC(applicationContext.xml)，监听127.0.0.1与参数给出的端口(默认8080)
 *
 */
public class ExampleServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ServletHolder holder = new ServletHolder(new DispatcherServlet());
        holder.setInitParameter("contextConfigLocation", "classpath:applicationContext.xml");
        // Init order 0 loads the servlet and its Spring context at startup rather than on the
        // first request.
        holder.setInitOrder(0);
        // Without a multipart config the container would not parse the file uploads that
        // GatewayController reads; parts are buffered in the temp directory.
        holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(holder, "/");
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(handler);
        server.start();
        // join keeps main alive while Jetty serves requests.
        server.join();
    }
}
