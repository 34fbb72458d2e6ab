// Replacement for the outside package com.ib.jolt, which no registry serves: kinds of mark price.
package com.ib.jolt.ref.price;

public enum MarkPriceType {
   UNSPECIFIED
}
