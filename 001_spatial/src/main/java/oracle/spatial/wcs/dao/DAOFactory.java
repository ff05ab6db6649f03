/*
 * Every caller gets the same DBDAO, created once when the class loads.
 */
package oracle.spatial.wcs.dao;

/**
 * Hands out the shared database access object.
 */
public class DAOFactory {
	private static final DAOInterface instance = new DBDAO();

	public static DAOInterface getDAOInstance() {
		return instance;
	}
}
