/*
 * A shared Kotlin callback that does nothing and returns Unit, passed where an action is required.
 */
package com.jj.recharge.activities;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class NoOpAction implements Function0<Unit> {
    public static final NoOpAction INSTANCE = new NoOpAction();

    @Override
    public Unit invoke() {
        return Unit.INSTANCE;
    }
}
