package premium;

import android.content.Intent;

/**
 * The app's side of the store's billing.
 */
public final class BillingManager {
    private static final String EXTRA_PRODUCT = "BillingManager.PRODUCT";

    /** A product the plans screen can be opened for; the intent carries it by name. */
    public enum Product {
        DeluxePlan,
        AndroidSeldeVo;

        public void putInto(Intent intent) {
            intent.putExtra(EXTRA_PRODUCT, name());
        }

        public static Product fromIntent(Intent intent) {
            String name = intent != null ? intent.getStringExtra(EXTRA_PRODUCT) : null;
            for (Product product : values()) {
                if (product.name().equals(name)) {
                    return product;
                }
            }
            return null;
        }

        public static void clearIntent(Intent intent) {
            if (intent != null) {
                intent.removeExtra(EXTRA_PRODUCT);
            }
        }
    }
}
