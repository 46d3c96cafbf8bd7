package com.obvilor.noodlenews;

/**
 * A client that registers for Google Cloud Messaging push messages.
 */
public interface INoodleNewsGCMClient
{
    void startGCMService();
}
