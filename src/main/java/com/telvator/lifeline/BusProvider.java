package com.telvator.lifeline;

import com.squareup.otto.Bus;

/**
 * Holds the one event bus of the app: StoryData posts its updates on it and StoryActivity listens.
 */
public class BusProvider {

    /**
     * One bus for the whole process. Registrations outlive an activity until it unregisters
     * itself.
     */
    private static final Bus BUS = new Bus();

    public static Bus getInstance() {
        return BUS;
    }
}
