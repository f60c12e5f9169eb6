package com.sincetimes.billing.midp;

import javax.microedition.midlet.MIDlet;

/**
 * Stands in for the operator's billing SDK, which this project does not have. The launch check
 * answers unpaid, so GameAppBase ends the MIDlet before any canvas is built. Nothing outside a
 * test's own call to setPaidForTest changes that: no property, file, date or start option.
 */
public final class TrialOnLaunches {
    private static boolean paid;

    private TrialOnLaunches() {
    }

    /** The launch billing check: true when the game is paid for. */
    public static boolean checkOnLaunchesBilling(MIDlet midlet) {
        return paid;
    }

    /** For tests only. */
    public static void setPaidForTest(boolean value) {
        paid = value;
    }
}
