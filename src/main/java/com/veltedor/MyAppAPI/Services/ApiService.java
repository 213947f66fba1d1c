/*
 * Runs HTTP calls to a JSON API on an AsyncTask and turns the answers into model objects for
 * callbacks. The static entry points check network availability (except the byte upload), build an
 * ApiRequestInfo with headers and body, and start a new ApiService. doInBackground sends the
 * request and parses the body into a JsonObject or a JsonArray, depending on which callback is
 * set. onPostExecute then maps status codes to errors or deserializes into the callback's type
 * argument. A 401 with a stored refresh token parks the request in the shared static retryInfos
 * list until one token refresh finishes, which then replays or fails every parked request.
 */
package com.veltedor.MyAppAPI.Services;

import android.os.AsyncTask;
import android.util.ArrayMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veltedor.MyAppAPI.HttpRequestType;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallback;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCallbackWithProgress;
import com.veltedor.MyAppAPI.Interfaces.ApiServiceCollectionCallback;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableCollection;
import com.veltedor.MyAppAPI.Interfaces.JsonSerializableObject;
import com.veltedor.MyAppAPI.Managers.LocalCacheManager;
import com.veltedor.MyAppAPI.Managers.LoginManager;
import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;
import com.veltedor.MyAppAPI.Models.Member;
import com.veltedor.MyAppAPI.Utilities.ApiUtilities;
import com.veltedor.MyAppAPI.Utilities.JsonParseHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

class ApiService extends AsyncTask<ApiService.ApiRequestInfo, Void, ApiService.ApiResponseResult> {
    /**
     * Everything one request needs, carried into doInBackground and back out in ApiResponseResult
     * so onPostExecute and a retry can reuse it. Each constructor sets exactly one of callback or
     * collectionCallback, and the one that is set decides whether the body is parsed as an object
     * or as an array.
     */
    static class ApiRequestInfo {
        String url;
        ArrayMap<String, String> headers;
        String postData;
        /**
         * When both body fields are set, postData wins and these bytes are not sent.
         */
        byte[] postDataBytes;
        /**
         * The -1 default leaves the connection's connect timeout unset, because only positive
         * values are applied.
         */
        int timeoutInMs = -1;
        HttpRequestType requestType;
        ApiServiceCallback callback;
        ApiServiceCollectionCallback collectionCallback;

        ApiRequestInfo(String url, ArrayMap<String, String> headers, HttpRequestType requestType, ApiServiceCallback callback) {
            this.url = url;
            this.headers = headers;
            this.requestType = requestType;
            this.callback = callback;
        }

        ApiRequestInfo(String url, ArrayMap<String, String> headers, HttpRequestType requestType, ApiServiceCollectionCallback callback) {
            this.url = url;
            this.headers = headers;
            this.requestType = requestType;
            this.collectionCallback = callback;
        }
    }

    /**
     * Carries doInBackground's outcome to onPostExecute. error is never null and holds the HTTP
     * status, or 0 when no status applies. jsonObject may hold a synthesized error body from the
     * catch path.
     */
    class ApiResponseResult {

        JsonObject jsonObject;
        JsonArray jsonArray;
        ApiRequestInfo info;
        ApiServiceErrorInfo error;

        ApiResponseResult(JsonObject jsonObject, JsonArray jsonArray, ApiRequestInfo info, ApiServiceErrorInfo error) {
            this.jsonObject = jsonObject;
            this.jsonArray = jsonArray;
            this.info = info;
            this.error = error;
        }
    }

    /**
     * Requests that got a 401 while a token refresh is pending, shared by all instances. A
     * non-empty list means a refresh is in flight, and the list is cleared only when that refresh
     * reports back.
     */
    static List<ApiRequestInfo> retryInfos = new ArrayList<>();


    /**
     * Passes -1, so no connect timeout is set, unlike the 10000 ms default of
     * apiCollectionRequest.
     */
    static <T extends JsonSerializableObject> void apiRequest(String url, HttpRequestType requestType, boolean needsAuthorization, ApiServiceCallback<T> callback) {
        apiRequest(url, requestType, needsAuthorization, -1, callback);
    }

