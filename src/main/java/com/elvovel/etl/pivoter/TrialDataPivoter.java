/*
 * Loads tab- or comma-delimited trial data files into an Oracle staging schema by turning each
 * wide row into one narrow row per measured value. A run that finds no jobs.txt in the working
 * folder writes one, plus an XML pivot template per data file guessed from the file name, the
 * header row and a header alias map read from TrialDataPivoter_columns.txt. A run that finds
 * jobs.txt loads each listed template and pivots its file. Leading reserved columns are copied
 * onto each output row, while each remaining non-blank cell becomes a row holding its header
 * label, value, upper-cased file name, optional unit and the template's fixed extra values. The
 * static log writer and alias map are set up in main, and many methods log without a null check,
 * so main must open the log first.
 */
package com.elvovel.etl.pivoter;

import au.com.bytecode.opencsv.CSVReader;

import com.elvovel.etl.util.ElapseTimer;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class TrialDataPivoter {
		
	/**
	 * Opened by main in append mode on run.log in the working folder; flushed after each data file
	 * and closed when main finishes.
	 */
	private static PrintWriter LOGGER=null;
	/**
	 * When true, runJobs skips truncation and pivot skips deleting old rows and binding or
	 * batching inserts, though it still connects, registers the category and runs the count
	 * queries.
	 */
	private static boolean TESTING=false; 
	/**
	 * Maps a substring to look for in header names to the database column that header loads into;
	 * filled by main and read only by guessTemplateByDataFile.
	 */
	private static Map<String, String> Column_Alias_Map=new HashMap<String, String>();

	
	/**
	 * Pivot Template that holds pivot details such as table name, reserved column mapping, 
	 *  pivot position, static values mapping for extra columns.
	 */
	private static class PivotTemplate {
		String tableName;
		/**
		 * The insert column list follows this map's value order while pivot binds reserved cells
		 * by ascending index, so the two line up when keys are the leading indices added in
		 * ascending order. A value of NULL keeps that cell out of the insert.
		 */
		Map<Integer, String> reservedColumnMapping = new LinkedHashMap<Integer, String> (); //column index, column name.
		/**
		 * Keys become insert columns and values are bound per row; both walk the same map, so
		 * their orders match.
		 */
		Map<String, String> additionalValueMap;
		/**
		 * Order must match the four parameters pivot binds per value: header label, cell value,
		 * upper-cased file name, unit.
		 */
		String standardDataColumns="DATA_LABEL, DATA_VALUE, DATASET_NAME, UNIT_CD";
		String schema="i2b2_lz";
		String pwd="DB_PASSWORD";
		/**
		 * Maps a data column index to the index of the column holding its unit. For {3:4}, once
		 * cell 3 is inserted with the unit from cell 4, cell 4 gives no row of its own in that
		 * line.
		 */
		Map<Integer, Integer> dataWithUnitPositions = new LinkedHashMap<Integer, Integer>();
		public PivotTemplate() {
		}
		
		/**
		 * Create a time point measurement pivot template for a category.
		 * @param category The category code
		 * @return  a new pivot template.
		 */
		public static PivotTemplate createTimePointTemplate(String category) {
			// The category code is the only extra value, so rows loaded with this template carry
			// it as CATEGORY_CD.
			PivotTemplate template = new PivotTemplate();
			template.tableName = "TIME_POINT_MEASUREMENT";
			template.additionalValueMap= new LinkedHashMap<String, String>();
			template.additionalValueMap.put("CATEGORY_CD", category);
			return template;			
		}
		
		/**
		 * Builds exactly the same template as createTimePointTemplate for the given category.
		 */
		public static PivotTemplate createPDMarkerTemplate(String category) {
			PivotTemplate template = createTimePointTemplate(category);
			return template;			
		}


		/**
		 * Cells at indices below this count are reserved and later cells are pivoted; mapping
		 * {0:SUBJECT_ID, 1:VISIT} gives 2. An empty mapping gives 0, so each cell is pivoted.
		 */
		public int getPivotPosition() 
		{	
			if (reservedColumnMapping != null) return reservedColumnMapping.size();
			return 1;
		}
	}
	
	
	/**
	 * Takes an optional working folder and an optional alias-file folder, each defaulting to the
	 * current directory, and rejects an argument that is not a directory. Exceptions reaching here
	 * are printed and the log is still closed.
	 */
	public static void main(String[] args)
	{
		
		File workDir = null;
		File colDir=null;
		String curDir =System.getProperty("user.dir");
		try {
			
			if(args.length==0){
				workDir = new File(curDir);
				colDir=new File(curDir);
			}else{
				System.out.println("args[0]:" +args[0]);				
				workDir = new File(args[0]);
				if(!workDir.isDirectory()) throw new IOException("Invalid working folder -" +args[0]);
				if(args.length>1){
					System.out.println("args[1]:" +args[1]);				
					colDir =new File(args[1]);
					if(!colDir.isDirectory()) throw new IOException("Invalid column map file directory:" +args[1]);
				}
				else colDir=new File(curDir);
				
			}			
			System.out.println("\nThe current working directory is:");
			System.out.println("  - " +workDir);
			System.out.println("\nThe current column map file directory is:");
			System.out.println("  - " +colDir);
			
		
			// Append mode lets repeated runs accumulate in one run.log.
			LOGGER = new PrintWriter(new FileWriter(new File(workDir,"run.log"),true));
			LOGGER.println();
		    LOGGER.println("-------------------------------------------------------------");		
			LOGGER.print("New ETL JOB - ");LOGGER.print(new Date());LOGGER.println();			
			LOGGER.println("Working Dir:" +workDir.getAbsolutePath());
			
			BufferedReader colMapRdr=null;
			String colLine=null;
			String colDelim="\t";
			String colMapfn=new File(colDir, "TrialDataPivoter_columns.txt").getPath();
			System.out.println();System.out.println("Loading column name mappings from "+colMapfn);
		
			try
			{
				colMapRdr=new BufferedReader(new FileReader(colMapfn));
				// Each line is header substring, tab, column name; a later duplicate key replaces
				// an earlier one. A missing file, or a line without a tab, is logged and ends
				// loading while keeping entries already read.
				while ((colLine = colMapRdr.readLine()) != null)
				{
					String[] colHdrs = colLine.split(colDelim);
					Column_Alias_Map.put(colHdrs[0], colHdrs[1]);
				}				
			}catch (Exception x)
			{
				LOGGER.println("Could not read "+colMapfn+":"+x.getMessage());
			}
				if (colMapRdr != null) colMapRdr.close();
			File[] listOfFiles = workDir.listFiles();
			File jobFile= null;
		    for (int i = 0; i < listOfFiles.length; i++) 
		    {
		      if (listOfFiles[i].isFile()) 
		      {
		    	 String fName=listOfFiles[i].getName();
		    	 // Matched case-insensitively, so JOBS.TXT also counts; only plain files are
		    	 // checked.
		    	 if (!fName.equalsIgnoreCase("jobs.txt")) continue;
		    	 jobFile=listOfFiles[i];		         
		    	 break;
		      } 
		    }
		    // Without a job file nothing is loaded; a later run that finds the generated jobs.txt
		    // does the loading.
		    if (jobFile==null) generateJobandTemplateFiles(workDir);
		    else runJobs(jobFile);
		
		
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		finally{
			if (LOGGER != null) {
				LOGGER.flush();
				LOGGER.close();
			}
		}
		
		System.out.println("Completed");
		
	}
	
	/**
	 * Empties STG_CATEGORY and TIME_POINT_MEASUREMENT once, then pivots each listed file in order.
	 * A missing or null template throws and stops the remaining jobs, while checked errors inside
	 * pivot are logged and the next job still runs.
	 */
	private static void runJobs(File jobFile)  throws IOException{
		BufferedReader reader=null;
		ElapseTimer timer = new ElapseTimer();
		if(!TESTING)
		{
		    Connection delConn = null;
		    Statement delS = null;
		    
		    int delCount = 0;
		    
			try
			{
				Class.forName("oracle.jdbc.driver.OracleDriver");
				delConn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1520:DW1","i2b2_lz","DB_PASSWORD");
				delConn.setAutoCommit(false);
				// executeUpdate returns 0 for a statement that returns no rows, such as TRUNCATE,
				// so the logged count is not rows removed; a failure here is printed and the jobs
				// still run.
				String delSql="TRUNCATE TABLE STG_CATEGORY";
				delS = delConn.createStatement();
				delCount = delS.executeUpdate(delSql);
				delConn.commit();
				LOGGER.println("Deleted " +delCount +" existing records from stg_category");
				delSql="TRUNCATE TABLE TIME_POINT_MEASUREMENT";
				delS = delConn.createStatement();
				delCount = delS.executeUpdate(delSql);
				delConn.commit();
				LOGGER.println("Deleted " +delCount +" existing records from time_point_measurement");
				delConn.close();				
			} catch (ClassNotFoundException e)	{ e.printStackTrace();}
			catch (SQLException ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				try
				{
					if (delConn != null) delConn.close();
				} catch (SQLException x) {}
			}
		}	
		try {
			 reader = new BufferedReader(new FileReader(jobFile));
			String line = null;
			File dFile;
			
			File workDir = jobFile.getParentFile();
			
			 while ((line = reader.readLine()) != null) {
				// skip any comment line
				 if (!line.startsWith("//")) {
					 dFile = new File(workDir, line);
					 LOGGER.println();LOGGER.println("************");
					 LOGGER.println("Data File -" +dFile.getName());
					 
					 String dName=dFile.getName();
					 // The template shares the data file's base name with an .XML extension, so
					 // labs.csv uses labs.XML; a name without a dot makes substring throw.
					 String tName = dName.substring(0, dName.lastIndexOf("."))+".XML";		
					 
					PivotTemplate pt = loadTemplate(new File(workDir, tName));
					if(pt==null) throw new IOException("No template found for data file:" +line);
					LOGGER.println("Template Loaded from file - " +tName);					
					// Passing true clears earlier rows of this data set before inserting.
					pivot(dFile, pt, true);
					LOGGER.flush();
				 }
			 }
		}finally
		{
			if(reader !=null) reader.close(); 
			LOGGER.println();
			LOGGER.println("Total job run time: " +timer.elapsedTime());
			LOGGER.flush();
		}
	}
	
	/**
	 * Load a pivot template from its XML file.
	 */
	private static PivotTemplate loadTemplate(File templateFile) throws IOException
	{
		PivotTemplate pt=null;			
		XStream xstream = new XStream(new DomDriver());
		// Starts from no permitted types and then allows only null, primitives, the template,
		// strings and the two map classes, so XML naming any other type fails to load.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] {PivotTemplate.class, String.class, LinkedHashMap.class, HashMap.class});
		// Same alias as generateTemplateFile, so generated files load back.
		xstream.alias("Template", PivotTemplate.class);   
		try (FileReader tReader = new FileReader(templateFile)) {
			// A missing file raises FileNotFoundException, which runJobs passes on.
			pt = (PivotTemplate)xstream.fromXML(tReader);
		}
		return pt;
	}

	
	/**
	 * Writes one template per TXT or CSV file in the folder and lists each file in jobs.txt with
	 * CRLF line endings. An empty or undelimited file throws from guessTemplateByDataFile and
	 * stops generation before jobs.txt is written, though templates already written remain.
	 */
	private static void generateJobandTemplateFiles(File folder) throws IOException
	{
        LOGGER.println("Generate Job and Template Files");
        
        File jobFile = new File(folder, "jobs.txt");
        PrintWriter writer = null;
        
        StringBuilder jobs = new StringBuilder();
        
        try {
	        PivotTemplate pt;
	
			File[] listOfFiles = folder.listFiles();
			String datafile = null;
		    for (int i = 0; i < listOfFiles.length; i++) 
		    {
		      if (listOfFiles[i].isFile()) 
		      {
		         System.out.println("File " + listOfFiles[i].getName());
		         datafile = listOfFiles[i].getName();
		         // A contains-check, so any name with jobs in it is left out, not only jobs.txt.
		         if (datafile.indexOf("jobs")>=0) continue;
		         if (!isDataFile(datafile)) continue;
		         
		         pt = guessTemplateByDataFile(listOfFiles[i]);
		         
				//generate job file
		         
		         if(pt==null) {
		        	 	jobs.append("//");
		        	 	jobs.append(datafile).append("\r\n");
		        	 	pt=PivotTemplate.createTimePointTemplate("");
		         }else jobs.append(datafile).append("\r\n");
		         generateTemplateFile(pt, listOfFiles[i]);
		      }
		    }
		    writer = new PrintWriter(new FileWriter(jobFile));
		    writer.print(jobs.toString());
		
        }finally
		{
			if (writer !=null){
				writer.flush();
				writer.close();
			}
		}
	}
	
	/**
	 * Case-insensitive suffix test: data.csv and DATA.TXT pass, data.xml does not.
	 */
	private static boolean isDataFile(String datafile)
	{
		String datafileU = datafile.toUpperCase();
		if (!datafileU.endsWith("TXT")) {
			if(!datafileU.endsWith("CSV")) return false;
		}
		return true;
	}
	
	private static void generateTemplateFile(PivotTemplate pt, File dataFile) throws IOException{
		LOGGER.println("Generate Template for data file - " +dataFile.getName());
		
		String dName=dataFile.getName();
		// Written beside the data file under the name runJobs later derives from the same data
		// file.
		String fileName = dName.substring(0, dName.lastIndexOf("."))+".XML";		
		File tFile = new File(dataFile.getParentFile(), fileName);
		
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new FileWriter(tFile));			
			XStream xstream = new XStream();
			xstream.alias("Template", PivotTemplate.class);
			writer.print(xstream.toXML(pt));
			LOGGER.println("Template file - " +tFile +" Generated");LOGGER.println();
		} finally
		{
			if(writer!=null) {
				writer.flush();
				writer.close();
			}
		}
	}
	
	/**
	 * Category is the upper-cased name without extension, so trial_primary_endpoint.csv gives
	 * TRIAL_PRIMARY_ENDPOINT and ENDPOINT_FLAG P. Only the header line is read, and its headers
	 * fill the reserved column indices.
	 */
	private static PivotTemplate guessTemplateByDataFile(File dataFile) throws IOException {
		String upName=dataFile.getName().toUpperCase();
		PivotTemplate template=null;	
		String category=null;
		category = upName.substring(0, upName.lastIndexOf("."));
		template=PivotTemplate.createTimePointTemplate(category);
		// indexOf > 0 needs the marker after the first character, so a name starting with
		// PRIMARY_ENDPOINT gets no flag.
		if(upName.indexOf("PRIMARY_ENDPOINT") > 0) {
			template.additionalValueMap.put("ENDPOINT_FLAG", "P");
		}
		else if(upName.indexOf("SECONDARY_ENDPOINT") > 0) {
			template.additionalValueMap.put("ENDPOINT_FLAG", "S");
		}
		
		BufferedReader reader = new BufferedReader(new FileReader(dataFile));
		String delimiter=null;
		String line=null;
		line = reader.readLine();
		reader.close();
		if(line==null) throw new IOException("File does not contain any data.");
		
		delimiter = guessDelimiter(line);
		
		String[] columns = line.split(delimiter);
		String upCol=null;
		for (int i=0; i<columns.length; i++){
			upCol=columns[i].toUpperCase();
			// The header is upper-cased before a substring test, so aliases match only when
			// written in upper case; the first key found in the map's iteration order wins, and
			// unmatched headers stay unreserved.
			for(String key: Column_Alias_Map.keySet())
			{
				if(upCol.indexOf(key)>=0)
				{
					template.reservedColumnMapping.put(i, Column_Alias_Map.get(key));
					break;
				}
			}
		}		
		return template;
	}
	
	/**
	 * Tab is kept when it splits the line into at least three fields, otherwise comma must; a,b,c
	 * gives 1 field on tab and 3 on comma, returning comma, while a,b fails both and throws.
	 */
	private static String guessDelimiter(String line) throws IOException
	{
		String delimiter="\t";
		String[] values = line.split(delimiter);
		if (values.length<3) {
			delimiter=",";
			values = line.split(delimiter);
		}
		if(values.length<3) throw new IOException("Unknown data delimiter");
		return delimiter;
	}
	
	/**
	 * Pivot the input file based on the pivot template and insert the values into the database.
	 */
	private static void pivot(File inputFile, PivotTemplate pTemplate, boolean truncate){
		ElapseTimer timer = new ElapseTimer();
		Connection conn=null;
		LOGGER.println("Processing Data File - " +inputFile.getName());
		BufferedReader reader=null;
		int batchsize = 50;
		PreparedStatement delete=null;
		PreparedStatement insert=null;
		PreparedStatement countAll=null;
		PreparedStatement countDistinct=null;
		CSVReader creader=null;
		try
		{
			int batchCount = 0;
			
			String fileName =inputFile.getName().toUpperCase();
			System.out.println();System.out.println(fileName);
			reader = new BufferedReader(new FileReader(inputFile));
			//read header 
			String line = reader.readLine();
			if(line==null) throw new IOException("File does not contain any data.");
			
			String delimiter =guessDelimiter(line);
			LOGGER.println("Data Delimiter is "+delimiter);
			// The plain reader only guessed the delimiter; CSVReader rereads from the start so
			// quoted fields holding the delimiter stay whole, and its first record is the header.
			reader.close();
			creader = new CSVReader(new BufferedReader(new FileReader(inputFile)),delimiter.charAt(0));
			String[] values = creader.readNext();
			// Header names become DATA_LABEL values, looked up by cell index.
			ArrayList<String> cols = new ArrayList<String>();
			for (String value: values){
				cols.add(value);
			}
			
			LOGGER.println("Found " +cols.size() +" columns in header row");
			
			//create connection
			Class.forName("oracle.jdbc.driver.OracleDriver"); 
			conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1520:DW1", pTemplate.schema, pTemplate.pwd);
			conn.setAutoCommit(false);
			
			//delete remains
			if(truncate && !TESTING)
			{
				// Removes rows whose DATASET_NAME equals this upper-cased file name, so rerunning
				// a file replaces its data instead of adding to it.
				delete = createDeleteStatement(conn, pTemplate.tableName);
				delete.setString(1, fileName);
				int deletedCount = delete.executeUpdate();
				conn.commit();
				LOGGER.println("Deleted " +deletedCount +" existing records");
			}
			
			LOGGER.flush();
			
			//register category
			
			createCategory(conn, pTemplate.additionalValueMap.get("CATEGORY_CD"));			
			
			// Column list and placeholder count come from the template, so the parameter numbers
			// bound below must follow the same order.
			insert = createInsertStatement(conn, pTemplate);
			int lineNum = 0;
			int insertCount=0;
			LOGGER.println("Processing lines from " +fileName+" file");
			while((values = creader.readNext())!=null){
				lineNum++;
				if((lineNum%10)==0) System.out.print(".");
				int paramNum =0;
				// Rebuilt per line, so unit columns are skipped only within the line that claimed
				// them.
				Set<Integer> unitPos = new HashSet<Integer>();
				
				int pivPosition = pTemplate.getPivotPosition();
				String value=null;
				
				if(!TESTING){
					for (int valueIndex = 0; valueIndex < values.length; valueIndex++) 
					{
						value = values[valueIndex];
						if(value !=null) value = value.trim();
	
						// Reserved cells bind the first parameters in index order and stay set for
						// each value row of this line; pivoted cells bind after them.
						if (valueIndex < pivPosition) {
	
							// reserved column
							// A column mapped to "NULL" is left out of the insert, so it takes no parameter.
							if (pTemplate.reservedColumnMapping.containsKey(valueIndex) && !"NULL".equalsIgnoreCase(pTemplate.reservedColumnMapping.get(valueIndex))) {
								paramNum++;
								insert.setString(paramNum, value);
							}
						} else {
							//unreserved
							if(validateValue(value)) {
								if(unitPos.contains(valueIndex)) continue;
								String unit=null;
								Integer unitObj = pTemplate.dataWithUnitPositions.get(valueIndex);
								if(unitObj !=null) {
									unitPos.add(unitObj);
									unit=values[unitObj];
									if(unit !=null) unit=unit.trim();
								}
								
								// Parameters follow the reserved ones in standardDataColumns
								// order, then extra values; with one reserved column and
								// CATEGORY_CD, each value uses parameters 2 to 6.
								int vCount=1;
								insert.setString(paramNum+(vCount++), cols.get(valueIndex));
								insert.setString(paramNum+(vCount++), value);
								insert.setString(paramNum+(vCount++), fileName);
								insert.setString(paramNum+(vCount++), unit);
								for (Object extraValue: pTemplate.additionalValueMap.values())
								{
									insert.setObject(paramNum+(vCount++), extraValue);
								}
								
								// With batchsize 50, value rows 1 to 50 only queue; the 51st
								// queues, sends all 51 and commits, so each full batch holds 51
								// rows.
								if (batchCount < batchsize) {								
									insert.addBatch();
									batchCount++;
								}else {								
									insert.addBatch();
									int[] batchResults=insert.executeBatch();
									insertCount+=batchResults.length;
									batchCount=0;
									conn.commit();
								}
								
							}
						}
					
					}
				}
			}
			
			if(!TESTING) {
				try
				{
					// Sends rows left from the last partial batch; a failure here is only logged,
					// so the counts below show what the table holds.
					insertCount += insert.executeBatch().length;
					conn.commit();
				}catch (Exception x)
				{
					LOGGER.println("last execute batch failed: " +x.getMessage());
				}
			}
			LOGGER.println("Number of lines processed: " +lineNum);
			
			// Compares all rows of the data set with distinct combinations of the inserted
			// columns; a gap means identical rows, such as a repeated data line.
			countAll=createCountStatement(conn, pTemplate.tableName);
			countAll.setString(1, fileName);
			ResultSet rs = countAll.executeQuery();
			int total=0;
			if(rs.next()) { total=rs.getInt(1);}
			LOGGER.println("TOTAL records inserted:" +total);
			rs.close();
			countDistinct = createCountDistinctStatement(conn, pTemplate);
			countDistinct.setString(1, fileName);
			rs=countDistinct.executeQuery();
			int dtotal=0;
			if(rs.next()) { dtotal=rs.getInt(1);}
			LOGGER.println("TOTAL DISTINCT records inserted:" +dtotal);
			
			if(total !=dtotal) LOGGER.println("WARNING: " +(total-dtotal) +" duplicate records inserted!!" );
			
		} catch(FileNotFoundException ex){
			LOGGER.println("ERROR - " +ex.getMessage());
		} 
		catch(IOException ex){
			LOGGER.println("ERROR - " +ex.getMessage());
		}
		catch(ClassNotFoundException ex){
			LOGGER.println("ERROR - " +ex.getMessage());
		}
		catch(SQLException ex){
			LOGGER.println("ERROR - " +ex.getMessage());
			ex.printStackTrace();
			try
			{
			// Undoes uncommitted rows while batches already committed stay; conn may still be null
			// here, and that exception is swallowed along with any rollback failure.
			conn.rollback();
			}catch (Exception x )
			{}
			
		} finally
		{
			try
			{
			if(delete !=null) delete.close();
			if(insert !=null) insert.close();
			if(countAll !=null) countAll.close();
			if(countDistinct !=null) countDistinct.close();
			if(conn !=null) conn.close();
			}catch (SQLException ex)
			{
				ex.printStackTrace();
			}
			if(creader != null)
			{
				try
				{
					creader.close();
				}catch (IOException e)
				{
					LOGGER.println(e.getMessage());
				}
			}
			try{
				if (reader!=null) reader.close(); 
				
			}catch(IOException ex){
				LOGGER.println("ERROR - " +ex.getMessage());
			}
		}
			LOGGER.println("Total run time: " +timer.elapsedTime());
			LOGGER.flush();
		}
		/**
		 * Validate if a value is valid.  Invalid values -- null, empty, and "."
		 * @param value the value string to validate
		 * @return True if the value is ok.
		 */
		private static boolean validateValue(String value){
			// Trims before testing, so whitespace-only cells and " . " count as missing and give
			// no row.
			if (value!=null && value.trim().length()>0 && !".".equals(value.trim())) return true;
			return false;
		}
		
		private static PreparedStatement createDeleteStatement(Connection conn, String output) throws SQLException {
			
			return conn.prepareStatement("delete from " + output + " where DATASET_NAME=?");
		}
		
		private static PreparedStatement createCountStatement(Connection conn, String output)  throws SQLException {
			
			return conn.prepareStatement("SELECT COUNT(*) from " + output + " where DATASET_NAME=?");
		}
		
		/**
		 * Inserts the category only when STG_CATEGORY has no row with that code, committing at
		 * once. The path swaps + for a backslash and _ for a space, so LAB+CHEM_PANEL gets path
		 * LAB\CHEM PANEL.
		 */
		private static void createCategory(Connection conn, String category)  throws SQLException {
				String sql = "SELECT COUNT(*) from STG_CATEGORY where CATEGORY_CD=?";
				int t=0;
				ResultSet rs=null;
				PreparedStatement stmt = null;
				PreparedStatement insertStmt = null;
				try
				{
					stmt = conn.prepareStatement(sql);
					stmt.setString(1, category);
					rs = stmt.executeQuery();
					if(rs.next()) t=rs.getInt(1);
					if (t<=0){
						String path = category.replaceAll("\\+", "\\\\").replaceAll("_", " ");
						String insertSql = "INSERT INTO STG_CATEGORY(CATEGORY_CD, CATEGORY_PATH) VALUES(?, ?)";
						insertStmt = conn.prepareStatement(insertSql);
						insertStmt.setString(1, category);
						insertStmt.setString(2, path);
						insertStmt.executeUpdate();
						conn.commit();
						LOGGER.println("New category - " +category+" created in DB");
						
					}else{
						LOGGER.println("Category - " +category +" exists in DB");
					}
				}finally{					
					if (rs!=null) rs.close();					
					if (stmt!=null) stmt.close();
					if (insertStmt!=null) insertStmt.close();
				}
		}		

		/**
		* Create the statement counting the distinct records of a data set.
		* @param conn The database connection.
		* @param pTemplate The pivot template
		* @return the prepared statement
		* @throws SQLException
		*/
		private static PreparedStatement createCountDistinctStatement(Connection conn, PivotTemplate pTemplate)  throws SQLException {
			// Builds the same column list as createInsertStatement and groups by it, so the outer
			// count is the number of distinct rows for the bound data set.
			String asql = "SELECT COUNT(*) FROM (SELECT ";
			boolean first = true;
			String sql = "";
					for (String col: pTemplate.reservedColumnMapping.values()) {
					col=col.toUpperCase();
					if(col.equals("NULL")) continue;
					if (!first) sql += ", ";
					else first = false;
					sql += col;
			}		
			
			if (!first) sql += ", ";
			else first = false;
			sql += pTemplate.standardDataColumns;
			for (String col: pTemplate.additionalValueMap.keySet()){
				col=col.toUpperCase();
				if(col.equals("NULL")) continue;
				if (!first) {
					sql += ", ";
				}
				sql += col;
			}
			
			asql+=sql+" FROM "+pTemplate.tableName+" where DATASET_NAME=? GROUP BY "+sql;
			asql += ")";
			return conn.prepareStatement(asql);
			
		}		
		/**
		 * Create the prepared statement for inserting data.
		 * 
		 * @param conn The database connection.
		 * @param pTemplate The pivot template
		 * @return The prepared statement.
		 * @throws SQLException
		 */
		private static PreparedStatement createInsertStatement(Connection conn, PivotTemplate pTemplate) throws SQLException {
				// Reserved {0:SUBJECT_ID, 1:NULL} with CATEGORY_CD gives columns SUBJECT_ID,
				// DATA_LABEL, DATA_VALUE, DATASET_NAME, UNIT_CD, CATEGORY_CD and six placeholders.
				int numCols = 0;
				String sql = "insert into " + pTemplate.tableName + " (";
				boolean first = true;
				for (String col: pTemplate.reservedColumnMapping.values()) {
					col=col.toUpperCase();
					if(col.equals("NULL")) continue;
					if (!first) sql += ", ";
					else first = false;
					sql += col;
					numCols++;
				}
				// From here first is false, so each extra column gets a leading comma.
				if (!first) sql += ", ";
				else first = false;
				sql += pTemplate.standardDataColumns;
				// The four standard columns sit in one string, so they are counted together.
				numCols += 4;
				for (String col: pTemplate.additionalValueMap.keySet()){
					col=col.toUpperCase();
					if(col.equals("NULL")) continue;
					if (!first) {
						sql += ", ";
					}
					sql += col;
					numCols++;
				}
				sql += ") values (";
				for (int i=0; i<numCols; i++) {
					if (i>0) sql += ", ";
					sql += "?";
				}
				sql += ")";
				return conn.prepareStatement(sql);
			}
}
