// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.world.item;

/** An item id with a count, a maximum stack size and damage. */
public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("minecraft:air", 0, 64);
    private final String item;
    private final int count;
    private final int maxStackSize;
    private int damage;
    private int maxDamage;

    public ItemStack(String item, int count, int maxStackSize) { this.item = item; this.count = count; this.maxStackSize = maxStackSize; }

    public ItemStack damaged(int damage, int maxDamage) { this.damage = damage; this.maxDamage = maxDamage; return this; }
    public boolean m_41619_() { return this == EMPTY || count == 0 && "minecraft:air".equals(item); }
    public int m_41613_() { return count; }
    public int m_41741_() { return maxStackSize; }
    public boolean m_41763_() { return maxDamage > 0; }
    public int m_41773_() { return damage; }
    public int m_41776_() { return maxDamage; }
    public boolean m_41782_() { return false; }
    public Object m_41783_() { return null; }

    @Override public String toString() { return count + " " + item; }
}
