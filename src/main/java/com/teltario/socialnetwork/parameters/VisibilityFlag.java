package com.teltario.socialnetwork.parameters;

/**
 * Who may see a post.
 */
public enum VisibilityFlag {
    ANYONE, CONNECTIONS_ONLY
}
