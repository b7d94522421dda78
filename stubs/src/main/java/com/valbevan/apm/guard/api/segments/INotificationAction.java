// Stand-in for the host (the APM agent), which is not available: an action that sends a notification and may be held back.
package com.valbevan.apm.guard.api.segments;

public interface INotificationAction extends IAction {
	boolean isInhibited();
}
