/*
 * A placeholder container that stretches every child to its own full width and height. Whatever
 * layout manager is requested is replaced by the built-in one, so embedded forms always fill the
 * client. When opaque, it paints a red background.
 */
package dgs.kiosks.sdk.paystation.basis;

import eu.prideno.common.components.LayoutAdapter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.LayoutManager;

import javax.swing.JComponent;

public class LibraryFormClient extends JComponent {

    @Override
    protected void paintComponent(Graphics g) {
        if (isOpaque()) {
            g.setColor(Color.red);
            g.fillRect(0,0,getWidth()-1,getHeight()-1);
        }
    }

    public LibraryFormClient() {
        setLayout(null);
    }

    LayoutManager defaultLayout = createDefaultLayout();

    @Override
    public void setLayout(LayoutManager mgr) {
        // The argument is deliberately ignored, so the constructor's setLayout(null) still
        // installs the stretching layout.
        mgr = defaultLayout;
        super.setLayout(mgr);
    }

    private LayoutAdapter createDefaultLayout() {
        return new LayoutAdapter() {
            @Override
            public void layoutContainer(Container parent) {
                for (Component component : getComponents()) {
                    component.setBounds(0, 0, getWidth(), getHeight());
                }
            }
        };
    }

}
