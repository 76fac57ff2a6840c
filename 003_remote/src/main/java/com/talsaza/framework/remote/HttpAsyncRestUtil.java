/*
 * Sends form or multipart POST requests asynchronously through Apache HttpAsyncClient and hands
 * the decoded reply to an IHandler callback instead of returning it. Every public post overload
 * funnels into doPost, which adds a timestamp token and builds the entity and request config. send
 * then picks or creates a client, and sendAndGetResponse registers the callback that parses the
 * JSON envelope. The static internalKey and gson are shared by every call and must be assigned, as
 * HttpRestConfig.init does, before the first post.
 */
package com.talsaza.framework.remote;

import com.talsaza.framework.bean.ResponseResult;
import com.talsaza.framework.bean.WrappedStream;
import com.talsaza.framework.exception.ServiceException;
import com.talsaza.framework.util.MD5Util;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.CharsetUtils;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步HTTP调用
 * 
 */
public class HttpAsyncRestUtil {
	// 内部访问使用的key
	public static String internalKey = null;
	// json 转换工具类
	public static Gson gson = null;

	private static Logger logger = LoggerFactory.getLogger(HttpAsyncRestUtil.class);

	private HttpAsyncRestUtil() {
	}

	/**
	 * 使用dataType作为接受参数的处理类
	 * 
	 * @param url
	 *            路由路径
	 * @param params
	 *            请求参数
	 * @param dataType
	 *            dataType为java.lang.Class类型或者java.lang.reflect.Type类型
	 * @param handler
	 *            结果处理handler
	 * @return ResponseResult 结果
	 * @throws ServiceException
	 * @throws IOException
	 */
	public static ResponseResult post(String url, Map<String, Object> params, Object dataType, IHandler handler)
			throws ServiceException, IOException {

		// Without files the body is URL-encoded form data, and a default client and request config
		// are used.
		return doPost(url, params, dataType, null, null, null, handler);
	}

	/**
	 * @param url
	 * @param params
	 * @param dataType
	 *            dataType为java.lang.Class类型或者java.lang.reflect.Type类型
	 * @param wrappedStreams
	 * @param handler
	 * @return
	 * @throws ServiceException
	 * @throws IOException
	 */
	public static ResponseResult post(String url, Map<String, Object> params, Object dataType,
			List<WrappedStream> wrappedStreams, IHandler handler) throws ServiceException, IOException {

		// A non-null list, even an empty one, switches the body to multipart.
		return doPost(url, params, dataType, wrappedStreams, null, null, handler);
	}

	/**
	 * @param url
	 * @param params
	 * @param wrappedStreams
	 * @param dataType
	 *            dataType为java.lang.Class类型或者java.lang.reflect.Type类型
	 * @param httpasyncclient
	 * @param requestConfig
	 * @param handler
	 * @return
	 * @throws ServiceException
	 * @throws IOException
	 */
	public static ResponseResult post(String url, Map<String, Object> params, List<WrappedStream> wrappedStreams,
			Object dataType, CloseableHttpAsyncClient httpasyncclient, RequestConfig requestConfig, IHandler handler)
			throws ServiceException, IOException {

		// Unlike the other overloads, wrappedStreams comes before dataType here; a client passed
		// in is started but not closed by this class.
		return doPost(url, params, dataType, wrappedStreams, httpasyncclient, requestConfig, handler);
	}

