// Stand-in for Minecraft's PacketByteBuf (intermediary class_2540) on a netty ByteBuf.
package net.minecraft;

import io.netty.buffer.ByteBuf;

/**
 * Wraps a ByteBuf rather than extending it, unlike Minecraft's PacketByteBuf.
 */
public class class_2540 {
    private final ByteBuf buf;

    public class_2540(ByteBuf buf) {
        this.buf = buf;
    }

    public boolean readBoolean() { return buf.readBoolean(); }
    public byte readByte() { return buf.readByte(); }
    public float readFloat() { return buf.readFloat(); }
    public int readInt() { return buf.readInt(); }
    public void method_52964(boolean value) { buf.writeBoolean(value); }
    public void method_52997(int value) { buf.writeByte(value); }
    public void method_52941(float value) { buf.writeFloat(value); }
    public void method_53002(int value) { buf.writeInt(value); }
}
