package com.teldatro.module.shared;

/**
 * The client that a session's request came from.
 */
public interface ClientInfo {
}
