/*
 * Logs a user in through the login service against an in-memory Shiro realm and checks what the
 * session holds afterwards. It checks the user name, the permission set, what the callback saw and
 * the session id bound to the thread. A wrong password must surface as Shiro's credential
 * exception.
 */
package com.talsaza.framework.authenticate;

import static org.junit.jupiter.api.Assertions.*;

import com.talsaza.framework.configure.ConfigureProperties;
import com.talsaza.framework.session.FrameworkSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.SimpleAccount;
import org.apache.shiro.cache.MemoryConstrainedCacheManager;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.SimpleAccountRealm;
import org.apache.shiro.session.Session;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class LogonServiceImplTest {
    @Test
    void loginKeepsPermissionsAndRunsCallbacks() {
        // One account, alice/secret, with the single permission order:read; caching is enabled
        // together with the cache manager set below.
        SimpleAccountRealm realm = new SimpleAccountRealm() {
            {
                setCachingEnabled(true);
                SimpleAccount account = new SimpleAccount("alice", "secret", getName());
                account.addStringPermission("order:read");
                add(account);
            }
        };
        DefaultSecurityManager securityManager = new DefaultSecurityManager(realm);
        securityManager.setCacheManager(new MemoryConstrainedCacheManager());
        // Registered statically so the service's Shiro calls find this manager.
        SecurityUtils.setSecurityManager(securityManager);
        List<FrameworkSession> called = new ArrayList<>();
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext()) {
            ctx.registerBean("testRealm", SimpleAccountRealm.class, () -> realm);
            // A LogonCallback bean that records each session handed to it; the test expects one
            // call per successful login.
            ctx.registerBean("testCallback", LogonCallback.class, () -> (session, subject) -> called.add(session));
            ctx.register(ConfigureProperties.class, LogonServiceImpl.class);
            ctx.refresh();
            LogonService logonService = ctx.getBean(LogonService.class);

            Session session = logonService.login("alice", "secret", new HashMap<>()).getSession();
            assertEquals("alice", session.getAttribute("systemUserId"));
            // Permissions are stored in the session as a set of strings.
            assertEquals(Collections.singleton("order:read"), session.getAttribute("session_permission"));
            assertEquals(1, called.size());
            assertEquals("alice", called.get(0).getAttribute("systemUserId"));
            // Login also binds the session id to the calling thread.
            assertEquals(session.getId().toString(), FrameworkSession.getSessionId());

            // A null attribute map gets as far as authentication; the failure comes from the wrong
            // password.
            assertThrows(IncorrectCredentialsException.class, () -> logonService.login("alice", "wrong", null));
        }
    }
}
