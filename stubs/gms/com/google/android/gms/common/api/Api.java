/*
 * Stand-in for Google Play services, which cannot be had here: only the members the app calls.
 */
package com.google.android.gms.common.api;

/**
 * An API a client can be built for.
 */
public class Api {
}
