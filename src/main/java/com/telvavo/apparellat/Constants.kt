package com.telvavo.apparellat

import com.google.firebase.database.FirebaseDatabase

object Constants {

    /** The realtime database's nodes: new matches and confirmed meetings by user, chats by room. */
    object Refs {
        val databaseMatches = FirebaseDatabase.getInstance().reference.child("matches")
        val databaseMeetings = FirebaseDatabase.getInstance().reference.child("meetings")
        val databaseChats = FirebaseDatabase.getInstance().reference.child("chats")
    }
}
