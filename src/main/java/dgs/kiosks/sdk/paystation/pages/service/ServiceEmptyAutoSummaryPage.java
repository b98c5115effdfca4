/*
 * Shows a confirmation list of the cash containers reported by Service.getEmptyContainers and asks
 * the operator whether the automatic replacement was done. Each time the page is shown, justShown
 * calls createSummary, which clears the list panel and rebuilds one row per container, sorted by
 * name and marked replaced or not replaced. The green button logs the answer and switches to
 * ServiceEmptyAutoEndPage. The red button logs it and switches to
 * ServiceEmptyAutoContainerCheckPage. Every label and button has translation turned off, so its
 * text is shown exactly as written.
 */
package dgs.kiosks.sdk.paystation.pages.service;

import dgs.kiosks.sdk.paystation.basis.ServicePage;
import dgs.kiosks.sdk.paystation.basis.ZoneAccessAllowed;
import dgs.kiosks.sdk.paystation.data.Service;
import dgs.kiosks.sdk.ui.components.Button;
import dgs.kiosks.sdk.ui.components.Label;

import eu.prideno.sdk.common.ushm.db.CashContainer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JPanel;

/**
 * Asks to verify the containers emptied automatically
 *
 */
public class ServiceEmptyAutoSummaryPage extends ServicePage implements ZoneAccessAllowed {

    /**
     * Only the fixed widgets are built here; the rows are built in justShown, so they come from
     * the container data as it stands when the page appears.
     */
    public ServiceEmptyAutoSummaryPage() {
        initComponents();
    }

    private void initComponents() {
        labTitle = new Label();
        LabInstruction1 = new Label();
        btnNext = new Button();
        list = new JPanel();
        btnNo = new Button();

        //---- labTitle ----
        labTitle.setText("Automatyczna wymiana konterner\u00f3w");
        labTitle.setName("labTitle");
        labTitle.setThemeFontAspect(1);
        labTitle.setTranslate(false);
        add(labTitle);
        labTitle.setBounds(24, 72, 330, 30);

        //---- LabInstruction1 ----
        LabInstruction1.setText("Czy wykonano powy\u017csze operacje ?");
        LabInstruction1.setName("LabInstruction1");
        LabInstruction1.setPreferredSize(new Dimension(180, 24));
        LabInstruction1.setTranslate(false);
        LabInstruction1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                LabInstruction1ActionPerformed(evt);
            }
        });
        add(LabInstruction1);
        LabInstruction1.setBounds(24, 280, 330, 24);

        //---- btnNext ----
        btnNext.setBackground(new Color(0, 102, 0));
        btnNext.setText("Tak potwierdzam");
        btnNext.setActionCommand("cancel");
        btnNext.setName("btnNext");
        btnNext.setThemeColors(false);
        btnNext.setTranslate(false);
        btnNext.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnNextActionPerformed(evt);
            }
        });
        add(btnNext);
        btnNext.setBounds(24, 312, 184, 60);

        //======== list ========
        {
            list.setName("list");
            list.setOpaque(false);
            // Six rows and one column share the 160 pixel height, about 26 pixels per row; with
            // more than six containers GridLayout adds a second column rather than more rows.
            list.setLayout(new GridLayout(6, 1));
        }
        add(list);
        list.setBounds(24, 112, 340, 160);

        //---- btnNo ----
        btnNo.setBackground(new Color(160, 0, 0));
        btnNo.setText("Nie, wykonano inne operacje");
        btnNo.setActionCommand("cancel");
        btnNo.setName("btnNo");
        btnNo.setThemeColors(false);
        btnNo.setTranslate(false);
        btnNo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnNoActionPerformed(evt);
            }
        });
        add(btnNo);
        btnNo.setBounds(24, 376, 184, 60);

    }

    /**
     * The confirming path goes to the end page; nothing about the containers is changed here.
     */
    private void btnNextActionPerformed(ActionEvent evt) {
        Service.logOperation("Summary accepted go to close door page!");
        switchToPage(new ServiceEmptyAutoEndPage());
    }

    /**
     * The rejecting path hands over to the per-container check page instead of the end page.
     */
    private void btnNoActionPerformed(ActionEvent evt) {
        Service.logOperation("Summary not accepted go to manual varification page!");
        switchToPage(new ServiceEmptyAutoContainerCheckPage());
    }

    private void LabInstruction1ActionPerformed(ActionEvent evt) {
    }

    private void cancelOperation() {
    }

    private Label labTitle;
    private Label LabInstruction1;
    private Button btnNext;
    private JPanel list;
    private Button btnNo;

    /**
     * Every existing row is removed first, so showing the page again does not add duplicate rows.
     */
    private void createSummary() {
        while (list.getComponentCount() > 0) {
            list.remove(0);
        }

        Map<CashContainer, Boolean> emptyContainers = Service.getEmptyContainers();

        // Containers are ordered with String.compareTo on their names, which is case-sensitive:
        // "B" sorts before "a". Each row's status is the map value for that key.
        emptyContainers.keySet().stream().sorted((a, b) -> a.getName().compareTo(b.getName())).forEachOrdered(cc -> {
            CashContainerPanel panel = new CashContainerPanel(cc, emptyContainers.get(cc));
            list.add(panel);
        });
        validate();
        invalidate();
        repaint();
    }

    /**
     * One summary row: the container description and its replaced status, with a gray rule across
     * its top edge.
     */
    final class CashContainerPanel extends JPanel {

        private final Label labelContainer;
        private final Label labelReplaced;

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            g.setColor(Color.gray);
            // The line runs from x 0 to width minus one, the last pixel inside the row, which
            // keeps it within the row's bounds.
            g.drawLine(0, 0, getWidth() - 1, 0);
        }

        public CashContainerPanel(CashContainer cashContainer, Boolean replaced) {
            FlowLayout gl = new FlowLayout();
            gl.setAlignment(FlowLayout.LEFT);
            gl.setHgap(2);
            gl.setVgap(0);
            setLayout(gl);
            setOpaque(false);

            labelContainer = new Label(cashContainer.getDescription());
            labelReplaced = new Label();
            // The Boolean is unboxed here, so a null value in the map would throw
            // NullPointerException.
            if (replaced) {
                labelReplaced.setText("Wymieniono");
            } else {
                labelReplaced.setText("Nie wymieniono");
            }
            labelReplaced.setPreferredSize(new Dimension(170, 48));
            labelContainer.setPreferredSize(new Dimension(480, 48));

            add(labelContainer);
            add(labelReplaced);

            labelReplaced.setTranslate(false);
            labelContainer.setTranslate(false);

            labelReplaced.useInRuntime();
            labelContainer.useInRuntime();

            // Inside the list's GridLayout every row takes its cell's size, so this preferred size
            // does not set the row's height there.
            setPreferredSize(new Dimension(32, 32));
        }

    }

    @Override
    protected void justShown() {
        super.justShown();
        createSummary();
    }

}
