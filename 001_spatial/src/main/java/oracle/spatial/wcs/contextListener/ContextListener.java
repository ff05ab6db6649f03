package oracle.spatial.wcs.contextListener;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import oracle.spatial.wcs.Config;

import org.gdal.gdal.gdal;

/**
 * Context listener that loads the service configuration on startup and
 * releases the GDAL drivers on shutdown.
 */
public class ContextListener implements ServletContextListener {

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		try {
			gdal.GDALDestroyDriverManager();
		} catch (Throwable t) {
			// Failures while releasing the GDAL drivers are ignored.
		}
	}

	@Override
	public void contextInitialized(ServletContextEvent event) {
		// The application root path is set before the configuration loads, so loadConfiguration
		// runs with the path already in place.
		Config.setPath(event.getServletContext().getRealPath("/"));
		Config.loadConfiguration();
	}

}
