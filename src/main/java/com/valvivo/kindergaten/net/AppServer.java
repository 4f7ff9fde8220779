/*
 * Client for the app's HTTP API. Most calls build a form with params, which adds client and
 * appver, and post it either to the main gateway plus an endpoint path or, for album and sync
 * calls, to a full URL given by the caller. ResultHandler parses the {code, info, result} reply,
 * and resultHandler converts result to the requested type with Gson only when code is 0. File
 * upload uses an OkHttp multipart call and file download a plain HttpURLConnection on its own
 * thread; both hand their outcomes to the main thread through mainHandler. The instance is a
 * lazily created singleton, and account details come from local preferences.
 */
package com.valvivo.kindergaten.net;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.data.NameValuePair;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.content.UrlEncodedFormBody;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpResponseHandler;
import com.valvivo.kindergaten.AppContext;
import com.valvivo.kindergaten.bean.AccountInfo;
import com.valvivo.kindergaten.bean.Configure;
import com.valvivo.kindergaten.bean.Contacts;
import com.valvivo.kindergaten.bean.LeaveReason;
import com.valvivo.kindergaten.bean.MessageNews;
import com.valvivo.kindergaten.bean.MorningCard;
import com.valvivo.kindergaten.bean.PhotoEvents;
import com.valvivo.kindergaten.bean.TopNew;
import com.valvivo.kindergaten.bean.VersionInfo;
import com.valvivo.kindergaten.bean.VideoBean;
import com.valvivo.kindergaten.bean.WebAlbum;
import com.valvivo.kindergaten.bean.WebPhoto;
import com.valvivo.kindergaten.util.AppUtils;
import com.valvivo.kindergaten.util.SharedPreferencesHelper;
import com.valvivo.kindergaten.util.UtilsLog;

import com.valvivo.core.net.OnDownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 网络接口：每个接口向主网关 POST 表单，应答为 {code, info, result}；code 0 为成功，
 * result 转成各接口的 bean。回调都在主线程。
 */
public class AppServer {
	private static final String TAG = "AppServer";
	private static AppServer instance;

	/**
	 * One executor and one Gson are shared by every request made through the singleton.
	 */
	private final AppHttpAsyncExecutor executor = AppHttpAsyncExecutor.newInstance(LiteHttpClient.newApacheHttpClient(null), true);
	private final Gson gson = new Gson();

	/**
	 * synchronized so two threads arriving first at once cannot build two instances.
	 */
	public static synchronized AppServer getInstance() {
		if (instance == null) {
			instance = new AppServer();
		}
		return instance;
	}

	/**
	 * The context is ignored; this returns the same instance as the no-argument form.
	 */
	public static AppServer getInstance(Context context) {
		return getInstance();
	}

	/** 当前登录帐号，登录时存在本地配置里 */
	public AccountInfo getAccountInfo() {
		// Each field falls back to 0 or an empty string when nothing was stored; for example, uid
		// is 0 before login.
		SharedPreferencesHelper sp = SharedPreferencesHelper.getInstance(AppContext.getInstance());
		AccountInfo info = new AccountInfo();
		info.setUid(sp.getInt("uid", 0));
		info.setAccount(sp.getString("login_defaul_account", ""));
		info.setKid(sp.getInt("kid", 0));
		info.setCid(sp.getInt("cid", 0));
		info.setCname(sp.getString("cname", ""));
		info.setRole(sp.getInt("role", 0));
		info.setRelationship(sp.getInt("relationship", 0));
		info.setRealname(sp.getString("realname", ""));
		info.setBindingphone(sp.getString("bindingphone", ""));
		return info;
	}

	public static void interfaceLog(Map<String, String> params, String url) {
		UtilsLog.i(TAG, url + " " + params);
	}

