/*
 * Stand-in for the host integration server's API (the host itself can't be had here):
 * written from the calls the profiler and its package make, not from the host's code.
 */
package com.wm.app.b2b.server;

/** The audit settings of one invocation; this stand-in audits nothing. */
public class AuditRuntimeInfo {
}
