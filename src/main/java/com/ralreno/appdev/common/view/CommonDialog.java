/*
 * show and dismiss have empty bodies, so calls have no effect.
 */
package com.ralreno.appdev.common.view;

public class CommonDialog {

    public void show() {

    }

    public void dismiss() {

    }
}
