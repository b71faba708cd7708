package org.apache.cordova;

/** Stand-in for a Cordova interface (R8 name G_2) that declares nothing CompatDelegate overrides. */
public interface G_2 {
}
