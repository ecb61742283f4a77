/*
 * Stand-in for Google Play services, which cannot be had here: only the members the app calls.
 */
package com.google.android.gms.common.api;

/**
 * An OAuth scope the client asks for.
 */
public class Scope {

    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
