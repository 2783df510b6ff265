// Stand-in for the Facebook SDK (share and sign-in, not rebuilt): only what MainActivity calls.
package com.facebook;

public interface CallbackManager {

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() { };
        }
    }
}
