/*
 * Pairs an input stream with its file name and an optional size for uploads and downloads.
 * createStream fills the values, and because there are no setters they stay fixed afterwards.
 */
package com.talsaza.framework.bean;

import java.io.InputStream;

/**
 * 带文件名的文件流，用于上传与下载
 *
 */
public class WrappedStream {
    /**
     * 文件名
     */
    private String fileName;
    /**
     * 文件流
     */
    private InputStream inputStream;
    /**
     * 文件大小，未知时为null
     */
    private Long size;

    /**
     * The stream is stored as given; nothing here reads or closes it.
     */
    public static WrappedStream createStream(String fileName, InputStream inputStream, Long size) {
        WrappedStream ws = new WrappedStream();
        ws.fileName = fileName;
        ws.inputStream = inputStream;
        ws.size = size;
        return ws;
    }

    public String getFileName() {
        return fileName;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public Long getSize() {
        return size;
    }
}
