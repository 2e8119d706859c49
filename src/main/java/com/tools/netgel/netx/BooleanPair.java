/*
 * Serializable pair of Booleans; each null constructor argument becomes false, so getFirst and
 * getSecond never return null and callers can unbox them directly.
 */
package com.tools.netgel.netx;

import java.io.Serializable;

class BooleanPair implements Serializable {

    private Boolean first;
    private Boolean second;

    BooleanPair(Boolean first, Boolean second) {
        if (first == null) {
            this.first = false;
        } else {
            this.first = first;
        }

        if (second == null) {
            this.second = false;
        } else {
            this.second = second;
        }
    }

    Boolean getFirst() {
        return first;
    }

    Boolean getSecond() {
        return second;
    }
}
