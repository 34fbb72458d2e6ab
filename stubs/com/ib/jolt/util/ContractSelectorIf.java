// Replacement for the outside package com.ib.jolt, which no registry serves: the host's contract selector.
package com.ib.jolt.util;

public interface ContractSelectorIf {
}
