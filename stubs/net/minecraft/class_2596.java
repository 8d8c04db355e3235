// Stand-in for Minecraft's Packet (intermediary class_2596): a packet of the game's own protocol.
package net.minecraft;

public interface class_2596<T> {
}
