// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.Vector;

public abstract class Player extends Entity implements CommandSender {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private GameMode gameMode = GameMode.SURVIVAL;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean allowFlight;
    private boolean flying;

    protected Player(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The eyes are 1.62 above the feet.
     */
    public Location getEyeLocation() {
        return getLocation().add(0, 1.62, 0);
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public Vector getVelocity() {
        return new Vector(velocity.getX(), velocity.getY(), velocity.getZ());
    }

    /**
     * Only stores the vector, without copying it, and nothing moves the player, unlike Paper.
     */
    public void setVelocity(Vector velocity) {
        this.velocity = velocity;
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public void setAllowFlight(boolean allowFlight) {
        this.allowFlight = allowFlight;
    }

    public boolean isFlying() {
        return flying;
    }

    /**
     * Paper throws when flying is turned on while flight is not allowed; this stub accepts it.
     */
    public void setFlying(boolean flying) {
        this.flying = flying;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /**
     * What a player is sent is what their client shows.
     */
    public abstract void sendBlockChange(Location location, BlockData data);

    public abstract void swingMainHand();
}