	/**
	 * 发送post请求
	 * 
	 * @param url
	 *            路由路径
	 * @param params
	 *            请求参数
	 * @param dataType
	 *            返回的数据类型
	 * @return ResponseResult 结果
	 * @throws IOException
	 * @throws ServiceException
	 */
	private static ResponseResult doPost(String url, Map<String, Object> params, Object dataType,
			List<WrappedStream> wrappedStreams, CloseableHttpAsyncClient httpasyncclient, RequestConfig requestConfig,
			IHandler handler) throws ServiceException, IOException {
		// When the caller passes a map, the token entries are put into that same map, so it comes
		// back holding interlnalTimeStamp and interlnalToken.
		params = addTokenParams(params);
		HttpEntity entity = null;
		logger.info("执行POST请求的PARAMS： {}", params);
		if (wrappedStreams != null) {
			logger.debug("执行POST请求的文件个数为：" + wrappedStreams.size());
			MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create()
					.setMode(HttpMultipartMode.BROWSER_COMPATIBLE).setCharset(CharsetUtils.get("UTF-8"));
			for (WrappedStream ws : wrappedStreams) {

				// Every stream goes under the same part name file, with the stream's file name as
				// the part's filename.
				multipartEntityBuilder.addBinaryBody("file", ws.getInputStream(), ContentType.MULTIPART_FORM_DATA,
						ws.getFileName());
			}
			ContentType ct = ContentType.create("text/plain", Charset.forName("UTF-8"));
			for (String key : params.keySet()) {
				// Each value is JSON-encoded by Gson, so the String abc is sent with its quotes as
				// "abc" while the number 5 is sent as 5; the form branch encodes values the same
				// way.
				multipartEntityBuilder.addTextBody(key, gson.toJson(params.get(key)), ct);
			}
			entity = multipartEntityBuilder.build();
		} else {
			List<NameValuePair> nvpList = toNameValuePairs(params);
			entity = new UrlEncodedFormEntity(nvpList, "UTF-8");
		}

		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(entity);
		if (requestConfig == null) {
			// Default limits: 3000 ms to connect and 300000 ms, five minutes, of socket inactivity
			// before a read times out.
			requestConfig = RequestConfig.custom().setSocketTimeout(300000).setConnectTimeout(3000).build();
		}
		httpPost.setConfig(requestConfig);

		return send(httpPost, httpasyncclient, dataType, handler);
	}

	/**
	 * 执行访问操作
	 * 
	 * @param request
	 *            请求
	 * 
	 * @param dataType
	 *            结果集对应的数据类型
	 * @param handler
	 * @return ResponseResult 结果
	 * @throws IOException
	 * @throws ServiceException
	 */
	private static ResponseResult send(final HttpUriRequest request, CloseableHttpAsyncClient httpasyncclient,
			Object dataType, IHandler handler) throws IOException, ServiceException {
		ResponseResult requestResult = new ResponseResult();
		// Only a client created here is closed once the callback finishes; a caller's client stays
		// open for reuse.
		boolean createdHere = httpasyncclient == null;
		if (createdHere) {
			httpasyncclient = HttpAsyncClients.createDefault();
		}
		// execute only queues the request, so this returns before the reply arrives, and the
		// decoded data reaches the caller solely through handler.
		sendAndGetResponse(request, httpasyncclient, createdHere, dataType, handler);
		System.out.println("在外面");
		// The returned ResponseResult carries only this fixed text, not anything from the server's
		// reply.
		requestResult.setData("请求成功");
		return requestResult;
	}

	/**
	 * 处理框架错误
	 * 
	 * @param response
	 *            请求的返回值
	 * @return
	 */
	private static String handleFrameworkError(HttpResponse response) {

		String msg = null;
		// Only the first error_code header is read. With no such header errorcode stays null and
		// takes the last branch, so the message ends in null.
		Header[] headers = response.getHeaders("error_code");
		String errorcode = null;
		if (headers != null && headers.length > 0) {
			errorcode = headers[0].getValue();
		}
		// Only 200 yields a null message, which completed treats as no framework error.
		if ("200".equals(errorcode)) {
			msg = null;
		} else if ("104".equals(errorcode)) {
			msg = "请求无对应服务";
		} else if ("100".equals(errorcode)) {
			msg = "未登陆";
		} else {
			msg = "业务处理遇到未知错误, error_code header, " + errorcode;
		}
		// 当http status不为200时，增加信息
		if (response != null && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			logger.debug("返回码code== {}", response.getStatusLine());
			// For a 404 reply the status line, such as HTTP/1.1 404 Not Found, is appended
			// directly after the header-based message.
			msg = msg + response.getStatusLine().toString();
		}
		return msg;
	}

