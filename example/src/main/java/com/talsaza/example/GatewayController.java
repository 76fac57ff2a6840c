/*
 * Spring MVC entry point for the example. logon authenticates through LogonService and hands back
 * the session token and the CSRF value. call resolves a bean from its service path segment and
 * invokes a method by name, with arguments chosen by parameter type. Both wrap their outcome in
 * ResultView, which writes JSON or streams a file, and a ServiceException thrown by the bean
 * becomes an error result instead of a failed request.
 */
package com.talsaza.example;

import com.talsaza.framework.authenticate.LogonService;
import com.talsaza.framework.bean.ResponseResult;
import com.talsaza.framework.bean.WrappedStream;
import com.talsaza.framework.exception.ServiceException;
import com.talsaza.framework.util.FramePropConfig;
import com.talsaza.framework.util.Helper;
import com.talsaza.framework.util.URLUtil;
import com.google.gson.Gson;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.subject.Subject;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * 示例网关：/logon登录，/{system}/{service}/{method}调用名为service的bean的method方法
 *
 */
@Controller
public class GatewayController {
    @Inject
    private LogonService logonService;
    @Inject
    private ApplicationContext context;
    @Inject
    private FramePropConfig framePropConfig;
    @Inject
    private Gson gson;

    @RequestMapping(value = "/logon", method = RequestMethod.POST)
    public ModelAndView logon(String userName, String password, HttpServletRequest request, HttpServletResponse response) {
        ResponseResult result = new ResponseResult();
        try {
            // Only AuthenticationException is mapped to error code 1; any other failure
            // propagates.
            Subject subject = logonService.login(userName, password, new HashMap<String, Object>());
            // The cookie carries the Shiro session id, and HttpOnly keeps it from page scripts.
            Cookie token = new Cookie("token", subject.getSession().getId().toString());
            token.setHttpOnly(true);
            token.setPath("/");
            String domain = URLUtil.getDomainName(request);
            // The domain is set only in SSO mode and only when one can be derived from the
            // request, so the cookie can be shared across hosts of that domain.
            if (framePropConfig.isSSO() && domain != null) {
                token.setDomain(domain);
            }
            response.addCookie(token);
            // The CSRF value stored by CsrfCallback is returned so that the page can send it back
            // in a header.
            result.setData(subject.getSession().getAttribute("csrf"));
        } catch (AuthenticationException e) {
            result.setErrorCode("1");
            result.setErrorMsg("用户名或密码错误");
        }
        return new ModelAndView(new ResultView(gson, result));
    }

    @RequestMapping("/{system}/{service}/{method}")
    public ModelAndView call(@PathVariable String service, @PathVariable String method, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // An unknown bean name makes getBean throw.
        Object bean = context.getBean(service);
        Method beanMethod = Helper.getMethodInBean(bean, method);
        if (beanMethod == null) {
            // A missing method is reported only through the error_code header, with no body.
            response.setHeader("error_code", "104");
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            // Only the first value of a repeated parameter is kept.
            params.put(entry.getKey(), entry.getValue()[0]);
        }
        List<WrappedStream> files = new ArrayList<WrappedStream>();
        if (request instanceof MultipartHttpServletRequest) {
            for (MultipartFile file : ((MultipartHttpServletRequest) request).getFiles("file")) {
                files.add(WrappedStream.createStream(file.getOriginalFilename(), file.getInputStream(), file.getSize()));
            }
        }
        // 按参数类型传入：Map为请求参数，List为上传的文件
        Class<?>[] types = beanMethod.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // For example, upload(Map, List) gets the parameters and the files, greet(Map) gets
            // only the parameters, and open() gets nothing; a parameter of any other type gets
            // null.
            args[i] = Map.class.equals(types[i]) ? params : List.class.equals(types[i]) ? files : null;
        }
        ResponseResult result = new ResponseResult();
        Object data = null;
        try {
            data = beanMethod.invoke(bean, args);
            result.setData(data);
        } catch (InvocationTargetException e) {
            if (!(e.getCause() instanceof ServiceException)) {
                // Anything other than a ServiceException is rethrown, leaving it to Spring's error
                // handling.
                throw e;
            }
            result.setErrorCode(((ServiceException) e.getCause()).getErrorCode());
            result.setErrorMsg(e.getCause().getMessage());
        }
        // The header is 200 on every completed call, including ServiceException results, because
        // HttpRestUtil reads the application error from the body.
        response.setHeader("error_code", "200");
        // A WrappedStream result is passed on its own so that ResultView streams it rather than
        // serialising it.
        return new ModelAndView(new ResultView(gson, data instanceof WrappedStream ? data : result));
    }
}
