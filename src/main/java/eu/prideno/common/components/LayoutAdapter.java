package eu.prideno.common.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

/**
 * A LayoutManager where only layoutContainer needs writing; the container keeps its own size.
 */
public abstract class LayoutAdapter implements LayoutManager {

    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        // Reports the current size, so this layout never asks its parent to resize it.
        return parent.getSize();
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        // Lets the container shrink to nothing.
        return new Dimension(0, 0);
    }
}