	private static void sendAndGetResponse(HttpUriRequest request, final CloseableHttpAsyncClient httpasyncclient,
			final boolean closeClient, final Object dataType, final IHandler handler) throws IOException {

		request.addHeader(new BasicHeader("user-agent", "HttpClient"));
		// start is called before execute on every request, whether the client was created here or
		// passed in.
		httpasyncclient.start();
		httpasyncclient.execute(request, new FutureCallback<HttpResponse>() {

			// Each of the three callbacks informs the handler first and closes the client
			// afterwards, so the handler runs before any shutdown begins.
			@Override
			public void cancelled() {
				logger.info("异步调用取消");

				if (handler != null) {
					handler.cancelled();
				}
				close(httpasyncclient, closeClient);
			}

			@Override
			public void completed(HttpResponse response) {
				logger.info("异步调用完成");

				if (response == null) {
					logger.warn("服务器无响应");

				}
				String errMsg = handleFrameworkError(response);
				if (errMsg != null) {
					logger.warn("框架错误, " + errMsg);
				}
				HttpEntity httpEntity = response.getEntity();
				String returnValue = "";
				if (httpEntity != null) {

					try {
						// If reading fails, returnValue stays empty and processing goes on to the
						// JSON parse.
						returnValue = EntityUtils.toString(httpEntity, "UTF-8");
					} catch (ParseException | IOException e) {
						logger.warn("异步调用获取返回值异常", e);
					}
				}
				try {
					// consume releases the connection even after a failed read; a null entity is
					// simply ignored.
					EntityUtils.consume(httpEntity);
				} catch (IOException e) {
					logger.warn("异步调用关闭流出现异常", e);
				}
				logger.debug("返回值：{}", returnValue);
				ResponseResult result = null;
				try {
					// Gson returns null for an empty string, which sends the empty-body case into
					// failed below.
					result = gson.fromJson(returnValue, ResponseResult.class);
				} catch (JsonParseException e) {
					logger.warn("异步调用返回值不是JSON", e);
				}
				// 返回值为空或不是JSON(如错误页面)时，以失败通知handler
				if (result == null) {
					// The return avoids a second close, because failed already closes the client
					// and passes this exception with code _2 to the handler.
					failed(new ServiceException("_2", "框架错误, " + (errMsg != null ? errMsg : "返回值无法解析")));
					return;
				}
				// A non-zero errorCode is only logged; the handler still receives the converted
				// data.
				if (!"0".equals(result.getErrorCode())) {
					logger.info("业务出现异常,异常码:{},异常内容:{}", result.getErrorCode(), result.getErrorMsg());
				}
				Object data = null;
				if (dataType instanceof Class) {
					// The data is converted by a JSON round trip: whatever object getData holds is
					// serialized again and parsed into the target type. Class implements Type, so
					// plain classes take this first branch.
					data = gson.fromJson(gson.toJson(result.getData()), (Class<?>) dataType);
				} else if (dataType instanceof Type) {
					data = gson.fromJson(gson.toJson(result.getData()), (Type) dataType);
				} else {
					// With any other dataType, data stays null and handler.completed receives
					// null.
					logger.warn("传入的数据类型应为java.lang.Class类型或java.lang.reflect.Type类型");
				}

				if (handler != null) {
					handler.completed(data);
				}

				close(httpasyncclient, closeClient);
			}

			@Override
			public void failed(Exception exception) {
				logger.warn("异步调用失败");
				if (handler != null) {
					handler.failed(exception);
				}
				close(httpasyncclient, closeClient);
			}

		});
	}

	private static void close(CloseableHttpAsyncClient client, boolean createdHere) {
		// 调用方传入的client由调用方复用与关闭
		if (!createdHere) {
			return;
		}
		// 回调可能运行在client自己的reactor线程中，而close()要等待该线程结束，所以在另一个线程中关闭
		new Thread(() -> {
			try {
				// 关闭客户端连接
				client.close();
			} catch (IOException e) {
				logger.warn("关闭client对象出错", e);
			}
		}).start();
	}

	/**
	 * 添加内部访问的token
	 * 
	 * @param paramsObjects
	 * @return
	 * @throws ServiceException
	 */
	private static Map<String, Object> addTokenParams(Map<String, Object> paramsObjects) throws ServiceException {
		// The key is checked before the map is touched, so a missing key fails the call before any
		// request is built.
		if (internalKey == null) {
			throw new ServiceException("_5", "内部访问的key为空");
		}
		if (paramsObjects == null) {
			paramsObjects = new HashMap<String, Object>();
		}
		Long timeStamp = new Date().getTime();
		paramsObjects.put("interlnalTimeStamp", timeStamp.toString());
		// The token is the first 16 characters of MD5Util.md5 over the key followed by the
		// millisecond timestamp; for key K and time 1234 the input is K1234.
		paramsObjects.put("interlnalToken", MD5Util.md5(internalKey + timeStamp).substring(0, 16));
		return paramsObjects;
	}

	/**
	 * 准备参数
	 *
	 * @param paramsObjects
	 * @return List<NameValuePair>
	 */
	private static List<NameValuePair> toNameValuePairs(Map<String, Object> paramsObjects) {

		List<NameValuePair> params = new ArrayList<>();
		for (String key : paramsObjects.keySet()) {
			// A null value becomes the text null, since Gson serializes null that way.
			params.add(new BasicNameValuePair(key, gson.toJson(paramsObjects.get(key))));
		}
		return params;
	}
}
