package com.tools.netgel.netx;

import java.io.Serializable;

class BooleanHolder implements Serializable {

    private Boolean value;

    BooleanHolder(Boolean _v) {

        if (_v == null) {
            value = false;
        } else {
            value = _v;
        }
    }

    Boolean getValue() {

        return value;
    }
}
