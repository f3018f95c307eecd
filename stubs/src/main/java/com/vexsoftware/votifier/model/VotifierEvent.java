// Stand-in for Votifier's vote event, fired on the main thread when a vote arrives.
package com.vexsoftware.votifier.model;

import org.bukkit.event.Event;

/** Fired when a vote arrives. */
public class VotifierEvent extends Event {
    private final Vote vote;

    public VotifierEvent(Vote vote) { this.vote = vote; }

    /** The vote that arrived. */
    public Vote getVote() { return vote; }
}
