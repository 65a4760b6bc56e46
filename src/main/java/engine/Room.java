/*
 * Sizes the seat and name arrays that setTable builds; 2 unless the setting changes it.
 */
package engine;

/**
 * The table: its size, 2 or 4, is set by GameApp from the Room-PlayerCount setting.
 */
public class Room {
    public static int playerCount = 2;
}
