package com.misara.fx.login;

import com.misara.oauth.AuthenticationGateway;

import javax.swing.JLabel;
import javax.swing.JPanel;

/*
 The Swing content shown once the user has signed in.
*/
public class SwingPanel1 extends JPanel {

    public SwingPanel1() {
        // Throws NullPointerException if built before authenticateAsCurrent has stored a token.
        add(new JLabel(AuthenticationGateway.getAuthUserToken().toJWT().toUser().getName()));
    }

}
