/*
 * Four constants naming the kinds of change an action makes.
 */
package com.norlalor.mobilelibrary.services;

public enum Action {
    ADD,
    DELETE,
    MODIFY_PRIMARY,
    MODIFY_SECONDARY
}