    static <T extends JsonSerializableObject> void apiRequest(String url, HttpRequestType requestType, boolean needsAuthorization, int timeoutInMs, ApiServiceCallback<T> callback) {
        // Without a network the callback is answered at once on the caller's thread with the 500
        // no-network error, and no task starts.
        if (!ApiUtilities.isNetworkAvailable()) {
            callback.result(null, getNoNetworkError());
            return;
        }

        ApiRequestInfo apiRequestInfo = new ApiRequestInfo(url, getStandardHeaders(needsAuthorization), requestType, callback);
        apiRequestInfo.timeoutInMs = timeoutInMs;

        // A new task per request is required because an AsyncTask instance can be executed only
        // once.
        ApiService service = new ApiService();
        service.execute(apiRequestInfo);
    }

    static <T extends JsonSerializableCollection> void apiCollectionRequest(String url, HttpRequestType requestType, boolean needsAuthorization, ApiServiceCollectionCallback<T> callback) {
        // Defaults to a 10000 ms connect timeout.
        apiCollectionRequest(url, requestType, needsAuthorization, 10000, callback);
    }

    static <T extends JsonSerializableCollection> void apiCollectionRequest(String url, HttpRequestType requestType, boolean needsAuthorization, int timeoutInMs, ApiServiceCollectionCallback<T> callback) {
        if (!ApiUtilities.isNetworkAvailable()) {
            callback.result(null, getNoNetworkError());
            return;
        }

        ApiRequestInfo apiRequestInfo = new ApiRequestInfo(url, getStandardHeaders(needsAuthorization), requestType, callback);
        apiRequestInfo.timeoutInMs = timeoutInMs;

        ApiService service = new ApiService();
        service.execute(apiRequestInfo);
    }

    static <T extends JsonSerializableObject> void apiRequestWithJsonPostData(String url, HttpRequestType requestType, JsonObject postObject, boolean needsAuthorization, ApiServiceCallback<T> callback) {
        if (!ApiUtilities.isNetworkAvailable()) {
            callback.result(null, getNoNetworkError());
            return;
        }

        ApiRequestInfo apiRequestInfo = new ApiRequestInfo(url, getStandardHeaders(needsAuthorization), requestType, callback);

        ApiService service = new ApiService();
        // The JSON text is sent as UTF-8 with the standard application/json headers. This variant
        // sets no timeout.
        apiRequestInfo.postData = postObject.toString();
        service.execute(apiRequestInfo);
    }

    static <T extends JsonSerializableObject> void apiRequestWithFormData(String url, HttpRequestType requestType, JsonObject postObject, boolean needsAuthorization, ApiServiceCallback<T> callback) {
        if (!ApiUtilities.isNetworkAvailable()) {
            callback.result(null, getNoNetworkError());
            return;
        }

        // Builds key=value pairs joined by '&', with values URL-encoded and keys left as given.
        // For {name: "a b", n: "1"} the loop yields "&name=a+b&n=1", and substring(1) drops the
        // leading '&'.
        String postData = "";
        for (String key : postObject.keySet()) {
            String value;
            try {
                value = URLEncoder.encode(postObject.get(key).getAsString(), "utf-8");
            } catch (UnsupportedEncodingException e) {
                value = postObject.get(key).getAsString();
            }

            postData += "&" + key + "=" + value;
        }
        postData = postData.substring(1);

        ApiRequestInfo apiRequestInfo = new ApiRequestInfo(url, getFormHeaders(needsAuthorization, postData.length()), requestType, callback);

        ApiService service = new ApiService();
        apiRequestInfo.postData = postData;
        service.execute(apiRequestInfo);
    }

    /**
     * Unlike the other entry points, this one skips the network check and sends the caller's
     * headers as given, with no authorization added. A failed connection reaches the caller
     * through the catch path of doInBackground.
     */
    static <T extends JsonSerializableObject> void apiRequestWithByteArrayPostData(String url, HttpRequestType requestType, ArrayMap<String, String> headers, byte[] postDataBytes, final ApiServiceCallbackWithProgress<T> callback) {
        ApiRequestInfo apiRequestInfo = new ApiRequestInfo(url, headers, requestType, callback);

        ApiService service = new ApiService();
        apiRequestInfo.postDataBytes = postDataBytes;
        service.execute(apiRequestInfo);
    }

