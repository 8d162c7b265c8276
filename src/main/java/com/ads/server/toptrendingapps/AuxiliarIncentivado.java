package com.ads.server.toptrendingapps;

/**
 * What the app does when the user earns the reward of a rewarded ad.
 */
public interface AuxiliarIncentivado {

    void recompensaObtenida();
}
