/*
 * Describes a rectified grid coverage read from the database and writes its cell values as text.
 * The constructor turns an "ids|names" layer string into LayerInfo entries, the cell type into a
 * CellDepth, and the axis, origin and vector strings into a two-element Dim. writeTupleList reads
 * the cell Blob through the inner ByteStreamReader and decodes big-endian values for each
 * CellDepth, putting commas between the bands of one cell and spaces between cells. The second
 * constructor opens its own admin connection and keeps rdt, so getGDALParameters can return
 * "rdt,rasterId". release frees the Blob, deletes the raster when delete is set, and closes the
 * connection.
 */
package oracle.spatial.wcs.beans.coverage;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamWriter;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.ExceptionHandler;
import oracle.spatial.wcs.dao.DAOFactory;
import oracle.spatial.wcs.process.getCoverage.Dim;
import oracle.spatial.wcs.util.DBUtil;
import oracle.spatial.wcs.util.Util;

public class RectifiedGridCoverage extends AbstractCoverage{
	/**
	 * DEFAULT_CS is written after a cell's last band, and DEFAULT_TS between the bands of one
	 * cell.
	 */
	private static final String		DEFAULT_CS= " "	;
	private static final String		DEFAULT_TS= "," ;
	private Blob					data;
	/**
	 * Closed in release.
	 */
	protected Connection 			blobConnection;
	
	/**
	 * Number of bands, equal to the number of layer ids; writeTupleList uses it to decide which
	 * separator comes next.
	 */
	private int 					bandSize;
	private Dim						dimentions;
	private CellDepth 				cellDepth;
	private LayerInfo[]				layerInfo;
	
	private String					rasterId;
	private String					rdt ;
	
	public RectifiedGridCoverage(
			SUBTYPE type,
			String name,
			String srs,
			String axisNames,
			String axes,
			String xOriginName,
			String yOriginName,
			String zOriginName,
			String xOriginType,
			String yOriginType,
			String xVectorSpan,
			String xVectorPlane,
			String xVectorLevel,
			String yVectorSpan,
			String yVectorPlane,
			String description, 
			String layers, 
			String cellType,
			Blob data, Connection dbConnection,String rasterId){
		super(type, name, srs, axisNames, axes, description);
		this.rasterId = rasterId;
		bandSize=0;
		// layers must hold ids and names separated by "|", each list comma-separated, with at
		// least as many names as ids. "1,2,3|red,green,blue" gives three LayerInfo entries and
		// bandSize 3. A missing "|" or a short name list throws ArrayIndexOutOfBoundsException,
		// and a non-numeric id throws NumberFormatException.
		String[]	layersArray  = layers.split( Pattern.quote("|"));
		String[]	idList  = layersArray[0].split(",");
		String[]	nameList  = layersArray[1].split(",");
		layerInfo = new LayerInfo[idList.length];
		for(int i=0; i<idList.length;i++){
			bandSize++;
			layerInfo[i]=new LayerInfo(Long.parseLong(idList[i]), nameList[i], null, null, null);				
		}
		// The enum constants start with an underscore, so a cellType of "8BIT_U" maps to _8BIT_U;
		// an unknown type throws IllegalArgumentException.
		cellDepth=CellDepth.valueOf('_'+cellType);
		
		// Both strings need at least two entries: the first goes to the X axis element and the
		// second to the Y axis element.
		String[] axisArray = Util.spacePattern.split(axisNames);
		String[] axesArray = Util.spacePattern.split(axes);
		
	    Dim.DimElement axisX= new Dim.DimElement(0, axisArray[0],	//id, axisName
	    								axesArray[0], 			//axisLabel
	    								xOriginName, yOriginName, zOriginName,	//origin
	    								xOriginType, yOriginType); 				//axisType
	    
		 Dim.DimElement axisY= new Dim.DimElement(1, axisArray[1],	//id, axisName
				  			axesArray[1], 			//axisLabel
				  			xVectorSpan, xVectorPlane, xVectorLevel,	//xVector
				  			yVectorSpan, yVectorPlane); 				//yVector
		dimentions  = new Dim();
		dimentions.setSRS(srs);
		Dim.DimElement[] dimArray={axisX,axisY};
		dimentions.setDimArray(dimArray);
		
		// This constructor keeps the given Blob and connection; the other constructor passes null
		// for both.
		this.data=data;
		
		blobConnection = dbConnection;	
	}
	
