package com.dralelix.clientapi;

enum BduChecker {
	INSTANCE;

	/**
	 * The dongle named itself: a blank name (it is NUL-padded) means it knows no vehicle.
	 */
	void checkExists() {
		// trim also strips NUL, as it removes every char up to U+0020.
		if (ClientRegistry.INSTANCE.scheduler.name.trim().isEmpty()) {
			ClientController.INSTANCE.reportFault(406);
		} else {
			ClientController.INSTANCE.protocol.onRefresh();
		}
	}
}
