/*
 * Builds route nodes for hops 1 to 5, with hops 3 to 5 marked as targets, and expects
 * RemoveDuplicateTargets to cut the list after the first target, leaving three nodes.
 */
package com.quavinix.speedtest.test;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TraceTest {
    @Test
    public void hopsAfterTheFirstTargetAreDropped() {
        SpeedTestFragment fragment = new SpeedTestFragment();
        // routelist is static, so it is cleared first to drop nodes left by other tests.
        SpeedTestFragment.routelist.clear();
        for (int hop = 1; hop <= 5; hop++) {
            SpeedTestFragment.RouteNode node = fragment.new RouteNode("h", "10.0.0." + hop, hop, 1, 0, 0, "", "", 1, 1, 1);
            node.IsTarget = hop >= 3;
            SpeedTestFragment.routelist.add(node);
        }
        fragment.RemoveDuplicateTargets();
        assertEquals(3, SpeedTestFragment.routelist.size());
        assertEquals(3, SpeedTestFragment.routelist.get(2).hops);
    }
}
