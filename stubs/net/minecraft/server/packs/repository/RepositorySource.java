// Stand-in for Minecraft's RepositorySource: offers packs to the repository.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

public interface RepositorySource {
    void m_7686_(Consumer<Pack> adder);
}
