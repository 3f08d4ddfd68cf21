// Stand-in for TerraBlender's IExtendedParameterList: the positional lookup TerraBlender adds to a climate parameter list.
package terrablender.worldgen;

import net.minecraft.world.level.biome.Climate;

public interface IExtendedParameterList<T> {
    T findValuePositional(Climate.TargetPoint target, int x, int y, int z);

    int getTreeCount();

    Object getTree(int index);

    boolean isInitialized();
}
