// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.world.item;

/** An item id with a count and a maximum stack size. */
public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("minecraft:air", 0, 64);
    private final String item;
    private final int count;
    private final int maxStackSize;

    public ItemStack(String item, int count, int maxStackSize) { this.item = item; this.count = count; this.maxStackSize = maxStackSize; }

    public boolean m_41619_() { return this == EMPTY || count == 0 && "minecraft:air".equals(item); }
    public int m_41613_() { return count; }
    public int m_41741_() { return maxStackSize; }
    /** Stand-in items take no damage. */
    public boolean m_41763_() { return false; }
    public int m_41773_() { return 0; }
    public int m_41776_() { return 0; }
    public boolean m_41782_() { return false; }
    public Object m_41783_() { return null; }

    @Override public String toString() { return count + " " + item; }
}
