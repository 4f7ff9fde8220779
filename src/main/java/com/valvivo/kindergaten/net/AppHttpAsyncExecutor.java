/*
 * Runs LiteHttp requests on the AsyncExecutor's background worker and hands each response to a
 * caller-supplied handler in onPostExecute. When retry is on and a request whose URL contains the
 * gateway from AppContext throws or returns an unsuccessful response, the failure is reported to
 * the error-log endpoint. The same interface path is then retried against each other gateway in
 * AppConfig.sgs_MainUrl, in list order. The first gateway that succeeds is saved as the
 * maingateway preference, and each alternate that fails is reported too.
 */
package com.valvivo.kindergaten.net;

import android.os.Build;

import com.litesuits.android.async.AsyncExecutor;
import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.data.NameValuePair;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.content.UrlEncodedFormBody;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpResponseHandler;
import com.valvivo.kindergaten.AppContext;
import com.valvivo.kindergaten.util.AppConfig;
import com.valvivo.kindergaten.util.AppUtils;
import com.valvivo.kindergaten.util.SharedPreferencesHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

/**
 * @description: Asynchronous Http task executor
 */
public class AppHttpAsyncExecutor extends AsyncExecutor {

	private LiteHttpClient client;

	/**
	 * When false, execute sends the request once with no fallback, and any exception from
	 * client.execute is not caught in doInBackground.
	 */
	private boolean retry = true;

	private AppHttpAsyncExecutor(LiteHttpClient client, ExecutorService threadPool, boolean retry) {
		super(threadPool);
		this.client = client;
		this.retry = retry;
	}

	/**
	 * The factory passes a null ExecutorService, so the choice of thread pool is left to
	 * AsyncExecutor's constructor.
	 */
	public static final AppHttpAsyncExecutor newInstance(LiteHttpClient client, boolean retry) {
		return new AppHttpAsyncExecutor(client, (ExecutorService) null, retry);
	}

	/**
	 * The Worker does the network work in doInBackground, delivers the result to UIHandler in
	 * onPostExecute and forwards abort to the request; the FutureTask comes from
	 * AsyncExecutor.execute.
	 */
	public FutureTask<Response> execute(final Request req, final HttpResponseHandler UIHandler) {
		Worker<Response> worker = new Worker<Response>() {
			@Override
			public Response doInBackground() {
				Response response = null;
				String url = null;
				String mainGateWay = AppContext.getInstance().getMainGateWay();
				if (retry == true) {
					// exp becomes false only when getUrl or the first execute throws; response is
					// then still null, and the short-circuit below skips response.isSuccess() in
					// that case.
					boolean exp = true;
					try {
						url = req.getUrl();
						response = client.execute(req);
					} catch (Exception e) {
						exp = false;
						e.printStackTrace();
					}
					if (exp == false || !response.isSuccess()) {
						if (url != null) {
							// Only URLs built on the current main gateway fall back; any other
							// failed URL returns its failed or null response unchanged.
							if (url.contains(mainGateWay)) {
								// After an exception response is null, and uploadErrorLog does
								// nothing for a null response, so only unsuccessful responses are
								// reported.
								uploadErrorLog(url, response);

								// Keeps the path after the gateway prefix: with gateway G and URL
								// G + "/user/info", urlInterface is "/user/info", which is then
								// appended to each alternate gateway.
								String urlInterface = url.replace(mainGateWay, "");

								// 切换主网关
								for (int i = 0; i < AppConfig.sgs_MainUrl.size(); i++) {
									// Skips the gateway that just failed, comparing without regard
									// to case.
									if (AppConfig.sgs_MainUrl.get(i).equalsIgnoreCase(mainGateWay) == false) {
										String newUrl = AppConfig.sgs_MainUrl.get(i) + urlInterface;
										try {
											// 尝试主网关重连
											req.setUrl(newUrl);
											response = client.execute(req);
											if (response.isSuccess()) {
												// 错误请求重连成功
												SharedPreferencesHelper.getInstance(AppContext.getInstance())
														.setString("maingateway", AppConfig.sgs_MainUrl.get(i));
												// Stops at the first success; later gateways in the
												// list are not tried.
												break;
											} else {
												uploadErrorLog(newUrl, response);
											}
										} catch (Exception e1) {
											e1.printStackTrace();
										}
									}
								}
							}
						}
					}
				} else {
					// 不允许主网关重连
					response = client.execute(req);
				}
				// Returns the last response seen, which may be a successful alternate, the last
				// failed one, or null when every attempt threw; onPostExecute passes it on
				// unchanged.
				return response;
			}

			@Override
			public void onPostExecute(Response res) {
				// UI 线程
				UIHandler.handleResponse(res);

			}

			@Override
			public void abort() {
				if (req != null) {
					req.abort();
				}
			}
		};
		return execute(worker);
	}

	/**
	 * Posts a form-encoded report to AppConfig.ERROR_LOG_URL with user id, account, device brand
	 * and model, OS release, app version and a URL-encoded callstack of interface URL, request
	 * body and exception traces. It runs on the caller's worker thread before any retry, and any
	 * exception while building or sending it is printed and ignored.
	 */
	private void uploadErrorLog(String url, Response response) {
		// 报错信息
		if (response != null) {
			Writer errorWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(errorWriter);

			try {
				String httpBody = response.getRequest().getHttpBody().toString();
				response.getException().printStackTrace(printWriter);
				Throwable casuse = response.getException().getCause();
				// Walks the cause chain until it reaches null, appending each trace to the same
				// buffer.
				while (casuse != null) {
					casuse.printStackTrace(printWriter);
					casuse = casuse.getCause();
				}
				String stacktrace = errorWriter.toString();
				LinkedList<NameValuePair> pList = new LinkedList<NameValuePair>();
				pList.add(new NameValuePair("userid", ""
								+ SharedPreferencesHelper.getInstance(AppContext.getInstance()).getInt("uid", 0)));
				pList.add(new NameValuePair("app", "kmapp"));
				pList.add(new NameValuePair("account", ""
								+ SharedPreferencesHelper.getInstance(AppContext.getInstance()).getString("login_defaul_account", "")));
				// system_type is always sent as the constant 1.
				pList.add(new NameValuePair("system_type", ""
						+ 1));
				pList.add(new NameValuePair("brand", ""+ Build.BRAND));
				pList.add(new NameValuePair("phone_type", ""+ Build.MODEL));
				pList.add(new NameValuePair("os_ver", ""+ Build.VERSION.RELEASE));
				pList.add(new NameValuePair("callstack", ""
								+ URLEncoder.encode("接口:" + url + "\n参数:" + httpBody + "\n" + stacktrace, "UTF-8")));
				pList.add(new NameValuePair("appver", "" + AppUtils.getVersionName(AppContext.getInstance())));
				Request req = new Request(AppConfig.ERROR_LOG_URL);
				req.setMethod(HttpMethod.Post);
				req.setHttpBody(new UrlEncodedFormBody(pList));
				// The report goes through the same client, and its own response is discarded.
				client.execute(req);

			} catch (Exception e1) {
				e1.printStackTrace();
			} finally {
				try {
					if (errorWriter != null) {
						errorWriter.close();
					}
					if (printWriter != null) {
						printWriter.close();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

}
