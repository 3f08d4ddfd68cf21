// Stand-in for DataFixerUpper's Either: a left or a right value.
package com.mojang.datafixers.util;

import java.util.function.Function;

public abstract class Either<L, R> {
    public abstract <T> T map(Function<? super L, ? extends T> l, Function<? super R, ? extends T> r);
}
