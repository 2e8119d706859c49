/*
 * Serializable wrapper for one Boolean; a null argument is stored as false, so getValue never
 * returns null.
 */
package com.tools.netgel.netx;

import java.io.Serializable;

class BooleanHolder implements Serializable {

    private Boolean value;

    BooleanHolder(Boolean value) {

        if (value == null) {
            this.value = false;
        } else {
            this.value = value;
        }
    }

    Boolean getValue() {

        return value;
    }
}
