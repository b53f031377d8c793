/*
 * Binds, once at construction, the server internals that the UI layer needs, and exposes them as
 * typed helpers. These helpers reach a player's connection and build, recognise and rewrite
 * network packets. The constructor resolves classes, fields, method handles and static constants
 * by name. A required member that is missing makes construction fail; a few optional ones fall
 * back to alternatives or are left null, and their helpers then answer false or null. After
 * construction no field changes except the memoised map item stacks in a ConcurrentHashMap.
 * Packets go out either through the player's packet listener (send) or straight onto the Netty
 * channel from its event loop (writeNow), and reflective failures surface as unchecked exceptions
 * through rethrow.
 */
package ai.resourcepack.ui.framework.net;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.bukkit.Server;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

import static java.lang.invoke.MethodType.methodType;

/**
 * Every Mojang-mapped class, field and method we need, bound once when the plugin starts.
 */
public final class Nms {

    /**
     * Lookup of this class, used throughout to turn reflected members into method handles and
     * passed to Reflect.constructor.
     */
    private static final MethodHandles.Lookup LOOKUP = MethodHandles.lookup();

    // Entity
    private final MethodHandle craftHandle;
    /**
     * Field on the server-side player holding its packet listener; a null value read through it
     * means the player has no connection, and send, channel and writeNow then report the
     * connection as gone.
     */
    private final Field connectionField;
    /**
     * Field on the common packet listener holding its network connection, the middle step between
     * connectionField and channelField.
     */
    private final Field networkField;
    /**
     * Field on that connection holding the Netty Channel, reached by following the player handle,
     * connectionField, networkField and then this field.
     */
    private final Field channelField;
    /**
     * The one-argument send on the listener, used by send(Player, Object) to queue a packet
     * through the listener rather than writing to the channel directly.
     */
    private final MethodHandle send;
    private final MethodHandle sendListening;
    /**
     * isAcceptingMessages, bound on the game listener class, so invoking it with a listener of
     * another type fails with a cast error that writeNow turns into a false outcome.
     */
    private final MethodHandle accepting;
    /**
     * The object returned by the server's getServer(), cast to Executor once in the constructor.
     */
    private final Executor serverThread;

    // Map packets
    private final MethodHandle newMapId;
    private final MethodHandle newMapPatch;
    /**
     * Map data packet constructor taking a MapId, a byte, a boolean and two Optionals; mapPatch
     * fills only the second Optional.
     */
    private final MethodHandle newMapPacket;

    // Driving
    private final MethodHandle newCameraPacket;

    // Poses ——————————————————————————————————————————————————————————————————————
    private final MethodHandle newPingPacket;
    private final Class<?> pongClass;
    private final MethodHandle pongId;

    /**
     * Static handle from a packed colour id to an int colour, used by mapColor.
     */
    private final MethodHandle mapColor;

    // Containers
    final String packetHandlerName;
    /**
     * The container fields are package-private so code in the same package can read them; this
     * class only binds them.
     */
    final Class<?> contentPacket;
    final Field contentContainer;
    final Field contentState;
    final Field contentItems;
    final Field contentCarried;
    final MethodHandle newContentPacket;
    final Class<?> slotPacket;
    final Field slotContainer;
    final Field slotState;
    final Field slotSlot;
    final MethodHandle newSlotPacket;
    final Class<?> inventoryPacket;
    final Field inventorySlot;
    final MethodHandle newInventoryPacket;
    final Object emptyItem;
    final Field containerMenu;
    final Field menuContainerId;
    final Field menuSlots;

    /** The Hud plane's packets. */
    final HudPackets hud;

    // Movement
    private final Class<?> movePacket;
    /**
     * moveYRot and moveXRot are read only after moveHasRot reports true.
     */
    private final Field moveYRot;
    private final Field moveXRot;
    private final Field moveHasRot;
    private final Class<?> acceptTeleportPacket;
    private final MethodHandle newTeleport;
    private final MethodHandle newPositionMoveRotation;
    private final MethodHandle newVec3;

    // Driving
    private final MethodHandle newPlayerRotation;
    /** Which entity an outgoing move is about. */
    private final Class<?> moveEntityPacket;
    /**
     * Read directly as a field, whereas the position-sync and teleport packets expose their ids
     * through accessor handles.
     */
    private final Field moveEntityId;
    private final Class<?> positionSyncPacket;
    private final Class<?> teleportPacket;
    private final MethodHandle positionSyncId;
    private final MethodHandle teleportId;

    // Selection
    private final List<Class<?>> clickPackets;
    private final Class<?> interactPacket;
    private final MethodHandle interactEntity;
    private final MethodHandle interactHand;
    /**
     * MAIN_HAND constant; usedEntity compares the packet's hand to it with ==, which is sound
     * because enum constants are singletons.
     */
    private final Object mainHand;

    // Drops and ticks
    private final Class<?> actionPacket;
    /**
     * actionPacket and actionOfPacket are null, and dropActions is empty, when the action packet
     * or its enum cannot be bound; isDrop then answers false.
     */
    private final MethodHandle actionOfPacket;
    private final Set<Object> dropActions;
    private final Class<?> tickEndPacket;

    // Resource-pack pushes
    private final Class<?> pushPacket;
    /**
     * All three push handles are null when the push packet class cannot be bound; packPush checks
     * pushPacket before using them.
     */
    private final MethodHandle pushId;
    private final MethodHandle pushUrl;
    private final MethodHandle pushHash;

    // Abilities
    private final Class<?> abilitiesPacket;
    private final MethodHandle abilitiesInvulnerable;
    private final MethodHandle abilitiesInstabuild;
    private final MethodHandle newAbilitiesPacket;
    private final MethodHandle newAbilities;
    private final Field abilityFlying;
    private final Field abilityMayfly;
    private final Field abilityInvulnerable;
    private final Field abilityInstabuild;
    private final MethodHandle setFlyingSpeed;
    private final MethodHandle setWalkingSpeed;
    private final MethodHandle abilitiesWalking;

    // Attributes
    private final Class<?> attributesPacket;
    private final MethodHandle attributesEntity;
    private final MethodHandle attributesValues;
    private final MethodHandle newAttributesPacket;
    /**
     * A second constructor of the same packet whose parameter is Collection rather than List; the
     * handle's parameter type picks that overload, which resendMovement feeds live attribute
     * instances.
     */
    private final MethodHandle newAttributesOf;
    private final MethodHandle newSnapshot;
    private final MethodHandle snapshotAttribute;
    private final Object movementSpeed;
    private final MethodHandle getAbilities;
    private final MethodHandle getAttributes;
    private final MethodHandle getAttributeInstance;
    private final MethodHandle playerTeleport;
    /**
     * X_ROT and Y_ROT marked relative; combined with the zero yaw and pitch that teleport and
     * teleportKeepingRotation build, the rotation is offset by nothing and so kept.
     */
    private final Set<?> keepRotation;

