/*
 * Models one chat message for ChatKit and converts it to a key-value map for storage. The short
 * constructor makes a new message with a fresh id and the current time. The long one rebuilds a
 * stored message, including its key and read flag. Equality and hashing use only messageId, while
 * ordering uses only sentDate.
 */
package com.telvavo.apparellat

import com.stfalcon.chatkit.commons.models.IMessage
import com.stfalcon.chatkit.commons.models.IUser

import java.util.Date
import java.util.UUID

class Message : IMessage, Comparable<Message>
{

    /**
     * Set only by the second constructor.
     */
    var key: String? = null
    var sender: Sender
    var messageId: String
    var sentDate: Date
    var content: String
    var read: Boolean = false

    override fun getId(): String
    {
        return messageId
    }

    override fun getCreatedAt(): Date
    {
        return sentDate
    }

    override fun getUser(): IUser
    {
        return sender
    }

    override fun getText(): String
    {
        return content
    }

    constructor(sender: Sender, content: String)
    {
        this.sender = sender
        // A random UUID without hyphens, 32 hex characters.
        this.messageId = UUID.randomUUID().toString().replace("-", "")
        this.sentDate = Date()
        this.content = content
    }

    constructor(key: String, sender: Sender, content: String, messageId: String, sentDate: Date, read: Boolean)
    {
        this.key = key
        this.sender = sender
        this.messageId = messageId
        this.sentDate = sentDate
        this.content = content
        this.read = read
    }

    override fun equals(other: Any?): Boolean
    {
        return other is Message
                && other.messageId == messageId
    }

    override fun hashCode(): Int
    {
        return messageId.hashCode()
    }

    override fun compareTo(other: Message): Int
    {
        return sentDate.compareTo(other.sentDate)
    }

    fun representation(): Map<String, Any>
    {
        val representation = HashMap<String, Any>()
        representation["message_id"] = messageId
        representation["sender_id"] = sender.getId()
        representation["sender_name"] = sender.getName()
        representation["content"] = content
        representation["read"] = read
        // Seconds since the epoch, with milliseconds dropped by integer division first: 1500 ms
        // becomes 1.0.
        representation["created_on"] = (sentDate.time / 1000).toDouble()
        return representation
    }

}
