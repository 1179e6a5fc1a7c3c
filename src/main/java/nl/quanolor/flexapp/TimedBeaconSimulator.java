/*
 * Builds four beacons that share one UUID and major 1, with minors 1 to 4, and records when they
 * were built. Each getBeacons() call works out from the elapsed time how many of them to return.
 * Until createTimedSimulatedBeacons() runs, the list is empty and is returned as it is.
 */
package nl.quanolor.flexapp;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.simulator.BeaconSimulator;

import java.util.ArrayList;
import java.util.List;

/**
 * Simulated beacons for a device without Bluetooth: after createTimedSimulatedBeacons() they appear
 * one after another, one every APPEAR_INTERVAL_MS, and getBeacons() returns those that have
 * appeared so far.
 */
public class TimedBeaconSimulator implements BeaconSimulator {
    static final long APPEAR_INTERVAL_MS = 10 * 1000;
    static final String SIMULATED_UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    private final List<Beacon> beacons = new ArrayList<Beacon>();
    /**
     * Set only where the list is filled, and read only when it is non-empty, so its initial zero
     * is never used.
     */
    private long startedAt;

    public void createTimedSimulatedBeacons() {
        // Clearing first means a repeated call restarts with four beacons and a new start time,
        // not eight beacons.
        beacons.clear();
        // RSSI goes -55, -65, -75, -85, so each beacon that appears is weaker than the ones before
        // it.
        for (int i = 0; i < 4; i++) {
            beacons.add(new Beacon.Builder()
                    .setId1(SIMULATED_UUID)
                    .setId2("1")
                    .setId3(String.valueOf(i + 1))
                    .setRssi(-55 - 10 * i)
                    .setTxPower(-59)
                    .build());
        }
        startedAt = System.currentTimeMillis();
    }

    @Override
    public List<Beacon> getBeacons() {
        if (beacons.isEmpty()) {
            return beacons;
        }
        // Integer division plus one: from 0 to 9.999 s one beacon is returned, at 25 s three; the
        // cap makes all four from 30 s on.
        long appeared = (System.currentTimeMillis() - startedAt) / APPEAR_INTERVAL_MS + 1;
        // A copy of the prefix, so a later clear() cannot change or invalidate a list already
        // handed out.
        return new ArrayList<Beacon>(beacons.subList(0, (int) Math.min(appeared, beacons.size())));
    }
}
