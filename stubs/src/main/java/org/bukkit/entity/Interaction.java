// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit.entity;

public class Interaction extends Entity {
    private float interactionWidth = 1;
    private float interactionHeight = 1;

    public float getInteractionWidth() {
        return interactionWidth;
    }

    public void setInteractionWidth(float width) {
        this.interactionWidth = width;
    }

    public float getInteractionHeight() {
        return interactionHeight;
    }

    public void setInteractionHeight(float height) {
        this.interactionHeight = height;
    }

    /**
     * No client clicks it in the stand-in, so this changes nothing.
     */
    public void setResponsive(boolean responsive) {
    }
}
