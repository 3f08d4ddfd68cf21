// Stand-in for DataFixerUpper's Applicative: combines wrapped values with a function of all of them.
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

public interface Applicative<F> {
    /** Wraps {@code function} applied to the values of {@code args}, which it receives in order. */
    <R> App<F, R> lift(Function<Object[], R> function, List<? extends App<F, ?>> args);
}
