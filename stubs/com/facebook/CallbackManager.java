// Stand-in for the Facebook SDK's callback manager: LoginManager answers its callbacks directly,
// so no activity result is ever for it. No network.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** Always false: no result belongs to this stand-in. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
