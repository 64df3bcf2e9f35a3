package com.dralelix.clientapi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Replays the recorded CAN trace simulation.trc instead of a dongle: every 250 ms the lines of the
 * next time step go through a {@link DataLineParser}.
 */
enum SimulatorProtocol implements ClientCallbacks {

    INSTANCE;

    ProtocolHandler listener;
    private Timer timer;
    private ArrayList<ArrayList<String>> steps;
    private int step;

    @Override
    public final void setHandler(ProtocolHandler handler) {
        listener = handler;
    }

    @Override
    public final synchronized void onStart() {
        steps = readSteps();
        step = 0;
        // The vehicle the trace was recorded on.
        ClientRegistry.INSTANCE.syncState.vehicleId = 1;
        ClientRegistry.INSTANCE.scheduler.connected = true;
        // configure(null) keeps this full selection.
        ClientRegistry.INSTANCE.selectedIds = IdUtils.allIds;
        ClientController.INSTANCE.configure(null);
        listener.resetSession();
        // A new daemon timer each session; the first step plays after 250 ms.
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Same monitor as onStart and onStop. The null check drops a tick that was waiting
                // for the lock while onStop cancelled the timer.
                synchronized (INSTANCE) {
                    if (timer == null) {
                        return;
                    }
                    ClientRegistry.INSTANCE.activeKeys = steps.get(step);
                    // Wraps to the first step after the last, so the trace repeats.
                    step = (step + 1) % steps.size();
                    new DataLineParser().run();
                }
            }
        }, 250, 250);
    }

    /**
     * Groups the trace lines into time steps: consecutive lines with the same time field.
     */
    private static ArrayList<ArrayList<String>> readSteps() {
        ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>();
        String time = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                SimulatorProtocol.class.getResourceAsStream("simulation.trc"), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Leading whitespace yields an empty first field, which still counts toward the
                // indices. Lines with fewer than six fields are skipped.
                String[] parts = line.split("\\s+");
                if (parts.length < 6) {
                    continue;
                }
                // Only consecutive lines share a step; a time that comes back later starts a new
                // one.
                if (!parts[2].equals(time)) {
                    time = parts[2];
                    result.add(new ArrayList<String>());
                }
                result.get(result.size() - 1).add(line);
            }
        } catch (IOException e) {
            // A read error keeps the steps read so far.
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public final synchronized void onStop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // The handler hears a disconnect on every call, even when no timer was running.
        listener.disconnect();
    }

    // There is no dongle to ask: the requests below have nothing to do in a simulation.

    @Override
    public final void onTimeout() {
    }

    @Override
    public final void onMessage(FixedByteBuffer buffer) {
    }

    @Override
    public final void onPidsUpdated(ArrayList<Signal> signals, ArrayList<Measurement> measurements) {
    }

    @Override
    public final void onRefresh() {
    }

    @Override
    public final void onReset() {
    }

    @Override
    public final void onClear() {
    }
}
