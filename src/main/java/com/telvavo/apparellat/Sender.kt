/*
 * Adapts a plain id and name to ChatKit's IUser for chat messages, always reporting the fixed
 * avatar string "-".
 */
package com.telvavo.apparellat

import com.stfalcon.chatkit.commons.models.IUser

class Sender (id: String, name: String): IUser {
    private var _name: String = ""
    private var _id: String = ""
    private var _avatar: String = "-"

    init {
        _name = name
        _id = id
    }

    override fun getId(): String {
        return _id
    }

    override fun getName(): String {
        return _name
    }

    override fun getAvatar(): String {
        return _avatar
    }

}
