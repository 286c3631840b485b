/*
 * Reuses DriverActivity's screen, changing only the title and the page name returned by page().
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.R;

/**
 * The game page, shown the same way as the driver and doctor services.
 */
public class GameActivity extends DriverActivity {

    @Override
    protected int titleRid() {
        return R.string.label_mine_game;
    }

    @Override
    protected String page() {
        return "game";
    }
}
