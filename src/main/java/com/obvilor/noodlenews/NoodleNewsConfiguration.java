package com.obvilor.noodlenews;

/**
 * Build configuration: the client class that NoodleNewsClient.startSession builds.
 */
public class NoodleNewsConfiguration
{
    public static final Class<?> NOODLENEWS_CLASS = NoodleNewsFullClient.class;
}
