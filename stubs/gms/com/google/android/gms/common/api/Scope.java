/*
 * Stand-in for Google Play services, which cannot be had here: only the members the app calls.
 */
package com.google.android.gms.common.api;

/**
 * An OAuth scope the client asks for; the stand-in grants every scope.
 */
public class Scope {

    public Scope(String uri) {
    }
}