    // Particles
    private final Class<?> particlesPacket;
    private final Class<?> entityEventPacket;
    private final MethodHandle entityEventId;
    private final Class<?> levelEventPacket;
    private final MethodHandle levelEventType;

    // Bundles
    private final Class<?> bundlePacket;
    private final MethodHandle newBundle;
    private final MethodHandle subPackets;

    // Seeing
    private final Class<?> addEntityPacket;
    private final MethodHandle addEntityId;
    private final Class<?> dataPacket;
    private final MethodHandle dataPacketId;
    private final MethodHandle dataPacketItems;
    private final MethodHandle newDataPacket;
    private final MethodHandle dataValueId;
    private final MethodHandle dataValue;

    // Spawning
    private final Object frameItem;
    /**
     * The frame item accessor's numeric id, read once so pointFrame can spot that data value by
     * comparing ints.
     */
    private final int frameItemId;
    private final MethodHandle newItemStack;
    private final Object filledMap;
    private final Object mapIdComponent;
    private final MethodHandle setComponent;
    private final MethodHandle newAddEntity;
    private final Object glowFrameType;
    private final Object noMovement;
    private final Object sharedFlags;
    private final Object silent;
    private final Object textOpacity;
    private final MethodHandle newRemoveEntities;
    private final MethodHandle nextEntityId;
    /**
     * Tells nextEntityId(World) whether the bound allocator takes the world argument or none.
     */
    private final boolean nextEntityIdTakesWorld;

    /** Map item stacks, memoised per map id. */
    private final Map<Integer, Object> mapItems = new ConcurrentHashMap<>();

