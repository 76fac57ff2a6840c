/*
 * Logs a user in through Shiro, copies that user's string permissions from the realm's
 * authorization cache into the session, and then runs the configured logon callbacks. The realm is
 * looked up by bean name once in init, so realm.bean.name must name an AuthorizingRealm bean.
 * login authenticates and stores the permissions. Only when logon.callback.names is set does it
 * record the user id and session id and invoke each callback.
 */
package com.talsaza.framework.authenticate;

import com.talsaza.framework.configure.SystemConfigProperties;
import com.talsaza.framework.session.FrameworkSession;
import com.talsaza.framework.session.FrameworkSessionImpl;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.crazycake.shiro.SerializeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

@Named
public class LogonServiceImpl implements LogonService {

    private static final Logger logger = LoggerFactory.getLogger(LogonServiceImpl.class);

    @Inject
    private ApplicationContext context;

    @Inject
    private SystemConfigProperties sysConfig = null;

    private AuthorizingRealm frameworkRealm = null;

    @PostConstruct
    public void init() {
        frameworkRealm = (AuthorizingRealm) context.getBean(sysConfig.getProperty("realm.bean.name"));
    }

    @Override
    public Subject login(String userName, String password, Map<String, Object> additionParams) {
        Subject subject = new Subject.Builder().authenticated(false).buildSubject();
        FrameworkUsernamePasswordToken token = new FrameworkUsernamePasswordToken(userName, password, "", additionParams);
        // A failed authentication throws from Shiro here, so no permissions are stored and no
        // callbacks run.
        subject.login(token);

        // 初始化安全信息
        this.initialRights(subject);
        // 执行登录回调
        String callBackNames = sysConfig.getProperty("logon.callback.names");
        // Returning here leaves systemUserId and the static session id unset, although the
        // permissions are already stored.
        if (callBackNames == null) {
            logger.error("frameworkConfig.properties中未定义logon.callback.names属性！");
            return subject;
        }
        String[] callBackArray = callBackNames.split(",");
        Session shiroSession = subject.getSession();
        shiroSession.setAttribute("systemUserId", userName);
        FrameworkSession.setSessionId(shiroSession.getId().toString());
        // Names are used as written: "a,,b" calls beans a then b, while "a, b" looks up " b" with
        // its leading space.
        for (String s : callBackArray) {
            if (s == null || "".equals(s.trim())) {
                continue;
            }
            LogonCallback loginCallBack = (LogonCallback) context.getBean(s);
            // Each callback receives its own FrameworkSession, built over the same Shiro session.
            FrameworkSession session = FrameworkSessionImpl.createSession(shiroSession, userName);
            loginCallBack.callback(session, subject);
        }

        return subject;
    }

    private void initialRights(Subject subject) {
        Session session = subject.getSession();
        subject.hasRole("");// 此处调用方法，为了触发realm doGetAuthorizationInfo方法的执行，存入缓存备用。
        Cache<Object, AuthorizationInfo> cache = frameworkRealm.getAuthorizationCache();
        if (subject.getPrincipals() == null) {
            logger.warn("登录的用户名为空！权限初始化失败");
            return;
        }
        Object key = null;
        Object principal = subject.getPrincipals();
        // With remote sessions the principal collection is serialized and then deserialized, and
        // that copy becomes the cache key.
        if ("remote".equals(sysConfig.getProperty("session.remote"))){
            //第二次序列化,才能保证与代码中的key值一致
            byte[] bytes = SerializeUtils.serialize(principal);
            key = SerializeUtils.deserialize(bytes);
            logger.info("cache的值{}.没有两次序列化前在cache中的值{}",cache,cache.get(principal));
        }else {
            //未用shiro-redis,无需两次序列化
            key = principal;
        }

        Set<String> permissions = new HashSet<String>();
        // Reads the info cached by the hasRole call above, so that call must stay before this
        // lookup.
        permissions.addAll(cache.get(key).getStringPermissions());
        session.setAttribute("session_permission",permissions);
    }
}
