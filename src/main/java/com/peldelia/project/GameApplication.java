/*
 * Supplies the event library for the base application: an AdjustEventImpl built with this
 * application.
 */
package com.peldelia.project;

import com.zalrovik.sdk.AdjustEventImpl;
import com.zalrovik.sdk.BaseApplication;
import com.zalrovik.sdk.YREBaseEvent;

public class GameApplication extends BaseApplication {

    @Override
    protected YREBaseEvent getBaseEventLib() {
        return new AdjustEventImpl(this);
    }
}
