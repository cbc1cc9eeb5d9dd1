package com.jj.recharge.activities;

import h.j_2;
import h.o.a.a;
import h.o.b.e_2;

public final class NoOpAction extends e_2 implements a<j_2> {
    public static final NoOpAction INSTANCE = new NoOpAction();

    public NoOpAction() {
        super(0);
    }

    @Override
    public j_2 b() {
        return j_2.a;
    }
}
