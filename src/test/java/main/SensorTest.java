package main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * J7 map cursor: the cursor keys follow Sensor.moveTable (MapJobsTest drives the map itself,
 * with the pan that setReady starts landing on its target city).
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
}
