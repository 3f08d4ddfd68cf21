// Stand-in for Minecraft's StructureTemplateManager: declaration only (a mixin parameter type; structures are not rebuilt).
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplateManager {
}