    /**
     * Resolves everything eagerly, so any required member that is missing throws here and no
     * instance exists. The optional paths are the entity-type holder class, the entity id
     * allocator, the click packets, the interact accessors, the drop actions and the resource-pack
     * push packet.
     */
    public Nms(Server server) throws ReflectiveOperationException {
        String craft = server.getClass().getPackageName();   // org.bukkit.craftbukkit.v1_x_Rx

        craftHandle = LOOKUP.unreflect(Reflect.method(
                Class.forName(craft + ".entity.CraftEntity"), "getHandle"));

        Class<?> serverPlayer = Reflect.cls("net.minecraft.server.level.ServerPlayer");
        connectionField = Reflect.field(serverPlayer, "connection");
        Class<?> common = Reflect.cls("net.minecraft.server.network.ServerCommonPacketListenerImpl");
        networkField = Reflect.field(common, "connection");
        channelField = Reflect.field(Reflect.cls("net.minecraft.network.Connection"), "channel");
        Class<?> packet = Reflect.cls("net.minecraft.network.protocol.Packet");
        send = LOOKUP.unreflect(Reflect.method(common, "send", packet));
        sendListening = LOOKUP.unreflect(
                Reflect.method(common, "send", packet, ChannelFutureListener.class));
        accepting = LOOKUP.unreflect(
                Reflect.method(Reflect.cls("net.minecraft.server.network.ServerGamePacketListenerImpl"),
                        "isAcceptingMessages"));
        // getServer is invoked reflectively on the server object and its result cast to Executor;
        // a result that is not an Executor fails construction with ClassCastException.
        serverThread = (Executor) Reflect.method(server.getClass(), "getServer").invoke(server);

        Class<?> mapId = Reflect.cls("net.minecraft.world.level.saveddata.maps.MapId");
        Class<?> patch = Reflect.cls(
                "net.minecraft.world.level.saveddata.maps.MapItemSavedData$MapPatch");
        newMapId = Reflect.constructor(LOOKUP, mapId, methodType(void.class, int.class));
        newMapPatch = Reflect.constructor(LOOKUP, patch,
                methodType(void.class, int.class, int.class, int.class, int.class, byte[].class));
        // Parameter types must match the constructor exactly, since Reflect.constructor receives a
        // methodType; a mismatch makes construction fail.
        newMapPacket = Reflect.constructor(LOOKUP,
                Reflect.cls("net.minecraft.network.protocol.game.ClientboundMapItemDataPacket"),
                methodType(void.class, mapId, byte.class, boolean.class,
                        Optional.class, Optional.class));

        Class<?> nmsEntity = Reflect.cls("net.minecraft.world.entity.Entity");

        newCameraPacket = Reflect.constructor(LOOKUP,
                Reflect.cls("net.minecraft.network.protocol.game.ClientboundSetCameraPacket"),
                methodType(void.class, nmsEntity));

        // A ping whose pong comes straight back through the pipeline.
        newPingPacket = Reflect.constructor(LOOKUP,
                Reflect.cls("net.minecraft.network.protocol.common.ClientboundPingPacket"),
                methodType(void.class, int.class));
        pongClass = Reflect.cls(
                "net.minecraft.network.protocol.common.ServerboundPongPacket");
        // getId is found on the pong class itself; pongId narrows any message to that class with
        // isInstance before invoking this handle.
        pongId = LOOKUP.unreflect(Reflect.method(pongClass, "getId"));

        mapColor = LOOKUP.unreflect(Reflect.method(
                Reflect.cls("net.minecraft.world.level.material.MapColor"),
                "getColorFromPackedId", int.class));

        // The container plane's packets.
        packetHandlerName = "packet_handler";

        Class<?> item = Reflect.cls("net.minecraft.world.item.ItemStack");
        // ItemStack.EMPTY is read once as a static field, which is why get is given a null
        // instance.
        emptyItem = Reflect.field(item, "EMPTY").get(null);

        contentPacket = Reflect.cls(
                "net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket");
        contentContainer = open(contentPacket, "containerId");
        contentState = open(contentPacket, "stateId");
        contentItems = open(contentPacket, "items");
        contentCarried = open(contentPacket, "carriedItem");
        // The content packet constructor takes container id, state id, the item list and the
        // carried item, in that order.
        newContentPacket =
                Reflect.constructor(LOOKUP, contentPacket, methodType(void.class, int.class, int.class, List.class, item));

        slotPacket = Reflect.cls(
                "net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket");
        slotContainer = open(slotPacket, "containerId");
        slotState = open(slotPacket, "stateId");
        slotSlot = open(slotPacket, "slot");
        newSlotPacket = Reflect.constructor(LOOKUP, slotPacket,
                methodType(void.class, int.class, int.class, int.class, item));

        inventoryPacket = Reflect.cls(
                "net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket");
        inventorySlot = open(inventoryPacket, "slot");
        newInventoryPacket =
                Reflect.constructor(LOOKUP, inventoryPacket, methodType(void.class, int.class, item));

        containerMenu = Reflect.field(
                Reflect.cls("net.minecraft.world.entity.player.Player"), "containerMenu");
        Class<?> menu = Reflect.cls("net.minecraft.world.inventory.AbstractContainerMenu");
        menuContainerId = Reflect.field(menu, "containerId");
        menuSlots = Reflect.field(menu, "slots");

        String game = "net.minecraft.network.protocol.game.";
        movePacket = Reflect.cls(game + "ServerboundMovePlayerPacket");
        moveYRot = open(movePacket, "yRot");
        moveXRot = open(movePacket, "xRot");
        moveHasRot = open(movePacket, "hasRot");
        acceptTeleportPacket = Reflect.cls(game + "ServerboundAcceptTeleportationPacket");

        Class<?> vec3 = Reflect.cls("net.minecraft.world.phys.Vec3");
        Class<?> pmr = Reflect.cls("net.minecraft.world.entity.PositionMoveRotation");
        newVec3 = Reflect.constructor(LOOKUP, vec3,
                methodType(void.class, double.class, double.class, double.class));
        newPositionMoveRotation = Reflect.constructor(LOOKUP, pmr,
                methodType(void.class, vec3, vec3, float.class, float.class));

        teleportPacket = Reflect.cls(game + "ClientboundTeleportEntityPacket");
        newTeleport = Reflect.constructor(LOOKUP, teleportPacket,
                methodType(void.class, int.class, pmr, Set.class, boolean.class));
        teleportId = LOOKUP.unreflect(Reflect.method(teleportPacket, "id"));

        positionSyncPacket = Reflect.cls(game + "ClientboundEntityPositionSyncPacket");
        positionSyncId = LOOKUP.unreflect(Reflect.method(positionSyncPacket, "id"));

        moveEntityPacket = Reflect.cls(game + "ClientboundMoveEntityPacket");
        moveEntityId = open(moveEntityPacket, "entityId");
        newPlayerRotation =
                Reflect.constructor(LOOKUP, Reflect.cls(game + "ClientboundPlayerRotationPacket"),
                        methodType(void.class, float.class, boolean.class, float.class, boolean.class));

        bundlePacket = Reflect.cls(game + "ClientboundBundlePacket");
        newBundle = Reflect.constructor(LOOKUP, bundlePacket, methodType(void.class, Iterable.class));
        subPackets = LOOKUP.unreflect(
                Reflect.method(Reflect.cls("net.minecraft.network.protocol.BundlePacket"), "subPackets"));

        addEntityPacket = Reflect.cls(game + "ClientboundAddEntityPacket");
        addEntityId = LOOKUP.unreflect(Reflect.method(addEntityPacket, "getId"));
        dataPacket = Reflect.cls(game + "ClientboundSetEntityDataPacket");
        dataPacketId = LOOKUP.unreflect(Reflect.method(dataPacket, "id"));
        dataPacketItems = LOOKUP.unreflect(Reflect.method(dataPacket, "packedItems"));
        newDataPacket = Reflect.constructor(LOOKUP, dataPacket, methodType(void.class, int.class, List.class));

        Class<?> value = Reflect.cls("net.minecraft.network.syncher.SynchedEntityData$DataValue");
        Class<?> accessor = Reflect.cls("net.minecraft.network.syncher.EntityDataAccessor");
        dataValueId = LOOKUP.unreflect(Reflect.method(value, "id"));
        dataValue = LOOKUP.unreflect(Reflect.method(value, "create", accessor, Object.class));
        frameItem = open(Reflect.cls("net.minecraft.world.entity.decoration.ItemFrame"), "DATA_ITEM").get(null);
        // The accessor's id method is invoked plainly here because construction is the only place
        // it is needed.
        frameItemId = (int) Reflect.method(accessor, "id").invoke(frameItem);

        Class<?> componentType = Reflect.cls("net.minecraft.core.component.DataComponentType");
        newItemStack = Reflect.constructor(LOOKUP, item, methodType(void.class, Reflect.cls("net.minecraft.world.level.ItemLike")));
        filledMap = Reflect.field(Reflect.cls("net.minecraft.world.item.Items"), "FILLED_MAP").get(null);
        mapIdComponent = Reflect.field(
                Reflect.cls("net.minecraft.core.component.DataComponents"), "MAP_ID").get(null);
        setComponent = LOOKUP.unreflect(
                Reflect.method(item, "set", componentType, Object.class));

        // The entity-type constants live in EntityTypes where that class exists, else on EntityType.
        Class<?> entityType = Reflect.cls("net.minecraft.world.entity.EntityType");
        Class<?> types;
        try {
            // Only ClassNotFoundException selects the fallback to EntityType; a missing
            // GLOW_ITEM_FRAME field on whichever class is chosen still fails construction.
            types = Reflect.cls("net.minecraft.world.entity.EntityTypes");
        } catch (ClassNotFoundException absent) {
            types = entityType;
        }

        glowFrameType = Reflect.field(types, "GLOW_ITEM_FRAME").get(null);
        newAddEntity = Reflect.constructor(LOOKUP, addEntityPacket,
                methodType(void.class, int.class, UUID.class,
                        double.class, double.class, double.class,
                        float.class, float.class,
                        entityType, int.class, vec3, double.class));
        // Vec3.ZERO is passed as the spawned frame's velocity in frameAppears.
        noMovement = Reflect.field(vec3, "ZERO").get(null);

        // Metadata keys for spawned frames and text displays.
        sharedFlags = open(nmsEntity, "DATA_SHARED_FLAGS_ID").get(null);
        silent = open(nmsEntity, "DATA_SILENT").get(null);
        textOpacity =
                open(Reflect.cls("net.minecraft.world.entity.Display$TextDisplay"), "DATA_TEXT_OPACITY_ID").get(null);
        newRemoveEntities = Reflect.constructor(LOOKUP,
                Reflect.cls(game + "ClientboundRemoveEntitiesPacket"),
                methodType(void.class, int[].class)).asFixedArity();
        Object unsafe = server.getUnsafe();
        MethodHandle nextEntityId;
        boolean nextEntityIdTakesWorld;
        // Four allocators are tried in turn: the Bukkit helper taking a World, the helper taking
        // none, the world's own getNextEntityId, then the global entity counter. Only
        // NoSuchMethodException moves to the next option; any other reflective failure aborts
        // construction.
        try {
            MethodHandle bukkitApi = LOOKUP.unreflect(
                    Reflect.method(unsafe.getClass(), "nextEntityId", org.bukkit.World.class));
            // bindTo fixes the receiver, so the stored handle takes only the world argument, or no
            // argument on the next path.
            nextEntityId = bukkitApi.bindTo(unsafe);
            nextEntityIdTakesWorld = true;
        } catch (NoSuchMethodException missing) {
            try {
                MethodHandle bukkitApi = LOOKUP.unreflect(
                        Reflect.method(unsafe.getClass(), "nextEntityId"));
                nextEntityId = bukkitApi.bindTo(unsafe);
                nextEntityIdTakesWorld = false;
            } catch (NoSuchMethodException missingEveryRelease) {
                try {
                    // Without Bukkit's helper, use the world's own id allocation.
                    MethodHandle craftWorldHandle = LOOKUP.unreflect(
                            Reflect.method(Class.forName(craft + ".CraftWorld"), "getHandle"));
                    Class<?> level = Reflect.cls("net.minecraft.world.level.Level");
                    MethodHandle levelNextEntityId = LOOKUP.unreflect(
                            Reflect.method(level, "getNextEntityId"));
                    // filterReturnValue chains CraftWorld.getHandle into Level.getNextEntityId, so
                    // the combined handle maps a World to an int. The asType calls erase the level
                    // type to Object so the two handles' types line up.
                    nextEntityId = MethodHandles.filterReturnValue(
                            craftWorldHandle.asType(methodType(Object.class, org.bukkit.World.class)),
                            levelNextEntityId.asType(methodType(int.class, Object.class)));
                    nextEntityIdTakesWorld = true;
                } catch (NoSuchMethodException older) {
                    // Last resort: the entity class's global counter.
                    AtomicInteger counter = (AtomicInteger) Reflect.field(nmsEntity, "ENTITY_COUNTER").get(null);
                    // incrementAndGet bound to the counter yields a no-argument handle returning
                    // the next value, for example 101 when the counter stood at 100.
                    nextEntityId = LOOKUP.findVirtual(AtomicInteger.class, "incrementAndGet",
                            methodType(int.class)).bindTo(counter);
                    nextEntityIdTakesWorld = false;
                }
            }
        }
        this.nextEntityId = nextEntityId;
        this.nextEntityIdTakesWorld = nextEntityIdTakesWorld;

        List<Class<?>> clicks = new ArrayList<>();
        for (String name : List.of("ServerboundSwingPacket", "ServerboundAttackPacket",
                "ServerboundInteractPacket", "ServerboundUseItemOnPacket",
                "ServerboundUseItemPacket", "ServerboundSetCarriedItemPacket")) {
            try {
                clicks.add(Reflect.cls(game + name));
            } catch (ClassNotFoundException absent) {
                // Not in this version; the rest still count.
            }
        }
        // List.copyOf fixes the list, so the set of click classes cannot change after
        // construction.
        this.clickPackets = List.copyOf(clicks);

        // How a right click in the world says where, really.
        Class<?> interactPacket = Reflect.cls(game + "ServerboundInteractPacket");
        this.interactPacket = interactPacket;
        Class<?> handClass = Reflect.cls("net.minecraft.world.InteractionHand");
        MethodHandle interactEntity;
        MethodHandle interactHand;
        try {
            // Both accessors must exist for this path; if either lookup throws
            // NoSuchMethodException, both handles are taken from the fallback instead.
            interactEntity = LOOKUP.unreflect(Reflect.method(interactPacket, "entityId"));
            interactHand = LOOKUP.unreflect(Reflect.method(interactPacket, "hand"));
        } catch (NoSuchMethodException readByField) {
            // Without accessors: read the entity id field, and learn the hand by dispatching the
            // packet to a handler that records it.
            interactEntity = LOOKUP.unreflectGetter(Reflect.field(interactPacket, "entityId"));
            interactHand = handByDispatch(interactPacket, handClass);
        }
        this.interactEntity = interactEntity;
        this.interactHand = interactHand;
        this.mainHand = enumConstant(handClass, "MAIN_HAND");

        // Drop actions, where the packet and its actions exist.
        Class<?> action = null;
        MethodHandle actionOf = null;
        Set<Object> drops = Set.of();
        try {
            // Any reflective failure in these four steps leaves the packet class null and the drop
            // set empty, even if earlier steps succeeded.
            action = Reflect.cls(game + "ServerboundPlayerActionPacket");
            actionOf = LOOKUP.unreflect(Reflect.method(action, "getAction"));
            Class<?> actions = Reflect.cls(game + "ServerboundPlayerActionPacket$Action");
            drops = Set.of(enumConstant(actions, "DROP_ITEM"), enumConstant(actions, "DROP_ALL_ITEMS"));
        } catch (ReflectiveOperationException absent) {
            action = null;
        }
        this.actionPacket = action;
        this.actionOfPacket = actionOf;
        this.dropActions = drops;

        // The client's end-of-tick heartbeat.
        this.tickEndPacket = Reflect.cls(game + "ServerboundClientTickEndPacket");

        Class<?> pushPacket = null;
        MethodHandle pushId = null;
        MethodHandle pushUrl = null;
        MethodHandle pushHash = null;
        try {
            pushPacket = Reflect.cls(
                    "net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket");
            // If any of the three accessors is missing, pushPacket is reset to null, so packPush
            // answers null for every message.
            pushId = LOOKUP.unreflect(Reflect.method(pushPacket, "id"));
            pushUrl = LOOKUP.unreflect(Reflect.method(pushPacket, "url"));
            pushHash = LOOKUP.unreflect(Reflect.method(pushPacket, "hash"));
        } catch (ReflectiveOperationException absent) {
            pushPacket = null;
        }
        this.pushPacket = pushPacket;
        this.pushId = pushId;
        this.pushUrl = pushUrl;
        this.pushHash = pushHash;

        Class<?> abilitiesPacket = Reflect.cls(game + "ClientboundPlayerAbilitiesPacket");
        this.abilitiesPacket = abilitiesPacket;
        this.abilitiesInvulnerable = LOOKUP.unreflect(Reflect.method(abilitiesPacket, "isInvulnerable"));
        this.abilitiesInstabuild = LOOKUP.unreflect(Reflect.method(abilitiesPacket, "canInstabuild"));

        Class<?> abilities = Reflect.cls("net.minecraft.world.entity.player.Abilities");
        this.newAbilitiesPacket =
                Reflect.constructor(LOOKUP, abilitiesPacket, methodType(void.class, abilities));
        this.newAbilities = Reflect.constructor(LOOKUP, abilities, methodType(void.class));
        this.abilityFlying = Reflect.field(abilities, "flying");
        this.abilityMayfly = Reflect.field(abilities, "mayfly");
        this.abilityInvulnerable = Reflect.field(abilities, "invulnerable");
        this.abilityInstabuild = Reflect.field(abilities, "instabuild");
        this.setFlyingSpeed = LOOKUP.unreflect(Reflect.method(abilities, "setFlyingSpeed", float.class));
        this.setWalkingSpeed = LOOKUP.unreflect(Reflect.method(abilities, "setWalkingSpeed", float.class));
        this.abilitiesWalking = LOOKUP.unreflect(Reflect.method(abilitiesPacket, "getWalkingSpeed"));

        Class<?> attributesPacket = Reflect.cls(game + "ClientboundUpdateAttributesPacket");
        this.attributesPacket = attributesPacket;
        this.attributesEntity = LOOKUP.unreflect(Reflect.method(attributesPacket, "getEntityId"));
        this.attributesValues = LOOKUP.unreflect(Reflect.method(attributesPacket, "getValues"));

        Class<?> snapshot = Reflect.cls(
                game + "ClientboundUpdateAttributesPacket$AttributeSnapshot");
        Class<?> holder = Reflect.cls("net.minecraft.core.Holder");
        // The List-typed constructor receives snapshots; heldAttributes uses it to rebuild a
        // packet with one snapshot replaced.
        this.newAttributesPacket = Reflect.constructor(LOOKUP, attributesPacket,
                methodType(void.class, int.class, List.class));
        this.newAttributesOf = Reflect.constructor(LOOKUP, attributesPacket,
                methodType(void.class, int.class, Collection.class));
        this.newSnapshot = Reflect.constructor(LOOKUP, snapshot,
                methodType(void.class, holder, double.class, Collection.class));
        this.snapshotAttribute = LOOKUP.unreflect(Reflect.method(snapshot, "attribute"));
        this.movementSpeed = Reflect.field(
                Reflect.cls("net.minecraft.world.entity.ai.attributes.Attributes"),
                "MOVEMENT_SPEED").get(null);
        this.getAbilities = LOOKUP.unreflect(
                Reflect.method(Reflect.cls("net.minecraft.world.entity.player.Player"), "getAbilities"));
        this.getAttributes = LOOKUP.unreflect(
                Reflect.method(Reflect.cls("net.minecraft.world.entity.LivingEntity"), "getAttributes"));
        this.getAttributeInstance = LOOKUP.unreflect(Reflect.method(
                Reflect.cls("net.minecraft.world.entity.ai.attributes.AttributeMap"),
                "getInstance", holder));

        // Absolute teleport, keeping the player's rotation.
        Class<?> relative = Reflect.cls("net.minecraft.world.entity.Relative");
        // The listener's own teleport, given a PositionMoveRotation and the relative-flag set,
        // used by teleportKeepingRotation.
        this.playerTeleport = LOOKUP.unreflect(Reflect.method(
                Reflect.cls("net.minecraft.server.network.ServerGamePacketListenerImpl"),
                "teleport", pmr, Set.class));
        this.keepRotation = Set.of(enumConstant(relative, "X_ROT"), enumConstant(relative, "Y_ROT"));

        this.particlesPacket = Reflect.cls(game + "ClientboundLevelParticlesPacket");
        this.entityEventPacket = Reflect.cls(game + "ClientboundEntityEventPacket");
        this.entityEventId = LOOKUP.unreflect(Reflect.method(entityEventPacket, "getEventId"));
        this.levelEventPacket = Reflect.cls(game + "ClientboundLevelEventPacket");
        this.levelEventType = LOOKUP.unreflect(Reflect.method(levelEventPacket, "getType"));

        hud = new HudPackets();
    }

