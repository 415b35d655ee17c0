// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package standin;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.type.Comparator;
import org.bukkit.block.data.type.RedstoneWire;
import org.bukkit.block.data.type.Repeater;
import org.bukkit.block.data.type.Switch;

/**
 * Block data as a material and its properties; each property has a list of allowed values, the
 * first of which is the default.
 */
public class StandInBlockData implements BlockData {
    private static final List<String> BOOLEAN = List.of("false", "true");
    private static final List<String> HORIZONTAL = List.of("north", "south", "west", "east");
    private static final List<String> CONNECTION = List.of("none", "side", "up");

    private final Material material;
    private TreeMap<String, String> values = new TreeMap<>();
    private final Map<String, List<String>> allowed;

    private StandInBlockData(Material material, Map<String, List<String>> allowed) {
        this.material = material;
        this.allowed = allowed;
        allowed.forEach((key, options) -> values.put(key, options.get(0)));
    }

    public static BlockData of(Material material) {
        String name = material.name();
        if (material == Material.REDSTONE_WIRE) {
            return new Wire(material, Map.of("north", CONNECTION, "east", CONNECTION, "south", CONNECTION,
                    "west", CONNECTION, "power", range(0, 15)));
        }
        if (material == Material.REPEATER) {
            return new RepeaterData(material, Map.of("delay", range(1, 4), "facing", HORIZONTAL,
                    "locked", BOOLEAN, "powered", BOOLEAN));
        }
        if (material == Material.COMPARATOR) {
            return new ComparatorData(material, Map.of("facing", HORIZONTAL, "mode", List.of("compare", "subtract"),
                    "powered", BOOLEAN));
        }
        if (material == Material.LEVER || name.endsWith("_BUTTON")) {
            return new SwitchData(material, Map.of("face", List.of("wall", "floor", "ceiling"), "facing", HORIZONTAL,
                    "powered", BOOLEAN));
        }
        if (material == Material.WATER) {
            return new Water(material, Map.of("level", range(0, 15)));
        }
        if (material == Material.DISPENSER) {
            return new Facing(material, Map.of("facing", List.of("north", "east", "south", "west", "up", "down"),
                    "triggered", BOOLEAN));
        }
        // Every other material gets no properties, so stairs or doors, for example, carry no state
        // here, unlike Bukkit, whose block data keeps each block's full property set.
        return new StandInBlockData(material, Map.of());
    }

    /**
     * Reads minecraft:name[key=value,...]; the prefix and the brackets may be left out.
     */
    public static BlockData parse(String text) {
        String trimmed = text.trim();
        int open = trimmed.indexOf('[');
        String name = open < 0 ? trimmed : trimmed.substring(0, open);
        name = name.startsWith("minecraft:") ? name.substring(10) : name;
        StandInBlockData data;
        try {
            // Any Material name is accepted here, items such as diamond included, whereas Bukkit's
            // createBlockData rejects names that are not blocks.
            data = (StandInBlockData) of(Material.valueOf(name.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unknown block: " + text);
        }
        if (open >= 0) {
            if (!trimmed.endsWith("]")) throw new IllegalArgumentException("Missing ]: " + text);
            String inside = trimmed.substring(open + 1, trimmed.length() - 1);
            for (String pair : inside.isEmpty() ? new String[0] : inside.split(",")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length != 2) throw new IllegalArgumentException("Bad property: " + pair);
                data.set(keyValue[0].trim(), keyValue[1].trim());
            }
        }
        return data;
    }

    private static List<String> range(int from, int to) {
        return IntStream.rangeClosed(from, to).mapToObj(Integer::toString).toList();
    }

    protected String get(String key) {
        return values.get(key);
    }

    protected void set(String key, Object value) {
        String text = value.toString().toLowerCase(Locale.ROOT);
        List<String> options = allowed.get(key);
        if (options == null || !options.contains(text)) {
            throw new IllegalArgumentException(material + " has no " + key + "=" + text);
        }
        values.put(key, text);
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public String getAsString() {
        String name = "minecraft:" + material.name().toLowerCase(Locale.ROOT);
        if (values.isEmpty()) return name;
        return values.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining(",", name + "[", "]"));
    }

    @Override
    public StandInBlockData clone() {
        try {
            StandInBlockData copy = (StandInBlockData) super.clone();
            copy.values = new TreeMap<>(values);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockData data && getAsString().equals(data.getAsString());
    }

    @Override
    public int hashCode() {
        return getAsString().hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }

    static class Facing extends StandInBlockData implements Directional {
        Facing(Material material, Map<String, List<String>> allowed) {
            super(material, allowed);
        }

        @Override
        public BlockFace getFacing() {
            return BlockFace.valueOf(get("facing").toUpperCase(Locale.ROOT));
        }
    }

    static class Wire extends StandInBlockData implements RedstoneWire {
        Wire(Material material, Map<String, List<String>> allowed) {
            super(material, allowed);
        }

        @Override
        public Connection getFace(BlockFace face) {
            return Connection.valueOf(get(face.name().toLowerCase(Locale.ROOT)).toUpperCase(Locale.ROOT));
        }

        @Override
        public void setFace(BlockFace face, Connection connection) {
            set(face.name().toLowerCase(Locale.ROOT), connection);
        }
    }

    static class RepeaterData extends Facing implements Repeater {
        RepeaterData(Material material, Map<String, List<String>> allowed) {
            super(material, allowed);
        }

        @Override
        public int getDelay() {
            return Integer.parseInt(get("delay"));
        }

        @Override
        public void setDelay(int delay) {
            set("delay", delay);
        }
    }

    static class ComparatorData extends Facing implements Comparator {
        ComparatorData(Material material, Map<String, List<String>> allowed) {
            super(material, allowed);
        }

        @Override
        public Mode getMode() {
            return Mode.valueOf(get("mode").toUpperCase(Locale.ROOT));
        }

        @Override
        public void setMode(Mode mode) {
            set("mode", mode);
        }
    }

    static class SwitchData extends Facing implements Switch {
        SwitchData(Material material, Map<String, List<String>> allowed) {
            super(material, allowed);
        }

        @Override
        public AttachedFace getAttachedFace() {
            return AttachedFace.valueOf(get("face").toUpperCase(Locale.ROOT));
        }

        @Override
        public boolean isPowered() {
            return Boolean.parseBoolean(get("powered"));
        }

        @Override
        public void setPowered(boolean powered) {
            set("powered", powered);
        }
    }

    static class Water extends StandInBlockData implements Levelled {
        Water(Material material, Map<String, List<String>> allowed) {
            super(material, allowed);
        }

        @Override
        public int getLevel() {
            return Integer.parseInt(get("level"));
        }

        @Override
        public void setLevel(int level) {
            set("level", level);
        }

        @Override
        public int getMaximumLevel() {
            return 15;
        }
    }
}
