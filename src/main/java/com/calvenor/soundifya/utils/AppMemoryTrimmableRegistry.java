/*
 * Keeps the MemoryTrimmable objects that Fresco registers in a plain list; registering adds and
 * unregistering removes, and no code here ever asks them to trim.
 */
package com.calvenor.soundifya.utils;

import com.facebook.common.memory.MemoryTrimmable;
import com.facebook.common.memory.MemoryTrimmableRegistry;

import java.util.ArrayList;
import java.util.List;

public class AppMemoryTrimmableRegistry implements MemoryTrimmableRegistry
{
    /**
     * ArrayList accepts duplicates, and remove drops only the first equal entry.
     */
    private List<MemoryTrimmable> trimmables;

    public AppMemoryTrimmableRegistry() {
        trimmables = new ArrayList<MemoryTrimmable>();
    }

    @Override
    public void registerMemoryTrimmable(MemoryTrimmable _trimmable) {
        trimmables.add(_trimmable);
    }

    @Override
    public void unregisterMemoryTrimmable(MemoryTrimmable _trimmable) {
        trimmables.remove(_trimmable);
    }
}
