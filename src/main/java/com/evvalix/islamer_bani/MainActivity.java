package com.evvalix.islamer_bani;

import embedding.HostActivity;

public final class MainActivity extends HostActivity {
    /**
     * Channel name; the peer on this channel must use the identical string.
     */
    public final String CHANNEL = "com.islamer_bani/phone_silent";

    public static final int $stable = 0;
}
