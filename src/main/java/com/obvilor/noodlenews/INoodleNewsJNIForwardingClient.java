package com.obvilor.noodlenews;

/**
 * Marks a client that forwards session results and delegate events to the game's native code.
 */
public interface INoodleNewsJNIForwardingClient extends INoodleNewsBaseClient
{
}
