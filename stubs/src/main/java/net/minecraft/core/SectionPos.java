// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package net.minecraft.core;

/**
 * A 16x16x16 section: block coordinates shifted right by 4.
 */
public record SectionPos(int x, int y, int z) {
}
