// Stand-in for Minecraft's Util (intermediary class_156): there is no browser here, so open prints the address.
package net.minecraft;

import java.net.URI;

public class class_156 {

    public static class_158 method_668() {
        return class_158.STANDIN;
    }

    public enum class_158 {
        STANDIN;

        public void method_673(URI uri) {
            System.out.println("[BROWSER] " + uri);
        }
    }
}
