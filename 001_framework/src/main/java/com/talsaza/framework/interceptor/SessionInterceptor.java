/*
 * Decides, before each Spring MVC handler runs, whether the request may proceed, and keeps the
 * Shiro session and its cookies current. preHandle first sets no-cache headers and tries a session
 * id passed in the cookieToken parameter. Otherwise it reads the token cookie and lets
 * logon/logout, no-session and internal-service paths through. Other requests need an
 * authenticated session, a matching CSRF header on POST when enabled, and a resolvable target
 * method. The session id is bound to FrameworkSession for the request's thread, and postHandle and
 * afterCompletion unbind it again.
 */
package com.talsaza.framework.interceptor;

import com.talsaza.framework.annotation.Poll;
import com.talsaza.framework.configure.SystemConfigProperties;
import com.talsaza.framework.session.FrameworkSession;
import com.talsaza.framework.session.FrameworkSessionImpl;
import com.talsaza.framework.session.NoSession;
import com.talsaza.framework.util.FramePropConfig;
import com.talsaza.framework.util.Helper;
import com.talsaza.framework.util.URLUtil;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@Named
@Singleton
public class SessionInterceptor implements HandlerInterceptor {
    private final static Logger logger = LoggerFactory.getLogger(SessionInterceptor.class);
    /**
     * find() with ^ anchors the match to the start of the path, so "/logon", "/logout" and also
     * "/logonAll" match, while "/api/logon" does not.
     */
    private static Pattern urlPattern = Pattern.compile("^/logon|^/logout");

    @Inject
    private SystemConfigProperties sysConfig = null;
    @Autowired(required = false)
    private NoSession noSessionService = null;
    @Autowired(required = true)
    private ApplicationContext context;
    @Inject
    private FramePropConfig framePropConfig;

    /**
     * Runs once after injection and fills Helper.nosessions. A non-blank nosession.permission
     * property wins: "a#b" becomes ["a","b"]. Otherwise the optional NoSession bean supplies the
     * list for system.name. If neither is available, Helper.nosessions is left as it was.
     */
    @PostConstruct
    public void init() {
        String nosessionPermissions = sysConfig.getProperty("nosession.permission");
        if (nosessionPermissions != null && !nosessionPermissions.trim().equals("")) {
            Helper.nosessions = nosessionPermissions.split("#");
        } else if (noSessionService != null) {
            Helper.nosessions = noSessionService.getNoSessions(sysConfig.getProperty("system.name"));
        }
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // handle从url读取参数的情况
        if (!urlPattern.matcher(request.getServletPath()).find() && logger.isDebugEnabled()) {
            Map<String, String[]> parameterMap = request.getParameterMap();
            for(String key: parameterMap.keySet()) {
                logger.debug("parameter key : {}", key);
                for(String value : parameterMap.get(key)) {
                    logger.debug("parameter value : {}", value);
                }
            }
        }
        response.setHeader("Pragma", "No-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setDateHeader("Expires", 0);

        // A valid cookieToken parameter ends the check here, so that request skips the no-session,
        // CSRF and @Poll checks below.
        if (checkCookieToken(request, response)) {
            return true;
        }

        String sessionId = null;
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if ("token".equals(cookie.getName())) {
                    sessionId = cookie.getValue();
                    break;
                }
            }
        }

        // With no token cookie, sessionId stays null and the built subject is not authenticated.
        Subject subject = new Subject.Builder().sessionId(sessionId).buildSubject();

        String domain = URLUtil.getDomainName(request);

