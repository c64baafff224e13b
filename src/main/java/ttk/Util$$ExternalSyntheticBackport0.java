package ttk;

/**
 * Holds no members or behaviour.
 */
public final class Util$$ExternalSyntheticBackport0 {
}
