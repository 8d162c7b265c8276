// Stand-in for Firebase Analytics, which no registry here serves: only the parameter names that
// SplashScreen uses. Nothing is sent anywhere.
package com.google.firebase.analytics;

public final class FirebaseAnalytics {

    public static class Param {
        public static final String LEVEL_NAME = "level_name";
        public static final String CONTENT_TYPE = "content_type";
    }
}
