/*
 * Sends form-encoded or multipart POSTs and query-string GETs to remote services, adds a timestamp
 * and a token derived from internalKey to every parameter map, and decodes the JSON reply into a
 * ResponseResult. The public post, get and download overloads delegate to doPost, doGet and
 * doDownload, which build the request; send or doDownload then run it through sendAndGetResponse
 * and check the error_code header with handleFrameworkError. internalKey and gson are shared
 * static state and both must be assigned before any call: addTokenParams throws without the key,
 * and parameter encoding and reply parsing use gson. A client created inside a call is closed by
 * send, while a caller-supplied client is never closed here.
 */
package com.talsaza.framework.remote;

import com.talsaza.framework.bean.ResponseResult;
import com.talsaza.framework.bean.WrappedStream;
import com.talsaza.framework.exception.ServiceException;
import com.talsaza.framework.util.MD5Util;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.CharsetUtils;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Http REST调用工具类 支持REST风格的POST/GET调用与文件上传下载。
 * 
 */
public class HttpRestUtil {

	/**
	 * 内部调用key
	 */
	public static String internalKey = null;

	/**
	 * Serializes every parameter value to JSON text and parses every reply; it stays null until
	 * assigned, so it must be set before the first call.
	 */
	public static Gson gson = null;

	private static Logger logger = LoggerFactory.getLogger(HttpRestUtil.class);

	private HttpRestUtil() {
	}

	/**
	 * POST微服务
	 * 
	 * @param url
	 * @param params 提交的参数
	 * @param dataType 可以为java.lang.Class或java.lang.reflect.Type
	 * @return
	 * @throws ServiceException
	 * @throws IOException
	 */
	public static ResponseResult post(String url, Map<String, Object> params, Object dataType) throws ServiceException, IOException {
		// Passes null client and config, so send creates and closes its own client and doPost
		// applies the 5 minute socket and 3 second connect timeouts.
		return doPost(url, params, dataType, null, null, null);
	}

	/**
	 * 上传微服务
	 * 
	 * @param url
	 * @param params 提交的参数
	 * @param dataType 可以为java.lang.Class或java.lang.reflect.Type
	 * @param wrappedStreams WrappedStream对象集合
	 * @return
	 * @throws ServiceException
	 * @throws IOException
	 */
	public static ResponseResult post(String url, Map<String, Object> params, Object dataType, List<WrappedStream> wrappedStreams)
			throws ServiceException, IOException {
		// Any non-null list, even an empty one, switches the body from form encoding to multipart.
		return doPost(url, params, dataType, wrappedStreams, null, null);
	}

	/**
	 * 上传微服务
	 * 
	 * @param url 微服务URL
	 * @param params 提交的参数，可以包含任何类型的，调用时避免非必要的BasicNameValuePair包装
	 * @param wrappedStreams WrappedStream对象集合
	 * @param dataType 期望返回的数据对象类型
	 * @param httpclient 外部传入的CloseableHttpClient，不传时使用默认的CloseableHttpClient类的实例
	 * @param requestConfig 外部传入的请求配置，不传时使用默认配置，超时时间5分钟，连接超时3秒
	 * @return
	 * @throws ServiceException
	 * @throws IOException
	 */
	public static ResponseResult post(String url, Map<String, Object> params, List<WrappedStream> wrappedStreams, Object dataType,
			CloseableHttpClient httpclient, RequestConfig requestConfig) throws ServiceException, IOException {
		// Unlike the other post overloads, wrappedStreams comes before dataType here.
		return doPost(url, params, dataType, wrappedStreams, httpclient, requestConfig);
	}

	/**
	 * 下载微服务
	 * 
	 * @param url
	 * @param paramsObjects 提交的参数
	 * @return
	 * @throws ServiceException
	 * @throws IOException
	 */
	public static WrappedStream download(String url, Map<String, Object> paramsObjects) throws ServiceException, IOException {
		// On success the response is left open so the returned stream can still be read from it.
		return doDownload(url, paramsObjects, null, null);
	}

	/**
	 * 下载微服务
	 * 
	 * @param url
	 * @param paramsObjects 提交的参数，可以包含任何类型的，调用时避免非必要的BasicNameValuePair包装
	 * @param httpclient 外部传入的CloseableHttpClient，不传时使用默认的CloseableHttpClient类的实例
	 * @param requestConfig 外部传入的请求配置，不传时使用默认配置，超时时间5分钟，连接超时3秒
	 * @return
	 * @throws ServiceException
	 * @throws IOException
	 */
	public static WrappedStream download(String url, Map<String, Object> paramsObjects, CloseableHttpClient httpclient,
			RequestConfig requestConfig) throws ServiceException, IOException {
		return doDownload(url, paramsObjects, httpclient, requestConfig);
	}