	/**
	 * Arguments are read in key, value pairs, so keys must be Strings and the count must be even.
	 * Values go through String.valueOf, so 5 becomes "5" and null becomes "null". client and
	 * appver are put last and overwrite any caller value with those keys.
	 */
	private static Map<String, String> params(Object... keyValues) {
		// Insertion order is kept, so form fields are sent in the order given.
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
		}
		map.put("client", "1");
		map.put("appver", AppUtils.getVersionName());
		return map;
	}

	/** POST 到主网关下的 api，result 按 type 转换（type 为 null 时不转换） */
	private void post(String api, Map<String, String> params, Type type, OnAppRequestListener listener) {
		// The gateway is read on each call, so a changed gateway applies to the next request.
		postTo(AppContext.getInstance().getMainGateWay() + api, params, type, listener);
	}

	/** POST 到 url，result 按 type 转换（type 为 null 时不转换） */
	private void postTo(String url, Map<String, String> params, Type type, OnAppRequestListener listener) {
		send(params, url, resultHandler(type, listener));
	}

	private ResultHandler resultHandler(final Type type, final OnAppRequestListener listener) {
		return new ResultHandler() {
			@Override
			void onResult(int code, String info, JsonElement result) {
				// result is converted only when code is 0, type is non-null and result is present
				// and not JSON null. Every other case gives the listener null, so failures still
				// report their code and info.
				listener.onAppRequest(code, info, code == 0 && type != null && result != null && !result.isJsonNull()
						? gson.fromJson(result, type) : null);
			}
		};
	}

	/**
	 * Turns every response into one onResult call: -1 when there is no response or it failed, -2
	 * when the body is not a JSON object or has no code, and otherwise the server's code.
	 */
	private abstract static class ResultHandler extends HttpResponseHandler {
		abstract void onResult(int code, String info, JsonElement result);

		@Override
		public void handleResponse(Response res) {
			if (res == null || !res.isSuccess()) {
				onResult(-1, "网络异常", null);
				return;
			}
			JsonObject body;
			try {
				body = JsonParser.parseString(res.getString()).getAsJsonObject();
			} catch (RuntimeException e) {
				onResult(-2, "数据异常", null);
				return;
			}
			JsonElement info = body.get("info");
			onResult(body.has("code") ? body.get("code").getAsInt() : -2,
					info == null || info.isJsonNull() ? "" : info.getAsString(), body.get("result"));
		}
	}

	private void send(Map<String, String> params, String url, HttpResponseHandler handler) {
		interfaceLog(params, url);
		// The map is copied entry by entry into name/value pairs, keeping its order, for the
		// url-encoded form body.
		LinkedList<NameValuePair> list = new LinkedList<NameValuePair>();
		for (Map.Entry<String, String> e : params.entrySet()) {
			list.add(new NameValuePair(e.getKey(), e.getValue()));
		}
		Request req = new Request(url);
		req.setHttpBody(new UrlEncodedFormBody(list));
		executor.execute(req, handler);
	}

	/** 应答 result 原样作为字符串交回 */
	public void sendLiteHttpRequestString(Map<String, String> params, String url, final com.valvivo.core.net.OnSendRequestListener listener) {
		send(params, url, new ResultHandler() {
			@Override
			void onResult(int code, String info, JsonElement result) {
				// result goes back as its JSON text, for example {"a":1}, or "x" with its quotes
				// for a string, and as an empty string when absent or null.
				listener.onSendRequest(code, info, result == null || result.isJsonNull() ? "" : result.toString());
			}
		});
	}

	private final okhttp3.OkHttpClient okHttpClient = new okhttp3.OkHttpClient();

	/** 上传文件：multipart 表单，file 为文件字段 */
	private void postFile(String api, Map<String, String> params, File file, Type type, OnAppRequestListener listener) {
		final String url = AppContext.getInstance().getMainGateWay() + api;
		interfaceLog(params, url);
		okhttp3.MultipartBody.Builder body = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM);
		for (Map.Entry<String, String> e : params.entrySet()) {
			body.addFormDataPart(e.getKey(), e.getValue());
		}
		// The file is sent as application/octet-stream under the field name file, with the file's
		// own name as the filename.
		body.addFormDataPart("file", file.getName(), okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/octet-stream"), file));
		final ResultHandler handler = resultHandler(type, listener);
		// OkHttp reports on its own threads, so both outcomes are wrapped in a Response and handed
		// to the same ResultHandler on the main thread. This gives uploads the same parsing and
		// codes that form posts get.
		okHttpClient.newCall(new okhttp3.Request.Builder().url(url).post(body.build()).build()).enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure(okhttp3.Call call, IOException e) {
				post(() -> handler.handleResponse(new Response(null, 0, null, e)));
			}

			@Override
			public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
				// The body is read here, off the main thread; a status outside 200–299 is attached
				// as an IOException carrying the code.
				final Response res = new Response(null, response.code(), response.body().string(),
						response.isSuccessful() ? null : new IOException("HTTP " + response.code()));
				post(() -> handler.handleResponse(res));
			}
		});
	}

	/** 上传错误日志 */
	public void uploadLogFile(int uid, String appid, String appver, String clientid, File file, OnAppRequestListener l) {
		// A null type means the listener's object is always null; only code and info carry the
		// outcome.
		postFile("pub/uploadlog", params("uid", uid, "appid", appid, "appver", appver, "clientid", clientid), file, null, l);
	}

	private final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

	/** 下载文件到 path，开始、进度、结束和出错都在主线程回调 */
	public void downloadFile(final String url, final String path, final OnDownloadListener listener) {
		// Each call starts its own thread, outside the shared executor.
		new Thread() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				File file = new File(path);
				// Bytes go to path plus ".tmp" and are renamed to path only after the whole body
				// has been read, so a partial download is never renamed to path.
				File part = new File(path + ".tmp");
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					// getContentLength is -1 when the server sends no length; progress then stays
					// 0.
					final int length = conn.getContentLength();
					if (conn.getResponseCode() != 200) {
						throw new IOException("HTTP " + conn.getResponseCode());
					}
					post(() -> listener.onDownloadStart(0, "开始下载"));
					file.getParentFile().mkdirs();
					long done = 0;
					int last = -1;
					try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
						byte[] buf = new byte[8192];
						int n;
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
							done += n;
							// The percent uses long arithmetic so large files do not overflow; for
							// example, 3,500,000 of 7,000,000 bytes gives 50. A callback is posted
							// only when the whole-number percent changes.
							final int process = length > 0 ? (int) (done * 100 / length) : 0;
							if (process != last) {
								last = process;
								post(() -> listener.onDownloading(0, "下载中", process));
							}
						}
					}
					// A false from renameTo is raised as an IOException, so the temp file is
					// removed and onDownloadError fires.
					if (!part.renameTo(file)) {
						throw new IOException("rename " + part);
					}
					post(() -> listener.onDownloadEnd(0, "下载完成", path));
				} catch (final IOException e) {
					// Only the temp file is removed; whatever path already held stays.
					part.delete();
					post(() -> listener.onDownloadError(-1, "下载失败：" + e.getMessage()));
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}.start();
	}

	/**
	 * Posts to the main looper; the upload and download callbacks use it.
	 */
	private void post(Runnable r) {
		mainHandler.post(r);
	}

	// ---------------- 首页 ----------------

	public void getNewMessage(int uid, int relationship, OnAppRequestListener l) {
		post("message/getnewmessage", params("uid", uid, "relationship", relationship), MessageNews.class, l);
	}

	public void getConversationMessages(int uid, int relationship, OnAppRequestListener l) {
		// Sends the same fields as getNewMessage and also converts result to MessageNews; only the
		// endpoint differs.
		post("message/getconversation", params("uid", uid, "relationship", relationship), MessageNews.class, l);
	}

	/** type：0 好友，1 公众号，2 系统 */
	public void updateMessageStatus(String pmids, int uid, int type, int relationship, OnAppRequestListener l) {
		post("message/updatestatus", params("pmids", pmids, "uid", uid, "type", type, "relationship", relationship), null, l);
	}

	public void getVersionInfo(OnAppRequestListener l) {
		post("pub/getversion", params("system_type", 1), VersionInfo.class, l);
	}

	public void getTopNews(String uid, String kid, String cid, String role, OnAppRequestListener l) {
		// A TypeToken keeps the List<TopNew> element type, which a class literal cannot express,
		// so Gson builds TopNew objects.
		post("pub/gettopnews", params("uid", uid, "kid", kid, "cid", cid, "role", role),
				new TypeToken<List<TopNew>>() {}.getType(), l);
	}

	public void getContacts(int uid, OnAppRequestListener l) {
		post("contacts/getcontacts", params("uid", uid), Contacts.class, l);
	}

	// ---------------- 小朋友、老师 ----------------

	/** 帐号是否已注册：result 为 {"exist":0或1} */
	public void checkAccountV2(int type, String account, OnAppRequestListener l) {
		// Typed as JsonElement so the {"exist":…} object reaches the listener unconverted.
		post("user/checkaccount", params("type", type, "account", account), JsonElement.class, l);
	}

	public void addChild(int kid, int douserid, int cid, String account, String realname, String mobile, String birthday,
			String gender, OnAppRequestListener l) {
		post("child/add", params("kid", kid, "douserid", douserid, "cid", cid, "account", account, "realname", realname,
				"mobile", mobile, "birthday", birthday, "gender", gender), null, l);
	}

	public void updateChild(String account, int kid, int douserid, int cid, int uid, String realname, String mobile,
			String birthday, String gender, OnAppRequestListener l) {
		post("child/update", params("account", account, "kid", kid, "douserid", douserid, "cid", cid, "uid", uid,
				"realname", realname, "mobile", mobile, "birthday", birthday, "gender", gender), null, l);
	}

	/** 重置密码为初始密码 */
	public void initPwd(int kid, int douserid, int selfid, OnAppRequestListener l) {
		post("user/initpwd", params("kid", kid, "douserid", douserid, "selfid", selfid), null, l);
	}

	public void getLeaveReasonList(int kid, OnAppRequestListener l) {
		post("child/leavereasons", params("kid", kid), new TypeToken<List<LeaveReason>>() {}.getType(), l);
	}

	/** 是否有晨检卡：1 有，0 没有 */
	public void existMcCard(int uid, OnAppRequestListener l) {
		// Integer.class makes Gson return result as a boxed number.
		post("mccard/exist", params("uid", uid), Integer.class, l);
	}

	public void deleteChild(int kid, int douserid, int selfid, String leavecode, OnAppRequestListener l) {
		post("child/delete", params("kid", kid, "douserid", douserid, "selfid", selfid, "leavecode", leavecode), null, l);
	}

	public void getConfigureList(int kid, OnAppRequestListener l) {
		post("teacher/configure", params("kid", kid), Configure.class, l);
	}

	public void addTeacher(int kid, String account, int departmentId, int douserid, String realname, String mobile,
			String birthday, String gender, String job_name, String post_name, String education_name, String cids,
			String role_ids, OnAppRequestListener l) {
		post("teacher/add", params("kid", kid, "account", account, "departmentId", departmentId, "douserid", douserid,
				"realname", realname, "mobile", mobile, "birthday", birthday, "gender", gender, "job_name", job_name,
				"post_name", post_name, "education_name", education_name, "cids", cids, "role_ids", role_ids), null, l);
	}

	public void updateTeacher(int kid, String account, int departmentId, int douserid, int selfid, String realname,
			String mobile, String birthday, String gender, String job_name, String post_name, String education_name,
			OnAppRequestListener l) {
		post("teacher/update", params("kid", kid, "account", account, "departmentId", departmentId, "douserid", douserid,
				"selfid", selfid, "realname", realname, "mobile", mobile, "birthday", birthday, "gender", gender,
				"job_name", job_name, "post_name", post_name, "education_name", education_name), null, l);
	}

	public void deleteTeacher(int kid, int douserid, int selfid, String reason, OnAppRequestListener l) {
		post("teacher/delete", params("kid", kid, "douserid", douserid, "selfid", selfid, "reason", reason), null, l);
	}

	/** 参数顺序为 (kid, selfid, douserid) */
	public void updateUserClasses(int kid, int selfid, int douserid, String cids, OnAppRequestListener l) {
		post("teacher/updateclasses", params("kid", kid, "selfid", selfid, "douserid", douserid, "cids", cids), null, l);
	}

	/** 参数顺序为 (kid, selfid, douserid) */
	public void updateUserRoles(int kid, int selfid, int douserid, String role_ids, OnAppRequestListener l) {
		post("teacher/updateroles", params("kid", kid, "selfid", selfid, "douserid", douserid, "role_ids", role_ids), null, l);
	}

	// ---------------- 晨检卡 ----------------

	public void getUserMorningCards(String uid, OnAppRequestListener l) {
		post("mccard/list", params("uid", uid), new TypeToken<List<MorningCard>>() {}.getType(), l);
	}

	/** 发送短信验证码，result 为验证码 */
	public void getMorningCardPhoneCode(String uid, String phone, OnAppRequestListener l) {
		post("mccard/phonecode", params("uid", uid, "phone", phone), String.class, l);
	}

	public void bindMorningCard(String uid, String phone, String cardno, String code, OnAppRequestListener l) {
		post("mccard/bind", params("uid", uid, "phone", phone, "cardno", cardno, "code", code), MorningCard.class, l);
	}

	public void lossCard(String uid, String phone, String cardno, String code, String reason, OnAppRequestListener l) {
		post("mccard/loss", params("uid", uid, "phone", phone, "cardno", cardno, "code", code, "reason", reason), null, l);
	}

	public void reActiveCard(String uid, String kid, String phone, String cardno, String code, OnAppRequestListener l) {
		post("mccard/reactive", params("uid", uid, "kid", kid, "phone", phone, "cardno", cardno, "code", code), null, l);
	}

	// ---------------- 网络相册：接口地址来自相册页的事件 ----------------

	/** 一页相册：result 为 {albums, events, nextid}，nextid 为 0 表示没有下一页 */
	public void getWebAlbum(String api, int cursor, final OnWebPhotoListenerPage listener) {
		// api is a full URL, not a gateway path; only cursor and the common fields are sent.
		send(params("cursor", cursor), api, new ResultHandler() {
			@Override
			void onResult(int code, String info, JsonElement result) {
				// An error code, or a result that is not an object, gives null lists and nextid 0.
				if (code != 0 || result == null || !result.isJsonObject()) {
					listener.onAppRequestFriend(code, info, null, null, 0);
					return;
				}
				JsonObject page = result.getAsJsonObject();
				// Each list is converted on its own. A missing albums or events key gives null for
				// that list, and a missing nextid gives 0, the last-page mark.
				listener.onAppRequestFriend(code, info,
						gson.fromJson(page.get("albums"), new TypeToken<List<WebAlbum>>() {}.getType()),
						gson.fromJson(page.get("events"), new TypeToken<List<PhotoEvents>>() {}.getType()),
						page.has("nextid") ? page.get("nextid").getAsInt() : 0);
			}
		});
	}

	public void createWebAlbum(String api, String title, OnAppRequestListener l) {
		// createWebAlbum and updateWebAlbumTitle send identical fields; only the api URL tells the
		// two actions apart.
		postTo(api, params("title", title), null, l);
	}

	public void updateWebAlbumTitle(String api, String title, OnAppRequestListener l) {
		postTo(api, params("title", title), null, l);
	}

	public void deleteWebAlbum(String api, String albumid, OnAppRequestListener l) {
		postTo(api, params("albumid", albumid), null, l);
	}

	/** 相册里的照片 */
	public void getWebPhotos(String api, OnAppRequestListener l) {
		// Even with no pairs, params still sends client and appver.
		postTo(api, params(), new TypeToken<List<WebPhoto>>() {}.getType(), l);
	}

	// ---------------- 班级视频 ----------------

	/** 一页班级视频：result 为 {videos, nextid}，nextid 为 0 表示没有下一页 */
	public void getVideos(int uid, int cid, int nextid, final OnAppRequestListenerFriend listener) {
		// Uses send directly because result is an object whose videos list and nextid go to the
		// listener as separate arguments.
		send(params("uid", uid, "cid", cid, "nextid", nextid), AppContext.getInstance().getMainGateWay() + "video/list",
				new ResultHandler() {
					@Override
					void onResult(int code, String info, JsonElement result) {
						// Has the same failure shape as getWebAlbum: a null list and nextid 0.
						if (code != 0 || result == null || !result.isJsonObject()) {
							listener.onAppRequestFriend(code, info, null, 0);
							return;
						}
						JsonObject page = result.getAsJsonObject();
						listener.onAppRequestFriend(code, info,
								gson.fromJson(page.get("videos"), new TypeToken<List<VideoBean>>() {}.getType()),
								page.has("nextid") ? page.get("nextid").getAsInt() : 0);
					}
				});
	}

	public void updateVideoTitle(int uid, int cid, String videoid, String title, OnAppRequestListener l) {
		post("video/updatetitle", params("uid", uid, "cid", cid, "videoid", videoid, "title", title), null, l);
	}

	public void deleteVideo(int uid, int cid, String videoid, OnAppRequestListener l) {
		post("video/delete", params("uid", uid, "cid", cid, "videoid", videoid), null, l);
	}

	/** cc视频的封面地址 */
	public void getCCVideoThumbnail(String videoid, OnAppRequestListener l) {
		post("video/ccthumbnail", params("videoid", videoid), String.class, l);
	}

	// ---------------- 上传 ----------------

	/** 把上传好的文件地址告诉接口 apiurl */
	public void synchronizationServer(String apiurl, String key, String url, OnAppRequestListener l) {
		// apiurl is a full URL, so this call bypasses the main gateway.
		postTo(apiurl, params("key", key, "url", url), null, l);
	}

	/** 七牛上传token */
	public void getQINIUToken(OnAppRequestListener l) {
		// String.class passes the token through as a plain string.
		post("pub/qiniutoken", params(), String.class, l);
	}

	/** 上报客户端出错日志 */
	public void launchLog(int uid, int role, int type, String version, String content, OnAppRequestListener l) {
		post("pub/launchlog", params("uid", uid, "role", role, "type", type, "version", version, "content", content), null, l);
	}
}
