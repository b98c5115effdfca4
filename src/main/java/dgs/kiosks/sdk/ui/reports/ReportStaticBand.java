/*
 * Report band drawn in pure green with the title "Static", overriding only its band color and
 * title.
 */
package dgs.kiosks.sdk.ui.reports;

import java.awt.Color;

public class ReportStaticBand extends ReportBand {

    Color clBackground = new Color(0.0f, 1.0f, 0.0f);

    @Override
    protected Color getBandColor() {
        return clBackground;
    }

    @Override
    protected String getBandTitle() {
        return "Static";
    }

}