        // Open paths pass whether or not a user is logged in. An existing authenticated session is
        // still touched so that its expiry cookie keeps moving.
        if (urlPattern.matcher(request.getServletPath()).find() ||
                isNoSession(request) || isInternalService(request)) {
            if (subject.isAuthenticated()) {
                updateSessionAndCookie(subject, sessionId, domain, response);
            }
            return true;
        }
        // Returning false stops the handler chain. The client reads the reason from the error_code
        // header (100 means login or CSRF failure).
        if (!subject.isAuthenticated()) {
            logger.info("请求需要权限，请先登录！");
            response.setHeader("error_code", "100");
            return false;
        }
        // The CSRF check applies only to POST and only when csrf.ison is "true". The session id is
        // bound first, because FrameworkSessionImpl.getSession() is read through it.
        if (Boolean.valueOf(sysConfig.getProperty("csrf.ison", "false"))) { // csrf防护打开
            if ("post".equalsIgnoreCase(request.getMethod())) {
                FrameworkSession.setSessionId(sessionId);
                String csrfFromRequest = request.getHeader("X-XSRF-TOKEN");
                Object attribute = FrameworkSessionImpl.getSession().getAttribute("csrf");
                if (attribute == null) {
                    logger.error("session中没有key为csrf的attribute");
                    // Spring calls afterCompletion only for interceptors whose preHandle returned
                    // true, so each false return unbinds the session id itself.
                    FrameworkSession.removeSessionId();
                    response.setHeader("error_code", "100");
                    return false;
                }
                String csrf = attribute.toString();
                if (!csrf.equals(csrfFromRequest)) {
                    logger.info("非法请求, CSRF token验证失败");
                    FrameworkSession.removeSessionId();
                    response.setHeader("error_code", "100");
                    return false;
                }
            }
        }
        // Returns null when the target bean method exists, otherwise an error code ("104") for the
        // header.
        String errorRst = handlePoll(request);

