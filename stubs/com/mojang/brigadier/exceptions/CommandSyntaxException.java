// Stand-in for Brigadier's CommandSyntaxException: its message says what is wrong with the input.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {

    public CommandSyntaxException(String message) {
        super(message);
    }
}
