package dgs.kiosks.sdk.ui.reports;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

/**
 * Designer layout of a report: the bands are stacked top-down below the ruler, each across the
 * whole report width and with its own height.
 */
public class ReportLayout implements LayoutManager {

    final Report report;

    public ReportLayout(Report report) {
        this.report = report;
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        int h = Report.MARGIN;
        for (Component c : parent.getComponents()) {
            h += c.getHeight();
        }
        return new Dimension(report.getWidth(), h);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    @Override
    public void layoutContainer(Container parent) {
        int y = Report.MARGIN;
        for (Component c : parent.getComponents()) {
            c.setBounds(0, y, parent.getWidth(), c.getHeight());
            y += c.getHeight();
        }
    }
}