        if (errorRst != null) {
            FrameworkSession.removeSessionId();
            response.setHeader("error_code", errorRst);
            return false;
        }
        updateSessionAndCookie(subject, sessionId, domain, response);
        return true;
    }

    /**
     * Touches the session to reset its idle timer and binds the id to the thread. It then writes
     * an expire_time cookie holding now plus the session timeout, formatted yyyyMMddHHmmss. With a
     * 1800000 ms timeout at 10:00:00, the value ends in "103000". The JVM default time zone is
     * used; the locale does not change the zone.
     */
    private void updateSessionAndCookie(Subject subject, String sessionId, String domain, HttpServletResponse response) {
        Session session = subject.getSession();
        session.touch();

        FrameworkSession.setSessionId(sessionId);
        long configTimeout = session.getTimeout();
        long timeout = System.currentTimeMillis() + configTimeout;
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        Date date = new Date(timeout);
        String chinaTimeout = df.format(date);

        Cookie cookieExpireTime = new Cookie("expire_time", chinaTimeout);
        cookieExpireTime.setPath("/");
        // The domain is set only in SSO mode and only when a domain was found; otherwise the
        // cookie stays host-only.
        if (framePropConfig.isSSO()) {
            if (domain != null) {
                cookieExpireTime.setDomain(domain);
            }
        }
        response.addCookie(cookieExpireTime);
    }


    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
        // Unbinds the session id so that a pooled thread does not carry it into the next request.
        FrameworkSession.removeSessionId();
        response.addHeader("X-Frame-Options", "SAMEORIGIN");
        response.addHeader("X-XSS-Protection", "1;mode=block");
        response.addHeader("X-Content-Type-Options", "nosniff");
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        FrameworkSession.removeSessionId(); // 处理方法抛出异常时不会调用postHandle
        logger.debug("请求路径 {} {} returned", request.getServletPath(), request.getMethod());
    }


    /**
     * Finds the bean name and method from the path's segments. Split yields an empty first
     * element, so index 1 is the first segment and index 2 is the second. "/api/key/user/find"
     * gives bean user, method find. "/api/partUpdate/user" gives bean user, method partUpdate.
     * "/api/orderService/list" gives bean orderService, method list. Paths under /user/profile,
     * paths that are too short and unknown beans are never treated as no-session.
     */
    private boolean isNoSession(HttpServletRequest request) {
        String servletPath = request.getServletPath();
        if (servletPath.startsWith("/user/profile")) {
            return false;
        }

        String[] pathArray = servletPath.split("/");
        String className = null;
        String methodName = null;
        if (pathArray.length < 3) {
            return false;
        }

        if ("key".equals(pathArray[2]) || "get".equals(pathArray[2])) { // 实体获取和删除
            if (pathArray.length < 5) {
                return false;
            }
            className = pathArray[3];
            methodName = pathArray[4];
        } else if ("partUpdate".equals(pathArray[2])) { // 实体修改
            if (pathArray.length < 4) {
                return false;
            }
            className = pathArray[3];
            methodName = "partUpdate";
        } else {
            className = pathArray[2];
            if (pathArray.length > 3) {
                methodName = pathArray[3];
            }
        }

        Object bean = null;
        try {
            bean = context.getBean(className);
        } catch (BeansException e) {
            return false;
        }
        return Helper.isNosession(bean, methodName);
    }

    /**
     * Uses the same path layout as isNoSession but needs only the bean. It reports whether that
     * bean carries the internal marker checked by Helper.hasInternalAnnotation.
     */
    private boolean isInternalService(HttpServletRequest request) {
        String servletPath = request.getServletPath();
        if (servletPath.startsWith("/user/profile")) {
            return false;
        }

        String[] pathArray = servletPath.split("/");
        String className = null;
        if (pathArray.length < 3) {
            return false;
        }

        if ("key".equals(pathArray[2]) || "get".equals(pathArray[2])) { // 实体获取和删除
            if (pathArray.length < 4) {
                return false;
            }
            className = pathArray[3];
        } else if ("partUpdate".equals(pathArray[2])) { // 实体修改
            if (pathArray.length < 4) {
                return false;
            }
            className = pathArray[3];
        } else {
            className = pathArray[2];
        }

        Object bean = null;
        try {
            bean = context.getBean(className);
        } catch (BeansException e) {
            return false;
        }
        return Helper.hasInternalAnnotation(bean);
    }

    /**
     * Only the first cookieToken value is used. When it names an authenticated session, the
     * session id is copied into an HttpOnly token cookie. maxAge -1 makes it a browser-session
     * cookie, so later requests authenticate through the normal cookie path.
     */
    private boolean checkCookieToken(HttpServletRequest request, HttpServletResponse response) {
        Map<String, String[]> paramMap = request.getParameterMap();
        if (paramMap.get("cookieToken") == null) {
            return false;
        }
        String sessionId = paramMap.get("cookieToken")[0];
        Subject subject = new Subject.Builder().sessionId(sessionId).buildSubject();

        if (subject.isAuthenticated()) {
            FrameworkSession.setSessionId(sessionId);
            Cookie cookieToken = new Cookie("token", sessionId);
            cookieToken.setMaxAge(-1);
            cookieToken.setPath("/");
            cookieToken.setHttpOnly(true);
            String domain = URLUtil.getDomainName(request);
            if (framePropConfig.isSSO()) {
                if (domain != null) {
                    cookieToken.setDomain(domain);
                }
            }
            response.addCookie(cookieToken);

            long configTimeout = subject.getSession().getTimeout();
            long timeout = System.currentTimeMillis() + configTimeout;
            DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
            Date date = new Date(timeout);
            String chinaTimeout = df.format(date);

            Cookie cookieExpireTime = new Cookie("expire_time", chinaTimeout);
            cookieExpireTime.setPath("/");
            cookieExpireTime.setHttpOnly(true);
            if (framePropConfig.isSSO()) {
                if (domain != null) {
                    cookieExpireTime.setDomain(domain);
                }
            }
            response.addCookie(cookieExpireTime);

            logger.info("根据cookieToken登录成功");
            return true;
        }
        logger.info("参数传过来的cookieToken无效");
        return false;
    }


    // 对@Poll拦截
    private String handlePoll(HttpServletRequest request) {
        // Unlike isNoSession, this takes the last two segments as bean and method.
        // "/api/user/find" gives bean user, method find. "/" splits to an empty array and returns
        // "104".
        String path = request.getServletPath();
        String [] pathArray = path.split("/");
        if (pathArray.length < 2) {
            logger.info("请求路径不对,path:{}", path);
            return "104";
        }
        String serviceName = pathArray[pathArray.length - 2];
        String funcName = pathArray[pathArray.length - 1];
        Object service = null;

        try {
            service = context.getBean(serviceName);
        } catch (BeansException e) {
            logger.info("名称为{}的服务不存在！请检查定义服务时设置的Bean的名称。", serviceName);
            return "104";
        }

        Method method = Helper.getMethodInBean(service, funcName);
        if (method == null) {
            logger.info("请求的方法{}不存在!", funcName);
            return "104";
        }
        Poll[] anno = method.getDeclaredAnnotationsByType(Poll.class);


        // A method marked @Poll sets the poll flag in FrameworkSession for this request. Other
        // methods just log the path and method.
        if (anno!= null && anno.length > 0) {
            logger.debug("方法有 @Poll注解，设置标志符");
            FrameworkSession.setPollFlag(true);
        } else {
            logger.info("请求路径为：{} {}", request.getServletPath(), request.getMethod());
        }
        return null;
    }

}