    @Override
    protected ApiResponseResult doInBackground(ApiRequestInfo... params) {
        int responseCode = 0;
        // Only the first request info is used; every entry point starts the task with exactly one.
        ApiRequestInfo info = params[0];
        String urlString = info.url;
        ArrayMap<String, String> headers = info.headers;
        String requestType = info.requestType.toString();

        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(requestType);
            for (String key : headers.keySet()) {
                connection.setRequestProperty(key, headers.get(key));
            }

            // Output must be enabled before getOutputStream is called, and only when a body
            // exists, so that GET requests carry none.
            connection.setDoOutput(info.postData != null || info.postDataBytes != null);
            if (info.postData != null) {
                byte[] outputInBytes = info.postData.getBytes("UTF-8");
                OutputStream os = connection.getOutputStream();
                os.write(outputInBytes);
                os.close();
            } else if (info.postDataBytes != null) {
                // write in chunks so upload progress can be reported
                OutputStream os = connection.getOutputStream();
                int bytesLeft = info.postDataBytes.length;
                int bytesSent = 0;
                int toSend;
                while (bytesLeft > 0) {
                    // Chunks are 0x1000 (4096) bytes. For a 10000-byte body, the three writes
                    // report progress of 40, 81 and 100.
                    toSend = Math.min(bytesLeft, 0x1000);
                    os.write(info.postDataBytes, bytesSent, toSend);
                    bytesLeft -= toSend;
                    bytesSent += toSend;
                    // Progress is reported from the background thread, not the main thread.
                    if (info.callback instanceof ApiServiceCallbackWithProgress) {
                        ((ApiServiceCallbackWithProgress) info.callback).progress((int) (((double) bytesSent / info.postDataBytes.length) * 100));
                    }
                }
                os.close();
            }

            if (info.timeoutInMs > 0) {
                connection.setConnectTimeout(info.timeoutInMs);
            }

            connection.connect();

            InputStream inputStream;
            // getResponseCode sends the request if needed and reads the status. 2xx bodies come
            // from getInputStream, and other codes from getErrorStream, which can be null when the
            // server sent no body.
            responseCode = connection.getResponseCode();
            if (responseCode >= 200 && responseCode < 300) {
                inputStream = connection.getInputStream();
            } else {
                inputStream = connection.getErrorStream();
            }
            if (inputStream == null) {
                // A missing body stream is reported with the real status and no JSON, so the error
                // message is later built from the status alone.
                return new ApiResponseResult(null, null, info, new ApiServiceErrorInfo(responseCode, "", "Unable to get input stream"));
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            // readLine strips line breaks, so a multi-line body is joined into one string before
            // parsing.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            JsonObject object = null;
            if (info.callback != null) {
                // An empty body, as with a 204, becomes an empty object so that a typed result is
                // still created.
                if (builder.length() == 0) {
                    object = new JsonObject();
                } else {
                    // getAsJsonObject throws for a top-level array or primitive, which sends the
                    // request into the catch path.
                    object = new JsonParser().parse(builder.toString()).getAsJsonObject();
                }
            }

            JsonArray array = null;
            if (info.collectionCallback != null) {
                if (builder.length() == 0) {
                    array = new JsonArray();
                } else {
                    JsonElement element = new JsonParser().parse(builder.toString());
                    if (element.isJsonArray()) {
                        array = element.getAsJsonArray();
                    } else {
                        // the collection may be wrapped in an object; use its first array member
                        JsonObject tempObj = element.getAsJsonObject();
                        // If no member is an array, array stays null and the collection callback
                        // later gets an empty list.
                        for (String key : tempObj.keySet()) {
                            if (tempObj.get(key).isJsonArray()) {
                                array = tempObj.get(key).getAsJsonArray();
                                break;
                            }
                        }
                    }
                }
            }

            // Non-2xx bodies are parsed the same way, so onPostExecute can read error fields from
            // jsonObject.
            return new ApiResponseResult(object, array, info, new ApiServiceErrorInfo(responseCode, "", ""));
        } catch (Exception e) {
            // The synthetic body fills error_description, the key checkErrorResponse reads, so the
            // exception message or the network hint becomes the reported message.
            JsonObject errorObj = new JsonObject();
            if (!ApiUtilities.isNetworkAvailable()) {
                errorObj.addProperty("error", "");
                errorObj.addProperty("error_description", "There was a problem. Please check your network connection.");
            } else {
                errorObj.addProperty("error", "");
                errorObj.addProperty("error_description", e.getMessage());
            }

            // A 2xx answer whose body could not be read or parsed is a failure too, so it is not
            // reported with the success code.
            return new ApiResponseResult(errorObj, null, info, new ApiServiceErrorInfo(responseCode >= 200 && responseCode < 300 ? 0 : responseCode, "", ""));
        }
    }

