// Stand-in for DataFixerUpper's App: the type of a value of type A wrapped in the kind F.
package com.mojang.datafixers.kinds;

public interface App<F, A> {
}
