/*
 * Reads and writes a local variable held in one slot of the frame's locals array. If the slot
 * holds a VarNode, reads and writes use its value field and the node itself is never replaced. set
 * coerces to the declared type, and change routes SET, ADD and REMOVE through set.
 */
package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.value.Conv;
import dev.sytevel.vextent.core.value.Type;
import dev.sytevel.vextent.core.value.Types;
import dev.sytevel.vextent.core.vars.VarNode;

/** A local variable held in a frame slot. */
public final class LocalVar extends Expr implements Assignable {
    public final int slot;
    public final String name;
    public Type declared; // values are coerced to this type when set

    public LocalVar(int slot, String name) {
        this.slot = slot;
        this.name = name;
    }

    @Override
    public Object eval(Frame f) {
        Object o = f.locals[slot];
        return o instanceof VarNode n ? n.value : o;
    }

    @Override
    public Type type() {
        return declared != null ? declared : Types.ANY;
    }

    public void set(Frame f, Object v) {
        // Null skips coercion, so a typed variable can still be cleared to null.
        if (declared != null && v != null) v = Conv.coerce(declared, false, v, this);
        Object o = f.locals[slot];
        if (o instanceof VarNode n) n.value = v;
        else f.locals[slot] = v;
    }

    @Override
    public void change(Frame f, ChangeMode mode, Object value) {
        switch (mode) {
            case SET -> set(f, Changes.copy(value));
            case ADD -> set(f, Changes.add(eval(f), value, f.engine.settings.maxCollectionSize));
            case REMOVE -> set(f, Changes.remove(eval(f), value));
            case DELETE, CLEAR, RESET -> {
                Object o = f.locals[slot];
                // Clearing a VarNode also clears its children and leaves the node in the slot.
                if (o instanceof VarNode n) {
                    n.value = null;
                    n.clearChildren();
                } else f.locals[slot] = null;
            }
        }
    }
}
