package com.obvilor.noodlenews.common;

/**
 * Game-wide settings from the server's game details.
 */
public class GameConfig {
    public int secondsBetweenViews = 0;
    public boolean childDirected = false;
}