	/**
	 * GET微服务
	 * 
	 * @param url
	 * @param paramsObjects 提交的参数
	 * @param dataType 可以为java.lang.Class或java.lang.reflect.Type
	 * @return
	 * @throws ServiceException
	 * @throws IOException
	 */
	public static ResponseResult get(String url, Map<String, Object> paramsObjects, Object dataType) throws ServiceException, IOException {
		return doGet(url, paramsObjects, dataType, null, null);
	}

	/**
	 * GET微服务
	 * 
	 * @param url 微服务URL
	 * @param paramsObjects 提交的参数，可以包含任何类型的，调用时避免非必要的BasicNameValuePair包装
	 * @param dataType 期望返回的数据对象类型
	 * @param httpclient 外部传入的CloseableHttpClient，不传时使用默认的CloseableHttpClient类的实例
	 * @param requestConfig 外部传入的请求配置，不传时使用默认配置，超时时间5分钟，连接超时3秒
	 * @return 返回当前微服务的执行结果
	 * @throws ServiceException
	 * @throws IOException
	 */
	public static ResponseResult get(String url, Map<String, Object> paramsObjects, Object dataType, CloseableHttpClient httpclient,
			RequestConfig requestConfig) throws ServiceException, IOException {
		return doGet(url, paramsObjects, dataType, httpclient, requestConfig);
	}

	/**
	 * 具体POST处理
	 * 
	 * @param url
	 * @param params
	 * @param dataType
	 * @param wrappedStreams
	 * @return
	 * @throws ServiceException
	 * @throws IOException
	 */
	private static ResponseResult doPost(String url, Map<String, Object> params, Object dataType, List<WrappedStream> wrappedStreams,
			CloseableHttpClient httpclient, RequestConfig requestConfig) throws ServiceException, IOException {
		// When params is non-null the token entries are put into the caller's own map.
		params = addTokenParams(params);
		HttpEntity entity = null;
		logger.info("执行POST请求的PARAMS： {}", params);
		if (wrappedStreams != null) {
			logger.debug("执行POST请求的文件个数为：" + wrappedStreams.size());

			MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create() // 创建一个MultipartEntityBuilder
					.setMode(HttpMultipartMode.BROWSER_COMPATIBLE).setCharset(CharsetUtils.get("UTF-8"));

			for (WrappedStream ws : wrappedStreams) {
				// Every stream is added under the same part name "file", so the server sees
				// repeated parts of that name.
				multipartEntityBuilder.addBinaryBody("file", ws.getInputStream(), // 指定文件流
						ContentType.MULTIPART_FORM_DATA,
						ws.getFileName() // 文件名
				);
			}
			// 文本参数使用UTF-8编码的text/plain
			ContentType ct = ContentType.create("text/plain", Charset.forName("UTF-8"));
			for (String key : params.keySet()) {
				// Values are JSON-encoded, so the String abc is sent as "abc" with the quotes, the
				// same as in form mode through toNameValuePairs.
				multipartEntityBuilder.addTextBody(key, gson.toJson(params.get(key)), ct);
			}
			entity = multipartEntityBuilder.build();
			// 组装http请求实体
		} else {
			List<NameValuePair> nvpList = toNameValuePairs(params);
			entity = new UrlEncodedFormEntity(nvpList, "UTF-8");
		}

		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(entity);
		// 300000 ms is 5 minutes for reading the response and 3000 ms is 3 seconds for connecting;
		// a caller's config replaces both.
		if (requestConfig == null) {
			requestConfig = RequestConfig.custom().setSocketTimeout(300000).setConnectTimeout(3000).build();// 设置请求和传输超时时间
		}
		httpPost.setConfig(requestConfig);
		return send(httpPost, httpclient, dataType);
	}

	/**
	 * 具体GET处理
	 * 
	 * @param url
	 * @param paramsObjects
	 * @param dataType
	 * @return
	 * @throws ServiceException
	 * @throws IOException
	 */
	private static ResponseResult doGet(String url, Map<String, Object> paramsObjects, Object dataType, CloseableHttpClient httpclient,
			RequestConfig requestConfig) throws ServiceException, IOException {
		paramsObjects = addTokenParams(paramsObjects);
		HttpGet httpGet = coreGet(url, paramsObjects, requestConfig);
		return send(httpGet, httpclient, dataType);
	}

