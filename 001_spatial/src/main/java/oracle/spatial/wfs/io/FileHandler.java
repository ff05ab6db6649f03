/*
 * Reads and writes whole text files and fills a fixed XML template that describes a WFS feature
 * type. Reads resolve a file name against a deployment directory, or against its demo templates
 * subfolder, and return null when reading fails. Writes take a full path, replace any existing
 * content, and report failure as false instead of throwing.
 */
package oracle.spatial.wfs.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileHandler {
	
	private final static Logger logger=Logger.getLogger(FileHandler.class.getName());
	
	/**
	 * Appended to the deployment directory as written, so it starts with a forward slash rather
	 * than File.separator.
	 */
	private final static String DEMO_TEMPLATES_FOLDER_PATH="/demo/_templates_";
	
	// XML-File Templates

    private static String DEFAULT_DESCRIPTION_FILE =
            "<?xml version=\"1.0\" ?>\n" +
            "<FeatureType xmlns:{0} = \"{1}\" xmlns = \"http://www.opengis.net/wfs\">\n" +
            "    <Name>{0}:{2}</Name>\n" +
            "    <Title>Database Table {3}</Title>\n" +
            "    <SRS>SDO:{4}</SRS>\n" +
            "</FeatureType>";
    
	private FileHandler() {};
	
	/**
	 * Returns null, after logging, if the file cannot be opened or read. The char buffer is sized
	 * from the file's length, so the loop ends when the buffer is full or the reader reaches end
	 * of file.
	 */
	public static String loadFile(String deploymentDirectory, String file) {
		
		String filepath=deploymentDirectory+File.separator+file;
		
		String content=null;
		
		try (BufferedReader br=new BufferedReader(new FileReader(filepath))) {
			
			File temp=new File(filepath);
			
			// the byte count is at least the character count
			char[] chars=new char[(int)temp.length()];
			
			int read=0, n;
			while (read<chars.length && (n=br.read(chars, read, chars.length-read))>0)
				read+=n;
			
			content=new String(chars, 0, read);
		
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Error reading file: {0}", filepath);
        }
		
		return content;
	}	
	
	public static String loadDemoFile(String deploymentDirectory, String file){
		return loadFile(deploymentDirectory+DEMO_TEMPLATES_FOLDER_PATH,file);
	}

	
	/**
	 * Writes the content in the platform default charset and truncates any existing file; any
	 * IOException gives false.
	 */
	public static boolean saveFile(String filepath, String content) {
		boolean success=true;
		
		try {			
			File file=new File(filepath);
			
			try (FileOutputStream os=new FileOutputStream(file,false)) {
				os.write(content.getBytes());
			}
		}
		catch (IOException e){
			success=false;
		}		
		
		return success;
		
	}
	
	public static boolean createFile(String filePath, String content) {
		boolean success=true;
		
		try {		
			File file=new File(filePath);
			// Creates the file only if it is absent; in both cases the stream below then
			// overwrites it.
			file.createNewFile();
			
			try (FileOutputStream os=new FileOutputStream(file,false)) {
				os.write(content.getBytes());
			}
		}
		catch (IOException e){
			success=false;
		}		
		
		return success;
		
	}
	
	/**
	 * Example: prefix "ns" and type name "Roads" give <Name>ns:Roads</Name> and the declaration
	 * xmlns:ns.
	 */
	public static String getDefaultDescriptionFile(String Prefix, String Namespace, String OWStypeName, String TableName, String SRID) {
		return MessageFormat.format(DEFAULT_DESCRIPTION_FILE, Prefix, Namespace, OWStypeName, TableName, SRID);
	}
}
