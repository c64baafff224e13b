package examples;

/**
 * Declares no fields or methods and cannot be subclassed.
 */
public final class CashoutInTstExample$$ExternalSyntheticBackport0 {
}
