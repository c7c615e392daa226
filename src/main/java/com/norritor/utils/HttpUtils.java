/*
 * Sends the app's HTTP GET and POST requests and file downloads through one shared
 * AsyncHttpClient. Each integer request type maps to a Response object that supplies the URL and
 * parses the JSON reply. post refuses a type already in flight through loadingTask, and
 * downloadFile refuses a URL already in flight through dowloadTask; the handlers remove those
 * entries when the request ends. ResponseHandler decodes the body, takes the result code from the
 * JSON "code" field, copies cookies into a persistent store if none exists yet, and reports to a
 * ResponseListener. A single static NetNoticeDialog shows progress for posts and an error state on
 * failure, and cancelAll cancels a context's requests and resets the shared state.
 */
package com.norritor.utils;

import android.content.Context;
import android.net.Uri;

import com.norritor.response.AddFeelResponse;
import com.norritor.response.AddScoreResponse;
import com.norritor.response.ChatHistoryListResponse;
import com.norritor.response.CheckFollowResponse;
import com.norritor.response.CheckVerifyCodeResponse;
import com.norritor.response.CommentListResponse;
import com.norritor.response.CommentSendResponse;
import com.norritor.response.DeleteCommResponse;
import com.norritor.response.DeleteImageResponse;
import com.norritor.response.FetchListResponse;
import com.norritor.response.FindPwdResponse;
import com.norritor.response.FollowResponse;
import com.norritor.response.GetActivityResponse;
import com.norritor.response.GetFeelListResponse;
import com.norritor.response.GetFollowerListResponse;
import com.norritor.response.GetFriendsListResponse;
import com.norritor.response.GetNoticeResponse;
import com.norritor.response.GetScoreListResponse;
import com.norritor.response.GetSysMsgListResponse;
import com.norritor.response.GetVerifyCodeResponse;
import com.norritor.response.ImageGroupResponse;
import com.norritor.response.ImageListResponse;
import com.norritor.response.LoginResponse;
import com.norritor.response.LogoutResponse;
import com.norritor.response.ModifyMemberInfoResponse;
import com.norritor.response.ModifyPwdResponse;
import com.norritor.response.RegPwdResponse;
import com.norritor.response.RegisterEasemobResponse;
import com.norritor.response.ReportResponse;
import com.norritor.response.SetFirstResponse;
import com.norritor.response.SetMemberInfoResponse;
import com.norritor.response.StartResponse;
import com.norritor.response.UploadImageResponse;
import com.norritor.response.UploadResponse;
import com.norritor.response.UserInfoResponse;
import com.norritor.response.UserListResponse;
import com.norritor.response.UserShareResponse;
import com.norritor.response.ViewDetailResponse;
import com.norritor.response.inf.Response;
import com.norritor.widgets.NetNoticeDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.DefaultedHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class HttpUtils {

    /**
     * Created lazily by getClientInstance, which each request method calls first so that CLIENT is
     * non-null before use.
     */
    private static AsyncHttpClient CLIENT;
    /**
     * Once set, this is also the client's cookie store, and ResponseHandler.onSuccess stops
     * copying cookies into it.
     */
    private static PersistentCookieStore pcookie;
    /**
     * Request types of POSTs in flight. A type is sent again only after its previous request ends
     * in onSuccess or onFailure, or after cancelAll clears the list.
     */
    private static List<Integer> loadingTask;
    /**
     * URLs of downloads in flight, guarded by downloadFile and freed by DownloadResponse in the
     * same way.
     */
    private static List<String> dowloadTask;
    /**
     * The one network notice dialog shared by all requests. It is replaced by initDialog and
     * cleared on success or by cancelAll from its context.
     */
    private static NetNoticeDialog mDialog;
    /**
     * Connect timeout in milliseconds, which is 10 seconds.
     */
    private static final int TIME_OUT = 10 * 1000;

    private HttpUtils() {
    }

    /**
     * Lazily builds the client and both task lists. It is synchronized so two threads cannot
     * create two clients. Redirects are followed.
     */
    public static synchronized AsyncHttpClient getClientInstance() {
        if (null == CLIENT) {
            CLIENT = new AsyncHttpClient() {
                // Each request gets its own context over the client's shared one (which holds the
                // cookie store). The connection and host a request puts in a shared context would
                // be read by another request running at the same time, and that request could
                // fail with "Adapter is detached".
                @Override
                protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client,
                        HttpContext httpContext, HttpUriRequest uriRequest, String contentType,
                        ResponseHandlerInterface responseHandler, Context context) {
                    return super.newAsyncHttpRequest(client,
                            new DefaultedHttpContext(new BasicHttpContext(), httpContext),
                            uriRequest, contentType, responseHandler, context);
                }
            };
            CLIENT.setConnectTimeout(TIME_OUT);
            CLIENT.setEnableRedirects(true);
        }
        if (null == loadingTask) {
            loadingTask = new ArrayList<Integer>();
        }
        if (null == dowloadTask) {
            dowloadTask = new ArrayList<String>();
        }
        return CLIENT;
    }

    /**
     * Creates the store on the first call and installs it on the client, creating the client first
     * if needed. Later calls return the same store whatever Context they pass.
     */
    public static synchronized PersistentCookieStore getPersistenrCookieStore(
            Context c) {
        if (null == pcookie) {
            pcookie = new PersistentCookieStore(c);
            getClientInstance();
            CLIENT.setCookieStore(pcookie);
        }
        return pcookie;
    }

    /**
     * Names are appended to the URL as given, values percent-encoded (UTF-8).
     */
    public static void get(Context context, int reqType,
            List<NameValuePair> pairs, ResponseListener listener) {
        // GET is not tracked in loadingTask and shows no dialog, so repeated GETs of one type can
        // run together.
        getClientInstance();
        // Example: the pairs (page,"2") and (q,"a b") give "?page=2&q=a%20b" once the trailing &
        // is removed. With no pairs the lone "?" is removed and the bare URL is requested.
        StringBuilder builder = new StringBuilder("?");
        for (NameValuePair pair : pairs) {
            builder.append(pair.getName() + "=" + Uri.encode(pair.getValue()) + "&");
        }
        builder.deleteCharAt(builder.length() - 1);
        // getResponse returns null for any type without a case.
        Response response = getResponse(reqType);
        LogUtils.v(response.getUrl());
        LogUtils.v(builder.toString());
        CLIENT.get(context,
                response.getUrl() + builder.toString(),
                new ResponseHandler(reqType, response, listener, null, context));
    }

    public static void post(Context context, int reqType,
            List<NameValuePair> pairs, ResponseListener listener,
            ProgressListener progressListener, boolean isShowDialog) {
        // A post with a progress listener never opens the shared dialog, even when isShowDialog is
        // true.
        if (null == progressListener && isShowDialog) {
            initDialog(context);
        }
        getClientInstance();
        // A second post of a type already in flight is dropped with a warning, and its listener is
        // never called.
        if (!loadingTask.contains(reqType)) {
            loadingTask.add(reqType);
            RequestParams params = new RequestParams();
            StringBuilder builder = new StringBuilder("?");
            for (NameValuePair pair : pairs) {
                // A name prefixed with "files:" becomes a file part keyed by the rest of the name,
                // e.g. "files:avatar" with a path value sends that file under "avatar". A file
                // that is not found is logged and left out of the request.
                if (pair.getName().startsWith("files:")) {
                    String key = pair.getName().substring("files:".length());
                    File file = new File(pair.getValue());
                    try {
                        params.put(key, file);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Plain fields go into the form body. The query-style string built alongside
                    // is only logged, and its values are not encoded.
                    params.add(pair.getName(), pair.getValue());
                    builder.append(pair.getName() + "=" + pair.getValue()
                            + "&");
                }
            }
            // When there are only file pairs or no pairs, this removes the lone "?".
            builder.deleteCharAt(builder.length() - 1);
            Response response = getResponse(reqType);
            LogUtils.v(response.getUrl());
            LogUtils.v(builder.toString());
            // The URL comes from the Response alone, and all fields and files travel in params as
            // the request body.
            CLIENT.post(
                    context,
                    response.getUrl(),
                    params,
                    new ResponseHandler(reqType, response, listener,
                            progressListener, context));
        } else {
            LogUtils.w("请求中...");
        }
    }

    /**
     * Passes no progress listener and no dialog; it forwards through the progress overload, which
     * sets isShowDialog to false.
     */
    public static void post(Context context, int reqType,
            List<NameValuePair> pairs, ResponseListener listener) {
        post(context, reqType, pairs, listener, null);
    }

    /**
     * Shows the shared dialog when isShowDialog is true, because no progress listener is passed.
     */
    public static void post(Context context, int reqType,
            List<NameValuePair> pairs, ResponseListener listener, boolean isShowDialog) {
        post(context, reqType, pairs, listener, null, isShowDialog);
    }

    /**
     * Reports upload progress and never opens the dialog.
     */
    public static void post(Context context, int reqType,
                            List<NameValuePair> pairs, ResponseListener listener,
                            ProgressListener progressListener) {
        post(context, reqType, pairs, listener, progressListener, false);
    }

    /**
     * Starts a GET for urlString unless the same URL is already downloading. No dialog is shown,
     * and DownloadResponse removes the URL when the download finishes.
     */
    public static void downloadFile(Context mContext, String urlString,
            FileResponseListener callBack, ProgressListener listener) {
        getClientInstance();
        if (dowloadTask.contains(urlString)) {
            LogUtils.w("下载中...");
        } else {
            dowloadTask.add(urlString);
            CLIENT.get(urlString, new DownloadResponse(mContext, urlString,
                    callBack, listener));
        }
    }

    /**
     * Cancels requests tied to this context and forgets every in-flight POST type, so each type
     * can be posted again. Downloads stay listed. Cancelled requests get no callback, so the
     * dialog of this context is dismissed here.
     */
    public static void cancelAll(Context context) {
        // CLIENT may not exist yet if no request was ever made. Passing true lets running requests
        // be interrupted.
        if (CLIENT != null) {
            CLIENT.cancelRequests(context, true);
        }
        // Only a dialog still alive for this context is dismissed. If isDead reports it gone, the
        // reference is kept.
        if (null != mDialog && !mDialog.isDead(context)) {
            mDialog.dismiss(context);
            mDialog = null;
        }
        if (loadingTask != null) {
            loadingTask.clear();
        }
    }

    /**
     * Replaces the shared dialog with a new one shown on context. When OS.isBackground reports
     * true, no dialog is made and mDialog is left null, which is why showDialog checks for null
     * afterwards.
     */
    private static void initDialog(Context context) {
        if (OS.isBackground(context)) {
            mDialog = null;
        } else {
            // 有活动的对话框，先取消
            if (null != mDialog) {
                mDialog.dismiss(context);
                mDialog = null;
            }
            mDialog = new NetNoticeDialog(context);
            mDialog.show(context);
        }
    }

    /**
     * Handles one request and holds its type, its Response parser, its listener, an optional
     * progress listener and the Context given to the request. Each get or post creates a new
     * handler.
     */
    static class ResponseHandler extends AsyncHttpResponseHandler {

        private int requestType;
        private Response response;
        private ResponseListener listener;
        private Context context;
        private ProgressListener progressListener;

        public ResponseHandler() {
        }

        public ResponseHandler(int requestType, Response response,
                ResponseListener listener, ProgressListener progressListener,
                Context context) {
            this.requestType = requestType;
            this.response = response;
            this.listener = listener;
            this.progressListener = progressListener;
            this.context = context;
        }

        @Override
        public void onFailure(int resCode, Header[] headers, byte[] responseBody,
                Throwable error) {
            // The Integer cast selects List.remove(Object). Without it, remove(int) would treat
            // the type as an index, e.g. type 27 in a one-entry list would throw
            // IndexOutOfBoundsException.
            loadingTask.remove((Integer) requestType);
            // With no context, a failure frees the type but shows nothing and does not call the
            // listener.
            if (null != context) {
                // Type 44, the one mapped to GetNoticeResponse, fails without the error dialog.
                if (requestType != 44) {
                    showDialog();
                }
                LogUtils.e("response:" + resCode + ":" + error.getMessage());
                // If the body is null or cannot be decoded, the exception is logged and body stays
                // null, so the listener receives null json.
                String body = null;
                try {
                    body = new String(responseBody, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LogUtils.e(body);
                if (null != listener) {
                    // success is false, resCode is the HTTP status and the parsed data is null.
                    listener.onReponse(false, resCode, requestType, body, null);
                }
            }
        }

        /**
         * Puts the shared dialog into its error state, recreating it when it is missing or dead
         * for this context. When initDialog leaves it null because the app is in the background,
         * nothing is shown.
         */
        private void showDialog() {
            /**
             * 若是DIALOG已销毁则重新初始化
             */
            if (null == mDialog || mDialog.isDead(context)) {
                initDialog(context);
            }
            if (mDialog != null) {
                mDialog.setType(NetNoticeDialog.TYPE_ERROR);
                if (!mDialog.isShowing()) {
                    mDialog.show(context);
                }
            }
        }

        @Override
        public void onSuccess(int resCode, Header[] headers, byte[] responseBody) {
            // The type is freed before the listener runs, so the listener can post the same type
            // again from its callback.
            loadingTask.remove((Integer) requestType);
            // The dialog is dismissed on every HTTP success, even one whose JSON reports an error
            // code or fails to parse.
            if (null != mDialog) {
                mDialog.dismiss(context);
                mDialog = null;
            }
            if (null != context) {
                String json = null;
                Object object = null;
                try {
                    // json is set before parsing, so a body that is not valid JSON still reaches
                    // the listener. A parse failure leaves object null, and resCode keeps the HTTP
                    // status unless the code field was already read.
                    json = new String(responseBody, "UTF-8");
                    JSONObject jsonObject = new JSONObject(json);
                    // Example: HTTP 200 with {"code":1,...} reports resCode 1, not 200.
                    resCode = jsonObject.getInt("code");
                    object = response.getObj(json);
                    // 获取当前的cookie
                    if (null == pcookie) {
                        List<Cookie> list = ((DefaultHttpClient) CLIENT
                                .getHttpClient()).getCookieStore().getCookies();
                        PersistentCookieStore pcookies = HttpUtils
                                .getPersistenrCookieStore(context);
                        for (Cookie cookie : list) {
                            pcookies.addCookie(cookie);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LogUtils.v(json);
                if (null != listener) {
                    // success means the Response parsed an object, not that the JSON code signals
                    // success.
                    listener.onReponse(object != null, resCode, requestType,
                            json, object);
                }
            }
        }

        /**
         * Forwards byte counts to the optional listener after the base handler's own progress
         * handling.
         */
        @Override
        public void onProgress(int bytesWritten, int totalSize) {
            super.onProgress(bytesWritten, totalSize);
            if (progressListener != null) {
                progressListener.onProgress(bytesWritten, totalSize);
            }
        }
    }

    public interface ProgressListener {
        public void onProgress(int bytesWritten, int totalSize);
    }

    /**
     * resCode is the JSON code field once a reply is read, otherwise the HTTP status. json is the
     * raw body, or null when it could not be decoded.
     */
    public interface ResponseListener {
        public void onReponse(boolean success, int resCode, int requestType,
                String json, Object responseData);
    }

    /**
     * Gets the download outcome together with the requested URL and the file the handler wrote to,
     * on both success and failure.
     */
    public interface FileResponseListener {
        public void onReponse(boolean success, int resCode, String url,
                File file);
    }

    /**
     * Saves one download through the library's file handler and frees its URL in dowloadTask when
     * it ends.
     */
    static class DownloadResponse extends FileAsyncHttpResponseHandler {

        private FileResponseListener resListener;
        private ProgressListener progressListener;
        private String url;

        public DownloadResponse(Context context, String url,
                FileResponseListener resListener,
                ProgressListener progressListener) {
            super(context);
            this.url = url;
            this.resListener = resListener;
            this.progressListener = progressListener;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                Throwable throwable, File file) {
            // The URL is freed before the listener runs, so the listener can request the same URL
            // again.
            dowloadTask.remove(url);
            resListener.onReponse(false, statusCode, url, file);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, File file) {
            dowloadTask.remove(url);
            resListener.onReponse(true, statusCode, url, file);
        }

        @Override
        public void onProgress(int bytesWritten, int totalSize) {
            super.onProgress(bytesWritten, totalSize);
            if (progressListener != null) {
                progressListener.onProgress(bytesWritten, totalSize);
            }
        }
    }

    /**
     * Maps a request type to a new Response that gives the URL and parses the reply. Types without
     * a case, such as 12, 28 or 40, yield null.
     */
    private static Response getResponse(int requestType) {
        Response response = null;
        switch (requestType) {
        case 1:
            response = new FetchListResponse();
            break;
        case 2:
            response = new ViewDetailResponse();
            break;
        case 3:
            response = new AddScoreResponse();
            break;
        case 4:
            response = new CommentSendResponse();
            break;
        case 5:
            response = new FollowResponse();
            break;
        case 6:
            response = new CommentListResponse();
            break;
        case 7:
            response = new ReportResponse();
            break;
        case 8:
            response = new UserInfoResponse();
            break;
        case 9:
            response = new ImageGroupResponse();
            break;
        case 10:
            response = new GetScoreListResponse();
            break;
        case 11:
            response = new UserShareResponse();
            break;
        case 13:
            response = new ImageListResponse();
            break;
        case 14:
            response = new DeleteImageResponse();
            break;
        case 18:
            response = new UploadImageResponse();
            break;
        case 19:
            response = new SetFirstResponse();
            break;
        case 20:
            response = new StartResponse();
            break;
        case 21:
            response = new GetVerifyCodeResponse();
            break;
        case 22:
            response = new RegPwdResponse();
            break;
        case 23:
            response = new ModifyMemberInfoResponse();
            break;
        case 24:
            response = new UploadResponse();
            break;
        case 25:
            response = new CheckVerifyCodeResponse();
            break;
        case 26:
            response = new FindPwdResponse();
            break;
        case 27:
            response = new LoginResponse();
            break;
        case 29:
            response = new LogoutResponse();
            break;
        case 30:
            response = new GetFollowerListResponse();
            break;
        case 31:
            response = new ChatHistoryListResponse();
            break;
        case 33:
            response = new SetMemberInfoResponse();
            break;
        case 34:
            response = new AddFeelResponse();
            break;
        case 35:
            response = new DeleteCommResponse();
            break;
        case 36:
            response = new ModifyPwdResponse();
            break;
        case 37:
            response = new UserListResponse();
            break;
        case 38:
            response = new RegisterEasemobResponse();
            break;
        case 39:
            response = new CheckFollowResponse();
            break;
        case 41:
            response = new GetFriendsListResponse();
            break;
        case 42:
            response = new GetActivityResponse();
            break;
        case 43:
            response = new GetFeelListResponse();
            break;
        case 44:
            response = new GetNoticeResponse();
            break;
        case 45:
            response = new GetSysMsgListResponse();
            break;
        default:
            break;
        }
        return response;
    }

}