    /**
     * A handle reading an interact packet's hand, found by dispatching the packet to a handler that
     * records the hand it is given.
     */
    private static MethodHandle handByDispatch(Class<?> packet, Class<?> hand) throws ReflectiveOperationException {
        Class<?> handler = Reflect.cls(
                "net.minecraft.network.protocol.game.ServerboundInteractPacket$Handler");
        MethodHandle dispatch = LOOKUP.unreflect(Reflect.method(packet, "dispatch", handler));
        // seen is a one-slot array so the proxy's lambda can record the hand into it from inside.
        java.util.function.Function<Object, Object> handOf = p -> {
            Object[] seen = new Object[1];
            Object proxy = java.lang.reflect.Proxy.newProxyInstance(handler.getClassLoader(),
                    new Class<?>[]{handler}, (h, m, args) -> {
                        // Any handler method whose first argument is an instance of the hand class
                        // records it; a later such call overwrites an earlier one.
                        if (args != null && args.length > 0 && hand.isInstance(args[0])) seen[0] = args[0];
                        return null;   // every other path: ignore
                    });
            try {
                dispatch.invoke(p, proxy);
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
            return seen[0];
        };
        // apply on the bound Function gives the handle its (Object)Object shape, matching the
        // accessor handle it stands in for.
        return LOOKUP.findVirtual(java.util.function.Function.class, "apply",
                methodType(Object.class, Object.class)).bindTo(handOf);
    }

    /**
     * A field, through {@link Reflect} when names are translated; otherwise the declared field,
     * made accessible.
     */
    private static Field open(Class<?> type, String name) throws NoSuchFieldException {
        if (Names.translated()) return Reflect.field(type, name);
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object enumConstant(Class<?> holder, String name)
            throws NoSuchFieldException, IllegalAccessException {
        // Reads a static enum constant by name; a null instance is passed because the field is
        // static.
        return Reflect.field(holder, name).get(null);
    }

    // Entity —————————————————————————————————————————————————————————————————————

    public Object handle(Entity entity) {
        // Unwraps a Bukkit entity to the server's own entity object, which every other helper here
        // works on.
        try {
            return craftHandle.invoke(entity);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Returns null when the player handle holds no listener; callers treat that as a closed
     * connection.
     */
    private Object listener(Player player) throws IllegalAccessException {
        return connectionField.get(handle(player));
    }

    public Channel channel(Player player) {
        try {
            Object listener = listener(player);
            // Follows listener, then its connection, then the Netty channel; a missing listener
            // yields null rather than an exception.
            return listener == null ? null : (Channel) channelField.get(networkField.get(listener));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Queue a packet for the player's client. Returns false if their connection is already gone. */
    public boolean send(Player player, Object packet) {
        // Returns true once the listener has been handed the packet; that says nothing about
        // whether the write itself later succeeds.
        try {
            Object listener = listener(player);
            if (listener == null) return false;
            send.invoke(listener, packet);
            return true;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** As {@link #send}, but {@code done} hears the packet's own fate. */
    public boolean send(Player player, Object packet, ChannelFutureListener done) {
        // Like the one-argument send, but the listener is passed through so done is told of the
        // write's success or failure.
        try {
            Object listener = listener(player);
            if (listener == null) return false;
            sendListening.invoke(listener, packet, done);
            return true;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Write packets and wait for their fate — all of them, because {@code done} fires once, on the
     * last of them going.
     *
     * <p>Empty batches return true without ever touching the connection.
     */
    public boolean writeNow(Player player, List<?> packets, java.util.function.Consumer<Boolean> done) {
        if (packets.isEmpty()) return true;
        return writeNow(player, channel -> {
            // Each packet is written without a flush; the returned future is the last write's,
            // which the other writeNow waits on.
            ChannelFuture last = null;
            for (Object p : packets) last = channel.write(p);
            return last;
        }, done);
    }

    /**
     * Write packets straight onto the channel from its own event loop, flushed once, and report
     * whether the last of them went out. Nothing is written once the listener no longer accepts
     * messages.
     *
     * @return false if the connection is down or its loop refuses the task; otherwise {@code done}
     *         hears the outcome.
     */
    public boolean writeNow(Player player, Function<Channel, ChannelFuture> writer,
                            java.util.function.Consumer<Boolean> done) {
        Channel channel;
        Object listener;
        try {
            listener = listener(player);
            if (listener == null) return false;
            channel = (Channel) channelField.get(networkField.get(listener));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // This check runs on the calling thread; the state may change before the task runs, hence
        // the second check inside it.
        if (channel == null || !channel.isActive()) return false;
        try {
            channel.eventLoop().execute(() -> {
                ChannelFuture last;
                try {
                    // Re-checked on the event loop: a channel that closed, or a listener that
                    // stopped accepting, after scheduling reports false without writing.
                    if (!channel.isActive() || !accepting(listener)) {
                        done.accept(false);
                        return;
                    }
                    last = writer.apply(channel);
                    // One flush after all writes sends the whole batch together.
                    channel.flush();
                } catch (RuntimeException refused) {
                    done.accept(false);
                    return;
                }
                // A writer that returns null wrote nothing to wait on, so done hears true straight
                // away; otherwise done hears the last future's success.
                if (last == null) done.accept(true);
                else last.addListener(f -> done.accept(f.isSuccess()));
            });
        } catch (java.util.concurrent.RejectedExecutionException gone) {
            return false;   // the channel's loop is shutting down
        }
        // True only means the task was queued; the outcome arrives later through done.
        return true;
    }

    private boolean accepting(Object listener) {
        try {
            // The boolean cast unboxes the handle's result; a failure is rethrown unchecked, which
            // writeNow's task catches.
            return (boolean) accepting.invoke(listener);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** The server's main thread, as an executor. */
    public java.util.concurrent.Executor serverThread() {
        return serverThread;
    }

    // Map packets ————————————————————————————————————————————————————————————————

    /** Build an update for a region of a map. */
    public Object mapPatch(int mapId, int x, int y, int w, int h, byte[] colors) {
        try {
            // The patch holds x, y, width, height and the colour bytes for that rectangle; for
            // example x 0, y 0, w 128, h 128 with 16384 bytes.
            Object patch = newMapPatch.invoke(x, y, w, h, colors);
            // The map id int is wrapped in a MapId first; only the patch Optional is filled, the
            // other is empty.
            return newMapPacket.invoke(newMapId.invoke(mapId), (byte) 0, true,
                    Optional.empty(), Optional.of(patch));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Bundles ————————————————————————————————————————————————————————————————————

    /** Send this, as a bundle, and whatever is inside it is applied as one atomic moment. */
    public Object bundle(List<?> packets) {
        // The list is passed as the constructor's Iterable parameter.
        return make(newBundle, packets);
    }

    /** A data packet setting which map a frame shows. */
    public Object frameShows(int entityId, int mapId) {
        // The data packet holds a single value, the frame item set to the memoised stack for
        // mapId.
        return make(newDataPacket, entityId, List.of(make(dataValue, frameItem, mapItem(mapId))));
    }

    // Selection ——————————————————————————————————————————————————————————————————

    /** The entity a main-hand interact packet targets, or {@code -1} for anything else. */
    public int usedEntity(Object packet) {
        // An exact class comparison, so a subclass of the interact packet yields -1.
        if (packet.getClass() != interactPacket) return -1;
        try {
            // For example, a main-hand interact on entity 42 returns 42; the same packet with the
            // off hand returns -1.
            return interactHand.invoke(packet) == mainHand ? (int) interactEntity.invoke(packet) : -1;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** A fresh, server-unique entity id, from the server's own allocator. */
    public int nextEntityId(org.bukkit.World world) {
        try {
            // The world is passed only to allocators that take one; otherwise it is ignored.
            return nextEntityIdTakesWorld ? (int) nextEntityId.invoke(world)
                    : (int) nextEntityId.invoke();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Seeing —————————————————————————————————————————————————————————————————————

    /**
     * A glow item frame appearing, invisible and silent, on a block face and showing a map.
     *
     * <p>Returns two packets, the spawn and its data. They must be applied together.
     */
    public List<Object> frameAppears(int entityId, UUID uuid,
                                            int x, int y, int z, BlockFace face, int mapId) {
        // The block coordinates become the spawn position as doubles; yaw and pitch are 0, the int
        // after the entity type carries direction3d(face), velocity is zero and the final double
        // is 0.0.
        Object add = make(newAddEntity, entityId, uuid,
                (double) x, (double) y, (double) z, 0f, 0f, glowFrameType,
                direction3d(face), noMovement, 0.0);
        Object data = make(newDataPacket, entityId, List.of(
                make(dataValue, sharedFlags, (byte) 0x20),   // invisible
                make(dataValue, silent, true),
                make(dataValue, frameItem, mapItem(mapId))));
        // List.of gives an unmodifiable list with the spawn first and its data second.
        return List.of(add, data);
    }

    /** The 3D direction id a frame's spawn data takes for the block face it hangs on. */
    private static int direction3d(BlockFace face) {
        // For example NORTH gives 2 and EAST gives 5; any other face, such as NORTH_EAST or SELF,
        // throws.
        return switch (face) {
            case DOWN -> 0;
            case UP -> 1;
            case NORTH -> 2;
            case SOUTH -> 3;
            case WEST -> 4;
            case EAST -> 5;
            default -> throw new IllegalArgumentException("A frame hangs on a block's side, not " + face);
        };
    }

    /** How opaque a text display's text is drawn. */
    public Object textOpacity(int id, int opacity) {
        // opacity is narrowed to a byte, so values above 127 wrap to negatives; 200 becomes -56
        // and 255 becomes -1.
        return make(newDataPacket, id, List.of(make(dataValue, textOpacity, (byte) opacity)));
    }

    /** Remove these entities from the client. */
    public Object removeEntities(int[] ids) {
        try {
            // The array is passed whole as the constructor's single array argument.
            return newRemoveEntities.invoke(ids);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** The item carrying map {@code mapId} — built once per map and reused, see {@link #mapItems}. */
    private Object mapItem(int mapId) {
        // computeIfAbsent builds at most one stack per map id and stores it; a failure while
        // building propagates and leaves no entry, so the next call tries again. The same stack
        // object is placed in every packet for that map.
        return mapItems.computeIfAbsent(mapId, id -> {
            try {
                // The filled-map item stack gets its map id component set to a MapId wrapping the
                // requested id.
                Object stack = newItemStack.invoke(filledMap);
                setComponent.invoke(stack, mapIdComponent, newMapId.invoke((int) id));
                return stack;
            } catch (Throwable t) {
                throw rethrow(t);
            }
        });
    }

    // ── Click points ────────────────────────────────────────────────────────────

    /**
     * A copy of this outbound packet with each frame's item switched to the map
     * {@code mapOf(entityId)} names — or the packet itself when nothing changes.
     *
     * <p>Inside a bundle, only data packets for entities the same bundle adds are rewritten.
     */
    public Object pointFrames(Object msg, java.util.function.IntUnaryOperator mapOf) {
        try {
            // A lone data packet is always a candidate, while inside a bundle the data packet's
            // entity must also be spawned in that bundle.
            if (dataPacket.isInstance(msg)) return pointFrame(msg, mapOf);
            if (!bundlePacket.isInstance(msg)) return msg;
            // The sub-packets are iterated twice, once for added ids and once to rewrite, so the
            // Iterable must support more than one pass.
            Iterable<?> subs = (Iterable<?>) subPackets.invoke(msg);
            Set<Integer> added = new HashSet<>();
            for (Object p : subs) if (addEntityPacket.isInstance(p)) added.add((int) addEntityId.invoke(p));
            // A bundle that adds no entity has no data packet to rewrite, so it is returned as it
            // is.
            if (added.isEmpty()) return msg;   // no entity is spawning here
            List<Object> out = new ArrayList<>();
            boolean changed = false;
            for (Object p : subs) {
                // For example, a bundle holding add 42, data 42 and data 7 rewrites only data 42;
                // data 7 is kept as it is.
                Object q = dataPacket.isInstance(p) && added.contains((int) dataPacketId.invoke(p))
                        ? pointFrame(p, mapOf) : p;
                // Identity comparison suffices because pointFrame returns its input when it
                // changes nothing.
                changed |= q != p;
                out.add(q);
            }
            // A new bundle is built only when some sub-packet was replaced; otherwise the original
            // message is returned.
            return changed ? newBundle.invoke(out) : msg;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private Object pointFrame(Object packet, java.util.function.IntUnaryOperator mapOf)
            throws Throwable {
        int entity = (int) dataPacketId.invoke(packet);
        int map = mapOf.applyAsInt(entity);
        // For example, mapOf(42) returning 5 points entity 42's frame at map 5, while a negative
        // result leaves the packet as it is.
        if (map < 0) return packet;        // no map for this entity
        List<?> items = (List<?>) dataPacketItems.invoke(packet);
        List<Object> out = new ArrayList<>(items.size());
        boolean found = false;
        for (Object v : items) {
            // Only the frame item value is swapped; every other data value keeps its place and
            // order.
            if ((int) dataValueId.invoke(v) == frameItemId) {
                out.add(dataValue.invoke(frameItem, mapItem(map)));
                found = true;
            } else {
                out.add(v);
            }
        }
        // The packet is immutable, so a changed item set is a new packet.
        return found ? newDataPacket.invoke(entity, out) : packet;
    }

    /** Point the player's camera at another entity. */
    public void setCamera(Player player, Entity target) {
        try {
            // send's result is ignored, so a player without a connection gets no camera packet and
            // no error.
            send(player, newCameraPacket.invoke(handle(target)));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Poses ——————————————————————————————————————————————————————————————————————

    /**
     * A ping packet.
     *
     * @param id anything you like; the pong carries it back.
     */
    public Object ping(int id) {
        try {
            // The id is boxed into the handle's int parameter; pongId later reads the same value
            // back from the client's pong.
            return newPingPacket.invoke(id);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** The ping id a pong answers, or {@code null} if it is not one. */
    public Integer pongId(Object msg) {
        // Returns a boxed Integer so null can stand for "not a pong" while 0 and negative ids
        // remain valid answers.
        if (!pongClass.isInstance(msg)) return null;
        try {
            return (int) pongId.invoke(msg);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** {@code [yaw, pitch]} if this is an inbound player rotation. */
    public float[] rotation(Object msg) {
        // Move packets without rotation are skipped through hasRot, so an all-position move never
        // yields a stale yaw and pitch.
        if (movePacket.isInstance(msg) && (boolean) get(moveHasRot, msg))
            return new float[]{(float) get(moveYRot, msg), (float) get(moveXRot, msg)};
        return null;
    }

    /** Whether the client is acknowledging a teleport. */
    public boolean acceptsTeleport(Object msg) {
        return acceptTeleportPacket.isInstance(msg);
    }

    /** The entity an outbound move packet is about, or {@code -1} if it is not one. */
    public int movedEntity(Object msg) {
        try {
            // Each of the three outbound kinds reports its entity id; for example a teleport of
            // entity 12 returns 12, and any other packet -1.
            if (moveEntityPacket.isInstance(msg)) return (int) moveEntityId.get(msg);
            if (positionSyncPacket.isInstance(msg)) return (int) positionSyncId.invoke(msg);
            if (!teleportPacket.isInstance(msg)) return -1;
            return (int) teleportId.invoke(msg);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** An absolute teleport, preserving rotation. */
    public Object teleport(int id, double x, double y, double z) {
        try {
            // The target position is absolute and the delta is zero; yaw and pitch are 0, and
            // keepRotation makes them relative, so the rotation is unchanged.
            Object pmr = newPositionMoveRotation.invoke(
                    newVec3.invoke(x, y, z), newVec3.invoke(0.0, 0.0, 0.0), 0f, 0f);
            return newTeleport.invoke(id, pmr, keepRotation, false);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** Set the pitch absolutely, leaving the yaw as it is. */
    public Object pitch(float pitch) {
        // A relative yaw of 0 leaves the yaw alone, while the pitch is absolute; pitch(30f) sets
        // the pitch to 30 and keeps the yaw.
        return rotate(0f, true, pitch, false);
    }

    /** A rotation packet, relative or absolute; yaw and pitch independently. */
    public Object rotate(float yaw, boolean relativeYaw, float pitch, boolean relativePitch) {
        try {
            return newPlayerRotation.invoke(yaw, relativeYaw, pitch, relativePitch);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // ── Input ───────────────────────────────────────────────────────────────────

    /** Whether this inbound packet is a click of some kind. */
    public boolean isClick(Object msg) {
        // A linear scan over the classes that resolved at construction; anything matching one of
        // them by isInstance counts as a click.
        for (Class<?> c : clickPackets) if (c.isInstance(msg)) return true;
        return false;
    }

    /** Whether this is a drop-item action. */
    public boolean isDrop(Object msg) {
        if (actionPacket == null || !actionPacket.isInstance(msg)) return false;
        try {
            // Any failure reading the action answers false rather than throwing, unlike the other
            // classifiers here.
            return dropActions.contains(actionOfPacket.invoke(msg));
        } catch (Throwable t) {
            return false;
        }
    }

    /** Whether this is the client's end-of-tick packet. */
    public boolean isTickEnd(Object msg) {
        return tickEndPacket.isInstance(msg);
    }

    /** A server asking the client to load a resource pack. */
    public record PackPush(java.util.UUID id, String url, String hash) { }

    /** {@code null} unless this is a resource-pack push. */
    public PackPush packPush(Object msg) {
        // When the push packet could not be bound, every message answers null.
        if (pushPacket == null || !pushPacket.isInstance(msg)) return null;
        try {
            return new PackPush(
                    (java.util.UUID) pushId.invoke(msg),
                    (String) pushUrl.invoke(msg),
                    (String) pushHash.invoke(msg));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Entity event ids treated as particle-only by onlyParticles.
     */
    private static final java.util.Set<Byte> PARTICLE_ENTITY_EVENTS =
            java.util.Set.of((byte) 20, (byte) 46, (byte) 54, (byte) 60, (byte) 67);

    /**
     * Level event types treated as particle-only by onlyParticles.
     */
    private static final java.util.Set<Integer> PARTICLE_LEVEL_EVENTS = java.util.Set.of(
            1504, 2000, 2003, 2004, 2008, 2009, 2010, 2011, 2012, 2013,
            3002, 3004, 3005, 3009, 3011, 3017);

    /**
     * The share of the walking speed that heldAttributes writes as movement speed; a walking speed
     * of 0.1 gives about 0.0818.
     */
    private static final double HELD_SPEED_SHARE = 0.8181818181818181;

    /**
     * Fallback walking speed when an abilities packet carries zero or less.
     */
    static final float DEFAULT_WALKING_SPEED = 0.1f;

    /** Whether this packet does nothing but draw particles. */
    boolean onlyParticles(Object msg) {
        if (particlesPacket.isInstance(msg)) return true;
        try {
            if (entityEventPacket.isInstance(msg)) {
                // The event id is read as a byte and looked up in the boxed-byte set, so for
                // example event 20 counts while 21 does not.
                return PARTICLE_ENTITY_EVENTS.contains((byte) entityEventId.invoke(msg));
            }
            return levelEventPacket.isInstance(msg)
                    && PARTICLE_LEVEL_EVENTS.contains((int) levelEventType.invoke(msg));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // ── Held abilities ──────────────────────────────────────────────────────────

    boolean isAbilities(Object msg) {
        return abilitiesPacket.isInstance(msg);
    }

    /** The walking speed an abilities packet carries, or the default when it carries none. */
    float walkingSpeed(Object abilities) {
        try {
            float speed = (float) abilitiesWalking.invoke(abilities);
            // For example 0.2 is kept, while 0 or any negative value becomes 0.1.
            return speed > 0f ? speed : DEFAULT_WALKING_SPEED;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * A copy of these abilities holding the player in place: flying on, flight off, flying speed
     * zero, walking speed kept.
     */
    Object heldAbilities(Object abilities) {
        try {
            // A fresh Abilities object is filled, so the packet passed in is read but never
            // modified.
            Object a = newAbilities.invoke();
            // Invulnerable and instabuild are copied from the original packet; flying on, mayfly
            // off and a zero flying speed follow.
            abilityInvulnerable.set(a, (boolean) abilitiesInvulnerable.invoke(abilities));
            abilityInstabuild.set(a, (boolean) abilitiesInstabuild.invoke(abilities));
            abilityFlying.set(a, true);
            abilityMayfly.set(a, false);
            setFlyingSpeed.invoke(a, 0f);
            // The walking speed goes through walkingSpeed, so a packet carrying zero still yields
            // 0.1.
            setWalkingSpeed.invoke(a, walkingSpeed(abilities));
            return newAbilitiesPacket.invoke(a);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // ── Held attributes ─────────────────────────────────────────────────────────

    boolean isAttributesOf(Object msg, int entityId) {
        try {
            return attributesPacket.isInstance(msg) && (int) attributesEntity.invoke(msg) == entityId;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** The same attributes with movement speed set to a share of {@code walking}. */
    Object heldAttributes(Object attributes, float walking) {
        try {
            List<Object> out = new ArrayList<>();
            boolean changed = false;
            for (Object snapshot : (List<?>) attributesValues.invoke(attributes)) {
                // The movement speed snapshot is replaced by one whose base is walking times
                // HELD_SPEED_SHARE and that has no modifiers; other snapshots are kept in order.
                if (snapshotAttribute.invoke(snapshot).equals(movementSpeed)) {
                    out.add(newSnapshot.invoke(movementSpeed,
                            walking * HELD_SPEED_SHARE, List.of()));
                    changed = true;
                } else {
                    out.add(snapshot);
                }
            }
            // A packet with no movement speed entry is returned as it is; otherwise a new packet
            // is built for the same entity id.
            return changed
                    ? newAttributesPacket.invoke((int) attributesEntity.invoke(attributes), out)
                    : attributes;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Put the player's abilities and movement speed back as their own, written straight to the
     * connection.
     */
    public void resendMovement(Player player) {
        try {
            Object self = handle(player);
            // Reads the player's live movement speed attribute; when there is none, only the
            // abilities packet is sent.
            Object speed = getAttributeInstance.invoke(getAttributes.invoke(self), movementSpeed);
            List<Object> packets = new ArrayList<>(2);
            if (speed != null) packets.add(newAttributesOf.invoke(
                    player.getEntityId(), List.of(speed)));
            packets.add(newAbilitiesPacket.invoke(getAbilities.invoke(self)));
            // Sent through writeNow with a callback that ignores the outcome; a closed connection
            // sends nothing and reports nothing.
            writeNow(player, packets, ok -> { });
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** Teleport the player to absolute coordinates, keeping their rotation. */
    public void teleportKeepingRotation(Player player, double x, double y, double z) {
        try {
            Object listener = listener(player);
            // A player with no listener has no connection, so the teleport is skipped silently.
            if (listener == null) return;

            Object pmr = newPositionMoveRotation.invoke(
                    newVec3.invoke(x, y, z), newVec3.invoke(0.0, 0.0, 0.0), 0f, 0f);
            // The listener's own teleport is used rather than a bare packet, with the zero
            // rotation made relative by keepRotation.
            playerTeleport.invoke(listener, pmr, keepRotation);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** A packed map colour id to the colour it draws as. */
    public int mapColor(int packedId) {
        try {
            return (int) mapColor.invoke(packedId);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Errors are thrown as they are; runtime exceptions are returned, anything else wrapped.
    static RuntimeException rethrow(Throwable t) {
        // Callers write "throw rethrow(t)" so the compiler sees a throw: runtime exceptions come
        // back unchanged, errors are thrown here, and checked throwables come back wrapped in
        // IllegalStateException.
        if (t instanceof RuntimeException r) return r;
        if (t instanceof Error e) throw e;
        return new IllegalStateException(t);
    }

    static Object get(Field field, Object instance) {
        try {
            // Access failures become IllegalStateException, so callers such as rotation() need no
            // checked handling.
            return field.get(instance);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object make(MethodHandle constructor, Object... args) {
        try {
            // invokeWithArguments spreads the array over the handle's parameters and unboxes
            // values like Integer or Byte to the primitive parameter types.
            return constructor.invokeWithArguments(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
}
