// Stand-in for Votifier's vote model: who voted and on which voting site.
package com.vexsoftware.votifier.model;

/** A vote received from a voting site. */
public class Vote {
    private final String username;
    private final String serviceName;

    public Vote(String username, String serviceName) {
        this.username = username;
        this.serviceName = serviceName;
    }

    /** The name the voter gave. */
    public String getUsername() { return username; }

    /** The voting site the vote came from. */
    public String getServiceName() { return serviceName; }

    @Override
    public String toString() { return "Vote(" + username + " on " + serviceName + ")"; }
}
