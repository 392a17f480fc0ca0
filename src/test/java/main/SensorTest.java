package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J7 map cursor: the cursor keys follow Sensor.moveTable, and a move set by setReady (the pan
 * that GameData and Planner start and then wait on through done) lands on its target city.
 */
public class SensorTest {

    @Test
    public void upFromHanzhongReachesWuzhangyuan() {
        // The tutorial's "按2移动至五丈原" is shown with the cursor on 汉中 (6).
        Sensor.sensorId = 6;
        Sensor.move(0);
        assertEquals(5, Sensor.sensorId);
        assertEquals(6, Sensor.moveTable[1][5]);
        // A direction without a neighbour keeps the cursor where it is.
        Sensor.sensorId = 0;
        Sensor.move(2);
        assertEquals(0, Sensor.sensorId);
    }

    @Test
    public void moveLandsOnTargetCity() {
        Sensor.setReady((byte) 4, false);
        Sensor.setReady((byte) 9, true);
        assertTrue(Sensor.done);
        int ticks = 0;
        while (Sensor.done && ticks < 100) {
            assertEquals(4, Sensor.sensorId);
            Sensor.tick();
            ticks++;
        }
        assertFalse(Sensor.done);
        assertEquals(9, Sensor.sensorId);
        // setReady(boolean) aims at the same city again, so the cursor stays.
        Sensor.setReady(true);
        while (Sensor.done) {
            Sensor.tick();
        }
        assertEquals(9, Sensor.sensorId);
    }
}
