// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package net.minecraft.world.entity;

/**
 * The server-side half of a display entity; it holds the glow colour, -1 while none is set.
 */
public class Display {
    private int glowColorOverride = -1;

    public int getGlowColorOverride() {
        return glowColorOverride;
    }

    public void setGlowColorOverride(int argb) {
        this.glowColorOverride = argb;
    }
}
