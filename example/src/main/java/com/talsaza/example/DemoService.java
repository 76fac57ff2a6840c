/*
 * Sample beans reached through GatewayController under the bean name demo. hello echoes the name
 * and reads two attributes of the current framework session, poll reports the poll flag, and open
 * takes nothing.
 */
package com.talsaza.example;

import com.talsaza.framework.annotation.Poll;
import com.talsaza.framework.session.FrameworkSession;
import com.talsaza.framework.session.FrameworkSessionImpl;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Named;

/**
 * 示例服务：hello与poll需要会话，open在nosession.permission中配置为无需会话
 *
 */
@Named("demo")
public class DemoService {
    /**
     * 当前会话的用户与权限
     */
    public Map<String, Object> hello(Map<String, String> params) {
        FrameworkSession session = FrameworkSessionImpl.getSession();
        Map<String, Object> data = new HashMap<String, Object>();
        // A missing name parameter is stored as null.
        data.put("hello", params.get("name"));
        data.put("systemUserId", session.getAttribute("systemUserId"));
        data.put("session_permission", session.getAttribute("session_permission"));
        return data;
    }

    /**
     * 轮询接口，返回本次请求是否标记为轮询
     */
    @Poll
    public boolean poll() {
        return FrameworkSession.isPollFlag();
    }

    /**
     * Because it has no parameters, it receives an empty argument array from the gateway.
     */
    public String open() {
        return "open to all";
    }
}
