// Stand-in for Brigadier's LiteralCommandNode: what register returns; the stand-in dispatcher walks the builders.
package com.mojang.brigadier.tree;

public class LiteralCommandNode<S> {
}
