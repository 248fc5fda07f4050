package jp.cyriria.sdk.services;

import de.greenrobot.event.EventBus;

/**
 * Base of the services a web page can reach (web view, indicator, sound). Platform hands each the
 * one event bus it creates.
 */
public class Service {

    protected EventBus eventBus;

    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

}
