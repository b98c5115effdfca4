/*
 * Placeholder component, 160 by 60 by default, that paints a magenta dashed outline until
 * useInRuntime is called, and nothing after.
 */
package dgs.kiosks.sdk.ui.components.hints;

import dgs.kiosks.sdk.ui.components.IRaspuiDesigntimeComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

public class HintHook extends JComponent implements IRaspuiDesigntimeComponent {

    String hintText = "";
    
    public HintHook() {
        
        setSize(160, 60);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g; //Typecasting graphics obj. of comp. to graphics2D object

        //... Set Antialiasing ....
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g.setColor(Color.magenta);
     


        // dashed outline is only shown at design time
        if (!runtimeUse) {

            // The pattern draws 5 pixels and skips 5; the rectangle is one pixel short on the
            // right and bottom so the stroke stays inside the bounds.
            float[] dash = {5.0f, 5.0f};
            g2d.setStroke(
                    new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1.0f, dash, 0.0f));
            g.drawRect(0, 0, this.getWidth() - 1, this.getHeight() - 1);
        }

    }
    boolean runtimeUse = false;

    @Override
    public void useInRuntime() {
        runtimeUse = true;
    }
}
