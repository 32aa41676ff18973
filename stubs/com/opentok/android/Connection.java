/* STAND-IN for the OpenTok SDK (a video service): see Session. */
package com.opentok.android;

/**
 * Unlike OpenTok's Connection, this one has no id, data or creation time.
 */
public class Connection {
}
