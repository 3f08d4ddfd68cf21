// Stand-in for Brigadier's CommandDispatcher: keeps literal command trees and dispatches space-separated input.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Walks the literals word by word, checking each node's requirement, and runs the last node's command. */
    public int execute(String input, S source) throws CommandSyntaxException {
        ArgumentBuilder<S, ?> node = null;
        List<ArgumentBuilder<S, ?>> next = roots;
        for (String word : input.trim().split(" +")) {
            node = null;
            for (ArgumentBuilder<S, ?> child : next) {
                // Only literal children match, and of two with the same word the later wins; real
                // Brigadier also parses argument nodes and merges literals of the same name when
                // registering.
                if (child instanceof LiteralArgumentBuilder<?> l && l.getLiteral().equals(word)) {
                    node = child;
                }
            }
            if (node == null || !node.getRequirement().test(source)) {
                throw new CommandSyntaxException("Unknown or forbidden command: " + input);
            }
            next = node.getArguments();
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
