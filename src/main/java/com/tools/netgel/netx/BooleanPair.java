package com.tools.netgel.netx;

import java.io.Serializable;

class BooleanPair implements Serializable {

    private Boolean first;
    private Boolean second;

    BooleanPair(Boolean _v1, Boolean _v2) {
        if (_v1 == null) {
            first = false;
        } else {
            first = _v1;
        }

        if (_v2 == null) {
            second = false;
        } else {
            second = _v2;
        }
    }

    Boolean getFirst() {
        return first;
    }

    Boolean getSecond() {
        return second;
    }
}
