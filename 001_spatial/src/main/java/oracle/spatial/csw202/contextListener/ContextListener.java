/*
 * At web application startup, hands the servlet context's real root path to Config before calling
 * loadConfiguration; shutdown does nothing.
 */
package oracle.spatial.csw202.contextListener;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import oracle.spatial.csw202.Config;

public class ContextListener
implements ServletContextListener
{
	public void contextDestroyed(ServletContextEvent contextEvent)
	{
	}

	public void contextInitialized(ServletContextEvent contextEvent)
	{
		Config.setPath(contextEvent.getServletContext().getRealPath("/"));
		
		Config.loadConfiguration();
	}
}
