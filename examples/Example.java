/*
 * Prints every library callback as one line of text, with a single listener registered through
 * init before any connect. main then prints the library version and takes one of two paths: it
 * connects live and ends the session with disconnect, or it replays the simulation and switches
 * simulation mode off again. The live requests are sent from onConnectionSuccessful, so they only
 * go out once a connection stands. The final half-second sleep gives the last callbacks time to
 * print before main returns.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import com.dralelix.clientapi.Data;
import com.dralelix.clientapi.DraleLixListnerInterface;
import com.dralelix.clientapi.DraleLixUtils;
import com.dralelix.clientapi.UserVehicle;

/**
 * The caller's part: a listener that prints each callback on one line. With no arguments it runs
 * a simulation; with "live PORT KEY SECRET" it reads the dongle bridged to localhost:PORT.
 */
public class Example {
    public static void main(String[] args) throws InterruptedException {
        // Any arguments other than exactly four led by "live" fall back to the simulation, so
        // "live 5000" still simulates.
        final boolean live = args.length == 4 && args[0].equals("live");
        UserVehicle.INSTANCE.init(new DraleLixListnerInterface() {
            public void onConnectionSuccessful(int vehicle) {
                System.out.println("connected, vehicle " + vehicle);
                // Only live: the simulated protocol selects every signal itself and ignores
                // requests.
                if (live) {
                    UserVehicle.INSTANCE.setDesiredSignals(new ArrayList<Integer>(Arrays.asList(
                            DraleLixUtils.SignalNameRpm, DraleLixUtils.SignalNameSpeed,
                            DraleLixUtils.SignalNameFrontLeftDoorStatus)));
                    UserVehicle.INSTANCE.askDtcNumber();
                    UserVehicle.INSTANCE.askDtcCodes();
                }
            }

            // The update's keys are printed in HashMap order, which is not fixed.
            public void onNewData(HashMap<String, Data> data) {
                StringBuilder line = new StringBuilder("data:");
                for (Data d : data.values()) {
                    line.append(" ").append(d.getName()).append("=").append(d.getValue());
                }
                System.out.println(line);
            }

            public void onError(int errorCode) {
                System.out.println("error " + errorCode);
            }

            public void onDisconnection() {
                System.out.println("disconnected");
            }

            public void onDtcCodesAvailable(ArrayList<String> dtcCodes) {
                System.out.println("trouble codes " + dtcCodes);
            }

            public void onDtcNumberAvailable(int numberDtcCodes) {
                System.out.println("trouble code count " + numberDtcCodes);
            }
        });
        System.out.println("library " + DraleLixUtils.getVersion());
        if (live) {
            DraleLixUtils.setUsernameAndPassword(args[2], args[3]);
            // A non-numeric port throws NumberFormatException here, after the listener is already
            // registered.
            UserVehicle.INSTANCE.connect(Integer.parseInt(args[1]));
            Thread.sleep(3000);
            UserVehicle.INSTANCE.disconnect();
        } else {
            // Simulation mode is switched on before connect, since connect starts the protocol; -1
            // is passed because no dongle port is used.
            UserVehicle.INSTANCE.setSimulationMode(true);
            UserVehicle.INSTANCE.connect(-1);
            Thread.sleep(3000);
            UserVehicle.INSTANCE.setSimulationMode(false);
        }
        Thread.sleep(500);
    }
}
