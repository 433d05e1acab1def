package com.google.android.gms.common.api;

/**
 * Stand-in for a Google Play services API key (Play services is not on these machines): names an
 * API that a GoogleApiClient is built with, and the type of its options.
 */
public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
