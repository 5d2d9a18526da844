/*
 * Sends notification requests through WebServiceController. It posts a new-message notification
 * for a user, marks notifications of a type as read and fetches unread counts. Only getQuantity
 * reports back to its caller.
 */
package com.telvavo.apparellat

import android.content.Context

import com.loopj.android.http.RequestParams

import org.json.JSONObject

object NotificationController
{

    fun notificate(context: Context, title: String, message: String, id: Int)
    {
        var params = RequestParams()
        params.put("title", title)
        params.put("message", message)
        params.put("user_id", id)
        WebServiceController.requestData(context, "notifications/new_message", WebServiceController.HTTPMethod.POST, params)
    }

    fun markAllAsRead(context: Context, type: Int)
    {
        // The type goes into the URL path, and both outcomes are ignored.
        WebServiceController.requestData(context, "notifications/all_read/${type}", WebServiceController.HTTPMethod.PUT, callback = object : Callback
        {
            override fun onSuccess(arg: Any?)
            {

            }

            override fun onFailure(arg: Any?)
            {

            }
        })
    }

    fun getQuantity(context: Context, callback: Callback? = null)
    {
        WebServiceController.requestData(context, "notifications/quantity", callback = object : Callback
        {
            override fun onSuccess(arg: Any?)
            {
                val json = arg as? JSONObject
                // Both keys must be present; otherwise, or when the reply is not a JSONObject, the
                // caller gets onFailure(null).
                if (json != null && json.has("chats") && json.has("matches"))
                {
                    val chatsQuantity = json.getInt("chats")
                    val matchesQuantity = json.getInt("matches")
                    // The pair is (chats, matches).
                    callback?.onSuccess(Pair<Int, Int>(chatsQuantity, matchesQuantity))
                }
                else
                {
                    callback?.onFailure(null)
                }
            }

            override fun onFailure(arg: Any?)
            {
                callback?.onFailure(null)
            }
        })
    }
}
