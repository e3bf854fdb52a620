/* Stand-in for the AppLovin MAX SDK, an ad service that is not here: not AppLovin's code. */
package com.applovin.mediation;

public interface MaxReward {
    int getAmount();
}