	/**
	 * Runs an authenticated GET and hands back the response body as a WrappedStream, using
	 * Content-Disposition to tell a file from a JSON error reply.
	 */
	private static WrappedStream doDownload(String url, Map<String, Object> paramsObjects, CloseableHttpClient httpclient,
			RequestConfig requestConfig) throws ServiceException, IOException {
		paramsObjects = addTokenParams(paramsObjects);
		HttpGet httpGet = coreGet(url, paramsObjects, requestConfig);
		// 请求完成后不复用连接
		httpGet.setHeader("Connection", "close");

		// Only a client created here is closed on failure; a caller's client is left for the
		// caller to reuse and close.
		boolean createdHere = httpclient == null;
		if (createdHere)
			httpclient = HttpClients.createDefault();

		CloseableHttpResponse response = sendAndGetResponse(httpGet, httpclient);
		if (response == null) {
			logger.warn("服务器无响应");
			throw new ServiceException("_1", "服务器无响应");
		}
		HttpEntity entity = null;
		String fileName = null;
		// 出错时文件流不会交给调用方，在此释放response与此处创建的client
		try {
			String errMsg = handleFrameworkError(response);
			if (errMsg != null) {
				logger.warn("框架错误, " + errMsg);
				throw new ServiceException("_2", "框架错误, " + errMsg);
			}
			entity = response.getEntity();
			// The name is the text after the first '=' of the first header with quotes removed,
			// e.g. attachment; filename="a.txt" gives a.txt; its bytes are then reread from
			// ISO_8859_1 as GB2312.
			Header[] headers = response.getHeaders("Content-Disposition");
			if (headers != null && headers.length > 0) {
				String value = headers[0].getValue();
				fileName = new String(value.split("=")[1].replaceAll("\"", "").getBytes("ISO_8859_1"), "GB2312");
			}
			// A body without a file name is parsed as a ResponseResult and always thrown as its
			// error code and message, even when that code is "0".
			if ((fileName == null) && (entity != null)) {
				String returnValue = EntityUtils.toString(entity, "UTF-8");
				logger.debug("返回值：{}", returnValue);
				ResponseResult result = gson.fromJson(returnValue, ResponseResult.class);
				EntityUtils.consume(entity);
				throw new ServiceException(result.getErrorCode(), result.getErrorMsg());
			} else {
				if (fileName == null && entity == null) {
					logger.warn("下载接收过程异常");
					throw new ServiceException("_3", "下载接收过程异常");
				}
			}
		} catch (ServiceException | IOException | RuntimeException e) {
			response.close();
			if (createdHere) {
				httpclient.close();
			}
			throw e;
		}
		// Reached only with a file name and a non-null entity, since every other outcome threw
		// above.
		InputStream inputStream = entity.getContent();
		Header lengthHeader = response.getFirstHeader("Content-Length");
		Long size = null;
		// Without a Content-Length header the size stays null; a non-numeric value throws
		// NumberFormatException.
		if (lengthHeader != null) {
			size = Long.valueOf(lengthHeader.getValue());
		}
		return WrappedStream.createStream(fileName, inputStream, size);
	}

	private static HttpGet coreGet(String url, Map<String, Object> paramsObjects, RequestConfig requestConfig)
			throws ServiceException, IOException {
		List<NameValuePair> params = toNameValuePairs(paramsObjects);
		// Builds the query string by form-encoding the pairs and reading the entity back, e.g. {a:
		// 1} gives a=1; pair order follows the map's iteration order.
		String queryString = EntityUtils.toString(new UrlEncodedFormEntity(params, "UTF-8"));
		logger.info("执行GET请求的PARAMS： {}", queryString);
		// The "?" is always appended, so a url that already holds a query string gets a second
		// one.
		HttpGet httpGet = new HttpGet(url + "?" + queryString);
		if (requestConfig == null) {
			requestConfig = RequestConfig.custom().setSocketTimeout(300000).setConnectTimeout(3000).build();// 设置请求和传输超时时间
		}
		httpGet.setConfig(requestConfig);
		return httpGet;
	}

