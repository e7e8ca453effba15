/*
 * Opens the selected issuer's voucher table in a popup centered on the home pane, using the same
 * steps as MenuPane's own Show Vouchers action except that GraphicUtils sets the placement. It
 * stores the window in MenuPane's shared m_VoucherPopup field, so the one-popup check and
 * closeVoucherPopup apply to it as well.
 */
package org.renritro.client.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import org.jivesoftware.spark.util.GraphicUtils;

class ShowVouchersCenteredAction extends AbstractAction {
    final MenuPane menuPane;

    ShowVouchersCenteredAction(MenuPane pane, String text) {
        super(text);
        menuPane = pane;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        if (menuPane.m_VoucherPopup != null) return;
        VoucherTableModel vtm = menuPane.m_ParentHome.getVoucherModel();
        menuPane.m_VoucherPopup
        = new JFrame(vtm.getSelectedIssuer() + " Vouchers");
        menuPane.m_VoucherPopup.setDefaultCloseOperation(
                WindowConstants.DISPOSE_ON_CLOSE);
        menuPane.m_VoucherPopup.setSize(new Dimension(450, 300));
        // The inner-class instance is bound to this menuPane, so closing the window clears that
        // pane's popup field.
        menuPane.m_VoucherPopup.addWindowListener(menuPane.new PopupCloser());
        JScrollPane sp = new JScrollPane(
                menuPane.m_ParentHome.getVoucherTable());
        sp.setBorder(null);
        menuPane.m_VoucherPopup.setContentPane(sp);
        GraphicUtils.centerWindowOnComponent(menuPane.m_VoucherPopup,
                menuPane.m_ParentHome);
        menuPane.m_VoucherPopup.setVisible(true);
        menuPane.m_Plugin.registerPopup(menuPane.m_VoucherPopup);
    }

}
