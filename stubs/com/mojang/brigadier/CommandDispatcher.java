// Stand-in for Brigadier's CommandDispatcher: walks the registered builders word by word and runs the command the input ends on.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
        // Keeps the builder and returns an empty node, unlike Brigadier, which builds the node
        // into its tree and returns that node.
        return new LiteralCommandNode<>();
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        var reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = null;
        while (reader.canRead()) {
            if (node != null)
                reader.skip();
            node = next(node == null ? roots : node.getArguments(), reader, source, arguments);
        }
        if (node == null || node.getCommand() == null)
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private ArgumentBuilder<S, ?> next(List<ArgumentBuilder<S, ?>> children, StringReader reader, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        for (var child : children) {
            if (!child.getRequirement().test(source))
                continue;
            reader.setCursor(start);
            if (child instanceof LiteralArgumentBuilder<?> literal && reader.readUnquotedString().equals(literal.getLiteral()))
                return child;
            if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                // A failed parse throws at once without trying later siblings, unlike Brigadier,
                // which goes on to other branches.
                arguments.put(argument.getName(), argument.getType().parse(reader));
                if (reader.canRead() && reader.peek() != ' ')
                    throw new CommandSyntaxException("Expected whitespace at position " + reader.getCursor() + ": " + reader.getString());
                return child;
            }
        }
        throw new CommandSyntaxException("Unknown or incomplete command at position " + start + ": " + reader.getString());
    }
}