	/**
	 * 发送并返回最终结果
	 * 
	 * @param request
	 * @param dataType
	 * @return
	 * @throws IOException
	 * @throws ServiceException
	 */
	private static ResponseResult send(HttpUriRequest request, CloseableHttpClient httpclient, Object dataType)
			throws IOException, ServiceException {
		// Executes the request, rejects framework errors, reads the whole body as UTF-8 and closes
		// the response before any parsing, then converts the data field to dataType.
		String returnValue = "";
		CloseableHttpResponse response = null;
		String errMsg = null;
		// 只关闭此处创建的client，调用方传入的client由调用方复用与关闭
		boolean createdHere = httpclient == null;
		if (createdHere)
			httpclient = HttpClients.createDefault();
		try {
			response = sendAndGetResponse(request, httpclient);
			if (response != null) {
				errMsg = handleFrameworkError(response);
				if (errMsg != null) {
					logger.warn("框架错误, " + errMsg);
					throw new ServiceException("_2", "框架错误, " + errMsg);
				}
				HttpEntity httpEntity = response.getEntity();
				if (httpEntity != null) {
					returnValue = EntityUtils.toString(httpEntity, "UTF-8");
				}
				EntityUtils.consume(httpEntity);
			} else {
				logger.warn("服务器无响应");
				throw new ServiceException("_1", "服务器无响应");
			}
		} finally {
			if (response != null) {
				response.close();// 关闭连接,释放资源
			}
			if (createdHere) {
				httpclient.close();
			}
		}
		logger.debug("返回值：{}", returnValue);
		ResponseResult result = gson.fromJson(returnValue, ResponseResult.class);
		// "0" is the only success code; any other value, including a null code, becomes a
		// ServiceException.
		if (!"0".equals(result.getErrorCode())) {
			throw new ServiceException(result.getErrorCode(), result.getErrorMsg());
		}
		Object data = null;
		// Gson first parses data into generic maps and lists; serializing and reparsing it turns
		// that into the requested type, e.g. a Map into a bean Class or a List<Bean> through a
		// TypeToken Type. Class is tested first because every Class is also a Type.
		if (dataType instanceof Class) {
			data = gson.fromJson(gson.toJson(result.getData()), (Class<?>) dataType);
		} else if (dataType instanceof Type) {
			data = gson.fromJson(gson.toJson(result.getData()), (Type) dataType);
		} else {
			// Reached for a null or non-Type dataType, which is only detected after the request
			// has already been sent.
			logger.warn("传入的数据类型应为java.lang.Class类型或java.lang.reflect.Type类型");
			throw new ServiceException("_4", "传入的数据类型应为java.lang.Class类型或java.lang.reflect.Type类型！");
		}
		result.setData(data);
		return result;
	}

	/**
	 * Returns null only when the first error_code header is "200" and the HTTP status is 200;
	 * codes "104" and "100" get their own messages, and a missing header or any other value gives
	 * the unknown-error message, so such a reply is rejected.
	 */
	private static String handleFrameworkError(CloseableHttpResponse response) {
		String msg = null;
		Header[] headers = response.getHeaders("error_code");
		String errorcode = null;
		if (headers != null && headers.length > 0) {
			errorcode = headers[0].getValue();
		}
		if ("200".equals(errorcode)) {
			msg = null;
		}
		// 请求无对应服务
		else if ("104".equals(errorcode)) {
			msg = "请求无对应服务";
		}
		// 未登陆
		else if ("100".equals(errorcode)) {
			msg = "未登陆";
		}
		else {
			msg = "业务处理遇到未知错误, error_code header, " + errorcode;
		}
		if (response != null && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			logger.debug("返回code== {}", response.getStatusLine());
			// A non-200 status adds its status line to the message, e.g. "...HTTP/1.1 500 Internal
			// Server Error".
			msg += response.getStatusLine().toString();
		}
		return msg;
	}

	/**
	 * Logs refused connections and both timeout kinds before rethrowing them unchanged; any other
	 * IOException passes through without logging here.
	 */
	private static CloseableHttpResponse sendAndGetResponse(HttpUriRequest request, CloseableHttpClient httpclient) throws IOException {
		CloseableHttpResponse response = null;
		try {
			response = httpclient.execute(request);
		} catch (ConnectException e) {
			logger.warn("连接拒绝, {}", e.getMessage(), e);
			throw e;
		} catch (ConnectTimeoutException e1) {
			logger.warn("连接服务器超时, {}", e1.getMessage(), e1);
			throw e1;
		} catch (SocketTimeoutException e2) {
			logger.warn("服务器响应超时, {}", e2.getMessage(), e2);
			throw e2;
		}
		return response;
	}

	/**
	 * The token is the first 16 characters of the MD5 of internalKey followed by the decimal
	 * millisecond timestamp, e.g. key k at 1000 ms gives md5("k1000").substring(0, 16), and the
	 * timestamp is sent too so the receiver can recompute it.
	 */
	private static Map<String, Object> addTokenParams(Map<String, Object> paramsObjects) throws ServiceException {
		// 添加内部访问token参数
		if (internalKey == null) {
			logger.warn("内部访问的key为空");
			throw new ServiceException("_5", "内部访问的key为空");
		}
		// A null map is replaced, so callers may pass null parameters.
		if (paramsObjects == null) {
			paramsObjects = new HashMap<>();
		}
		Long timeStamp = new Date().getTime();
		paramsObjects.put("interlnalTimeStamp", timeStamp.toString());
		paramsObjects.put("interlnalToken", MD5Util.md5(internalKey + timeStamp).substring(0, 16));
		return paramsObjects;
	}

	/**
	 * Requires a non-null map; every caller passes it through addTokenParams first, which
	 * guarantees one.
	 */
	private static List<NameValuePair> toNameValuePairs(Map<String, Object> paramsObjects) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (String key : paramsObjects.keySet()) {
			params.add(new BasicNameValuePair(key, gson.toJson(paramsObjects.get(key))));
		}
		return params;
	}
}