	public RectifiedGridCoverage(
			SUBTYPE type,
			String name,
			String srsId,
			String axisNames,
			String axes,
			String xOriginName,
			String yOriginName,
			String zOriginName,
			String xOriginType,
			String yOriginType,      
			String xVectorSpan,
			String xVectorPlane,
			String xVectorLevel,
			String yVectorSpan,
			String yVectorPlane,
			String description, 
			String layer, 
			String cellType, 
			String rdt,String rasterId) throws OWSException {
		// Delegates with a null Blob and connection, then opens an admin connection that release
		// later closes; an SQLException is rethrown through ExceptionHandler.generateException.
		this(type, name, srsId, axisNames, axes, xOriginName, yOriginName, zOriginName, xOriginType, yOriginType, xVectorSpan, xVectorPlane, xVectorLevel, yVectorSpan, yVectorPlane, description, layer, cellType, null, null,rasterId);
		try {
			blobConnection = DBUtil.getInstance().getAdminConnection();
		} catch (SQLException e) {
			throw ExceptionHandler.generateException(e);
		}
		this.rdt = rdt;
	}

	@Override
	public Dim getDimentions() {
		return dimentions;
	}


	@Override
	public SUBTYPE getSubtype() throws OWSException {
		return type;
	}
	
	
/**
 * Walks an InputStream one byte at a time over a 4096-byte buffer. Field initializers run before
 * the constructor body wherever they appear in the source, so the buffer already exists when the
 * constructor reads the first chunk. getCurrentByte returns the byte at the cursor, and nextByte
 * moves the cursor, refilling the buffer when it is used up.
 */
private class ByteStreamReader{
	
	private InputStream inputStream;
	
	public ByteStreamReader(InputStream inputStream) throws IOException {
		this.inputStream=inputStream;
		dataLength=inputStream.read(data, 0, chunkSize);
	}

	private final int chunkSize=4096;
	private byte[] data=new byte[chunkSize];
	private int dataLength=0;
	
	private int currentByte=0;
	
	public byte getCurrentByte() {
		return data[currentByte];
	}
	
