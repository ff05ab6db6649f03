/*
 * Streams one texture image, stored as a database BLOB, to an output stream. The first theme name
 * is looked up in the scene manager, and its texture style supplies the texture table, its key
 * column and the bitmap column. Those names are checked and quoted, then built into a
 * one-parameter select that is bound to the first key value. The selected BLOB is copied to the
 * response in 1 MB chunks and the response is flushed. SQL failures are logged and rethrown as
 * IOException, and the result set and statement are closed on every exit.
 */
package oracle.spatial.ws.stream3d;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.sdovis3d.db.DbSceneManager;
import oracle.spatial.sdovis3d.db.DbTheme;
import oracle.spatial.sdovis3d.db.ForeignKey;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;
import oracle.spatial.ws.cache.CacheConstants;

public class DoGetBase2 {
	
	private static Logger logger = Logger.getLogger("oracle.spatial.ws.stream3d.DoGetBase2");

	/**
	 * Only element 0 of themeNames and keyValues is read, so an empty array fails with
	 * ArrayIndexOutOfBoundsException before any SQL runs.
	 */
	public static void doGetBase(OracleConnection conn, DbSceneManager sceneManager,
			String[] themeNames, String[] keyValues,
			OutputStream response) throws IOException {
		DbTheme theme = sceneManager.lookupTheme(themeNames[0]);
		ForeignKey fk = theme.getStyle().getTextureStyle().getTextureBitmapFK();
		String rTable = fk.getTargetTable(); //get texturetable
		String rColumn = fk.getTargetColumns()[0]; //get key	
		String bitmapColumn = theme.getStyle().getTextureStyle().getTextureBitmapColumnName();
		
		PreparedStatement prepStmt = null;
		OracleResultSet drs = null;
		Blob blob = null;
	    String bswColName;
	    String bswTableName; 
	    String keyIn; 
	    
	    try
	    {
			// Identifiers can't be bound as parameters, so each name from the theme metadata is
			// checked against CacheConstants.ObjNameMaxLen and quoted before it is concatenated
			// into the SQL.
			bswColName = Util.enquoteColumnName( conn, Util.checkSQLName( bitmapColumn, CacheConstants.ObjNameMaxLen ) );
			bswTableName = Util.enquoteTableName( conn,  Util.checkSQLName( rTable, CacheConstants.ObjNameMaxLen ) );	
			keyIn = Util.enquoteColumnName( conn,  Util.checkSQLName( rColumn, CacheConstants.ObjNameMaxLen ) );	//foreign key column name supposed to be in the basic texture table
	    }
	    catch( SQLException ex )
	    {
	    	logger.debug( "SQLException: " + ex.getMessage() );
	    	ex.printStackTrace();
	        throw new IOException( ex );
	    }		
  
	try {
	      //build sql to retrieve blob
	      StringBuilder sb = new StringBuilder();
	      // With bitmap column B, table T and key K, this builds "select a.B from T a  where a.K =
	      // ?", using the quoted forms of the names.
	      sb.append( "select a." );
	      sb.append( bswColName );
	      sb.append( " from " );
	      sb.append( bswTableName );
	      sb.append( " a " );
	      sb.append( " where a." );
	      sb.append( keyIn );
	      sb.append( " = ?" );

	      String sql = sb.toString();
	      
	      logger.info( "Running sql statement to get texture: "
	      + sql );

	      prepStmt = conn.prepareStatement( sql );

	      // The key value is always bound as a string, whatever the key column's type.
	      prepStmt.setString( 1, keyValues[0] );

	      drs = (OracleResultSet) prepStmt.executeQuery();
	      
	      // the last matching row wins
	      while ( drs.next() ) {
	        blob = drs.getBlob( 1 );
	      }	      
	      
	    	// With no matching row, nothing is written and the caller gets an IOException.
	    	if ( blob == null )
	    		throw new IOException( "No texture where " + keyIn + " = " + keyValues[0] );
	    	InputStream blobStream = blob.getBinaryStream();	    	
	    	int intLength = (int)blob.length();
	    	// Each read returns up to 1 MB, and only bytesRead bytes are written, so the last
	    	// partial chunk is not padded.
	    	int buffLength = 1024*1024;
	    	byte[] buffer = new byte[buffLength];
	    	int bytesRead=0;
	    	
	    	try {
	    		while((bytesRead = blobStream.read(buffer)) !=-1){
	    			response.write(buffer, 0, bytesRead);		            
	    		}		
	    	} finally {
	    		// Closing in finally releases the BLOB stream even when writing to the response
	    		// throws.
	    		blobStream.close();
	    	}
	    	response.flush();
    	
	    }
	    catch ( SQLException ex )
	    {
	    	logger.debug( "Exception: " + ex.getMessage() );
	    	ex.printStackTrace();
	        throw new IOException( ex );
	    }
	    finally
	    {
	      // Runs on every exit, including the exceptions thrown to the caller.
	      oracle.spatial.ws.Util.close( drs, prepStmt );
	    }

	}

}
