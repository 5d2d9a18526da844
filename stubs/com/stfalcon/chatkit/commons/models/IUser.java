// Stand-in for chatkit's user model: what a message row needs of its sender.
package com.stfalcon.chatkit.commons.models;

public interface IUser {

    String getId();

    String getName();

    String getAvatar();
}
