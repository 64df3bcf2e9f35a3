package com.dralelix.clientapi;

class ConnectionController {
	public void resetConnection() {
		ClientController.INSTANCE.protocol.onClear();
	}

	public void reportFault(int faultCode) {
		ClientController.INSTANCE.listener.notifyError(faultCode);
		ClientController.INSTANCE.protocol.onStop();
	}
}
