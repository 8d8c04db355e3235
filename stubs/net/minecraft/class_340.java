// Stand-in for Minecraft's DebugHud (intermediary class_340): the F3 screen's left column, with the mixins' RETURN handlers applied.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import standin.Game;

public class class_340 {

    protected List<String> method_1835() {
        return Game.atReturn(class_340.class, "method_1835", new ArrayList<>(List.of("Minecraft 1.20.1 (stand-in)")));
    }
}
