/*
 * Turns framework events delivered through Event Admin into lines on the Events.Framework logger
 * and picks the log level from the event topic. registerWith subscribes to all FrameworkEvent
 * topics and keeps the registration in sr, which unregisterFrom releases. unregisterFrom needs a
 * prior registerWith because sr is null before it.
 */
package eu.fenrirel.iucldi6.osgi.event.logging;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrameworkEventLogger implements EventHandler {
	
	private static final Logger log = LoggerFactory
			.getLogger("Events.Framework");
	
	private ServiceRegistration sr;
	
	public FrameworkEventLogger() {
	}
	
	public void registerWith(BundleContext context) {
		Dictionary d = new Hashtable();
		d.put(EventConstants.EVENT_TOPIC,
				new String[] { "org/osgi/framework/FrameworkEvent/*" });
		sr = context.registerService(EventHandler.class.getName(), this, d);
	}
	
	public void unregisterFrom(BundleContext context) {
		sr.unregister();
		sr = null;
	}
	
	@Override
	public void handleEvent(Event event) {
		// The FrameworkEvent carried in the event properties is read only to reach its Throwable.
		final FrameworkEvent fe = (FrameworkEvent) event
				.getProperty(EventConstants.EVENT);
		final Long bundleId = (Long) event
				.getProperty(EventConstants.BUNDLE_ID);
		final String bundleName = (String) event
				.getProperty(EventConstants.BUNDLE_SYMBOLICNAME);
		// The message is built for every topic. For example, bundle 3 named a.b gives Bundle [3]
		// a.b: org/osgi/framework/FrameworkEvent/WARNING.
		final String msg = String.format("Bundle [%d] %s: %s", bundleId,
				bundleName, event.getTopic());
		// STARTED, PACKAGES_REFRESHED and STARTLEVEL_CHANGED log at debug, while INFO, WARNING and
		// ERROR log at the matching level. Other topics are dropped. When a Throwable is present
		// it is passed along, so its stack trace is logged.
		switch (event.getTopic()) {
		case "org/osgi/framework/FrameworkEvent/STARTED":
		case "org/osgi/framework/FrameworkEvent/PACKAGES_REFRESHED":
		case "org/osgi/framework/FrameworkEvent/STARTLEVEL_CHANGED":
			if (fe.getThrowable() == null) {
				log.debug(msg);
			} else {
				log.debug(msg, fe.getThrowable());
			}
			break;
		case "org/osgi/framework/FrameworkEvent/INFO":
			if (fe.getThrowable() == null) {
				log.info(msg);
			} else {
				log.info(msg, fe.getThrowable());
			}
			break;
		case "org/osgi/framework/FrameworkEvent/WARNING":
			if (fe.getThrowable() == null) {
				log.warn(msg);
			} else {
				log.warn(msg, fe.getThrowable());
			}
			break;
		case "org/osgi/framework/FrameworkEvent/ERROR":
			if (fe.getThrowable() == null) {
				log.error(msg);
			} else {
				log.error(msg, fe.getThrowable());
			}
			break;
		default:
			// do nothing
		}

	}

}
