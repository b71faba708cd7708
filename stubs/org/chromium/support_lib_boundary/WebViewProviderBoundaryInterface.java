package org.chromium.support_lib_boundary;

/** Stand-in for Chromium's support_lib_boundary WebViewProviderBoundaryInterface (no member is called here). */
public interface WebViewProviderBoundaryInterface {
}
