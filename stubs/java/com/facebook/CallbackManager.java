/*
 * Stand-in for the Facebook SDK's CallbackManager (its Maven POMs can't be resolved): hands the result of the
 * Facebook sign-in activity to the callback LoginManager registered for it.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
