/*
 * The enum has one constant, so every Source value passed around is NONE.
 */
package input;

/**
 * Where a scan was asked for. The camera screens are opened from within the app only.
 */
public enum Source {
    NONE
}
