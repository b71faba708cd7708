package org.chromium.support_lib_boundary;

/** Stand-in for Chromium's support_lib_boundary WebMessagePortBoundaryInterface (no member is called here). */
public interface WebMessagePortBoundaryInterface {
}
