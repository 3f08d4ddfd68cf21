// Stand-in for TerraBlender's Regions: the registered regions, in order, for the host to build biome sources from.
package terrablender.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Regions {
    private static final List<Region> REGIONS = new CopyOnWriteArrayList<>();

    public static void register(Region region) {
        REGIONS.add(region);
    }

    /** Host side: the regions of one type, in registration order. */
    public static List<Region> get(RegionType type) {
        return REGIONS.stream().filter(region -> region.getType() == type).toList();
    }
}
