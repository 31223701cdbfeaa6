// Stand-in for Minecraft's SavedData (net.minecraft.world.level.saveddata), written for this mod's tests and example; not the real class.
package net.minecraft.world.level.saveddata;

/** World data written by DimensionDataStorage when it is dirty. */
public abstract class SavedData {
    private boolean dirty;

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
