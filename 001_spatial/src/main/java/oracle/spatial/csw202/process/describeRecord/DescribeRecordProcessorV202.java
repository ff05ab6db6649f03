/*
 * Answers a CSW 2.0.2 DescribeRecord request. It reads the record type name published in the
 * database, maps it to a target namespace, and fetches XSD schemas for the requested type names,
 * or for the stored name when none are given. It then validates outputFormat and schemaLanguage
 * and writes the schema with RecordTypeXSDWriter. One shared instance serves every call. process
 * stores the database type name in the static typeNameDB before getXSDSchemas reads it, so
 * type-name errors are raised before format errors.
 */
package oracle.spatial.csw202.process.describeRecord;

import java.util.logging.Logger;

import oracle.spatial.csw202.ExceptionHandler;
import oracle.spatial.csw202.beans.CSWRequest;
import oracle.spatial.csw202.beans.describeRecord.DescribeRecordRequestV202;
import oracle.spatial.csw202.dao.CSWMetadata;
import oracle.spatial.csw202.dao.MetadataFactory;
import oracle.spatial.csw202.process.Processor;
import oracle.spatial.csw202.servlet.CSWResponseInterface;
import oracle.spatial.csw202.util.Util;
import oracle.spatial.ows.exception.OWSException;

public class DescribeRecordProcessorV202
implements Processor
{
	private static Logger logger = Logger.getLogger(DescribeRecordProcessorV202.class.getName()); 
	private static final String TYPENAME = "csw:TypeName";
	private static final String XML_CONTENT_TYPE = "application/xml";
	private static final String SCHEMA_LANGUAGE_VALUE = "XMLSCHEMA";
	private static final String SCHEMA_LANGUAGE_VALUE2 = "http://www.w3.org/XMLSchema";
    private static final String SCHEMA_LANGUAGE_VALUE3 = "http://www.w3.org/XML/Schema";
    private static final String INVALID_SCHEMA_LANGUAGE_VALUE="The schemaLanguage value is invalid";	
    private static final String TARGET_NAMESPACE_DCMI="http://www.opengis.net/cat/csw/2.0.2";
    private static final String TARGET_NAMESPACE_ISO19139="http://www.isotc211.org/2005/gmd";
    private static final String TARGET_NAMESPACE_INSPIRE="http://www.isotc211.org/2005/gmi";

    private static final String OUTPUT_FORMAT_VALUE="application/xml";
    private static final String INVALID_OUTPUT_FORMAT_VALUE="The outputFormat value is invalid";	   

    public static final String QUALIFIED_TYPENAME_DCMI="csw:Record";
    public static final String QUALIFIED_TYPENAME_ISO19139 ="gmd:MD_Metadata";
    public static final String QUALIFIED_TYPENAME_INSPIRE ="gmi:MI_Metadata";
    private static final String QUALIFIED_TYPENAME_DCMI_ALIAS = "csw";
    private static final String QUALIFIED_TYPENAME_ISO19139_ALIAS ="gmd";
    private static final String QUALIFIED_TYPENAME_INSPIRE_ALIAS ="gmi";

    /**
     * Shared by every call: process overwrites it each time, and getXSDSchemas reads it.
     */
    private static String typeNameDB=null;  
    /**
     * Built once when the class is initialised; getInstance always returns this object.
     */
    private static final DescribeRecordProcessorV202 instance = generateInstance();
    
	private static DescribeRecordProcessorV202 generateInstance()
	{
		return new DescribeRecordProcessorV202();
	}
	
	public static DescribeRecordProcessorV202 getInstance()
	{
		return instance;
	}
	
	/**
	 * Private, so the only instance is the static one.
	 */
	private DescribeRecordProcessorV202()
    {
    }


     public void process(CSWRequest cswRequest, CSWResponseInterface cswResponseImp) throws OWSException
     {
       	DescribeRecordRequestV202 describeRecordRequest=(DescribeRecordRequestV202)cswRequest;
       	cswResponseImp.setContentType("application/xml");
       	String XSDSchemas_result=null;
       	String typeName_final=null;
        String targetNamespace=null;
      	typeNameDB=CSWMetadata.getTypeNameDB();
      	
        // The match ignores case, so "GMD:MD_METADATA" selects the gmd namespace; any other stored
        // name leaves targetNamespace null.
        if(typeNameDB!=null && typeNameDB!="")    
        { 	 
      	 if(typeNameDB.equalsIgnoreCase(QUALIFIED_TYPENAME_DCMI))
      	  targetNamespace="http://www.opengis.net/cat/csw/2.0.2";
         else if(typeNameDB.equalsIgnoreCase(QUALIFIED_TYPENAME_ISO19139))
          targetNamespace="http://www.isotc211.org/2005/gmd";
         else if(typeNameDB.equalsIgnoreCase(QUALIFIED_TYPENAME_INSPIRE))
          targetNamespace="http://www.isotc211.org/2005/gmi";
                  
        }	   
   
    	 
       String typeName_cswRequest[]=describeRecordRequest.getTypeNameArray();  

       // With no TypeName parameter, getXSDSchemas is called with null and returns the schemas of
       // the stored database type.
       if(typeName_cswRequest==null ||typeName_cswRequest.length==0)
       {
			XSDSchemas_result = getXSDSchemas(null,targetNamespace);
       }
       else
       {
       	// Each name is checked in turn, and any invalid one throws. XSDSchemas_result keeps the
       	// first schema found; a later name that has none does not discard it.
       	for (int i = 0; i < typeName_cswRequest.length; i++)
       	{
       	  typeName_final=typeName_cswRequest[i];   
			String schemas = getXSDSchemas(typeName_final,targetNamespace);
			if (XSDSchemas_result == null)
				XSDSchemas_result = schemas;
       	}
       }
           
       // These are read only after the schema lookup, which may already have thrown.
       String namespaceCSW=describeRecordRequest.getNAMESPACE();
       String outputFormatCSW=describeRecordRequest.getOutputFormat();
       String schemaLanguageCSW=describeRecordRequest.getSchemaLanguage();
       // typeName_final holds the last requested name, or null when the request named none.
       logger.finest("Parameters in the CSW Describerecord Request are: \n"+"TypeName Parameter:"+typeName_final+" \n"+"NAMESPACE Parameter:"+namespaceCSW+" \n"+
       "outputFormat Parameter:"+outputFormatCSW+" \n"+"schemaLanguage Parameter:"+schemaLanguageCSW+" \n"+"TypeNameDB in the Database is:"+typeNameDB +" \n"+"The targetNamespace is:"+targetNamespace);
 
       if(outputFormatCSW!=null)
       {    	   
    	   // Compared ignoring case, so "APPLICATION/XML" is accepted; any other value throws
    	   // InvalidParameterValue.
    	   if(!(XML_CONTENT_TYPE.equalsIgnoreCase(outputFormatCSW)))
    	   { 
    		   throw ExceptionHandler.getOWSException(
                       "If present this parameter shall contain a MIME type identifier of fixed value \"application/xml\"", ExceptionHandler.Exception.InvalidParameterValue,
                       INVALID_OUTPUT_FORMAT_VALUE);
    	   }
       }
      
      if(schemaLanguageCSW!=null)
      {      	
           	// Three spellings are accepted, all compared ignoring case.
           	if(!(SCHEMA_LANGUAGE_VALUE.equalsIgnoreCase(schemaLanguageCSW)||SCHEMA_LANGUAGE_VALUE2.equalsIgnoreCase(schemaLanguageCSW)||SCHEMA_LANGUAGE_VALUE3.equalsIgnoreCase(schemaLanguageCSW)))
           	{           		
         		  throw ExceptionHandler.getOWSException(
                           "If present this parameter shall be XMLSCHEMA", ExceptionHandler.Exception.InvalidParameterValue,
                          INVALID_SCHEMA_LANGUAGE_VALUE);
           	}

      }    
      

      try
      {
      	// XSDSchemas_result goes to the writer as it is, even when a qualified name was not found
      	// in the database and it is null.
      	new RecordTypeXSDWriter().writeXSD(XSDSchemas_result,targetNamespace, cswResponseImp);
      } catch (Exception exception) {
          // Any failure while writing becomes an OWSException through
          // ExceptionHandler.generateException.
          throw ExceptionHandler.generateException(exception);
      } 
      
      }

	 /**
	  * A name counts as qualified only when its prefix matches the namespace of the stored type.
	  * With targetNamespace set to the gmd namespace, "gmd:MD_Metadata" is qualified, while
	  * "csw:Record" and "MD_Metadata" are not and throw InvalidParameterValue against
	  * csw:TypeName. A qualified name that typeNameExists rejects returns null instead of
	  * throwing.
	  */
	 private static String getXSDSchemas(String typeName_final,String targetNamespace) throws OWSException 
     { 
    	 String XSDSchemas_result=null;
    	 int qualified=0;
   
    		  if (typeName_final==null) //no TypeName parameter in the request: load the schemas of the type name stored in the database
    		  {
    				 XSDSchemas_result = loadXSDSchemas(typeNameDB);  		   		  
    		  } 
    		  else
    		  {
                  
    			  	// The alias is the text before the first colon; when Util.isEmpty reports the
    			  	// target namespace empty, qualified stays 0 and the name is later rejected.
    			  	if(typeName_final.indexOf(":") > -1&& !Util.isEmpty(targetNamespace)) 
                   {                    
                   	String alias=typeName_final.substring(0,typeName_final.indexOf(":"));       
                   	logger.finest("TypeName NameSpace Alias is:"+alias);
                   	if((alias.equalsIgnoreCase(QUALIFIED_TYPENAME_DCMI_ALIAS)&& targetNamespace.equalsIgnoreCase(TARGET_NAMESPACE_DCMI))			
                		|| (alias.equalsIgnoreCase(QUALIFIED_TYPENAME_ISO19139_ALIAS) && targetNamespace.equalsIgnoreCase(TARGET_NAMESPACE_ISO19139))
               			|| (alias.equalsIgnoreCase(QUALIFIED_TYPENAME_INSPIRE_ALIAS) && targetNamespace.equalsIgnoreCase(TARGET_NAMESPACE_INSPIRE)))
                   	{
                   		qualified=1;
                  
                   	}
                   	else
                  		 qualified=0;
                  }  
    			  	if(qualified==1)
    			  		logger.finest("TypeName has Qualified Name");
                  else
                  	logger.finest("TypeName does not have Qualified Name");
    		  	
                  // This database check runs even for unqualified names, before the throw below.
                  boolean result_typenamedb=MetadataFactory.getMetadataAccessInstance().typeNameExists(typeNameDB,typeName_final);
                  if(result_typenamedb==true)
                	  logger.finest("TypeName matches the one published in the database");
                  else
                	  logger.finest("TypeName does not match the one published in the database"); 
                                 
                 // Schemas are loaded for the requested name, which must be qualified and also
                 // confirmed by the database.
                 if(qualified==1 && result_typenamedb==true) //load the schemas only if the qualified type name is the one published in the database
          	    {
                	 XSDSchemas_result = loadXSDSchemas(typeName_final);                    	
          	    }
                 else if(qualified==1&&result_typenamedb==false)
                	 XSDSchemas_result=null;
          	   else if(qualified==0)
          	  {
          		    throw ExceptionHandler.getOWSException(ExceptionHandler.Exception.InvalidParameterValue, TYPENAME);
          	  }
    	  }
    		  
    		
    		  return XSDSchemas_result;
 }
	    /**
	     * Delegates to the metadata access instance's describeRecordTypes for the given type name.
	     */
	    private static String loadXSDSchemas(String typeName) throws OWSException  
	    { 
		    return MetadataFactory.getMetadataAccessInstance().describeRecordTypes(typeName);
	    } 
	      

}
