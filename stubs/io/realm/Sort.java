// Stand-in for io.realm's Sort (see README).
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
