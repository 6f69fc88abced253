package co.prilanex.android.client;

/**
 * Optional add-on handed to Prilanex by its caller; Prilanex sorts each one by the kind it is.
 */
public interface Extension {
}
