/*
 * Property<T, Integer> whose final set unboxes the value and passes it to the abstract primitive
 * setValue that subclasses implement.
 */
package app.animation;

import android.util.Property;

public abstract class IntProperty<T> extends Property<T, Integer> {
    public IntProperty(String name) {
        super(Integer.class, name);
    }

    @Override
    public final void set(T object, Integer value) {
        setValue(object, value);
    }

    public abstract void setValue(T object, int value);
}
