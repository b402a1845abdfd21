/*
 * Stand-in for Firebase Remote Config (see FirebaseRemoteConfig): its settings. The app sets none,
 * so developer mode stays off.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    private boolean developerModeEnabled;

    public boolean isDeveloperModeEnabled() {
        return developerModeEnabled;
    }
}
