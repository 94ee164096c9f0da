package com.elvovel.etl.microarray;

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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GPLAnnotationParser {

	private static PrintWriter LOGGER = null;
	/**
	 * When true, the platform delete is skipped and every data row is skipped.
	 */
	private static boolean TESTING =false;
	private static Map<String, String> Column_Alias_Map = new HashMap<String, String>();

	
	/**
	 * Data Template holder
	 *
	 */
	private static class DataTemplate{
		String tableName="GPL_DATA_NEW"; //Default table to load data to
		/**
		 * Keys are zero-based source column indices and values are target column names. Insert
		 * them in ascending key order: the insert binds parameters in column-index order, but
		 * names its columns in this map's iteration order.
		 */
		Map<Integer, String> reservedColumnMapping=new LinkedHashMap<Integer, String>();
		/**
		 * Keys are target column names and values are constants written on every row. The PLATFORM
		 * entry also scopes the delete and the counts.
		 */
		Map<String, String> additionalValueMap=new LinkedHashMap<String, String>();
		String standardDataColumns="";
		String schema="reference";
		String pwd="<db-password>";
		Map<Integer, Integer> dataWithUnitPositions=new LinkedHashMap<Integer, Integer>(); 
		
		public DataTemplate(){
			reservedColumnMapping.put(0, "PROBE_ID");
			reservedColumnMapping.put(1, "ANNOTATION_DATE");
			reservedColumnMapping.put(2, "GENE_ID");
		}
		//Retrieve platform from addition value list for data deletion
		//Assume platform always uses additional mapping
		public String getPlatform(){
			return additionalValueMap.get("PLATFORM");
		}
		
		/**
		 * Create a default template with given platform id
		 * @param gpl
		 * @return
		 */
		public static DataTemplate createTemplate(String gpl){
			DataTemplate template=new DataTemplate();
			template.additionalValueMap.put("PLATFORM", gpl);
			return template;
		}
		
	}	
	
	/**
	 * @param args
	 */
	public static void main(String[] args) {
		try{
			File workDir=null;
			if (args.length==0){
				String curDir=System.getProperty("user.dir");
				System.out.println("\nThe current working directory is:");
				System.out.println("  - " + curDir);
				workDir=new File(curDir);
			}else{
				workDir=new File(args[0]);
				if (!workDir.isDirectory()){
					throw new IOException("Invalid working folder -"+ args[0]);
				}
			}
			// The log is opened in append mode, so run.log accumulates across runs.
			LOGGER=new PrintWriter(new FileWriter(new File(workDir, "run.log"), true));
			LOGGER.println();
			LOGGER.println("-------------------------------------------------------------");
			LOGGER.print("New ETL JOB - ");
			LOGGER.print(new Date());
			LOGGER.println();
			LOGGER.println("Working Dir:" + workDir.getAbsolutePath());
			File jobFile = null;
			File[] listOfFiles= workDir.listFiles();
			//look for jobs.txt file
			for (int i = 0; i < listOfFiles.length; i++){
				if (!listOfFiles[i].isFile()){
					continue;
				}
				String fName = listOfFiles[i].getName();
				if (fName.equalsIgnoreCase("jobs.txt")){
					jobFile = listOfFiles[i];
					break;
				}
			}
			// This is a two-phase run. Without jobs.txt it writes jobs.txt and one template per
			// data file for review. Once jobs.txt exists, it loads the listed files.
			if (jobFile==null){
				//we are in etl configuration step
				generateJobandTemplateFiles(workDir);
			}else{
				//we already have jobs and template, ready to run
				runJobs(jobFile);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if (LOGGER!=null){
				LOGGER.flush();
				LOGGER.close();
			}
		}

		System.out.println("\nCompleted");
	}
	
	/**
	 * Read job text file
	 * @param jobFile
	 * @throws IOException
	 */
	private static void runJobs(File jobFile) throws IOException{
		BufferedReader reader = null;
		ElapseTimer timer = new ElapseTimer();
		try{
			reader = new BufferedReader(new FileReader(jobFile));
			String line = null;
			File workDir = jobFile.getParentFile();
			while (( line = reader.readLine()) != null){
				//skip comment line
				if (line.startsWith("//")){
					continue;
				}
				File dFile = new File(workDir, line);
				LOGGER.println();
				LOGGER.println("************");
				LOGGER.println("Data File -" + dFile.getName());
				DataTemplate template = null;
				//look for template
				String dName = dFile.getName();
				// The template is the data file's name with its extension replaced, e.g.
				// "GPL570.txt" becomes "GPL570.XML". A line with no dot, including a blank line,
				// throws here.
				String tName=dName.substring(0, dName.lastIndexOf("."))+".XML";
				template = loadTemplate(new File(workDir, tName));
				if (template==null){
					throw new IOException("No template found for data file:"+line);
				}
				LOGGER.println("Template Loaded from file - " + tName);
				pivot(dFile, template, true);
				LOGGER.flush();
			}
		}finally{
			if (reader!=null){
				reader.close();
			}
			LOGGER.println();
			LOGGER.println("Total job run time: "+ timer.elapsedTime() );
			LOGGER.flush();
		}
	}
	
	/**
	 * Read template from a xml file 
	 * @param templateFile
	 * @return
	 * @throws IOException
	 */
	private static DataTemplate loadTemplate(File templateFile)throws IOException{
		DataTemplate template = null;

		XStream xstream = new XStream(new DomDriver());
		// Every type is denied first, then only nulls, primitive values and the listed classes are
		// allowed. A template XML can therefore hold nothing but these types.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[]{DataTemplate.class, LinkedHashMap.class, String.class});
		// This alias must match the one used in generateTemplateFile so that generated templates
		// load back.
		xstream.alias("Template", DataTemplate.class);
		try (FileReader tReader = new FileReader(templateFile)){
			template = (DataTemplate)xstream.fromXML(tReader);
		}

		return template;
	}
	
	/**
	 * Generate jobs.txt file and template files under the given folder
	 * @param folder
	 * @throws IOException
	 */
	private static void generateJobandTemplateFiles(File folder) throws IOException{
		LOGGER.println("Generate Job and Template Files");
		File jobFile = new File(folder, "jobs.txt");
		PrintWriter writer = null;
		StringBuilder jobs = new StringBuilder();
		try{
			File[] listOfFiles= folder.listFiles();
			for (int i = 0; i < listOfFiles.length; i++){
				if (listOfFiles[i].isFile()){
					System.out.println("File " + listOfFiles[i].getName());
				}else{
					continue;
				}
				String datafile =listOfFiles[i].getName();
				// This skips jobs.txt and any other file whose name contains "jobs".
				if (datafile.indexOf("jobs")>=0){
					continue;
				}
				if (!isDataFile(datafile)){
					continue;
				}
				//use file name to guess template
				DataTemplate template = guessTemplateByDataFile(listOfFiles[i]);
				if (template==null){
					jobs.append("//");
					jobs.append(datafile).append("\r\n");
					template = DataTemplate.createTemplate("");
				}else{
					jobs.append(datafile).append("\r\n");
				}
				//generate template xml for the given data file - for review purpose
				generateTemplateFile(template,listOfFiles[i]);
			}
			//write job file
			writer = new PrintWriter(new FileWriter(jobFile));
			writer.print(jobs.toString());
		}
		finally{
			if (writer !=null){
				writer.flush();
				writer.close();
			}
		}
	}
	
	private static boolean isDataFile(String datafile){
		String datafileU =datafile.toUpperCase();
		if (!datafileU.endsWith("TXT") && !datafileU.endsWith("CSV")){
			return false;
		}
		return true;
	}
	
	/**
	 * Generate template file for a given data file
	 * @param template
	 * @param dataFile
	 * @throws IOException
	 */
	private static void generateTemplateFile(DataTemplate template, File dataFile) throws IOException{
		//save template to XML file
		LOGGER.println("Generate Template for data file - " + dataFile.getName());
		String dName = dataFile.getName();
		String fileName=dName.substring(0, dName.lastIndexOf("."))+".XML";
		File tFile = new File(dataFile.getParentFile(), fileName);
		PrintWriter writer = null;
		try{
			writer = new PrintWriter(new FileWriter(tFile));
			XStream xstream = new XStream();
			xstream.alias("Template", DataTemplate.class); 
			writer.print(xstream.toXML(template));
			LOGGER.println("Template file - " + tFile + " Generated");
			LOGGER.println();
		}finally{
			if (writer!=null){
				writer.flush();
				writer.close();
			}
		}
	}
	
	/**
	 * Guess a default template from a given data file
	 * @param dataFile
	 * @return
	 * @throws IOException
	 */
	private static DataTemplate guessTemplateByDataFile(File dataFile) throws IOException{
		String upName =dataFile.getName().toUpperCase();
		DataTemplate template =  null;
		
		String gpl=null;
		//platform id is the file name without extension
		gpl = upName.substring(0, upName.lastIndexOf("."));
		template = DataTemplate.createTemplate(gpl);
		return template;
	}
	
	/**
	 * Return delimiter of the data file
	 * @param line
	 * @return
	 * @throws IOException
	 */
	private static String guessDelimiter(String line) throws IOException{
		String delimiter =",";
		String[] values=line.split(delimiter);
		// Comma is tried first and tab second. "a\tb\tc" gives one field split on commas but three
		// split on tabs. Fewer than three fields either way is rejected, because columns 0 to 2
		// are reserved.
		if (values.length < 3 ){
			delimiter="\t";
			values=line.split(delimiter);
		}
		if (values.length < 3 ){
			throw new IOException("Unknown data delimiter");
		}
		return delimiter;
	}
	
	
	/**
	 *  Parse data file and insert to database
	 * @param inputFile - data file
	 * @param pTemplate - parsing template
	 * @param truncate - remove existing data of the platform before insert
	 */
	private static void pivot(File inputFile, DataTemplate pTemplate, boolean truncate){	
		ElapseTimer timer = new ElapseTimer();
		Connection conn=null ;
		LOGGER.println("Processing Data File - " + inputFile.getName());
		BufferedReader reader=null;
		int batchsize = 50;
		PreparedStatement delete = null;
		PreparedStatement insert=null ;
		PreparedStatement countAll=null ;
		PreparedStatement countDistinct=null ;
		CSVReader creader = null;
		try{
			int batchCount = 0;
			String fileName = inputFile.getName().toUpperCase();
			System.out.println();
			System.out.println(fileName);
			reader = new BufferedReader(new FileReader(inputFile));
			String line = reader.readLine();
			if (line==null){
				throw new IOException("File does not contain any data.");
			}
			String delimiter =guessDelimiter(line);
			LOGGER.println("Data Delimiter is " + delimiter);

			String[] values=null;
			// The first reader only sniffs the delimiter. The file is reopened so CSVReader starts
			// again at the header row and handles quoted fields.
			reader.close();
			creader = new CSVReader(new BufferedReader(new FileReader(inputFile)), delimiter.charAt(0));
			values=creader.readNext();
			//process header row
			ArrayList<String> cols = new ArrayList<String>();
			for (String colName : values){
				cols.add(colName);
			}
			LOGGER.println("Found " +cols.size() + " columns in header row");
			//connect database to insert data
			Class.forName("oracle.jdbc.driver.OracleDriver");  
			conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1520:DW1", pTemplate.schema, pTemplate.pwd);  
			// The delete is committed on its own before any insert. A later failure can only roll
			// back the rows not yet committed in the current batch.
			conn.setAutoCommit(false);
			if (truncate && !TESTING){
				//delete annotations for the given platform
				delete = createDeleteStatement(conn, pTemplate.tableName);
				delete.setString(1, pTemplate.getPlatform());
				int deletedCount = delete.executeUpdate();
				conn.commit();
				LOGGER.println("Deleted " + deletedCount +" existing records");
			}
			LOGGER.flush();

			insert = createInsertStatement(conn, pTemplate);
			int lineNum = 0;
			int insertCount=0;
			LOGGER.println("Processing lines from "+ fileName + " file");

			while ((values=creader.readNext()) !=null){
				lineNum++;
				if (lineNum%10 ==0){
					System.out.print(".");
				}
				int paramNum = 0;
				String value = null;
				//skip rows whose last column is empty or "."
				if ( TESTING || (!validateValue(values[values.length -1]))) {
					continue;
				}
				for(int colIndex=0; colIndex<values.length; colIndex++){
						value = values[colIndex];
						if (value !=null){
							value= cleanValue(value.trim());						
						}
						//insert to DB
						//use preset template 
						// A column mapped to "NULL" is left out of the insert, so it takes no parameter.
						if (pTemplate.reservedColumnMapping.containsKey(colIndex) && !"NULL".equalsIgnoreCase(pTemplate.reservedColumnMapping.get(colIndex))){
							paramNum++;
							insert.setString(paramNum, value);							
						}
				}
				int vCount =1;
				for (Object col : pTemplate.additionalValueMap.values()){
					// Constant per-file values are bound after the row values, in the same key
					// order that createInsertStatement used to name their columns.
					insert.setObject(paramNum + (vCount++), col);
				}
				// Rows are queued until 50 are pending; the next row is queued too, and the 51 are
				// executed and committed together.
				if (batchCount < batchsize){
					insert.addBatch();
					++batchCount;
					continue;
				}
				insert.addBatch();
				int[] batchResult = insert.executeBatch();
				insertCount +=batchResult.length;
				batchCount=0;
				conn.commit();
			}
			// Rows still queued below the batch size are sent here. A failure is only logged, so
			// the counts below are still reported.
			if (!TESTING){
				//execute pending
				try{
					insertCount+=insert.executeBatch().length;
					conn.commit();
				}catch(Exception x){
					LOGGER.println("last execute batch failed: " + x.getMessage());
				}
			}
			LOGGER.println("Number of lines processed: "+lineNum);
			// Both counts cover every row of the platform in the table, not just this run.
			countAll= createCountStatement(conn, pTemplate.tableName);
			countAll.setString(1, pTemplate.getPlatform());
			ResultSet rs = countAll.executeQuery();
			int total=0;
			if (rs.next()){
				total=rs.getInt(1);
			}
			LOGGER.println("TOTAL records inserted:"+ total);
			rs.close();
			countDistinct= createCountDistinctStatement(conn, pTemplate);
			countDistinct.setString(1, pTemplate.getPlatform());
			rs = countDistinct.executeQuery();
			int dtotal = 0;
			if (rs.next()){
				dtotal=rs.getInt(1);
			}
			LOGGER.println("TOTAL DISTINCT records inserted:"+ dtotal);

			// Total minus distinct over the key columns gives the number of duplicate rows.
			if (total!=dtotal){
				LOGGER.println("WARNING: Duplicate " + (total-dtotal)+ "records inserted!!");
			}
		}catch (FileNotFoundException ex){
			LOGGER.println("ERROR - " + ex.getMessage());
		} catch (IOException ex){
			LOGGER.println("ERROR - " + ex.getMessage());
		} catch (ClassNotFoundException ex){
			LOGGER.println("ERROR - " + ex.getMessage());
		} catch (SQLException ex){
			LOGGER.println("ERROR - " + ex.getMessage());
			ex.printStackTrace();
			try{
				conn.rollback();
			}catch(Exception e){
				//ignore 
			}
		}finally{
			try{
				if (delete !=null){
					delete.close();
				}
				if (insert !=null){
					insert.close();
				}
				if (countAll !=null){
					countAll.close();
				}
				if (countDistinct !=null){
					countDistinct.close();
				}
				if (conn!=null){
					conn.close();
				}
			}catch(SQLException ex){
				ex.printStackTrace();
			}
			if (creader !=null){
				try{
					creader.close();
				}catch(IOException e){
					LOGGER.println(e.getMessage());
				}
			}
			try{
				if (reader !=null){
					reader.close();
				}
			}catch(IOException ex){
				LOGGER.println("ERROR - " + ex.getMessage());
			}
		}
		LOGGER.println("Total run time: "+ timer.elapsedTime() );
		LOGGER.flush();

	}

	/**
	 * Returns true if the value is not null, not blank and not ".".
	 * @param value, a string value
	 * @return true or false, which is based on the value parameter, a string value
	 */
	private static boolean validateValue(String value){
		if (value !=null && value.trim().length()>0 && !".".equals(value.trim()) ){
			return true;
		}
		return false;
	}
	
	/**
	 * Clean up given value to overcome impact of special characters
	 * @param value
	 * @return
	 */
	private static String cleanValue(String value){
		//look for and replace special characters here
		if (value !=null){
			return  replaceHTTP(value);
		}
		return value;
	}
	
	//strips anything between < and >
	//input: abc<ref>efc</ref>
	//output:abc /// efc
	private static String replaceHTTP(String value){
		StringBuilder result=new StringBuilder();
		int start=-1, end=-1;
		// Each "<...>" span is cut out and the text before it is kept, with pieces joined by " ///
		// ". With a "<" but no later ">", the remainder is appended trimmed and the loop stops.
		while ((start=value.indexOf("<"))>=0){
			end=-1;
			if (start >=0) {
				end=value.indexOf(">");
			}
			if (start>=0 && end >start){
				if (result.length()>0){
					result.append(" /// ");
				}
				result.append( value.substring(0, start).trim());
				value = value.substring(end+1);
			}else{
				result.append(value.trim());
				break;
			}
		}
		if (result.length()>0){
			return result.toString();
		}
		return value.trim();
	}
	
	//delete from table where platform=?
	private static PreparedStatement createDeleteStatement(Connection conn, String output)throws SQLException{
		// A table name cannot be a bind parameter, so it is concatenated into the SQL. Only the
		// platform value is bound.
		String sql = "delete from " + output + " where PLATFORM=?";
		return conn.prepareStatement(sql);
	}

	//select count(*) from table where platform=?
	private static PreparedStatement createCountStatement(Connection conn, String output)throws SQLException{
		String sql = "SELECT COUNT(*) from " + output + " where PLATFORM=?";
		return conn.prepareStatement(sql);
	}

	
	//select count(*) from (SELECT columns FROM TABLE where platform=? GROUP BY columns)
	private static PreparedStatement createCountDistinctStatement(Connection conn, DataTemplate pTemplate)throws SQLException{
		String asql = "SELECT COUNT(*) FROM (SELECT ";
		boolean first=true;
		String sql = "";
		for (String p : pTemplate.reservedColumnMapping.values()){
			p=p.toUpperCase();
			// Columns mapped to "NULL" in any case are left out of the SQL.
			if (p.equals("NULL")){
				continue;
			}
			if (!first){
				sql +=", ";
			}else{
				first = false;
			}
			sql+=p;
		}
		for (String p : pTemplate.additionalValueMap.keySet()){
			p=p.toUpperCase();
			if (p.equals("NULL")){
				continue;
			}
			if (!first){
				sql +=", ";
			}
			sql+=p;
		}
		// The same column list is used in the select and the GROUP BY, so the outer count equals
		// the number of distinct rows.
		asql=asql+sql+" FROM "+ pTemplate.tableName + " where PLATFORM=? GROUP BY "+sql;
		asql=asql+")";
		return conn.prepareStatement(asql);
	}
	
	/**
	 * insert (cols) values (vals)
	 * @param conn
	 * @param pTemplate
	 * @return
	 * @throws SQLException
	 */
	private static PreparedStatement createInsertStatement(Connection conn, DataTemplate pTemplate)throws SQLException{
		int numCols=0;
		String sql = "insert into " + pTemplate.tableName +" (";
		//columns
		boolean first=true;
		for (String p : pTemplate.reservedColumnMapping.values()){
			p=p.toUpperCase();
			if (p.equals("NULL")){
				continue;
			}
			if (!first){
				sql +=", ";
			}else{
				first = false;
			}
			sql+=p;
			numCols++;
		}
		
		for (String p : pTemplate.additionalValueMap.keySet()){
			p=p.toUpperCase();
			if (p.equals("NULL")){
				continue;
			}
			if (!first){
				sql +=", ";
			}
			sql+=p;
			numCols++;
		}
		
		sql=sql+") values (";
		// There is one placeholder for each column emitted above.
		for (int i=0; i<numCols; i++){
			if (i>0){
				sql=sql+", ";
			}
			sql=sql+"?";		
		}
		sql=sql+")";
		return conn.prepareStatement(sql);
	}

}
