/*
 * Orders SubscriptionProduct values using SubscriptionProduct.compareByDuration; any other type
 * fails with ClassCastException.
 */
package app.seldevo;

import java.util.Comparator;

public final class PlanComparator implements Comparator {
  public PlanComparator() {
  }

  public final int compare(Object first, Object second) {
    return SubscriptionProduct.compareByDuration((SubscriptionProduct)first, (SubscriptionProduct)second);
  }
}
