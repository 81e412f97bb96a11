/*
 * Lets the owner of an SDbQuery database build its tables on first creation and migrate them when
 * the version rises.
 */
package com.velsadex.slib.db;

/**
 * Schema callbacks of an SDbQuery database: onCreate when the file is new, onUpgrade when the
 * stored version is lower than the one asked for.
 */
public interface SOnDbEventHandler {
    void onCreate(SDbQuery db);

    void onUpgrade(SDbQuery db, int oldVersion, int newVersion);
}
