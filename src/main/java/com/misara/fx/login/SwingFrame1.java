/*
 * Empty Swing frame, opened by the tests through SampleFXLogin.panelLaunch.
 */
package com.misara.fx.login;

import javax.swing.JFrame;

public class SwingFrame1 extends JFrame {
}
