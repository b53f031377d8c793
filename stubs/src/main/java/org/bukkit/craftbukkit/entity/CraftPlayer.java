// Stand-in for CraftBukkit (org.bukkit.craftbukkit): the in-memory server MC GUI runs on off-server.
package org.bukkit.craftbukkit.entity;

import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;

/**
 * An online player: where they stand and look, which slot they hold, what is hidden from them. The
 * connection and the client live in the {@link ServerPlayer} handle.
 */
public class CraftPlayer extends CraftEntity implements Player {

    private static final double EYE_HEIGHT = 1.62;

    private final CraftServer server;
    private final ServerPlayer handle;
    private final String name;
    private volatile Location location;
    private volatile int heldSlot;
    /** The plugins hiding each entity, by the entity's id. */
    private final Map<UUID, Set<Plugin>> hidden = new ConcurrentHashMap<>();

    public CraftPlayer(CraftServer server, ServerPlayer handle, int entityId, UUID id, String name, Location at) {
        super(entityId, id);
        this.server = server;
        this.handle = handle;
        this.name = name;
        this.location = at.clone();
    }

    @Override
    public ServerPlayer getHandle() {
        return handle;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return server.createPlayerProfile(getUniqueId(), name);
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(getUniqueId()) == this;
    }

    @Override
    public boolean isValid() {
        return isOnline();
    }

    @Override
    public boolean isOp() {
        return server.isOp(getUniqueId());
    }

    /** Every permission while op; otherwise those a plugin declares as {@code default: true}. */
    @Override
    public boolean hasPermission(String permission) {
        // Bukkit instead denies an op any permission declared default: false, and it also counts
        // permission attachments.
        return isOp() || server.grantedByDefault(permission);
    }

    /** The message reaches the player's chat: the stand-in prints it. */
    @Override
    public void sendMessage(String message) {
        server.print("[to " + name + "] " + message);
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public Location getLocation(Location loc) {
        if (loc == null) return null;
        Location at = location;
        loc.setWorld(at.getWorld());
        loc.setX(at.getX());
        loc.setY(at.getY());
        loc.setZ(at.getZ());
        loc.setYaw(at.getYaw());
        loc.setPitch(at.getPitch());
        return loc;
    }

    /** Moves the player; only the server thread moves players. */
    public void setLocation(Location at) {
        location = at.clone();
    }

    @Override
    public Location getEyeLocation() {
        Location eye = location.clone();
        // Fixed eye height; CraftBukkit lowers it while the player sneaks.
        eye.setY(eye.getY() + EYE_HEIGHT);
        return eye;
    }

    @Override
    public BoundingBox getBoundingBox() {
        Location at = location;
        // Fixed box; CraftBukkit's box shrinks with pose, as when sneaking or swimming.
        return new BoundingBox(at.getX() - 0.3, at.getY(), at.getZ() - 0.3,
                at.getX() + 0.3, at.getY() + 1.8, at.getZ() + 0.3);
    }

    @Override
    public double getHealth() {
        // This and the next three getters return fixed values, where CraftBukkit reads health,
        // level, game mode and ping from the player.
        return 20.0;
    }

    @Override
    public int getLevel() {
        return 0;
    }

    @Override
    public GameMode getGameMode() {
        return GameMode.SURVIVAL;
    }

    @Override
    public int getPing() {
        return 0;
    }

    @Override
    public Scoreboard getScoreboard() {
        return server.getMainScoreboard();
    }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        RayTraceResult hit = rayTraceBlocks(maxDistance);
        return hit == null ? null : hit.getHitBlock();
    }

    @Override
    public RayTraceResult rayTraceBlocks(double maxDistance) {
        Location eye = getEyeLocation();
        return eye.getWorld().rayTraceBlocks(eye, eye.getDirection(), maxDistance,
                FluidCollisionMode.NEVER, true);
    }

    /** The hotbar slot held, 0 to 8. */
    public int getHeldSlot() {
        return heldSlot;
    }

    public void setHeldSlot(int slot) {
        // No 0 to 8 check and no packet; CraftBukkit's inventory rejects other slots and tells the
        // client of the change.
        heldSlot = slot;
    }

    @Override
    public PlayerInventory getInventory() {
        return new PlayerInventory() {
            @Override
            public int getHeldItemSlot() {
                return heldSlot;
            }

            @Override
            public void setHeldItemSlot(int slot) {
                heldSlot = slot;
            }
        };
    }

    @Override
    public boolean canSee(Entity entity) {
        return !hidden.containsKey(entity.getUniqueId());
    }

    @Override
    public void hideEntity(Plugin plugin, Entity entity) {
        if (entity == this) return;
        // Only records the hider; CraftBukkit also removes the entity from this player's client,
        // and its showEntity sends it back.
        hidden.computeIfAbsent(entity.getUniqueId(), id -> ConcurrentHashMap.newKeySet()).add(plugin);
    }

    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        hidden.computeIfPresent(entity.getUniqueId(), (id, by) -> {
            by.remove(plugin);
            return by.isEmpty() ? null : by;
        });
    }

    @Override
    public void updateInventory() {
        ServerGamePacketListenerImpl connection = handle.connection;
        AbstractContainerMenu menu = handle.containerMenu;
        if (connection != null) {
            // Sends state id 0 and an empty carried item, where CraftBukkit sends the menu's state
            // id and the item on the cursor.
            connection.send(new ClientboundContainerSetContentPacket(menu.containerId, 0, List.copyOf(menu.slots),
                    ItemStack.EMPTY));
        }
    }

    /** The stand-in client plays no sound. */
    @Override
    public void playSound(Entity entity, String sound, SoundCategory category, float volume, float pitch) {
    }

    @Override
    public void addResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force) {
        ServerGamePacketListenerImpl connection = handle.connection;
        if (connection != null) {
            connection.send(new ClientboundResourcePackPushPacket(id, url,
                    hash == null ? "" : HexFormat.of().formatHex(hash), force,
                    Optional.ofNullable(prompt).map(Component::literal)));
        }
    }

    /** A chat message is printed as {@link #sendMessage(String)} prints it; an action bar goes to the client. */
    @Override
    public Player.Spigot spigot() {
        return new Player.Spigot() {
            @Override
            public void sendMessage(ChatMessageType position, BaseComponent component) {
                ServerGamePacketListenerImpl connection = handle.connection;
                if (position != ChatMessageType.ACTION_BAR) CraftPlayer.this.sendMessage(component.toPlainText());
                else if (connection != null)
                    connection.send(new ClientboundSystemChatPacket(Component.literal(component.toPlainText()), true));
            }
        };
    }

    @Override
    public String toString() {
        return "CraftPlayer{name=" + name + "}";
    }
}
