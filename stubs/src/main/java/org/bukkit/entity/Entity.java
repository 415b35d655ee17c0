// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    protected UUID uniqueId = UUID.randomUUID();
    private Location location;
    private boolean dead;
    private boolean glowing;
    private final Set<String> scoreboardTags = new HashSet<>();

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location location) {
        this.location = location.clone();
        return true;
    }

    public void remove() {
        dead = true;
    }

    public boolean isDead() {
        return dead;
    }

    public boolean isGlowing() {
        return glowing;
    }

    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
    }

    /**
     * Nothing falls or takes damage in the stand-in, so this changes nothing.
     */
    public void setGravity(boolean gravity) {
    }

    /**
     * Nothing falls or takes damage in the stand-in, so this changes nothing.
     */
    public void setInvulnerable(boolean invulnerable) {
    }

    public Set<String> getScoreboardTags() {
        return scoreboardTags;
    }

    public boolean addScoreboardTag(String tag) {
        return scoreboardTags.add(tag);
    }
}
