/*
 * Forwards protocol events to the UserVehicle listener, checking on each call that one is set. New
 * data also refreshes the vehicle's updated and available entries, an error flags the scheduler,
 * and a disconnection clears the controller's protocol.
 */
package com.dralelix.clientapi;

import java.util.ArrayList;

class UserVehicleNotifier {
	public void notifyConnected() {
		if (UserVehicle.INSTANCE.listener != null) {
			UserVehicle.INSTANCE.listener
					.onConnectionSuccessful(ClientRegistry.INSTANCE.syncState.vehicleId);
		}
	}

	public void notifyDisconnected() {
		ClientController.INSTANCE.protocol = null;
		if (UserVehicle.INSTANCE.listener != null) {
			UserVehicle.INSTANCE.listener.onDisconnection();
		}
	}

	public void notifyNewData(ArrayList<Data> data) {
		// Clearing first leaves only this batch in the updated entries, which the listener then
		// receives through getLastUpdated.
		UserVehicle.INSTANCE.clearUpdated();
		for (Data datum : data) {
			UserVehicle.INSTANCE.putUpdated(datum.signalName, datum);
			UserVehicle.INSTANCE.putAvailable(datum.signalName, datum);
		}
		if (UserVehicle.INSTANCE.listener != null) {
			UserVehicle.INSTANCE.listener
					.onNewData(UserVehicle.INSTANCE.getLastUpdated());
		}
	}

	public void notifyError(int error) {
		ClientRegistry.INSTANCE.scheduler.hasError = true;
		if (UserVehicle.INSTANCE.listener != null) {
			UserVehicle.INSTANCE.listener.onError(error);
		}
	}

	public void notifyDtcCodes(ArrayList<String> dtcList) {
		if (UserVehicle.INSTANCE.listener != null) {
			UserVehicle.INSTANCE.listener.onDtcCodesAvailable(dtcList);
		}
	}

	public void notifyDtcCount(int numberOfDtcs) {
		if (UserVehicle.INSTANCE.listener != null) {
			UserVehicle.INSTANCE.listener.onDtcNumberAvailable(numberOfDtcs);
		}
	}
}
