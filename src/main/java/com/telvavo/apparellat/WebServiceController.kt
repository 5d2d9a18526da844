package com.telvavo.apparellat

import android.content.Context
import android.util.Log
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.loopj.android.http.ResponseHandlerInterface
import cz.msebera.android.httpclient.Header
import cz.msebera.android.httpclient.client.methods.HttpUriRequest
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient
import cz.msebera.android.httpclient.message.BasicHeader
import cz.msebera.android.httpclient.protocol.BasicHttpContext
import cz.msebera.android.httpclient.protocol.HttpContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Handles web service requests to the API endpoint
 * <base>/api/v3/<action>
 */
object WebServiceController {

    enum class HTTPMethod {
        GET, POST, DELETE, PUT, PATCH
    }

    /**
     * One client serves the whole object; each request carries its own headers.
     */
    private val asyncHttpClient = object : AsyncHttpClient() {
        // Each request gets a context of its own: on the client's shared one, concurrent requests
        // read each other's connection and fail with "Connection has been shut down".
        override fun newAsyncHttpRequest(client: DefaultHttpClient, httpContext: HttpContext, uriRequest: HttpUriRequest,
                                         contentType: String?, responseHandler: ResponseHandlerInterface, context: Context?) =
            super.newAsyncHttpRequest(client, BasicHttpContext(), uriRequest, contentType, responseHandler, context)
    }

    /**
     * The server's address, setting for the requests and the photos; a run on this machine points
     * it at the stand-in.
     */
    var server = "https://service.example"

    /**
     * Returns the identifier stored for this device,
     * generating and saving one on first use.
     */
    fun device(context: Context): String {
        val preferences = context.getSharedPreferences("com.telvavo.apparellat.prefs", Context.MODE_PRIVATE)
        var device = preferences.getString("device", null)
        if (device == null) {
            device = uniqueId()
            with(preferences.edit()) {
                putString("device", device)
                // commit() writes synchronously, so the identifier is saved before it is returned.
                commit()
            }

        }
        return device
    }

    @Suppress("unused")
    fun requestData(
        context: Context,
        action: String,
        method: HTTPMethod = HTTPMethod.GET,
        params: RequestParams? = null,
        authorization: String? = null,
        callback: Callback? = null
    ) {

        // Null params become an empty set before reaching the client.
        val requestParams = params ?: RequestParams()

        // The client is shared by every request and applies its own headers only when a request
        // runs, by then perhaps another call's, so the Authorization goes with this request alone.
        val headers = mutableListOf<Header>()

        // Authorization
        val session = authorization ?: UserController.userSession(context)
        // An explicit authorization wins over the stored session. With neither, the request is
        // sent with no Authorization header.
        session?.let {
            headers.add(BasicHeader("Authorization", "BEARER $it"))
        }

        val endpoint = "$server/api/v3/$action"
        Log.d("OB_DEBUG", "Method: $endpoint - ${method.name}")

        val responseHandler = object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
                callback?.onSuccess(response)
            }

            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONArray?) {
                callback?.onSuccess(response)
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, throwable: Throwable, errorResponse: JSONObject?) {
                callback?.onFailure(Pair(statusCode, errorResponse))
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseString: String?, throwable: Throwable) {
                // Non-JSON responses below 400 still count as success
                if (statusCode < 400) {
                    callback?.onSuccess(null)
                } else {
                    callback?.onFailure(Pair(statusCode, null))
                }
            }

            // An error body that is a JSON array is dropped, and the callback gets only the status
            // code.
            override fun onFailure(statusCode: Int, headers: Array<out Header>?, throwable: Throwable, errorResponse: JSONArray?) {
                callback?.onFailure(Pair(statusCode, null))
            }
        }

        when (method) {
            HTTPMethod.GET -> asyncHttpClient.get(
                null, endpoint, headers.toTypedArray(), requestParams, responseHandler
            )
            HTTPMethod.POST -> asyncHttpClient.post(
                null, endpoint, headers.toTypedArray(), requestParams, null, responseHandler
            )
            HTTPMethod.PUT -> asyncHttpClient.put(
                null, endpoint, headers.toTypedArray(), requestParams.getEntity(responseHandler), null, responseHandler
            )
            HTTPMethod.DELETE -> asyncHttpClient.delete(
                null, endpoint, headers.toTypedArray(), requestParams, responseHandler
            )
            HTTPMethod.PATCH -> asyncHttpClient.patch(
                null, endpoint, headers.toTypedArray(), requestParams.getEntity(responseHandler), null, responseHandler
            )
        }

    }

}
