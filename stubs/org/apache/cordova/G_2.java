package org.apache.cordova;

/** Stand-in for a Cordova interface that declares nothing CompatDelegate overrides. */
public interface G_2 {
}
