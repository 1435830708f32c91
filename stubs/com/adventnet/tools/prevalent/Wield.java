// Stand-in for the licence of an installation with no purchased licence: it never reports a paid edition,
// only the Standard one.
package com.adventnet.tools.prevalent;

public class Wield {
    private static Wield wield = null;

    public static Wield getInstance() {
        if (wield == null) {
            wield = new Wield();
        }
        return wield;
    }

    /** The installation's edition. */
    public String getUserType() {
        return "Standard";
    }
}