	/**
	 * Signals the end of data with IllegalStateException, which writeTupleList catches to end its
	 * loops. After a short read only dataLength bytes are used, so leftover bytes from an earlier
	 * chunk are skipped.
	 */
	public void nextByte() throws IOException{
		currentByte++;
		if(currentByte>=dataLength){
			dataLength=inputStream.read(data, 0, chunkSize);
			currentByte=0;
			if(dataLength==-1){
				throw new IllegalStateException("No more data to read");
			}
		}
	}
}	
	
	
	
	
	/**
	 * Needs the Blob from the first constructor. Each branch decodes one value, writes it, flushes
	 * every 4100 values, moves on, and writes a separator only when more data follows, so there is
	 * no trailing separator. With bandSize 2 and 8-bit unsigned bytes 1,2,3,4 the text is "1,2
	 * 3,4". Any exception, including the data ending inside a multi-byte value, is rethrown
	 * through ExceptionHandler.getNoApplicableCodeException.
	 */
	@Override
	public void writeTupleList(XMLStreamWriter writer) throws OWSException {
		try {
			ByteStreamReader byteStreamReader=new ByteStreamReader(data.getBinaryStream());
			
			long itBand=1;
			CellDepth cellDepth = getCellDepth();
	
			String w;
			int itPixBit=1;
			long blobPos=0;
			long opsBefFlush=0; 
			// Allows up to 23 fraction digits with no grouping or exponent, and the integer part
			// may be empty: 2.0 prints as "2" and 0.25 as ".25". The decimal separator comes from
			// the default locale.
			DecimalFormat floatCellFormat =new DecimalFormat("#.#######################");
			switch(cellDepth){
			 case _1BIT:
				 while( true ){
					// itPixBit counts bits 1 to 8 from the most significant, and
					// _1bitFlag[itPixBit] masks that bit, so byte 0xA0 gives 1,0,1,0,0,0,0,0.
					if((byteStreamReader.getCurrentByte() & _1bitFlag[itPixBit])!=0){
						w="1";
					} else {
						w="0";
					}
					itPixBit++;
					writer.writeCharacters(w);
					
					if(opsBefFlush>4098){
						opsBefFlush=0;
						writer.flush();
					}else{
						opsBefFlush++;
					}
					
					// After the eighth bit the next byte is loaded, and the end of data ends the
					// loop only here, so each byte yields eight values.
					if( itPixBit == 9){
						itPixBit = 1;
						try {
							byteStreamReader.nextByte();
						} catch (IllegalStateException e) {
							break;
						}
					}
					if(itBand == bandSize){
						writer.writeCharacters(DEFAULT_CS);
						itBand=1;
					} else{
						itBand++;
						writer.writeCharacters(DEFAULT_TS);
					}
				}
				break;
			case _2BIT:
				 while( true ){
						// Masks two bits at itPixBit 1, 3, 5 and 7 and shifts them down by
						// 7-itPixBit, so byte 0xB4 gives 2, 3, 1, 0. The & 0xFF keeps the sign
						// extension of the byte and of the negative 0xC0 mask out of the result.
						w = String.valueOf((byteStreamReader.getCurrentByte() & 0xFF & _2bitFlag[itPixBit])>>>(7-itPixBit));
						itPixBit+=2;
						writer.writeCharacters(w);
						
						if(opsBefFlush>4098){
							opsBefFlush=0;
							writer.flush();
						}else{
							opsBefFlush++;
						}
						
						if( itPixBit == 9){
							itPixBit = 1;
							try {
								byteStreamReader.nextByte();
							} catch (IllegalStateException e) {
								break;
							}
						}
						if(itBand == bandSize){
							writer.writeCharacters(DEFAULT_CS);
							itBand=1;
						} else{
							itBand++;
							writer.writeCharacters(DEFAULT_TS);
						}
					}
					break;
			case _4BIT: 
				 while( true ){
						// The upper nibble is read at itPixBit 1 and shifted by 4, the lower at 5
						// and shifted by 0, so byte 0x3C gives 3 then 12.
						w=String.valueOf((byteStreamReader.getCurrentByte() & 0xFF & _4bitFlag[itPixBit])>>>(5-itPixBit));
						itPixBit+=4;
						writer.writeCharacters(w);
												
						if(opsBefFlush>4098){
							opsBefFlush=0;
							writer.flush();
						}else{
							opsBefFlush++;
						}
						
						
						if( itPixBit == 9){
							itPixBit = 1;
							try {
								byteStreamReader.nextByte();
							} catch (IllegalStateException e) {
								break;
							}
						}
						if(itBand == bandSize){
							writer.writeCharacters(DEFAULT_CS);
							itBand=1;
						} else{
							itBand++;
							writer.writeCharacters(DEFAULT_TS);
						}						
					}
					break;
			 case _8BIT_U:
				while( true ){
					// & 0xFF reads the byte as 0 to 255; the signed branch below prints -128 to
					// 127 instead.
					w=String.valueOf(byteStreamReader.getCurrentByte() & 0xFF);
					itPixBit=9;
					writer.writeCharacters(w);
					if(opsBefFlush>4098){
						opsBefFlush=0;
						writer.flush();
					}else{
						opsBefFlush++;
					}
					
					try {
						byteStreamReader.nextByte();
					} catch (IllegalStateException e) {
						break;
					}
					if(itBand == bandSize){
						writer.writeCharacters(DEFAULT_CS);
						itBand=1;
					} else{
						itBand++;
						writer.writeCharacters(DEFAULT_TS);
					}						
				}
				break;
			case _8BIT_S:
				while( true ){
					w=String.valueOf(byteStreamReader.getCurrentByte());
					itPixBit=9;
					writer.writeCharacters(w);
					if(opsBefFlush>4098){
						opsBefFlush=0;
						writer.flush();
					}else{
						opsBefFlush++;
					}
					
					try {
						byteStreamReader.nextByte();
					} catch (IllegalStateException e) {
						break;
					}
					if(itBand == bandSize){
						writer.writeCharacters(DEFAULT_CS);
						itBand=1;
					} else{
						itBand++;
						writer.writeCharacters(DEFAULT_TS);
					}
				}
				break;
			 case _16BIT_U:
				 while( true ){
						// Two bytes, most significant first: 0xFF 0xFE gives 65534 here, while the
						// signed branch sign-extends the high byte and gives -2.
						long aux = (long)(byteStreamReader.getCurrentByte() & 0xFF)<< 8;
						byteStreamReader.nextByte();
						aux = aux | (long)(byteStreamReader.getCurrentByte() & 0xFF);
						w=String.valueOf(aux);
						itPixBit=9;
						writer.writeCharacters(w);
						if(opsBefFlush>4098){
							opsBefFlush=0;
							writer.flush();
						}else{
							opsBefFlush++;
						}
						
						try {
							byteStreamReader.nextByte();
						} catch (IllegalStateException e) {
							break;
						}
						if(itBand == bandSize){
							writer.writeCharacters(DEFAULT_CS);
							itBand=1;
						} else{
							itBand++;
							writer.writeCharacters(DEFAULT_TS);
						}
					}
					break;
			 case _16BIT_S:
				 while( true ){
						long aux = (long)byteStreamReader.getCurrentByte()<< 8;
						byteStreamReader.nextByte();
						aux = aux | (long)(byteStreamReader.getCurrentByte() & 0xFF);
						w=String.valueOf(aux);
						itPixBit=9;
						writer.writeCharacters(w);
						if(opsBefFlush>4098){
							opsBefFlush=0;
							writer.flush();
						}else{
							opsBefFlush++;
						}
						
						try {
							byteStreamReader.nextByte();
						} catch (IllegalStateException e) {
							break;
						}
						if(itBand == bandSize){
							writer.writeCharacters(DEFAULT_CS);
							itBand=1;
						} else{
							itBand++;
							writer.writeCharacters(DEFAULT_TS);
						}
					}
					break;
			 case _32BIT_U:
				 while( true ){
						// Four bytes big-endian into a long, so FF FF FF FF gives 4294967295; the
						// signed branch sign-extends only the first byte and gives -1.
						long aux = (long)(byteStreamReader.getCurrentByte() & 0xFF)<< 24;
						byteStreamReader.nextByte();
						aux = aux | (long)(byteStreamReader.getCurrentByte() & 0xFF)<< 16;
						byteStreamReader.nextByte();
						aux = aux | (long)(byteStreamReader.getCurrentByte() & 0xFF)<< 8;
						byteStreamReader.nextByte();
						aux = aux | (long)(byteStreamReader.getCurrentByte() & 0xFF);
						w=String.valueOf(aux);
						itPixBit=9;
						writer.writeCharacters(w);
						if(opsBefFlush>4098){
							opsBefFlush=0;
							writer.flush();
						}else{
							opsBefFlush++;
						}
						
						try {
							byteStreamReader.nextByte();
						} catch (IllegalStateException e) {
							break;
						}
						if(itBand == bandSize){
							writer.writeCharacters(DEFAULT_CS);
							itBand=1;
						} else{
							itBand++;
							writer.writeCharacters(DEFAULT_TS);
						}
					}
					break;
			 case _32BIT_S:	
				 while( true ){
						long aux = (long)byteStreamReader.getCurrentByte()<< 24;
						byteStreamReader.nextByte();
						aux = aux | (long)(byteStreamReader.getCurrentByte() & 0xFF)<< 16;
						byteStreamReader.nextByte();
						aux = aux | (long)(byteStreamReader.getCurrentByte() & 0xFF)<< 8;
						byteStreamReader.nextByte();
						aux = aux | (long)(byteStreamReader.getCurrentByte() & 0xFF);
						w=String.valueOf(aux);
						itPixBit=9;
						writer.writeCharacters(w);
						if(opsBefFlush>4098){
							opsBefFlush=0;
							writer.flush();
						}else{
							opsBefFlush++;
						}
						
						try {
							byteStreamReader.nextByte();
						} catch (IllegalStateException e) {
							break;
						}
						if(itBand == bandSize){
							writer.writeCharacters(DEFAULT_CS);
							itBand=1;
						} else{
							itBand++;
							writer.writeCharacters(DEFAULT_TS);
						}
					}
					break;
			 case _32BIT_REAL:
				 while(true){
						// Builds the IEEE 754 bit pattern big-endian in an int, so bytes 3F C0 00
						// 00 give 1.5.
						int aux = byteStreamReader.getCurrentByte() << 24;
						byteStreamReader.nextByte();
						aux = aux | (byteStreamReader.getCurrentByte() & 0xFF)<< 16;
						byteStreamReader.nextByte();
						aux = aux | (byteStreamReader.getCurrentByte() & 0xFF)<< 8;
						byteStreamReader.nextByte();
						aux = aux | (byteStreamReader.getCurrentByte() & 0xFF);
						w=floatCellFormat.format(Float.intBitsToFloat(aux));
						itPixBit=9;
						writer.writeCharacters(w);
						if(opsBefFlush>4098){
							opsBefFlush=0;
							writer.flush();
						}else{
							opsBefFlush++;
						}
						
						try {
							byteStreamReader.nextByte();
						} catch (IllegalStateException e) {
							break;
						}
						if(itBand == bandSize){
							writer.writeCharacters(DEFAULT_CS);
							itBand=1;
						} else{
							itBand++;
							writer.writeCharacters(DEFAULT_TS);
						}
					}
					break;
			 case _64BIT_REAL:
				 while(true){
						// Eight bytes big-endian, decoded with Double.longBitsToDouble, so 3F F8
						// followed by six zero bytes gives 1.5.
						long aux = (long)byteStreamReader.getCurrentByte()<< 56;
						byteStreamReader.nextByte();
						aux = aux | ((long)(byteStreamReader.getCurrentByte() & 0xFF)<< 48);
						byteStreamReader.nextByte();
						aux = aux | ((long)(byteStreamReader.getCurrentByte() & 0xFF)<< 40);
						byteStreamReader.nextByte();
						aux = aux | ((long)(byteStreamReader.getCurrentByte() & 0xFF)<< 32);
						byteStreamReader.nextByte();
						aux = aux | ((long)(byteStreamReader.getCurrentByte() & 0xFF) << 24);
						byteStreamReader.nextByte();
						aux = aux | ((long)(byteStreamReader.getCurrentByte() & 0xFF) << 16);
						byteStreamReader.nextByte();
						aux = aux | ((long)(byteStreamReader.getCurrentByte() & 0xFF) << 8);
						byteStreamReader.nextByte();
						aux = aux | (long)(byteStreamReader.getCurrentByte() & 0xFF);
						w=floatCellFormat.format(Double.longBitsToDouble(aux));
						itPixBit = 9;
						writer.writeCharacters(w);
						if(opsBefFlush>4098){
							opsBefFlush=0;
							writer.flush();
						}else{
							opsBefFlush++;
						}
						
						try {
							byteStreamReader.nextByte();
						} catch (IllegalStateException e) {
							break;
						}
						if(itBand == bandSize){
							writer.writeCharacters(DEFAULT_CS);
							itBand=1;
						} else{
							itBand++;
							writer.writeCharacters(DEFAULT_TS);
						}
					}
					break;
			 default:
				 throw new IllegalStateException("CellDepth not supported");
			}
		} catch (Exception e) {
			throw ExceptionHandler.getNoApplicableCodeException(e);
		}
	}

/**
 * Masks indexed by itPixBit, which starts at 1: index 1 selects the top bit and index 8 the bottom
 * one. The 2-bit table is read at 1, 3, 5 and 7, and the 4-bit table at 1 and 5.
 */
byte[] _1bitFlag={
0, (byte)0x80
, 0x40,0x20,0x10,0x08,0x04,0x02,0x01};
byte[] _2bitFlag={
0, (byte)0xC0,0, 0x030,0,0x00C,0, 0x003
};
byte[] _4bitFlag={
0,(byte)0xF0,0,0,0,0x00F
};
	
	

