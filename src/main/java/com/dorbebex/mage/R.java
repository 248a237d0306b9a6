package com.dorbebex.mage;

/**
 * resources
 */
public final class R {

    private R() {
    }

}
