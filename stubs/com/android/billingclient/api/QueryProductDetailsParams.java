// Stand-in for Google Play Billing (com.android.billingclient:billing, v6 API), which no registry
// here serves. It answers unpaid: no purchases and no history unless a test sets them through
// BillingClient.setTestPurchases; a purchase flow never completes.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class QueryProductDetailsParams {
    private final List<Product> productList = new ArrayList<>();

    public List<Product> getProductList() {
        return productList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final QueryProductDetailsParams params = new QueryProductDetailsParams();

        public Builder setProductList(List<Product> productList) {
            params.productList.clear();
            params.productList.addAll(productList);
            return this;
        }

        public QueryProductDetailsParams build() {
            return params;
        }
    }

    public static final class Product {
        private String productId;
        private String productType;

        public String getProductId() {
            return productId;
        }

        public String getProductType() {
            return productType;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final Product product = new Product();

            public Builder setProductId(String productId) {
                product.productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                product.productType = productType;
                return this;
            }

            /**
             * Builds without checking that an id and a type were set, while the library's build()
             * throws IllegalArgumentException when either is missing.
             */
            public Product build() {
                return product;
            }
        }
    }
}
