/*
 * Queues HTTP requests to one server on thread pools and keeps the access and refresh token pair
 * that every authenticated call uses. init must run before any request: it builds an authenticated
 * pool, an unauthenticated pool and a single-thread refresh pool, and leaves the authenticated
 * pool paused until setTokens or resume. Each request becomes an ApiCall sent to a pool by its
 * authentication flag. notifyAccessTokenExpired pauses the authenticated pool and submits a
 * RefreshTokenCall, which ends in updateTokens, storing the pair and resuming the pool, or in
 * retryRefresh, which starts another refresh.
 */
package com.zalrafen.shared.http;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ServerAPIManager implements IServerAPIManager, IAccessTokenProvider, IRefreshTokenProvider
{
    public final String TAG = "ServerAPIManager";

    /**
     * Path prefix placed after the base URL; the refresh endpoint is built from it.
     */
    public static final String AUTH_API_V2 = "/auth/v2/";

    public static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    /**
     * Compared with the number of calls waiting in a pool's queue, not those already running, so
     * up to this many can wait on top of the busy threads.
     */
    public static int MAX_WAITING_API_CALLS = 50;

    public UrlManager urlManager = null;
    /**
     * Both start empty; a failed refresh in updateTokens sets them to null, while setTokens never
     * stores a null.
     */
    public String apiToken = "";
    public String refreshToken = "";

    /**
     * Each queue becomes the work queue of its executor in init; refreshTokenQueue outlives every
     * refresh executor built on it, which is why it is cleared each time that executor is
     * replaced.
     */
    public final BlockingDeque<Runnable> notAuthenticatedCallsQueue = new LinkedBlockingDeque<>();
    public final BlockingDeque<Runnable> apiCallsQueue = new LinkedBlockingDeque<>();
    public final BlockingDeque<Runnable> refreshTokenQueue = new LinkedBlockingDeque<>();

    public PausableThreadPoolExecutor notAuthenticatedExecutor;
    public PausableThreadPoolExecutor authenticatedExecutor;
    public PausableThreadPoolExecutor refreshTokenExecutor;
    /**
     * tryLock on this lock lets one caller at a time decide whether to start a refresh;
     * isRefreshing then turns later callers away until the refresh ends.
     */
    public final Lock refreshTokenLock = new ReentrantLock();
    public Boolean isRefreshing = false;

    public interface ITokenChangeListener
    {
        void onTokenChange(String newAccessToken, String newRefreshToken);
    }

    public ITokenChangeListener tokenUpdateListener = null;
    public String deviceId = null;
    /**
     * Retry budget given to each new ApiCall; requestRecall builds each re-queued call with one
     * less.
     */
    public int requestInitialRetryCount = 3;
    public int refreshTokenRetriesCounter = 3;

    /**
     * Default logger forwarding to android.util.Log until setLogger replaces it.
     */
    public IAPILogger logger = new IAPILogger() {
        @Override
        public void d(String TAG, String msg) {
            Log.d(TAG, msg);
        }

        @Override
        public void e(String TAG, String msg) {
            Log.e(TAG, msg);
        }

        @Override
        public void i(String TAG, String msg) {
            Log.i(TAG, msg);
        }

        @Override
        public void e(String TAG, String msg, Throwable e) {
            Log.e(TAG, msg, e);
        }
    };

    private ServerAPIManager(){

    }

    /**
     * The holder class is initialised, and the instance built, on the first call, which the JVM
     * makes thread-safe.
     */
    public static ServerAPIManager getInstance() {
        return ServerAPIManagerHelper.INSTANCE;
    }

    private void execute(ApiCall apiCall, Boolean auth, ServerRequestCallback callback) {
        ThreadPoolExecutor executor;
        if(auth) {
            executor = authenticatedExecutor;
        } else {
            executor = notAuthenticatedExecutor;
        }
        // getQueue().size() counts only waiting tasks; at 50 or more the call never runs and the
        // callback, if given, gets onError(-1).
        if (executor.getQueue().size() < MAX_WAITING_API_CALLS) {
            executor.execute(apiCall);
        } else {
            if(callback != null)
                callback.onError(-1, "too many waiting requests, no resources");
        }
    }

    @Override
    public String getAccessToken() {
        return apiToken;
    }

    @Override
    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    public void init(UrlManager serverUrlManager, String deviceId, ITokenChangeListener tokenChangeListener) {

        this.tokenUpdateListener = tokenChangeListener;
        this.urlManager = serverUrlManager;
        this.deviceId = deviceId;

        // Both request pools get one thread per available processor; the refresh pool has one
        // thread, so at most one RefreshTokenCall runs at a time.
        authenticatedExecutor = PausableThreadPoolExecutor.createExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES, apiCallsQueue);
        refreshTokenExecutor = PausableThreadPoolExecutor.createExecutor(1, 1, refreshTokenQueue);
        notAuthenticatedExecutor = PausableThreadPoolExecutor.createExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES, notAuthenticatedCallsQueue);
        // Starts paused so authenticated calls wait in their queue until setTokens supplies a pair
        // or resume is called.
        authenticatedExecutor.pause();

        logger.d(TAG, "init");
    }

    @Override
    public void get(String urlSuffix, Boolean needAuthentication, ServerRequestCallback callback) {

        ApiCall request = new ApiCall(this, urlManager.getBaseUrl() + urlSuffix, "GET", null, needAuthentication, null, requestInitialRetryCount, callback);

        execute(request, needAuthentication, callback);
    }

    @Override
    public void post(String urlSuffix, Boolean needAuthentication, ServerRequestCallback callback) {

        // Sends an empty body rather than null, unlike get.
        ApiCall request = new ApiCall(this, urlManager.getBaseUrl() + urlSuffix, "POST", null, needAuthentication, new byte[0], requestInitialRetryCount, callback);
        execute(request, needAuthentication, callback);
    }

    @Override
    public void post(String urlSuffix, Boolean needAuthentication, byte[] body, ServerRequestCallback callback) {
        ApiCall apiCall = new ApiCall(this, urlManager.getBaseUrl() + urlSuffix, "POST", null, needAuthentication, body, requestInitialRetryCount, callback);
        execute(apiCall, needAuthentication, callback);
    }

    @Override
    public void put(String url, Boolean needAuthentication, byte[] body, ServerRequestCallback callback) {
        ApiCall apiCall = new ApiCall(this, urlManager.getBaseUrl() + url, "PUT", null, needAuthentication, body, requestInitialRetryCount, callback);
        execute(apiCall, needAuthentication, callback);
    }

    @Override
    public void postMultipart(String url, Map<String,String> parts, Map<String, File> mediaParts, ServerRequestCallback callback) {

        // Multipart requests always go to the authenticated pool.
        ApiCall request = new ApiCall(this, urlManager.getBaseUrl() + url, "Multipart", parts, mediaParts, requestInitialRetryCount, callback);
        Boolean needAuthentication = true;
        execute(request, needAuthentication, callback);
    }

    @Override
    public void resume() {
        logger.d(TAG, "resume called");

        // Resumes without checking whether tokens were ever set.
        authenticatedExecutor.resume();
    }

    @Override
    public void notifyAccessTokenExpired() {
        logger.d(TAG, "Try acquire refreshTokenLock isRefreshing=" + isRefreshing);
        // If the lock is held, another caller is already deciding, so this one returns without
        // waiting.
        if (refreshTokenLock.tryLock()) {
            if (this.isRefreshing) {
                logger.d(TAG, "Got refresh token lock, already refreshing, do nothing");
                refreshTokenLock.unlock();
                return;
            }
            try {
                logger.d(TAG, "Got refresh token lock, set is refreshing, pausing api authenticatedExecutor, and call refresh token");
                // Pausing first keeps queued authenticated calls from going out with the expired
                // token while the refresh runs.
                authenticatedExecutor.pause();
                this.isRefreshing = true;
                // The device id is percent-encoded with Uri.encode so its characters cannot break
                // the query string.
                RefreshTokenCall call = new RefreshTokenCall(this,
                        urlManager.getBaseUrl() + AUTH_API_V2 + "refresh_token/?deviceId=" + Uri.encode(deviceId),
                        logger);
                refreshTokenExecutor.execute(call);
            } finally {
                logger.d(TAG, "Releasing refreshToken lock");
                refreshTokenLock.unlock();
            }
        }

        return;
    }

    @Override
    public void retryRefresh() {
        // refresh token retry failed, if reusing the same executor with the same queue
        // another thread won't be able to acquire head of queue
        this.isRefreshing = false;
        refreshTokenExecutor.shutdownNow();
        refreshTokenQueue.clear();
        refreshTokenExecutor = PausableThreadPoolExecutor.createExecutor(1, 1, refreshTokenQueue);

        // isRefreshing was cleared above, so this passes its check and submits a new
        // RefreshTokenCall on the new executor; the authenticated pool stays paused throughout.
        notifyAccessTokenExpired();
    }

    @Override
    public void setLogger(IAPILogger logger) {
        this.logger = logger;
    }

    /**
     * Sets the access and refresh token to the API manager - the tokens will be used for all further calls.
     *
     * @param apiToken     -- the new access token. If this is null or setTokens() has never been invoked, the manager will suspend
     *                          until valid tokens are set or the refresh token is successful.
     *
     * @param refreshToken -- the new refresh token. This needs to be a valid token.
     *
     * @note setTokens(null, null) will suspend all calls until a correct token is set.
     */
    public void setTokens(String apiToken, String refreshToken) {
        logger.d(TAG,  "set token " +
                "Access=" + ((apiToken != null) ? "Valid" : "N/A") + " " +
                "Refresh=" + ((refreshToken != null) ? "Valid" : "N/A"));
        // A null in either token only pauses; the stored pair is left unchanged, so authenticated
        // calls wait until a full pair is given.
        if(apiToken == null || refreshToken == null) {
            authenticatedExecutor.pause();
            return;
        }

        this.apiToken = apiToken;
        this.refreshToken = refreshToken;
        authenticatedExecutor.resume();
    }

    public void stop() {
        logger.d(TAG, "stop called");

        authenticatedExecutor.pause();
    }

    @Override
    public void requestRecall(String url, String method, Map<String, String> headers, Boolean needAuthentication, byte[] body, Map<String, String> fields, Map<String, File> files, int retriesLeft, ServerRequestCallback callback) {
        // The retry is queued straight onto the authenticated executor, bypassing the
        // waiting-calls limit and the needAuthentication choice. A multipart call is built again
        // from its form parts.
        if (retriesLeft > 0) {
            // Example: a call built with 3 is re-queued with 2, then 1, then 0; a recall of the
            // call holding 0 ends in onError(-1) instead.
            ApiCall request = "Multipart".equals(method) ? new ApiCall(this, url, method, fields, files, retriesLeft - 1, callback)
                    : new ApiCall(this, url, method, headers, needAuthentication, body, retriesLeft - 1, callback);
            authenticatedExecutor.execute(request);
        }
        else {
            if(callback != null)
            {
                logger.d(TAG, "Too many retries, stopping request");
                callback.onError(-1, "Too many retries, stopping request");
            }
        }
    }

    @Override
    public void updateTokens(String accessToken, String refreshToken, String error) {
        // On a refresh error both tokens are cleared and the listener receives the nulls passed
        // in; the authenticated pool stays paused, so authenticated calls wait until setTokens
        // supplies a new pair.
        if(error != null) {
            this.isRefreshing = false;
            this.apiToken = null;
            this.refreshToken = null;
            if(tokenUpdateListener != null)
                tokenUpdateListener.onTokenChange(accessToken, refreshToken);
            logger.e(TAG, "failed refresh token: " + error);
            return;
        }

        if(accessToken.isEmpty() || refreshToken.isEmpty())
            logger.e(TAG, "Refresh token failed 3 times");
        else
            logger.d(TAG, "Refresh token succeed");
        this.apiToken = accessToken;
        this.refreshToken = refreshToken;
        // we're calling refresh token, all other calls need to wait
        // we need to first cancel all of the waiting threads
        // only then we can clear queue or otherwise, the latest called refresh token will
        // remove all of the other waiting/suspended threads and noone will get to be awaken again.
        logger.d(TAG, "Cancelling all other refresh token request if there are any");
        refreshTokenExecutor.shutdownNow();
        refreshTokenQueue.clear();
        refreshTokenExecutor = PausableThreadPoolExecutor.createExecutor(1, 1, refreshTokenQueue);

        logger.d(TAG, "Restarting api call authenticatedExecutor");
        // Cleared only after the refresh executor is replaced, so a concurrent
        // notifyAccessTokenExpired still sees a refresh in progress and does not submit onto the
        // executor being shut down.
        this.isRefreshing = false;
        authenticatedExecutor.resume();

        if(tokenUpdateListener != null)
            tokenUpdateListener.onTokenChange(accessToken, refreshToken);

    }

    /**
     * Holder class whose static field gives getInstance its single instance.
     */
    private static class ServerAPIManagerHelper {
        public static final ServerAPIManager INSTANCE = new ServerAPIManager();
    }

    public interface UrlManager
    {
        String getBaseUrl();
    }
}