    @Override
    protected void onPostExecute(final ApiResponseResult apiResponseResult) {
        try {
            // A 401 is treated as an expired or invalid access token; other 4xx answers are
            // errors of the request itself, which a retry would only repeat.
            if (apiResponseResult.error.responseCode == 401) {
                // This same error object, with Unauthorized filled in, is what every parked
                // request receives if the refresh fails.
                final ApiServiceErrorInfo error = apiResponseResult.error;
                error.errorMessage = "Unauthorized";
                error.errorCode = "Unauthorized";

                // Requests to a token URL are not parked. A rejected token request therefore
                // reports its 401 directly instead of waiting on a refresh of itself.
                if (!LocalCacheManager.getRefreshToken().isEmpty() && !apiResponseResult.info.url.contains("/token")) {
                    // queue the request and retry it once the access token has been refreshed;
                    // only the first queued request starts the refresh
                    retryInfos.add(apiResponseResult.info);
                    if (retryInfos.size() > 1) {
                        return;
                    }
                    // Refreshes with the cached organization id. The callback handles the whole
                    // list, including requests added while the refresh ran.
                    LoginManager.loginWithRefreshToken(LocalCacheManager.getOrganizationId(), new ApiServiceCallback<Member>() {
                        @Override
                        public void result(Member result, ApiServiceErrorInfo errorInfo) {
                            for (int i = 0; i < retryInfos.size(); i++) {
                                ApiRequestInfo info = retryInfos.get(i);
                                // A null member means the refresh failed, and each parked request
                                // gets the original 401 error.
                                if (result == null) {
                                    if (info.callback != null) {
                                        info.callback.result(null, error);
                                    }

                                    if (info.collectionCallback != null) {
                                        info.collectionCallback.result(null, error);
                                    }
                                } else {
                                    ApiService service = new ApiService();
                                    // Headers are rebuilt as standard JSON headers carrying the
                                    // newly cached access token, which replaces whatever headers
                                    // the request had.
                                    info.headers = getStandardHeaders(true);
                                    service.execute(info);
                                }
                            }
                            // Clearing after the loop lets the next 401 start a fresh refresh.
                            retryInfos.clear();
                        }
                    });
                    return;
                }
            }

            // Reached by 3xx, 4xx and 5xx, except a 401 waiting for a token refresh.
            if (apiResponseResult.error.responseCode >= 300) {
                // For example, a 404 with {"Message":"Not found"} reaches the callback with code
                // 404 and the message Not found.
                ApiServiceErrorInfo errorInfo = checkErrorResponse(apiResponseResult.jsonObject, apiResponseResult.error.responseCode);

                if (apiResponseResult.info.callback != null) {
                    apiResponseResult.info.callback.result(null, errorInfo);
                }

                if (apiResponseResult.info.collectionCallback != null) {
                    apiResponseResult.info.collectionCallback.result(null, errorInfo);
                }
            } else {
                // Inside the else only codes below 200 can match, including 0 from a failed
                // connection or an unreadable answer.
                if (apiResponseResult.error.responseCode < 200 || apiResponseResult.error.responseCode >= 300) {
                    ApiServiceErrorInfo errorInfo = checkErrorResponse(apiResponseResult.jsonObject, apiResponseResult.error.responseCode);

                    if (apiResponseResult.info.callback != null) {
                        apiResponseResult.info.callback.result(null, errorInfo);
                    }

                    if (apiResponseResult.info.collectionCallback != null) {
                        apiResponseResult.info.collectionCallback.result(null, errorInfo);
                    }
                } else {
                    // instantiate the callback's generic type argument to deserialize into it
                    if (apiResponseResult.info.callback != null) {
                        // This works only when the callback's class names its type argument
                        // directly, as new ApiServiceCallback<Member>() {} yields Member, and that
                        // type has a no-argument constructor. Otherwise the cast or newInstance
                        // throws, and the outer catch reports the raw error info.
                        JsonSerializableObject serializableObject = (JsonSerializableObject) ((Class) ((ParameterizedType) apiResponseResult.info.callback.getClass()
                                .getGenericInterfaces()[0]).getActualTypeArguments()[0]).newInstance();
                        if (apiResponseResult.jsonObject != null) {
                            serializableObject.deserialize(apiResponseResult.jsonObject);
                        }

                        // Success passes a null error, so callers treat errorInfo != null as
                        // failure.
                        apiResponseResult.info.callback.result(serializableObject, null);
                    }

                    if (apiResponseResult.info.collectionCallback != null) {
                        JsonSerializableCollection serializableCollection = (JsonSerializableCollection) ((Class) ((ParameterizedType) apiResponseResult.info.collectionCallback.getClass()
                                .getGenericInterfaces()[0]).getActualTypeArguments()[0]).newInstance();
                        // Stays an empty list when doInBackground found no array.
                        List serializableList = new ArrayList<>();
                        if (apiResponseResult.jsonArray != null) {
                            serializableList = serializableCollection.deserializeCollection(apiResponseResult.jsonArray);
                        }

                        apiResponseResult.info.collectionCallback.result(serializableList, null);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception here, including a failed deserialize, reports apiResponseResult.error
            // as it is, without a message from checkErrorResponse.
            if (apiResponseResult.info.callback != null) {
                apiResponseResult.info.callback.result(null, apiResponseResult.error);
            }

            if (apiResponseResult.info.collectionCallback != null) {
                apiResponseResult.info.collectionCallback.result(null, apiResponseResult.error);
            }
        }
    }

    /**
     * Authorization is added only when requested and an access token is cached. Otherwise the
     * request goes out without it and may come back as a 401.
     */
    private static ArrayMap<String, String> getStandardHeaders(boolean needsAuthorization) {
        ArrayMap<String, String> headers = new ArrayMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        if (needsAuthorization && !LocalCacheManager.getAccessToken().isEmpty()) {
            headers.put("authorization", "Bearer " + LocalCacheManager.getAccessToken());
        }
        return headers;
    }

    private static ArrayMap<String, String> getFormHeaders(boolean needsAuthorization, int postDataLength) {
        ArrayMap<String, String> headers = new ArrayMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        // Content-Length is set from the length given by the caller.
        headers.put("Content-Length", Integer.toString(postDataLength));
        if (needsAuthorization && !LocalCacheManager.getAccessToken().isEmpty()) {
            headers.put("authorization", "Bearer " + LocalCacheManager.getAccessToken());
        }
        return headers;
    }

    /**
     * Picks the first non-empty message from several server error shapes, in this order: the first
     * ModelState field's first entry, error_description (with error as the code), error, Message,
     * message, then the first entry of Errors or Error_1, and finally a fixed text.
     */
    private static ApiServiceErrorInfo checkErrorResponse(JsonObject jsonObject, int responseCode) throws JSONException {
        if (jsonObject == null) {
            if (!ApiUtilities.isNetworkAvailable()) {
                return new ApiServiceErrorInfo(responseCode, "", "There was a problem. Please check your network connection.");
            } else {
                return new ApiServiceErrorInfo(responseCode, "", "");
            }
        }

        String errorCode = "";
        String errorMessage = "";
        JsonParseHelper helper = new JsonParseHelper(jsonObject);

        JsonObject modelState = helper.getAsJsonObject("ModelState");
        if (modelState != null && modelState.entrySet().size() > 0) {
            // For example, {"ModelState":{"Email":["Required"]}} gives Required; only the first
            // field is read.
            errorMessage = modelState.entrySet().iterator().next().getValue().getAsJsonArray().get(0).getAsString();
        }

        if (errorMessage.isEmpty()) {
            // errorCode is set only on this path, so it stays empty when ModelState supplied the
            // message.
            errorCode = helper.getAsString("error");
            errorMessage = helper.getAsString("error_description");
        }

        if (errorMessage.isEmpty()) {
            errorMessage = helper.getAsString("error");
        }

        if (errorMessage.isEmpty()) {
            errorMessage = helper.getAsString("Message");
        }
        if (errorMessage.isEmpty()) {
            errorMessage = helper.getAsString("message");
        }

        if (errorMessage.isEmpty()) {
            JsonArray errors = helper.getAsArray("Errors");
            if(errors == null) {
                errors = helper.getAsArray("Error_1");
            }
            if(errors != null && errors.size() > 0) {
                errorMessage = errors.get(0).getAsString();
            }
        }

        if (errorMessage.isEmpty()) {
            errorMessage = "Bad Response Code from Server";
        }

        return new ApiServiceErrorInfo(responseCode, errorCode, errorMessage);
    }

    private static ApiServiceErrorInfo getNoNetworkError() {
        // Uses code 500 with the same text that doInBackground reports for a failure while
        // offline.
        return new ApiServiceErrorInfo(500, "", "There was a problem. Please check your network connection.");
    }
}
