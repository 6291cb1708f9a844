/*
 * Implementers return the BillingManager they hold, so callers need only this interface.
 */
package mds.dragonlords.billing;

/**
 * Gives access to the activity's BillingManager.
 */
public interface BillingProvider {
    BillingManager getBillingManager();
}
