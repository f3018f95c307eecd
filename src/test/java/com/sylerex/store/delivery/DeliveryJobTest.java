/*
 * Feeds hand-written JSON to DeliveryJob.from. A value that is not an object gives null, and so
 * does a job with no username or with an empty or non-string id. A job with no commands defaults
 * to needing the player online and has no steps. In a mixed command list, a bare string and an
 * entry without "command" are dropped, and a negative delay is read as zero.
 */
package com.sylerex.store.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylerex.store.libs.gson.JsonParser;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Reading a job of the store contract, malformed ones included. */
class DeliveryJobTest {

    private static DeliveryJob read(String json) {
        return DeliveryJob.from(JsonParser.parseString(json));
    }

    @Test
    void malformedJobsAreRejectedAndBadStepsSkipped() {
        assertNull(read("[\"j1\"]"));
        assertNull(read("{\"id\":\"j1\"}"));
        assertNull(read("{\"id\":\"\",\"username\":\"Steve\"}"));
        assertNull(read("{\"id\":7,\"username\":\"Steve\"}"));

        DeliveryJob bare = read("{\"id\":\"j1\",\"username\":\"Steve\"}");
        assertTrue(bare.requiresOnline());
        assertTrue(bare.steps().isEmpty());

        DeliveryJob job = read("{\"id\":\"j2\",\"username\":\"Steve\",\"requireOnline\":false,\"commands\":"
                + "[\"say raw\",{\"delaySeconds\":2},{\"command\":\"say a\",\"delaySeconds\":-5},{\"command\":\"say b\",\"delaySeconds\":3}]}");
        assertFalse(job.requiresOnline());
        // Of the four entries only the two objects with a command survive: "say a" keeps its order
        // but its delay of -5 becomes 0, while "say b" keeps its delay of 3.
        assertEquals(List.of(new DeliveryJob.Step("say a", 0), new DeliveryJob.Step("say b", 3)), job.steps());
    }
}
