// Stand-in for Google Play's billing service interface: AlmlManager only names it as a field's type.
package com.android.vending.billing;

/**
 * Declares no methods, unlike Google Play's billing interface.
 */
public interface IInAppBillingService {
}
