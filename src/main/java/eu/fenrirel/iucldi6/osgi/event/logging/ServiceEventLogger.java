/*
 * Logs every service event published through Event Admin at debug level on the Events.Service
 * logger. registerWith subscribes this instance and keeps the registration in sr, and
 * unregisterFrom releases it. unregisterFrom must follow registerWith, since sr is null before
 * that.
 */
package eu.fenrirel.iucldi6.osgi.event.logging;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceEventLogger implements EventHandler {
	
	private static final Logger log = LoggerFactory
			.getLogger("Events.Service");
	
	private ServiceRegistration sr;
	
	public ServiceEventLogger() {
	}
	
	public void registerWith(BundleContext context) {
		Dictionary d = new Hashtable();
		d.put(EventConstants.EVENT_TOPIC,
				new String[] { "org/osgi/framework/ServiceEvent/*" });
		sr = context.registerService(EventHandler.class.getName(), this, d);
	}
	
	public void unregisterFrom(BundleContext context) {
		sr.unregister();
		sr = null;
	}
	
	@Override
	public void handleEvent(Event event) {
		// Writes the service id, the interface names the service was registered under and the
		// topic, such as org/osgi/framework/ServiceEvent/REGISTERED.
		log.debug("Service [{}] {} {}",
				event.getProperty(EventConstants.SERVICE_ID),
				event.getProperty(EventConstants.SERVICE_OBJECTCLASS),
				event.getTopic());
	}

}