	@Override
	public CellDepth getCellDepth() {
		return cellDepth;
	}

	@Override
	public LayerInfo[] getLayerInfo() {		
		return layerInfo;
	}

	/**
	 * Needs the rdt and rasterId given to the second constructor: rdt "RDT_1" and rasterId "7"
	 * give "RDT_1,7". If Util.isEmpty is true for either one, IllegalArgumentException is thrown.
	 */
	@Override
	public String getGDALParameters() {
		if(Util.isEmpty(rdt) || Util.isEmpty(rasterId)){
			throw new IllegalArgumentException("RDT or RasterId is null, check format parameter");
		}else{
			return rdt+','+rasterId;
		}
	}

	@Override
	public boolean listBands() {
		// Bands are listed only when the inherited delete flag is false.
		return !delete;
	}

	@Override
	public void release() {
		// The Blob is freed before its connection is closed below, and an SQLException from free
		// is ignored so the rest of the cleanup still runs.
		if(data != null){
			try {
				data.free();
			} catch (SQLException e) {}
		}
		// When delete is set, the raster with rasterId is deleted through the DAO before the
		// connection is closed.
		if(delete){
			DAOFactory.getDAOInstance().deleteTemporaryRaster(rasterId);
		}
		DBUtil.close(blobConnection);
	}
}
