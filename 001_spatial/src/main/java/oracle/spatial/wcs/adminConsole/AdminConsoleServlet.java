/*
 * Serves the admin console's HTTP calls: one entry point reads the "request" parameter and hands
 * off to publishing, listing, configuration and log operations. Short results go through
 * sendResponse, which sets an optional content type and an "outcome" header and then prints the
 * given text. List results are streamed by AdminConsoleDAO into a PushWriter as server-sent
 * events, ending with a close event. Log files are found by suffix among Config.getLogPath() and
 * are either read from a byte position the client keeps (getLog) or sent as a one-entry zip
 * (downloadLog). Every failure is logged, and the top-level catch ends the request without writing
 * an error body.
 */
package oracle.spatial.wcs.adminConsole;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.spatial.esapi.DataValidator;
import oracle.spatial.wcs.Config;
import oracle.spatial.wcs.process.getCapabilities.GetCapabilitiesProcessorV200;
import oracle.spatial.wcs.process.getCoverage.GDALDriver;
import oracle.spatial.wcs.util.Util;

public class AdminConsoleServlet extends HttpServlet{
	private static final Logger	logger = Logger.getLogger(AdminConsoleServlet.class.getName());
	private static final long	serialVersionUID			= -3096348962401717037L;
	
	/**
	 * Values of the "outcome" response header that tell the console whether an operation
	 * succeeded.
	 */
	private static final String	SUCCESS_TXT					= "SUCCESS";	
	private static final String	ERROR_TXT					= "ERROR";
	private static final String XML_CONTENT_TYPE			= "text/xml; charset=UTF-8";
	private static final String PLAIN_TEXT_CONTENT_TYPE 	= "text/plain; charset=UTF-8";
	
	
	@Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		// GET and POST are handled the same way, so every operation can be called with either
		// method.
		doPost(request, response);		
	}
	
	/**
	 * Each branch writes its own response. An unrecognized request type, a body with the wrong
	 * number of parts, or any Throwable (such as a missing parameter or an unparsable logPosition)
	 * is only logged, and the response stays empty.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException {
		try{
			String requestType=request.getParameter("request");			
			if("PublishCoverage".equals(requestType)){
				// The body must split into exactly three comma-separated parts, which go to the
				// DAO in order; a missing body fails the split and ends in the top-level catch.
				String[] bodyArray=Util.commaPattern.split(request.getParameter("body"));
				if(bodyArray.length==3){
					// Boolean.valueOf is true only for "true" in any case, so any other or absent
					// action value unpublishes.
					boolean publishUnpublish=Boolean.valueOf(request.getParameter("action"));
					String outcome;
					if(publishUnpublish){			//publish
						outcome=AdminConsoleDAO.publishGeoRasterTable(bodyArray[0],bodyArray[1],bodyArray[2]);
					}else{							//unpublish
						outcome=AdminConsoleDAO.unpublishGeoRasterTable(bodyArray[0],bodyArray[1],bodyArray[2]);
					}
					// Content type and header stay unset; the DAO's outcome text is the whole
					// body.
					sendResponse(request, response, null, null, outcome);
				}else{
					logger.log(Level.SEVERE, "parameterVaildationFailed");
				}
			}else if("UnpublishCoverage".equals(requestType)){
				String outcome=AdminConsoleDAO.unpublishCoverage(request.getParameter("body"));
				sendResponse(request, response, null, null, outcome);
			}else if("GetCoverages".equals(requestType)){
					// The writer is closed in finally, so the terminating close event is sent even
					// if the DAO throws; if the constructor throws, writer is still null when
					// closed.
					PushWriter writer = null;
					try {
						writer = new PushWriter(response);
						AdminConsoleDAO.getPublishedCoverages(writer);
					} catch (IOException e) {
						logger.log(Level.SEVERE, "Error creating response stream", e);
					}finally{
						Util.close(writer);
					}  
			}else if("SaveConfigurationFile".equals(requestType)){				
				try {
					Config.saveConfigurationFile(request.getParameter("fileTxt"));
					// The SUCCESS header is sent only after the file has been saved; an
					// IOException sends ERROR instead.
					sendResponse(request, response, XML_CONTENT_TYPE, SUCCESS_TXT);
				} catch (IOException e) {
					sendResponse(request, response, XML_CONTENT_TYPE, ERROR_TXT);
					logger.log(Level.SEVERE, "Error Save Configuration File", e);
				}
			}else if("RestartServer".equals(requestType)){
				// The configuration is reloaded first, then the GDAL driver and the capabilities
				// processor are refreshed. SUCCESS is sent only if none of them throws; otherwise
				// the top-level catch logs the error and nothing is sent.
				Config.loadConfiguration();
				GDALDriver.reloadConfiguration();
				GetCapabilitiesProcessorV200.configurationFileUpdated();
				sendResponse(request, response, XML_CONTENT_TYPE, SUCCESS_TXT);				
			}else if("RestoreBackup".equals(requestType)){
				try {					
					// The text returned by Config.restoreBackup() becomes the body after the
					// SUCCESS header.
					sendResponse(request, response, XML_CONTENT_TYPE, SUCCESS_TXT, Config.restoreBackup());
				} catch (IOException e) {
					sendResponse(request, response, XML_CONTENT_TYPE, ERROR_TXT);
					logger.log(Level.SEVERE, "Error while restororing backup ", e);
				}		
			}else if("Log".equals(requestType)){
				// The client sends back the logPosition header from its previous call, so only
				// bytes added since then are returned.
				long logPosition=Long.parseLong(request.getParameter("logPosition"));
				getLog(request.getParameter("fileName"), logPosition,response);
			}else if("downloadLog".equals(requestType)){				
				// Only the sanitized name is matched against the configured log paths.
				downloadLog(DataValidator.sanitize(request.getParameter("fileName"), true),response);				
			}else if("listGeoRasters".equals(requestType)){
				PushWriter writer = null;
				try {
					writer = new PushWriter(response);
					AdminConsoleDAO.getGeoRaster(writer);
				} catch (IOException e) {
					logger.log(Level.SEVERE, "Error creating response stream", e);
				}finally{
					Util.close(writer);
				}
			}
			else if("GetNotPublishedGeoRasters".equals(requestType)){
				PushWriter writer = null;
				try {
					writer = new PushWriter(response);
					AdminConsoleDAO.getNotPublishedGeoRaster(writer);
				} catch (IOException e) {
					logger.log(Level.SEVERE, "Error creating response stream", e);
				}finally{
					Util.close(writer);
				}
			}else if("PublishGeoRaster".equals(requestType)){
				// This operation needs five comma-separated parts, passed to the DAO in order.
				String[] bodyArray=Util.commaPattern.split(request.getParameter("body"));
				if(bodyArray.length==5){
					 String outcome = AdminConsoleDAO.publishGeoraster(bodyArray[0],bodyArray[1],bodyArray[2],bodyArray[3],bodyArray[4]);
					// A null outcome gives the ERROR header and, through String.valueOf, the
					// literal body "null"; otherwise the header is SUCCESS and the body is the
					// outcome text.
					sendResponse(request, response, PLAIN_TEXT_CONTENT_TYPE, outcome != null ? SUCCESS_TXT : ERROR_TXT, String.valueOf(outcome));
				}else{
					logger.log(Level.SEVERE, "parameterVaildationFailed");
				}
			}else if("PublishByQuery".equals(requestType)){
				// The three clause parameters go to the DAO unchanged; the action flag is true
				// only for "true" in any case.
				String outcome = AdminConsoleDAO.publishByQuery(request.getParameter("columnName"), request.getParameter("fromClause"), request.getParameter("whereClause"), Boolean.parseBoolean(request.getParameter("action")));
				sendResponse(request, response, null, null, outcome);
			}
			else {
				logger.log(Level.SEVERE, "request not recognized ");
			}
		}catch (Throwable throwable) {
			logger.log(Level.SEVERE, "caught throwable at top level", throwable);
			return;
		}
	}
	
	
	/**
	 * Sends the first configured log path ending with fileName as a zip that holds one entry named
	 * fileName, so "server.log" arrives as "server.log.zip". With no match nothing is written. The
	 * headers are set before the output stream is taken because they must come before the body.
	 */
	private void downloadLog(String fileName, HttpServletResponse response){
		if(fileName==null){
			return;
		}
		String[] logPaths = Config.getLogPath();
    	for (int i=0;i<logPaths.length;i++){
    		if(logPaths[i].endsWith(fileName)){
    			try {
					response.setHeader("Content-Type", "application/x-zip-compressed");
					response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + ".zip\"");   			
		    		ZipOutputStream zipOutputStream = null;
		    		try{
		    			zipOutputStream = new ZipOutputStream(response.getOutputStream());
		    			FileInputStream fileInputStream = null;
		    			try{
		    				ZipEntry zipEntry = new ZipEntry(fileName);
		                    zipOutputStream.putNextEntry(zipEntry);
		                    fileInputStream = new FileInputStream(logPaths[i]);
		                    byte[] outPutByte=new byte[1024];
		                    int len;
		                    // Copies in 1024-byte blocks until the end of the file.
		                    while((len = fileInputStream.read(outPutByte))>0)
		                    {
		                    	zipOutputStream.write(outPutByte,0,len);
		                    }
		    			}finally{
		    				// The entry is closed before the outer finally closes the zip stream;
		    				// a failure while closing the entry is only logged, so the stream is
		    				// still closed.
		    				Util.close(fileInputStream);
		    				if(zipOutputStream!=null){
		    					try{
		    						zipOutputStream.closeEntry();
		    					}catch(Exception e){
		    						logger.log(Level.SEVERE,"Error closing zip entry",e);
		    					}
		    				}
		    			}
		    		}finally{
		    			Util.close(zipOutputStream);
		    		}
				} catch (IOException e) {
					logger.log(Level.SEVERE,"Error creating zip file",e);
				}
    			// Only the first matching path is sent.
    			break;
    		}
    	}    	
	}
	
	
	
	/**
	 * Returns the log bytes from logPosition up to the file length, which is measured once at the
	 * start, and sets the logPosition header for the client's next call. For example, position 500
	 * on an 800-byte file returns bytes 500 to 799 with header 800. If the position is past the
	 * end, the header is "0" and bytes come from logPaths[1], starting at that position and ending
	 * at that file's length.
	 */
	private void getLog(String fileName,long logPosition, HttpServletResponse response){
		String[] logPaths = Config.getLogPath();
	 	File log = null;
    	for (int i=0;i<logPaths.length;i++){
    		// The first path ending with fileName is used; with no match not even headers are
    		// sent.
    		if(logPaths[i].endsWith(fileName)){
    			log = new File(logPaths[i]);
    			break;
    		}
    	}
    	if(log==null){
    		logger.log(Level.SEVERE,"log file not found");
    		return;
    	}
    	long	fileSize=log.length();		//size of the log file

		
		// The headers are set before the writer is taken and anything is printed.
		response.setContentType(XML_CONTENT_TYPE); //response's content type
		response.setHeader("outcome", SUCCESS_TXT); //response's outcome
		if(logPosition>fileSize){
			response.setHeader("logPosition",String.valueOf("0"));//response logPosition
		}else{
			response.setHeader("logPosition",String.valueOf(fileSize));//response logPosition
		}
		//read log and send it to client							
		RandomAccessFile randomAccessFile = null;
		try {
			
			if(logPosition>fileSize){
				File log2 = new File(logPaths[1]);		//opens the log file
				fileSize=log2.length();
				randomAccessFile = new RandomAccessFile(log2, "r");
				randomAccessFile.seek(logPosition);
			}else{
				randomAccessFile = new RandomAccessFile(log, "r");
				// Position 0 reads from the start, so no seek is needed.
				if(logPosition>0){
					randomAccessFile.seek(logPosition);
				}
			}
			int chunkSize=1024;
			byte[] bytes=new byte[chunkSize];
			int numRead =0;
			PrintWriter w = response.getWriter();
			// the bytes are decoded at the end, so a character split between two reads stays whole
			ByteArrayOutputStream read = new ByteArrayOutputStream();
			
			while(logPosition<fileSize){			
				// The last read is cut down to the bytes left, so nothing past fileSize is read:
				// with 300 bytes left, the 1024-byte buffer becomes 300 bytes.
				if((fileSize - logPosition)<chunkSize){
					bytes = new byte[(int) (fileSize - logPosition)];
				}
				numRead =randomAccessFile.read(bytes);			
				// The file ended before fileSize was reached, so reading continues in logPaths[1]
				// at the same position, or stops if that file holds nothing beyond it.
				if(numRead==-1){
					Util.close(randomAccessFile);
					File log2 = new File(logPaths[1]);		//opens the log file
					if(log2.length()<=logPosition){
						break;		//the other log holds nothing past this position either
					}
				    randomAccessFile = new RandomAccessFile(log2, "r");
				    randomAccessFile.seek(logPosition);
				}else{
					logPosition += numRead;				
					read.write(bytes, 0, numRead);
				}
			}
			// All collected bytes are printed at once after the loop.
			w.print(read.toString());
		} catch (IOException e) {
			logger.log(Level.SEVERE,"Error reading log file",e);
		}finally{
			Util.close(randomAccessFile);
		}
	}
	
	
	
	
	/**
	 * A null contentType or outcomeValue leaves that part of the response unset. Each content item
	 * is printed in order with no separator, and no items gives an empty body.
	 */
	private void sendResponse(HttpServletRequest request, HttpServletResponse response, String contentType, String outcomeValue, CharSequence...content){
		try {
			if(contentType != null) response.setContentType(contentType);
			if(outcomeValue != null) response.setHeader("outcome", outcomeValue);
			PrintWriter writer = response.getWriter();
			for(int i=0; i<content.length;i++){
				writer.print(content[i]);
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE,"Error sending response!",e);
		}
		
	}
		
	
	
	/**
	 * Callback through which AdminConsoleDAO pushes results one string at a time.
	 */
	public static interface Writer{
		public void write( String s);
	}
	/**
	 * Writes server-sent events to the response. Each write becomes a sanitized "data:" line, and
	 * every 21 lines are ended as one event with a blank line and flushed. close ends any partial
	 * event and then sends a "close" event; it flushes but does not close the response writer.
	 */
	public static class PushWriter implements Writer,Closeable{
		private int writeCount = 0;
		PrintWriter writer = null;
		public PushWriter(HttpServletResponse response) throws IOException{
			response.setContentType("text/event-stream");
			response.setCharacterEncoding("UTF-8");
			writer = response.getWriter();
		}
		
		public void write( String data ){
			writer.write("data:" + DataValidator.sanitize(data, true));
			if( !data.endsWith("\n")) writer.write("\n");

			// After the 21st line the count exceeds 20, so a blank line ends the event and the
			// count restarts at zero.
			++writeCount;
			if( writeCount > 20){
				writeCount = 0;
				writer.write("\n");
				writer.flush();
			}
		}
		
		@Override
		public void close() {
			// A non-zero count means some data lines have not yet been ended by a blank line, so
			// the open event is ended first.
			if( writeCount != 0) writer.write("\n");
			
			writer.write("event:close\ndata:close\n\n");
			writer.flush();
		}
		
	}
	
}
