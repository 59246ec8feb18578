/*
 * Holds one pending option choice. run() hands the dialog, plan id and product to
 * VpnSkuSelectionDialog.selectSku, which applies the product's subscriptionId and then dismisses
 * the dialog.
 */
package app.seldevo;

public final class SelectSkuTask implements Runnable {
  public final VpnSkuSelectionDialog fragment;
  public final String planId;
  public final SubscriptionProduct sku;

  public SelectSkuTask(VpnSkuSelectionDialog dialog, String planId, SubscriptionProduct product) {
    this.fragment = dialog;
    this.planId = planId;
    this.sku = product;
  }

  public final void run() {
    VpnSkuSelectionDialog.selectSku(fragment, planId, sku);
  }
}
