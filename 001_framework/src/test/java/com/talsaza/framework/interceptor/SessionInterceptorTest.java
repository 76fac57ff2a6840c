/*
 * Drives the scanned session interceptor with a series of mock requests that reuse one real login.
 * It checks which requests pass, the error_code header on rejected ones, the cookies and security
 * headers, and the session state bound to the thread. A second test checks single sign-on domain
 * derivation over a table of hosts.
 */
package com.talsaza.framework.interceptor;

import static org.junit.jupiter.api.Assertions.*;

import com.talsaza.framework.annotation.Internal;
import com.talsaza.framework.annotation.Poll;
import com.talsaza.framework.authenticate.LogonCallback;
import com.talsaza.framework.authenticate.LogonService;
import com.talsaza.framework.session.FrameworkSession;
import com.talsaza.framework.util.URLUtil;

import javax.servlet.http.Cookie;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.SimpleAccount;
import org.apache.shiro.cache.MemoryConstrainedCacheManager;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.SimpleAccountRealm;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class SessionInterceptorTest {
    public static class Demo {
        public void hello() {
        }

        @Poll
        public void poll() {
        }

        public void open() {
        }
    }

    @Internal
    public static class Inside {
        public void call() {
        }
    }

    private SessionInterceptor interceptor;

    /**
     * The servlet path equals the URI, and a token cookie is added only when a token is given.
     */
    private MockHttpServletRequest request(String method, String path, String token) {
        MockHttpServletRequest request = new MockHttpServletRequest(method, path);
        request.setServletPath(path);
        if (token != null) {
            request.setCookies(new Cookie("token", token));
        }
        return request;
    }

    /**
     * Asserts whether preHandle lets the request through, with a null handler, and returns the
     * response so its headers and cookies can be inspected.
     */
    private MockHttpServletResponse handle(MockHttpServletRequest request, boolean passes) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        assertEquals(passes, interceptor.preHandle(request, response, null));
        return response;
    }

    @Test
    void guardsEveryRequest() throws Exception {
        // A realm holding one account, alice/secret, with only demo:read; the security manager and
        // the context share it.
        SimpleAccountRealm realm = new SimpleAccountRealm() {
            {
                setCachingEnabled(true);
                SimpleAccount account = new SimpleAccount("alice", "secret", getName());
                account.addStringPermission("demo:read");
                add(account);
            }
        };
        DefaultSecurityManager securityManager = new DefaultSecurityManager(realm);
        securityManager.setCacheManager(new MemoryConstrainedCacheManager());
        // Shiro's static holder makes this manager visible to login and to later session lookups.
        SecurityUtils.setSecurityManager(securityManager);
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext()) {
            ctx.registerBean("testRealm", SimpleAccountRealm.class, () -> realm);
            // Stores "c1" under the session attribute csrf at login; the POST checks below depend
            // on this value.
            ctx.registerBean("csrfCallback", LogonCallback.class, () -> (session, subject) -> subject.getSession().setAttribute("csrf", "c1"));
            ctx.registerBean("demo", Demo.class);
            ctx.registerBean("inside", Inside.class);
            ctx.scan("com.talsaza.framework");
            ctx.refresh();
            interceptor = ctx.getBean(SessionInterceptor.class);
            String token = ctx.getBean(LogonService.class).login("alice", "secret", null).getSession().getId().toString();
            // Login binds the new session id to this thread; clearing it makes the first request
            // start unbound, as a fresh request thread would.
            FrameworkSession.removeSessionId();

            // POST /logon passes without a token, while a protected method without one is rejected
            // with 100.
            handle(request("POST", "/logon", null), true);
            assertEquals("100", handle(request("GET", "/sys/demo/hello", null), false).getHeader("error_code"));
            handle(request("GET", "/sys/demo/open", null), true);
            handle(request("GET", "/sys/inside/call", null), true);
            // Even with a valid token, an unknown bean name, an unknown method name or
            // /sys/key/demo is rejected with 104.
            assertEquals("104", handle(request("GET", "/sys/nothing/call", token), false).getHeader("error_code"));
            assertEquals("104", handle(request("GET", "/sys/demo/none", token), false).getHeader("error_code"));
            assertEquals("100", handle(request("GET", "/single", null), false).getHeader("error_code"));
            assertEquals("104", handle(request("GET", "/sys/key/demo", token), false).getHeader("error_code"));

            // A three-label server name makes the expire_time cookie domain demo.example.
            MockHttpServletRequest hello = request("GET", "/sys/demo/hello", token);
            hello.setServerName("api.demo.example");
            MockHttpServletResponse response = handle(hello, true);
            assertEquals("demo.example", response.getCookie("expire_time").getDomain());
            assertEquals(token, FrameworkSession.getSessionId());
            assertFalse(FrameworkSession.isPollFlag());
            // postHandle clears the thread's session id and adds the three security headers.
            interceptor.postHandle(hello, response, null, null);
            assertNull(FrameworkSession.getSessionId());
            assertEquals("SAMEORIGIN", response.getHeader("X-Frame-Options"));
            assertEquals("1;mode=block", response.getHeader("X-XSS-Protection"));
            assertEquals("nosniff", response.getHeader("X-Content-Type-Options"));

            handle(request("GET", "/sys/demo/poll", token), true);
            assertTrue(FrameworkSession.isPollFlag());

            // Without a cookie, the session id can come from the cookieToken parameter, which is
            // echoed back as the token cookie; an unknown id is rejected.
            MockHttpServletRequest byParameter = request("GET", "/sys/demo/hello", null);
            byParameter.addParameter("cookieToken", token);
            assertEquals(token, handle(byParameter, true).getCookie("token").getValue());
            byParameter.setParameter("cookieToken", "unknown");
            handle(byParameter, false);

            // A POST without X-XSRF-TOKEN fails with 100 and leaves no session id bound; with the
            // header equal to the session's csrf value it passes.
            assertEquals("100", handle(request("POST", "/sys/demo/hello", token), false).getHeader("error_code"));
            assertNull(FrameworkSession.getSessionId());
            MockHttpServletRequest post = request("POST", "/sys/demo/hello", token);
            post.addHeader("X-XSRF-TOKEN", "c1");
            handle(post, true);
            // The thread's session id must be cleared even when the handler threw.
            interceptor.afterCompletion(post, null, null, new IllegalStateException("handler failed"));
            assertNull(FrameworkSession.getSessionId());
        }
    }

    @Test
    void domainOfSingleSignOn() {
        // Pairs of host and expected domain; two labels, localhost and an IPv4 address each give
        // null.
        String[][] hosts = { { "api.demo.example", "demo.example" }, { "a.b.demo.example", "b.demo.example" },
                { "demo.example", null }, { "localhost", null }, { "10.1.2.3", null } };
        for (String[] host : hosts) {
            MockHttpServletRequest request = new MockHttpServletRequest();
            request.setServerName(host[0]);
            assertEquals(host[1], URLUtil.getDomainName(request), host[0]);
        }
    }
}
