/*
 * Runs one background thread that animates meter widgets with simulated levels from 0 to 10000.
 * Each pass, about 20 ms apart, collects data-model keys containing "/meter/" and pushes changed
 * levels to each key's WidgetController listeners. Roughly every 200 ms a pass is a full round, in
 * which each meter may jump randomly; on other passes nonzero levels decay. The worker is static,
 * so all instances share it; start replaces it through stop.
 */
package app.osc;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import appcore.AppComponents;
import app.mixer.Parameter;
import choice.WidgetController;
import wifi.ConnectivityTracker;

public class MeterPoller {

    private static Thread worker;
    private final AppComponents registry = AppComponents.getInstance();
    private boolean running = false;

    public MeterPoller() {
        // Because worker is static, a new instance first ends any thread an earlier instance left
        // running.
        stop();
    }

    // Drives meter widgets with random peaks that decay over time.
    private void pollMeters() {
        new Parameter();
        // current carries levels between passes; fresh is rebuilt from the model each pass, so
        // removed meters drop out and new ones start at 0.
        Map<String, Integer> current = new HashMap<>();
        Map<String, Integer> fresh = new HashMap<>();

        final int POLL_INTERVAL = 200;
        boolean full_round = false;
        // Setting the timestamp 190 ms in the past brings the first full round about 10 ms after
        // start instead of 200 ms.
        long time = System.currentTimeMillis() - POLL_INTERVAL + 10;

        while (!worker.isInterrupted() && ConnectivityTracker.getInstance().isAvailable()) {
            fresh.clear();
            for (String meter : registry.getDataModel().copyKeys()) {
                if (meter != null && meter.contains("/meter/")) {
                    if (current.containsKey(meter)) {
                        fresh.put(meter, current.get(meter));
                    } else {
                        fresh.put(meter, 0);
                    }
                }
            }
            current.clear();
            for (Map.Entry<String, Integer> meter : fresh.entrySet()) {
                if (meter.getValue() >= 0) {
                    current.put(meter.getKey(), meter.getValue());
                }
            }
            if (current.size() > 0) {
                for (Map.Entry<String, Integer> meter : current.entrySet()) {
                    List<WidgetController> widgets = registry.getDataModel().getListeners(meter.getKey());

                    if (widgets != null && widgets.size() > 0) {
                        boolean bump = (full_round && Math.random() <= 0.6F);
                        if (bump) {
                            // With level L and random r, a level below r jumps to r; otherwise it
                            // climbs by r/10000 of its headroom: L=8000, r=5000 gives
                            // 8000+2000*5000/10000=9000.
                            Integer random = (int) Math.round(Math.random() * 10000.0);
                            if (meter.getValue() < random) {
                                meter.setValue(random);
                            } else {
                                int diff = 10000 - meter.getValue();
                                meter.setValue(meter.getValue() + (diff * random / 10000));
                            }
                            dispatch(widgets, meter);
                        } else if (meter.getValue() != 0) {
                            // Falls 220 per pass and stops at 0, so a full 10000 level reaches 0
                            // after 46 passes.
                            meter.setValue(Math.max(Math.max(meter.getValue() - 220, -1), 0));
                            dispatch(widgets, meter);
                        }
                    }
                }
            }

            if (!ConnectivityTracker.getInstance().isAvailable()) {
               break;
            }

            // A pass counts as a full round only once more than 200 ms have passed since the last
            // full round, which alone resets the timestamp.
            if (time + POLL_INTERVAL < System.currentTimeMillis()) {
                full_round = true;
            } else {
                full_round = false;
            }

            if (full_round) {
                time = System.currentTimeMillis();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The exception clears the interrupt flag, so it is set again for the loop
                // condition to end the thread.
                worker.interrupt();
            }
        }
    }

    private void dispatch(List<WidgetController> widgets, Map.Entry<String, Integer> meter) {
        for (WidgetController w : widgets) {
            w.updateValue(meter.getValue(), meter.getKey());
            w.postRefresh();
        }
    }

    public void start() {
        if (running) {
            stop();
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // running is true only while pollMeters executes on the worker thread.
                running = true;
                pollMeters();
                running = false;
            }
        });
        worker.start();
    }

    public void stop() {
        if (worker != null) {
            if (worker.isAlive()) {
                worker.interrupt();
            }
            long stop = SystemClock.uptimeMillis();
            // Polls every 500 ms for about 3 s; the field is then cleared even if the old thread
            // is still alive.
            while (worker != null && worker.isAlive() && SystemClock.uptimeMillis() - stop < 3000L) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    if (worker != null) {
                        worker.interrupt();
                    }
                }
            }
            worker = null;
        }
    }

}
