/*
 * Lists the player kinds; STREAM is the only one.
 */
package com.obtano.bts;

/**
 * The kinds of player a screen can drive; AudioService streams and plays files as one player.
 */
public enum PlayerType {
    STREAM
}
