// Stand-in for Minecraft's ResourceOrTagArgument: only the parsed result type (a biome id or tag predicate).
package net.minecraft.commands.arguments;

import com.mojang.datafixers.util.Either;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;

public class ResourceOrTagArgument<T> {
    public interface Result<T> extends Predicate<Holder<T>> {
        Either<Holder.Reference<T>, HolderSet.Named<T>> m_245347_();

        String m_245443_();
    }
}
