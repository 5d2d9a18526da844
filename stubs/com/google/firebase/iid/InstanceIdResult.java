// Stand-in for Firebase Instance ID's result: the token (see FirebaseInstanceId). No network.
package com.google.firebase.iid;

import androidx.annotation.NonNull;

public interface InstanceIdResult {

    @NonNull
    String getToken();
}
