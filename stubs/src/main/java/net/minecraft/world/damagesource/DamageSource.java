// Stand-in for Minecraft's DamageSource (net.minecraft.world.damagesource), written for this mod's tests and example; not the real class.
package net.minecraft.world.damagesource;

/** A cause of damage, named by its message id. */
public class DamageSource {
    private final String msgId;

    public DamageSource(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgId() {
        return msgId;
    }

    public static DamageSource generic() {
        return new DamageSource("generic");
    }

    public static DamageSource lava() {
        return new DamageSource("lava");
    }

    public static DamageSource outOfWorld() {
        return new DamageSource("outOfWorld");
    }

    @Override
    public String toString() {
        return "DamageSource (" + msgId + ")";
    }
}
