// Stand-in for Minecraft's Text (intermediary class_2561): a chat text, whose toString is what the chat shows.
package net.minecraft;

public interface class_2561 {

    static class_5250 method_43470(String string) {
        return new class_5250(string);
    }

    class_5250 method_27661();
}
