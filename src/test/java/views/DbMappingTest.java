/*
 * Walks every step of a 161-step and a 1024-step Parameter, checking the dB conversion both ways
 * and the 0..1 conversion used toward the mixer. Only the step count changes between the two runs;
 * the other constructor arguments stay fixed.
 */
package views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.mixer.Parameter;

import org.junit.Test;

/**
 * The dB mapping the faders, their scales and labels rest on (app.mixer.Parameter, with the step
 * counts of a send level, 161, and of a bus fader, 1024): +10 dB is the top, -inf the bottom, 0 dB
 * three quarters up (where a double tap puts the cap), every step maps to a dB value that maps back
 * to it, and a step sent to the mixer as 0..1 comes back as the same step.
 */
public class DbMappingTest {

    @Test
    public void stepsMapToDbAndBackAndSurviveTheMixersZeroToOne() {
        for (int count : new int[] {161, 1024}) {
            Parameter level = new Parameter(count, 0, new int[] {0});
            // The highest step: 160 for 161 steps, 1023 for 1024.
            int top = count - 1;
            assertEquals(top, level.fromDecibels(10));
            assertEquals(0, level.fromDecibels(-144));
            assertEquals(-144f, level.toDecibels(0), 0);
            // Three quarters of the top: 120 of 160, and Math.round(767.25) = 767 of 1023.
            assertEquals(Math.round(0.75f * top), level.fromDecibels(0));
            // Starts at step 0's dB, so step 1 must already lie above -144.
            float below = -144;
            for (int step = 1; step <= top; step++) {
                float db = level.toDecibels(step);
                // The dB values rise strictly, so no two steps share a value and fromDecibels can
                // map each one back.
                assertTrue(count + " steps: " + step + " is above the step below", db > below);
                assertEquals(count + " steps: " + db + " dB", step, level.fromDecibels(db));
                assertEquals(count + " steps: sent as 0..1", step, level.fromNormalized(level.toNormalized(step)));
                below = db;
            }
        }
    }
}
