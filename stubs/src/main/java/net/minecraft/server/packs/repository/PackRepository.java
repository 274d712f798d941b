// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PackRepository {
    private final List<String> selected = new CopyOnWriteArrayList<>();

    public PackRepository(Collection<String> selected) { this.selected.addAll(selected); }
    public Collection<String> getSelectedIds() { return new ArrayList<>(selected); }
    public void setSelected(Collection<String> ids) { selected.clear(); selected.addAll(ids); }
}
