// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.world.item;

/** An item id with a count, a maximum stack size, damage, maximum damage and a tag (null when none). */
public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("minecraft:air", 0, 64, 0, 0, null);
    private final String item;
    private final int count;
    private final int maxStackSize;
    private final int damage;
    private final int maxDamage;
    private final String tag;

    public ItemStack(String item, int count, int maxStackSize, int damage, int maxDamage, String tag) {
        this.item = item; this.count = count; this.maxStackSize = maxStackSize; this.damage = damage; this.maxDamage = maxDamage; this.tag = tag;
    }

    public boolean m_41619_() { return this == EMPTY || count == 0 && "minecraft:air".equals(item); }
    public int m_41613_() { return count; }
    public int m_41741_() { return maxStackSize; }
    /** Damageable when it has a maximum damage. */
    public boolean m_41763_() { return maxDamage > 0; }
    public int m_41773_() { return damage; }
    public int m_41776_() { return maxDamage; }
    public boolean m_41782_() { return tag != null; }
    public Object m_41783_() { return tag; }

    @Override public String toString() { return count + " " + item; }
}
