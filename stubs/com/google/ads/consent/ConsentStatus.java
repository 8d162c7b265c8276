// Stand-in for Google's consent SDK, which no registry here serves: the answers a user can give.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, PERSONALIZED, NON_PERSONALIZED
}
