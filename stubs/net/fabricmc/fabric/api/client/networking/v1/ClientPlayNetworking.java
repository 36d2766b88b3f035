// Stand-in for Fabric API's ClientPlayNetworking: the client's payload receivers, and (host side) the player
// the client is connected as.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_3222;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();
    private static class_3222 connectedAs;

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(id, handler) == null;
    }

    /** Host side: the client joins as this player. */
    public static void connectAs(class_3222 player) {
        connectedAs = player;
    }

    public static boolean canReceive(class_3222 player, class_8710.class_9154<?> id) {
        return player == connectedAs && RECEIVERS.containsKey(id);
    }

    @SuppressWarnings("unchecked")
    public static void deliver(class_3222 player, class_8710 payload) {
        if (!canReceive(player, payload.method_56479())) return;
        ((PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479())).receive(payload, () -> connectedAs);
    }

    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_3222 player();
    }
}
