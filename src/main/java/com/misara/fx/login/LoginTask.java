package com.misara.fx.login;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/*
 What to do once the user has signed in.
*/
public class LoginTask {

    /**
     * Null until setOnAction is called, so callers must check before firing it.
     */
    private EventHandler<ActionEvent> onAction;

    public void setOnAction(EventHandler<ActionEvent> handler) {
        onAction = handler;
    }

    public EventHandler<ActionEvent> getOnAction() {
        return onAction;
    }

}
