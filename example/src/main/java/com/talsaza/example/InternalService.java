package com.talsaza.example;

import com.talsaza.framework.annotation.Internal;

import java.util.Map;

import javax.inject.Named;

/**
 * 示例内部服务：供其他服务通过HttpRestUtil调用，不需要会话
 *
 */
@Internal
@Named("internal")
public class InternalService {
    public Map<String, String> echo(Map<String, String> params) {
        return params;
    }
}
